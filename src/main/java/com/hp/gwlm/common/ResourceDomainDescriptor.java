/*
 * Describes one resource domain: its mode, ticap mode, refresh interval and deployment flag, plus
 * two id-keyed LinkedHashMaps, one for member containers and one, created lazily, for their
 * ancestors. Aggregates such as size, entitlement, utilization, hosts and type are computed from a
 * snapshot array of the member containers. Ancestor queries filter the stored ancestors for given
 * containers and order them by hierarchy through CdUtils. addContainers and removeContainers
 * rebalance CPU among siblings. Free-pool siblings go through adjustFreePoolSiblings,
 * adjustFreePoolSiblingsResource and adjustMaxima; other types go through fixed-policy workloads
 * and a walk up the parent chain. Equality and hashing use the id, while ordering uses the name.
 */
package com.hp.gwlm.common;

import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.util.GwlmMath;
import com.hp.gwlm.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

/**
 * This is an object that <B>represents</B> a ResoureDomain object to which ContainerDescriptors, 
 * Monitors and/or Managers may connect.
 */

public class ResourceDomainDescriptor
    implements Serializable, Comparable, Cloneable
{

    /** When a Resource Domain is created, the default refresh interval in 
        milliseconds is this value.  The client may choose to lower this
        interval, or may leave it at this time.  To set the default time to 
        five minutes, this field would be set to 300000.   
    */

    public static final long DEFAULT_RDD_INTERVAL = 15000L;


    /**
     * The two accepted modes; validModes holds exactly these, setMode rejects anything else, and
     * isManaged compares the current mode against MANAGED_MODE.
     */
    public static final String ADVISORY_MODE = "Advisory";
    public static final String MANAGED_MODE = "Managed";

    /**
     * getStatus returns one of these two strings, chosen by the deployed flag.
     */
    public static final String DEPLOYED_STATUS = "Deployed";
    public static final String UNDEPLOYED_STATUS = "Undeployed";


    /**
     * Backs setMode and listModeTypes; filled once in the static block below, so listModeTypes
     * returns Advisory then Managed in insertion order.
     */
    private static ArrayList validModes = new ArrayList();
    
    static {
        validModes.add(ADVISORY_MODE);
        validModes.add(MANAGED_MODE);
    }


    /**
     * TICAP_MODE_NONE is the field default but is not put into validTicapModes, so
     * isValidTicapMode("none") is false and listTicapModes omits it; setTicapMode accepts "none"
     * through its own separate check.
     */
    public static final String TICAP_MODE_NONE = "none";
    public static final String TICAP_MODE_OFF = "off";
    public static final String TICAP_MODE_ALL = "all";
    public static final String TICAP_MODE_FAIR = "fair";
    public static final String TICAP_MODE_STRICT = "strict";

    /**
     * Accepted non-default ticap modes in insertion order: off, all, fair, strict.
     */
    private static ArrayList validTicapModes = new ArrayList();
    
    static {
        validTicapModes.add(TICAP_MODE_OFF);
        validTicapModes.add(TICAP_MODE_ALL);
        validTicapModes.add(TICAP_MODE_FAIR);
        validTicapModes.add(TICAP_MODE_STRICT);        
    }

    /**
     * Toggled only by markAsDeployed, markAsUndeployed and the constructors; removeContainers
     * consults it before allowing removal of a default container.
     */
    private boolean deployed = false;
    
    /**
     * -1 means unassigned; assignID accepts a value only while id is negative, but the
     * constructors write the field directly.
     */
    protected long id = -1; // if this is non-negative, then it has been set
    protected String mode = ADVISORY_MODE;
    /**
     * Never left null by setTicapMode, which maps null and empty input to TICAP_MODE_NONE.
     */
    private String ticapMode = TICAP_MODE_NONE;
    /**
     * ticapUnused and ticapTotal are set together by setTicapSize and read only by getTicapUsed,
     * which needs both to be non-null.
     */
    private BasicResource ticapUnused = null;
    private BasicResource ticapTotal = null;
    /**
     * Refresh interval in milliseconds; setInterval enforces its allowed range.
     */
    private long interval = DEFAULT_RDD_INTERVAL;

    

    /**
     * Builds a new array on each call, so a caller changing the returned array leaves
     * validTicapModes untouched.
     */
    public static String[] listTicapModes() {
        return (String[]) validTicapModes.toArray(new String[validTicapModes.size()]);
    }
    
    /**
     * Case-sensitive list lookup; "none", null and "ALL" all return false.
     */
    public static boolean isValidTicapMode(String mode) {
        return validTicapModes.contains(mode);
    }
    
    /**
     * New array on each call, in the order Advisory, Managed.
     */
    public static String[] listModeTypes() {
        return (String[]) validModes.toArray(new String[validModes.size()]);
    }



    /** Configuration parameter name for real-time nodes cache size.
     * @see #REALTIME_DEFAULT_CACHE_SIZE
     */
    public static final String REALTIME_CACHE_SIZE = "com.hp.gwlm.node.cachesize";

    /** Default nodes cache size for real time nodes 
     * @see #REALTIME_CACHE_SIZE
     */
    public static final String REALTIME_DEFAULT_CACHE_SIZE = "20";

    /** Configuration parameter name for number of samples to average (aggregate) before sending to master
     * @see #AGGREGATE_DEFAULT_SAMPLES
     */
    public static final String AGGREGATE_SAMPLES = "com.hp.gwlm.node.samples";

    /** Default number of samples to average (aggregate) before sending to master */
    public static final String AGGREGATE_DEFAULT_SAMPLES = "5";


    /**
     * Null until a constructor or rename sets it; getName hides null as "", but compareTo reads
     * this field directly.
     */
    protected String name;
    private String desc;
    /**
     * Milliseconds used by toString and stamped onto every ContainerDescriptor this class
     * rebuilds; the array-taking constructors assert that incoming containers carry this same
     * timestamp.
     */
    private long timeStamp;

    /**
     * Member containers keyed by their id as a Long; insertion order is kept, so the first
     * container attached decides getType, getDefaultCD's type and the sibling reference in
     * needsAncestors.
     */
    protected LinkedHashMap containers = new LinkedHashMap();
    /**
     * Stays null until getAncestorsMap first runs; hasAncestors treats null and empty alike, and
     * detachAncestors sets it back to null.
     */
    private LinkedHashMap ancestors = null;

    /**
     * Only stored and returned here; the copy constructor carries it over from the source domain.
     */
    private Exception failure = null;

    private static final long serialVersionUID = 1323070992818104140L;

    /**
     * Delegates to each member container, then clears the ancestor map in place, keeping the map
     * object, rather than setting it to null.
     */
    public void resetTransientValues() {
        Iterator iter = this.containers.values().iterator();
        while (iter.hasNext()) {
            ( (ContainerDescriptor) iter.next()).resetTransientValues();
        }
        
        // Remove all Ancestors
        if (this.ancestors != null) {
            this.ancestors.clear();
        }
    }
    
    /**
     * Same as passing false, so only the domain ticap mode and container policies decide whether
     * ticap forces ancestors.
     */
    public boolean needsAncestors() {
        return needsAncestors(false);
    }

    /**
     * Returns true when the hierarchy contained in the ResourceDomain's container
     * descriptors is deeper than one level, i.e. when not all containers are
     * siblings of the first one, or when ticap is enabled for a non-nPar domain.
     * If it's false, then the RDD's resources are all there, the way they're
     * supposed to be in the RDD structure.
     */
    public boolean needsAncestors(boolean isTicapByPolicyInUse) {
        String sibIdStr=null;
        String type= null;
        // A single snapshot is used for both the ticap test and the sibling loop, so both see the
        // same first container.
        ContainerDescriptor[] cds = getContainerDescriptors();
        if (cds.length>0) {
            type=cds[0].getType();
            sibIdStr=cds[0].getSiblingMatchingString();
            
            // Only the first container's type is checked; if ticap is active and that type is not
            // "npar", the answer is true whatever the sibling relations are. For an "npar" domain,
            // the sibling loop alone decides.
            if (isTicapEnabled(isTicapByPolicyInUse) && !type.equals("npar")) {
                return true;    // ticap needs the enclosing hierarchy
            }
        }
        
        // Each later container is compared with the first one's sibling-matching string. With zero
        // or one container the loop does not run and the result is false, unless the ticap test
        // above already returned true.
        for (int i=1; i<cds.length; i++) { 
            
            if (!cds[i].isSiblingOf(sibIdStr))
                return true;
        }
        return false;
    }

    public boolean hasAncestors() {
        // An allocated but empty ancestor map counts as having no ancestors.
        return  (ancestors != null && ancestors.size() != 0) ;
    }


    /**
     * Creates the map on first use, so getAncestorDescriptor, attachAncestor, detachAncestor and
     * clone all leave ancestors non-null afterwards, even if it stays empty.
     */
    private Map getAncestorsMap() {
        if (this.ancestors == null) {
            this.ancestors = new LinkedHashMap();
        }
        return this.ancestors;
    }

    public Exception getFailure() {
        return failure;
    }

    public void setFailure(Exception failure) {
        this.failure = failure;
    }


    /**
     * Once id is non-negative, every further call throws, even one repeating the same value. An id
     * given to a constructor that is zero or more therefore cannot be changed later.
     */
    public void assignID(long idPermanent) throws IllegalArgumentException {

        if (this.id >= 0)
            throw new IllegalArgumentException("Resource Domain ID is immutable. ");

        this.id = idPermanent;

    }

    public long getID() {
        return id;
    }

    public String getMode() {
        // mode can only be null through a constructor that copies or assigns it unchecked; setMode
        // never stores null because validModes does not contain it.
        if (mode == null) {
            return "";
        }
        return mode;
    }

    public String getDescription() {
        if (desc != null) {
            return desc;
        }
        return "";
    }

    public void setDescription(String desc) {
        // The check applies only when assertions are enabled; otherwise a null is stored and
        // getDescription returns "" for it.
        assert(desc != null);

        this.desc = desc;

    }

    public String getTicapMode() {
        // Falls back to TICAP_MODE_NONE, so callers such as isTicapForDomainEnabled can call
        // equals without a null check.
        if (ticapMode != null) {
            return ticapMode;
        }
        return TICAP_MODE_NONE;
    }
    
    /**
     * Used CPU is total minus unused, floored at zero. Example: total 8 and unused 3 give 5, while
     * total 8 and unused 10 give 0. If either resource was never set, the result is 0.0.
     */
    public double getTicapUsed() {
        double usedAmt = 0.0;
        if (ticapTotal == null || ticapUnused == null) {
            return usedAmt;
        }
        usedAmt = ticapTotal.get("CPU") - ticapUnused.get("CPU");
        if (usedAmt < 0)
            usedAmt = 0;
        
        return usedAmt;
    }

    public boolean isManaged() {
        return getMode().equals(MANAGED_MODE);
    }

    public String getName() {
        if (name == null) {
            return "";
        }
        return name;
    }

    public BasicResource getSize() {
        // Starts from an empty BasicResource and carries each returned sum forward as the running
        // total; only member containers count, not ancestors.
        BasicResource sizeSum = new BasicResource();
        ContainerDescriptor[] cntrs = getContainerDescriptors();
        for (int i=0; i<cntrs.length; i++) {
            sizeSum = sizeSum.sum(cntrs[i].getSize());
        }
        return sizeSum;
    }

    public BasicResource getEntitlement() {
        // Same summing pattern as getSize, over each member container's current entitlement.
        BasicResource entitlementSum = new BasicResource();
        ContainerDescriptor[] cntrs = getContainerDescriptors();
        for (int i=0; i<cntrs.length; i++) {
            entitlementSum = entitlementSum.sum(cntrs[i].getEntitlement());
        }
        return entitlementSum;
    }

    public BasicResource getNextEntitlement() {
        // Same summing pattern, over each member container's next entitlement.
        BasicResource entitlementSum = new BasicResource();
        ContainerDescriptor[] cntrs = getContainerDescriptors();
        for (int i=0; i<cntrs.length; i++) {
            entitlementSum = entitlementSum.sum(cntrs[i].getNextEntitlement());
        }
        return entitlementSum;
    }

    public long getTimeStamp() {
      return timeStamp;
    }

    public BasicResource getUtilization() {
        // Only member containers take part, not ancestors; the aggregation itself is done by
        // CdUtils.
        return CdUtils.computeCdArrayUtilization(getContainerDescriptors());
    }

    /** Compute aggregate utilization within RD for given array of RDD's.
     * @param rdds  RDDs to compute sum of utilization
     * @return BasicResource aggregated utilization
     */
    public static BasicResource getUtilization(ResourceDomainDescriptor[] rdds) {
        // A null array yields an empty BasicResource; a null element would fail on
        // getContainerDescriptors.
        if (rdds==null)
            return new BasicResource();
        
        // One row per domain, each row being that domain's own snapshot, so CdUtils aggregates
        // across all of the domains in one call.
        ContainerDescriptor cds[][] = new ContainerDescriptor[rdds.length][];
        for (int rdIdx=0; rdIdx<rdds.length; rdIdx++)
            cds[rdIdx] = rdds[rdIdx].getContainerDescriptors();
        
        return CdUtils.computeCdArraysUtilization(cds);
    }

    /**
     * Returns a snapshot array of all containers of this resource domain.
     * @return The container descriptors.
     */
    public ContainerDescriptor[] getContainerDescriptors() {
      // Builds a fresh array while holding this object's monitor; later changes to the container
      // map do not show up in an array already returned.
      synchronized (this) {
        return ContainerDescriptor.toArray(containers.values());
      }
    }
    
    public ContainerDescriptor getContainerDescriptor(ContainerDescriptor cd) {
        // Null-safe lookup keyed by the given descriptor's id; the ancestor map is not searched.
        if (null==cd)
            return null;
        return getContainerDescriptor(cd.getID());
    }

    public ContainerDescriptor getContainerDescriptor(String uid) {
        // Null or empty input returns null without scanning.
        if (uid==null || uid.length()<=0) {
            return null;
        }
        ContainerDescriptor[] cds = getContainerDescriptors();
        // Linear scan of member containers; the first one whose unique id string matches wins.
        for(int i=0; i<cds.length; i++) {
            if(cds[i].uniqueIdStringMatch(uid))
                return cds[i];
        }
        return null;
    }


    public ContainerDescriptor getContainerDescriptor(long id) {
        // Direct map lookup among member containers only; an absent id, including any ancestor's
        // id, returns null.
        return (ContainerDescriptor) containers.get(new Long(id));
    }


    /** Assigns a Container to this Resource. Ancestor containers are attached
     * as ancestors, all others as containers.
     * @param cd container to attach, ignored if null
     */

    public void attachContainer(ContainerDescriptor cd) {
        if (cd!=null) {
            // The descriptor's ancestor flag decides the map. Ancestors go to the ancestor map;
            // all other containers go to the member map.
            if (cd.isAncestor())
                attachAncestor(cd);
            
            else {
                // This check for a duplicate id runs only with assertions enabled. Without it, put
                // replaces the earlier descriptor while keeping that id's original place in the
                // LinkedHashMap order.
                assert (!containers.containsKey(new Long(cd.getID())));
                
                containers.put(new Long(cd.getID()), cd);
            }
            
        }

    }
    
    public void attachContainers(ContainerDescriptor[] cds) {
    
        // A null array throws NullPointerException; null elements are skipped by attachContainer.
        for (int i=0; i<cds.length; i++) 
            attachContainer(cds[i]);
        
        
        
    }




    public void detachContainer(ContainerDescriptor cd) {
        if (cd!=null) {
            // Routed by the same ancestor flag as attachContainer, so a descriptor should be
            // detached with the flag it had when it was attached.
            if (cd.isAncestor())
                detachAncestor(cd);
            
            else {
                assert (containers.containsKey(new Long(cd.getID())));
                
                // With assertions off, removing an id that is not present does nothing.
                containers.remove(new Long(cd.getID()));
            }
        }
    }


    /** Remove all containers
     * @return existing containers
     */
    public ContainerDescriptor[] detachContainers() {
        // The snapshot is taken before clearing, so the caller gets every former member; ancestors
        // stay attached.
        ContainerDescriptor[] cds = getContainerDescriptors();
        containers.clear();
        return cds;
    }

    /** Return all existing ancestors, ordered by hierarchy
     * @see #getAncestorDescriptors(ContainerDescriptor[])
     * @return existing ancestors
     */
    public ContainerDescriptor[] getAncestorDescriptors() {
        // A null filter means every stored ancestor is returned, ordered by hierarchy.
        return getAncestorDescriptors((ContainerDescriptor[])null);
    }
    
    /** Get ancestors of given CDs (if given) and order them by hierarchy
     * 
     * @param cds CDs to get ancestors for, can be null  
     * @return ancestors ordered by hierarchy
     */
    public ContainerDescriptor[] getAncestorDescriptors(ContainerDescriptor[] cds) {
        Collection ancestorCollection=null;
        // If we have no ancestors, this should be quick for the get
        synchronized(this) {
            // Only the reference to the values view is taken under the monitor; filtering and
            // ordering happen outside it.
            if (hasAncestors()) {
                ancestorCollection = ancestors.values();
            }
        }
                
        // With no ancestors stored, the result is an empty array even when cds is given.
        if (ancestorCollection==null)
            return new ContainerDescriptor[0];
        
        // if we were asked only for parents of a subset of existing cds , filter them out
        if (cds!=null) {
            // Ancestors of each given container are collected into a HashSet, so one shared
            // ancestor appears once. Example: two containers inside the same npar contribute that
            // npar only once.
            ContainerDescriptor[] ancestorArray = ContainerDescriptor.toArray(ancestorCollection);
            Collection set = new HashSet();
            for (int i=0; i<cds.length; i++) {
                set.addAll(CdUtils.findAncestorCds(cds[i], ancestorArray));
            }
            ancestorCollection = set;
        }
        // CdUtils.orderCds turns the collection into an array ordered by hierarchy.
        return CdUtils.orderCds(ancestorCollection);
    }

    /** Get ancestors of this RD's CDs
     * @param local true -> select local ancestors, 
     *         false -> select global ancestors
     * 
     * @param descendants Descendants whose ancestors are considered, 
     *  if null, use all descendants
     * @return ArrayList of ancestors
     */

    public ArrayList selectAncestorDescriptors(boolean local, ContainerDescriptor[] descendants) {
        // A null argument stands for every member container.
        if (descendants==null) {
            descendants = getContainerDescriptors();
        }

        // Get ancestors of targeted descendants
       ContainerDescriptor[] ancestorCds = getAncestorDescriptors(descendants);
       
       // combine all containers into one array list (we may have ancestor with same descendant)
       int asize=ancestorCds.length;
       int dsize=descendants.length;
       // Ancestors come first and descendants after; the combined array is the context that
       // isGlobalAncestor and isLocalAncestor judge against. An ancestor may also appear among the
       // descendants.
       ContainerDescriptor[] cds = new ContainerDescriptor[asize+dsize];
       int i;
       for(i=0; i<asize; i++) {
           cds[i]=ancestorCds[i];      // ancestors go first
       }
       for (int j=0; j<dsize;j++) {
           cds[i++]=descendants[j];     // followed by descendants
       }

        // now order them by hierarchy 
       TreeMap ancestorsMap = new TreeMap();
        ContainerDescriptor cd = null;
        ArrayList list = null;        
        for(i=0; i<asize; i++) {
            cd = ancestorCds[i];
            int order = ContainerTypes.getHierarchyOrder(cd.getType());
            boolean isGlobal = cd.isGlobalAncestor(cds);
            boolean isLocal = cd.isLocalAncestor(cds);
            // With local true, local ancestors are kept; with local false, global ones are kept.
            // An ancestor that is both qualifies in either call.
            boolean select = (local && isLocal) || (!local && isGlobal);
            if (select) {        
                // Now get containers with same hierarchy order
                Integer key = new Integer(order);
                // The bucket is fetched or created, then put back; putting it back is what stores
                // a newly created list.
                list = (ArrayList) ancestorsMap.get(key);
                if (list==null) {
                    list = new ArrayList();
                }
                list.add(cd);
                ancestorsMap.put(key,list);  // in case we need to create
            }
        }
        
        // collect selected ancestors in hierarchy order
        list = new ArrayList();
        // Draining by firstKey emits buckets from lowest to highest order, each in ancestorCds
        // order. Example: orders 3 and 1 produce the order-1 ancestors first.
        while (ancestorsMap.size()>0) {
            list.addAll((Collection)ancestorsMap.remove(ancestorsMap.firstKey()));            
        }
        return list;
    }

    /**
     * Package-private lookup by id; it creates the ancestor map if it is still null.
     */
    ContainerDescriptor getAncestorDescriptor(long id) {
        return (ContainerDescriptor) getAncestorsMap().get(new Long(id));
    }
    
    public ContainerDescriptor getAncestorDescriptor(ContainerDescriptor cd) {
        if (null==cd)
            return null;
        return getAncestorDescriptor(cd.getID());
    }

    public void attachAncestor(ContainerDescriptor cd) {
        // Both checks run only with assertions enabled. Without them, a non-ancestor is still
        // stored here and a duplicate id replaces the earlier entry.
        assert(cd.isAncestor());
        assert(!getAncestorsMap().containsKey(new Long(cd.getID())));

        getAncestorsMap().put(new Long(cd.getID()), cd);

    }
    
    public void attachAncestors(ContainerDescriptor[] cds) {
    
        // Each descriptor's ancestor flag is set before attaching, so the isAncestor assertion in
        // attachAncestor holds.
        for (int i=0; i<cds.length; i++) {
            cds[i].setAncestor(true);            
            attachAncestor(cds[i]);            
        }
    
    }

    /**
     * Find all upper ancestors of the Resource Domain's ContainerDescriptors in
     * the ContainerDescriptor array.  All containers found are attached as
     * ancestors in the Resource Domain.
     * 
     * @param cds - ContainerDescriptors to search for
     */
    public void findAndAddAncestors(ContainerDescriptor[] cds) {
        // Searches the given cds for ancestors of the current member containers.
        ContainerDescriptor[] kids = getContainerDescriptors();
        ContainerDescriptor[] ancestors = ContainerDescriptor.findAncestors(kids, cds); 		// First find the ones we have
        
        // Called on the found ancestors, with this domain's timestamp, before attachAncestors
        // flags and stores them.
        ContainerDescriptor.addContainerIdsWithSkip(ancestors, this.getTimeStamp(), 0, null);
        attachAncestors(ancestors);
    }


    public ContainerDescriptor detachAncestor(long id) {
        // The presence check runs only with assertions enabled; otherwise an absent id returns
        // null and nothing changes.
        assert(getAncestorsMap().containsKey(new Long(id)));

        return (ContainerDescriptor) getAncestorsMap().remove(new Long(id));
    }

    public void detachAncestor(ContainerDescriptor cd) {
        detachAncestor(cd.getID());
    }

    /** Remove all ancestors
     * @return existing ancestors
     */
    public ContainerDescriptor[] detachAncestors() {
        // Takes the ordered snapshot, then drops the map reference, so hasAncestors becomes false
        // and the next ancestor access creates a new map.
        ContainerDescriptor[] cds = getAncestorDescriptors();
        this.ancestors = null;
        return cds;
    }


    public boolean hasWorkload(Workload wkld) {
        // Iterates the live member map rather than a snapshot, and stops at the first container
        // linked to the workload.
        Iterator i = containers.values().iterator();
        while (i.hasNext()) {
            if (((ContainerDescriptor)i.next()).isLinked(wkld)) {
                return true;
            }
        }
        return false;
    }

    public ContainerDescriptor[] getCDs(Workload wkld) {

        // Used only as a list; pushes follow map iteration order, so the array keeps the
        // containers' insertion order.
        Stack matching = new Stack();

        Iterator i = containers.values().iterator();
        while (i.hasNext()) {
            ContainerDescriptor cd = (ContainerDescriptor)i.next();
            if (cd.isLinked(wkld)) {
                matching.push(cd);
            }
        }

        return (ContainerDescriptor[]) ContainerDescriptor.toArray(matching);
    }



    /**
     * Returns the default container of this resource domain, i.e. the one
     * whose nativeId matches the default native id of the domain's type.
     * This method returns null if the type has no default native id.
     * @return rd default container
     */
    public ContainerDescriptor getDefaultCD()
    {
      // The domain type is the first member container's type, or "" when there are none;
      // ContainerTypes supplies the default native id for it.
      String rdContType = this.getType();
      ContainerDescriptor defaultCD = null;
      String defaultNativeID = ContainerTypes.getDefaultNativeID(rdContType);
      if (defaultNativeID == null) {
          return null;
      }
      
      // Returns the first member container whose native id equals the default one; containers with
      // a null native id are skipped, and if none match the result is null.
      Iterator iter = this.containers.values().iterator();
      while(iter.hasNext())
      {
        ContainerDescriptor cd = (ContainerDescriptor) iter.next();
        String nativeId = cd.getNativeId();
        if(nativeId != null && nativeId.equals(defaultNativeID))
        {
          defaultCD = cd;
          break;
        }
      }
      return defaultCD;
    }

    public void attachPolicies(Workload[] wklds){
        // A null array is a no-op. Each linked container receives attachPolicy once per workload
        // it is linked to.
        for (int i=0; wklds!=null && i<wklds.length; i++) {

            Iterator iter = this.containers.values().iterator();
            while(iter.hasNext()) {

                ContainerDescriptor cd = (ContainerDescriptor) iter.next();

                if (cd.isLinked(wklds[i]))
                    cd.attachPolicy(wklds[i].getPolicyDescriptors());
            }
        }
    }
    
    /** Get all hosts running ContainerDescriptors in ResourceDomain
     * @return RD hosts
     */
    public String[] getAllHosts() {
        // LinkedHashSet drops repeated host names and keeps first-seen order. Example: hosts a, b,
        // a give [a, b].
        Set hosts = new LinkedHashSet();
        ContainerDescriptor[] cds = getContainerDescriptors();
        
        for (int i=0; i<cds.length; i++) {            
            hosts.add(cds[i].getHostName());            
        }
        return (String[])hosts.toArray(new String[hosts.size()]);
    }    
    
    public boolean hasHost(String hostname) {
        ContainerDescriptor[] cds = getContainerDescriptors();
        for(int i=0;i<cds.length;i++) {
            // equals is called on hostname, so the argument must be non-null; a container with a
            // null host name never matches.
            if (hostname.equals(cds[i].getHostName())) {
                return true;
            }
        }
        return false;
    }

    public String getType() {
        // Relies on insertion order: the first attached member container defines the domain type.
        ContainerDescriptor[] cds = getContainerDescriptors();
        if (cds.length > 0) {
            return cds[0].getType();
        }
        return "";
    }
    
    public String getStatus() {
      if (isDeployed())
        return DEPLOYED_STATUS;
      else
        return UNDEPLOYED_STATUS;
    }

    /** Returns true if this Resource Domain is deployed
     * @return deployment state
     */
    public boolean isDeployed() {
        return deployed;
    }

    
    /** Is ticap enabled at domain level or within at least one of the cds, 
     *  is it used by policies?
     *  
     * @param isTicapUsedByPolicy 
     *         true=treat ticap as enabled
     *         false is equivalent to isTicapEnabled()
     * @return true if ticap is enabled in RD
     */
    public boolean isTicapEnabled(boolean isTicapUsedByPolicy) {
       
        // Short-circuits: passing true skips both the mode check and the scan of every container.
        boolean ret = (isTicapUsedByPolicy ||
                isTicapForDomainEnabled() || 
                isTicapUsedByPolicy());
        return ret;
    }

    public boolean isTicapEnabled() {
        return isTicapEnabled(false);
    }

    /** Is ticap enabled at domain wide level?
     * @return true if ticap mode is "all"
     */
    public boolean isTicapForDomainEnabled() {
        // Only "all" counts as domain-wide; "fair" and "strict" do not enable ticap here.
        return getTicapMode().equals(TICAP_MODE_ALL);
    }
    /** Is ticap used by at least one policy?
     * @return true if used
     */
    boolean isTicapUsedByPolicy() {
        // Stops scanning at the first container whose policy uses ticap.
        ContainerDescriptor[] cds = getContainerDescriptors();        
        for (int i=0; i<cds.length; i++) {
            if (cds[i].isTicapUsedByPolicy()) {
                return true;   // found one, no need to traverse the rest
            }
        }
        return false;  // not found
    }
    
    /** Map the domain wide ticap mode to a policy ticap control state.
     *  This doesn't mean it is used by any policy. Use isTicapUsedByPolicy
     *  to know this.
     * @return ticap control state
     */    
    public int getPolicyTicapControlState() {
        // Mapping: "all" gives 4, "strict" gives 2, and "fair", "off" and "none" all give 3. The
        // explicit fair branch yields the same value as the starting default.
        int state=3;
        if (isTicapForDomainEnabled()) {
            state=4;
        }
        else if (getTicapMode().equals(TICAP_MODE_FAIR)){
            state=3;
        }
        else if (getTicapMode().equals(TICAP_MODE_STRICT)){
            state=2;
        }
        
        return state;
    }

    /** Set the ticap control state derived from the domain on the policy
     *  extension of every container.
     */
    public void setPolicyTicapExtControl() {
        // The state is computed once and the same value is pushed to each member container;
        // ancestors are not touched.
        int state = getPolicyTicapControlState();
        
        ContainerDescriptor[] cds = getContainerDescriptors();        
        for (int i=0; i<cds.length; i++) { 
            cds[i].setPolicyTicapExtControl(state);
        }
    }
    
    
    /** Marks a Resource Domain as deployed
     *
     */
    public void markAsDeployed() {
        // Only flips the flag; no containers are changed.
        deployed = true;
    }

    /**
     * Marks a Resource Domain as undeployed
     */
    public void markAsUndeployed() {
        deployed = false;
    }

    public String toString() {
        // The timestamp is formatted through Date, so a domain with timestamp 0 prints the epoch.
        return "Name:" + getName() + ", ID:" + getID() + ",  " + new Date(getTimeStamp());
    }


    public int hashCode()
    {
        // Uses only the id, matching equals; every domain with the unassigned id -1 hashes and
        // compares equal to every other one.
        return Utils.hashLong(this.id);
    }

    
    public void setMode(String newMode) {
        // Case-sensitive; null or any other string throws IllegalArgumentException and leaves the
        // current mode unchanged.
        if (validModes.contains(newMode)) {
            this.mode = newMode;
        }
        else {
            throw new IllegalArgumentException("Illegal mode: "+newMode);
        }
    }

    /** Set ticap mode with given string
     * @param newMode ticap mode as string, null or "none"
     */
    public void setTicapMode(String newMode) {
        // Null, empty and "none" all normalize to TICAP_MODE_NONE. Any other value must be listed
        // exactly, so "ALL" throws.
        if (newMode == null || newMode.length() == 0 || newMode.equals(TICAP_MODE_NONE)) {
            this.ticapMode = TICAP_MODE_NONE;
        }
        else if (validTicapModes.contains(newMode)) {
            this.ticapMode = newMode;
        }
        else {
            throw new IllegalArgumentException("Illegal TiCAP mode: "+newMode);
        }        
    }

    public void setTicapSize(BasicResource size, BasicResource ticapBR) {
        // The first argument is stored as the unused amount and the second as the total, which is
        // the order getTicapUsed subtracts them in.
        this.ticapUnused = size;
        this.ticapTotal = ticapBR;
    }

    public void setInterval(long interval) {
        // Values below 1000 ms, or at or above Long.MAX_VALUE/1000, are rejected. The message
        // divides by 1000 using integer division, so 500 ms is reported as 0.
        if (interval < 1000 || interval >= Long.MAX_VALUE/1000) {
            throw new IllegalArgumentException("Illegal interval: "+interval/1000);
        }
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }


    /**
     * Allows developer to directly convert a Collection to a ResourceDomainDescriptor[] array.  Note that
     * the Collection <B>does not have to be of type ResourceDomainDescriptor[], but the objects
     * contained in the Collection MUST be of type ResourceDomainDescriptor</B>.  For example, a
     * Vector of ResourceDomainDescriptor objects <I>will</I> be properly converted, whereas a
     * Vector of SomeStrangeClass objects would yield an ArrayStoreException.
     *
     * @param coll
     * @return A ResourceDomainDescriptor[] array.
     */
    public static ResourceDomainDescriptor[] toArray( Collection coll )
    {
        // The target array is sized from coll.size(); elements of another type cause
        // ArrayStoreException.
        return (ResourceDomainDescriptor[])coll.toArray(new ResourceDomainDescriptor[coll.size()]);
    }            

    public Object clone() {
        try {
            // super.clone copies scalar fields; the two maps are then cloned so adding or removing
            // entries on the copy leaves this domain's maps alone.
            ResourceDomainDescriptor copy =  (ResourceDomainDescriptor) super.clone();
            // HashMap.clone is shallow, so both domains share the same ContainerDescriptor
            // objects.
            copy.containers = (LinkedHashMap) this.containers.clone();
            // getAncestorsMap creates this domain's ancestor map if it was null, so cloning leaves
            // both the original and the copy with a non-null map.
            LinkedHashMap ancestors = (LinkedHashMap) this.getAncestorsMap();
            copy.ancestors = (LinkedHashMap) ancestors.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Won't happen, because we're cloneable
            throw new IllegalStateException(e.getMessage());
        }
    }


    public boolean equals(Object obj) {
        // Only the id is compared; two domains with different names but the same id are equal.
        if( obj instanceof ResourceDomainDescriptor ) {
            ResourceDomainDescriptor rd = (ResourceDomainDescriptor) obj;
            if( this.id == rd.getID() )
                return true;
            else
                return false;
        }
        else{
            return false;
        }
    }


    public int compareTo(Object obj) throws ClassCastException {
        // Orders by name while equals uses the id, so two equal domains can compare as non-zero. A
        // null name on this side throws NullPointerException.
        if( obj instanceof ResourceDomainDescriptor ) {
            ResourceDomainDescriptor rd = (ResourceDomainDescriptor) obj;
            return this.name.compareTo(rd.getName());
        }
        else
            throw new ClassCastException("Cannot compare to object: " + obj);
    }


    /**
     * No validation; a null name is allowed and shows as "" through getName.
     */
    public void rename(String newName)
    {
        this.name = newName;
    }

    /**
     * Rebuilds each given container with a new maximum of generic headroom plus its own minimum,
     * both as longs from GwlmMath.cvt with gran. Example: iGenMax 6 and iMin 2 give iNewMax 8. The
     * new descriptor, stamped with the domain time, replaces the entry in the caller's array and
     * in the ancestor or member map.
     */
    private void adjustMaxima(long iGenMax, String res, double gran, 
            ContainerDescriptor[] cds, boolean setSizeToMin) throws GwlmException
    {
        for(int i=0; i<cds.length; i++)
        {
            ContainerDescriptor cd = cds[i];
            // Null slots come from siblings already removed or already handled by the caller, so
            // they are skipped.
            if(cd == null)
                continue;
            BasicResource max = new BasicResource(cd.getMaximum());
            BasicResource min = new BasicResource(cd.getMinimum());
            BasicResource size = new BasicResource(cd.getSize());
            long iMin = GwlmMath.cvt(min.get(res), gran);
            long iNewMax = iGenMax + iMin;
            // Fails when iGenMax is negative, which happens when the minimums add up to more than
            // the space available.
            if(iNewMax < iMin)
                throw new GwlmException(MessageKey.SRD_TOO_SMALL, null);
            // The maximum is replaced only when the container allows it for this resource;
            // otherwise the old maximum is kept.
            if(cd.isMaxAdjustable(res))
                max = max.create(res, GwlmMath.cvt(iNewMax, gran));
            // New free-pool siblings start at their minimum size; existing siblings keep their
            // size.
            if(setSizeToMin)
                size = size.create(res, GwlmMath.cvt(iMin, gran));
            cds[i] = new ContainerDescriptor(cd, cd.getName(), min, max, size, 
                    this.timeStamp);
            if(cds[i].isAncestor())
                getAncestorsMap().put(new Long(cds[i].getID()), cds[i]);
            else
                containers.put(new Long(cds[i].getID()), cds[i]);
        }
    }

    /**
     * Handles a group of free-pool siblings that is being added or removed. If the group includes
     * its default container, removal is allowed only for the whole sibling set. Addition is
     * allowed only when no sibling exists yet, and then it anchors on the default container.
     * Everything else goes to CPU rebalancing.
     */
    private void adjustFreePoolSiblings(ContainerDescriptor[] deltaSiblings, boolean add)
        throws GwlmException
    {
        // An empty group changes nothing.
        if(deltaSiblings.length <= 0)
            return;
        ContainerDescriptor cd = deltaSiblings[0];
        // Existing member siblings of the group's first container, found among the current
        // members.
        ContainerDescriptor[] currSiblings = CdUtils.findSiblings(cd, 
                getContainerDescriptors());
        int idx = CdUtils.findDefaultIndex(deltaSiblings);
        if(idx >= 0)
        {
            ContainerDescriptor dflt = deltaSiblings[idx];
            if(!add)
            {
                // Throws unless every current sibling is also in the group being removed, so a
                // default container leaves only together with all of its siblings.
                for(int i=0; i<currSiblings.length; i++)
                {
                    if(CdUtils.findCdIndex(currSiblings[i], deltaSiblings) >= 0)
                        continue;
                    throw new GwlmException(MessageKey.DEFAULT_CONTAINER_REMOVAL, null);
                }
                for(int i=0; i<deltaSiblings.length; i++)
                {
                    containers.remove(new Long(deltaSiblings[i].getID()));
                }
                return;
            }
            else
            {
                // A default container may be added only to a sibling set that is still empty; it
                // is stored first and becomes the reference sibling for the rest.
                if(currSiblings.length > 0)
                    throw new GwlmException(MessageKey.DEFAULT_CONTAINER_ADDITION, null);
                containers.put(new Long(dflt.getID()), dflt);
                if(deltaSiblings.length == 1)
                    return;
                // The default container is nulled in the group so it is not added twice, and it
                // becomes the only current sibling the others are balanced against.
                deltaSiblings[idx] = null;
                currSiblings = new ContainerDescriptor[1];
                currSiblings[0] = dflt;
            }
        }
        // Only CPU is rebalanced, starting from a zero delta.
        adjustFreePoolSiblingsResource(deltaSiblings, currSiblings, 0L, "CPU", add);
    }

    /**
     * Removes non-free-pool containers, each of which must run a workload with a single Fixed
     * policy. sizeDelta sums the policy targets and sizeAdjust sums each size minus its target.
     * Example: size 2 and target 1.5 add 0.5 to sizeAdjust and 1.5 to sizeDelta.
     */
    private void adjustNonFreePoolSiblings(ContainerDescriptor[] deltaSiblings)
        throws GwlmException
    {
        ContainerDescriptor cd = null;
        String res = "CPU";
        double sizeAdjust = 0;
        double sizeDelta = 0;
        for(int i=0; i<deltaSiblings.length; i++)
        {
            Workload wkld = null;
            cd = deltaSiblings[i];
            try
            {
                // Any failure in the workload lookup is reported as NO_WORKLOAD, naming the
                // container.
                wkld = ConfigMediator.getWkld(cd.getWkldID());
            }
            catch(Exception e)
            {
                Object[] args = new Object[]{ cd.getName() };
                throw new GwlmException(MessageKey.NO_WORKLOAD, args);
            }
            assert(wkld != null);
            Object[] args = new Object[]{ cd.getType() };
            PolicyDescriptor[] pds = wkld.getPolicyDescriptors();
            // A missing policy list, or a first policy that is not "Fixed", is reported as
            // VPAR_NOT_FIXED with the container type.
            if(pds == null)
                throw new GwlmException(MessageKey.VPAR_NOT_FIXED, args);
            assert(pds.length == 1);
            if(!pds[0].getType().equals("Fixed"))
                throw new GwlmException(MessageKey.VPAR_NOT_FIXED, args);
            sizeDelta += pds[0].getTarget().get(res);
            sizeAdjust += cd.getSize().get(res) - pds[0].getTarget().get(res);
            // The container leaves the member map before the redistribution, so it is not counted
            // among the siblings that receive resource.
            containers.remove(new Long(cd.getID()));
        }
        // The last container in the group is the starting point for the walk; with an empty group
        // sizeAdjust stays 0 and the walk does nothing.
        adjustNonFreePoolSiblingsResource(cd, res, sizeAdjust, sizeDelta, false);
    }

    /**
     * Hands sizeAdjust to the siblings of cd. Whatever they cannot absorb moves up: cd becomes its
     * parent, whose size changes by sizeDelta, and the parent's siblings are tried next. Reaching
     * no parent or a "complex" container throws.
     */
    private void adjustNonFreePoolSiblingsResource(ContainerDescriptor cd, 
            String res, double sizeAdjust, double sizeDelta, boolean moveOnly)
        throws GwlmException
    {
        while(sizeAdjust != 0)
        {
            ContainerDescriptor[] siblings = CdUtils.findSiblings(cd, 
                    getContainerDescriptors(), getAncestorDescriptors());
            // cd itself is excluded, so only its siblings receive or give resource.
            int idx = CdUtils.findCdIndex(cd, siblings);
            if(idx >= 0)
                siblings[idx] = null;
            // consumedSize ends up as the part of sizeAdjust absorbed by the siblings in this
            // round.
            double consumedSize = sizeAdjust;
            sizeAdjust = adjustNonFreePoolSiblingsResource(siblings, sizeAdjust, res);
            consumedSize -= sizeAdjust;
            if(sizeAdjust == 0)
                break;
            cd = cd.findParent(getAncestorDescriptors());
            if(cd == null || cd.getType().equals("complex"))
            {
                // moveOnly calls come from growing a parent in the free-pool path, so their
                // failure is reported as too small rather than as a fixed-container removal.
                if(moveOnly)
                    throw new GwlmException(MessageKey.SRD_TOO_SMALL);
                else
                    throw new GwlmException(MessageKey.FIXED_CONTAINER_REMOVAL, null);
            }
            BasicResource sz = cd.getSize();
            // The parent shrinks by sizeDelta; a negative sizeDelta, as passed by the free-pool
            // path, makes it grow.
            sz = sz.create(res, sz.get(res) - sizeDelta);
            cd.updateSize(sz);
            // For moves, later parents change only by the amount not yet absorbed below them.
            if(moveOnly)
                sizeDelta -= consumedSize;
        }
    }

    /**
     * Adds a given set of containers (cds) to the resource domain.
     *
     * This method does <B>not</B> automatically parent-ize the containers,
     * that is a job left to the client code.
     */
    public void addContainers(ContainerDescriptor[] cds) throws GwlmException
    {
        // These duplicate checks run only with assertions enabled; the lookup inside the loop
        // skips containers already present either way.
        assert(cds != null);
        for(int i=0; i<cds.length; i++)
            assert(getContainerDescriptor(cds[i]) == null);
        for(int i=0; i<cds.length; i++)
        {
            ContainerDescriptor cd = cds[i];
            // Siblings stored earlier in this same call by the free-pool path are skipped here.
            if(getContainerDescriptor(cd) != null)
                continue;
            String type = cd.getType();
            // Types whose default is not a free pool are stored as copies stamped with the domain
            // time, without any rebalancing.
            if(!ContainerTypes.defaultIsFreePool(type))
            {
                cd = new ContainerDescriptor(cd, this.timeStamp);
                containers.put(new Long(cd.getID()), cd);
                continue;
            }
            // Free-pool siblings are gathered from the incoming batch, not from the domain, so the
            // whole new sibling group is placed and balanced at once.
            ContainerDescriptor[] newSiblings = CdUtils.findSiblings(cd, cds);
            adjustFreePoolSiblings(newSiblings, true);
        }
    }

    /**
     * Removes a given set of containers from an already existing resouce domain.
     */
    public void removeContainers(ContainerDescriptor[] cds) throws GwlmException
    {
        assert(cds != null);
        // Removing as many entries as there are members, or more, throws. Example: with 3 members,
        // a 3-element array is rejected; the check counts array length, not distinct containers.
        assert(containers.size() > 0);
        if(cds.length >= containers.size())
            throw new GwlmException(MessageKey.REMOVE_ALL_CONTAINERS, null);
        for(int i=0; i<cds.length; i++)
            assert(getContainerDescriptor(cds[i]) != null);
        for(int i=0; i<cds.length; i++)
        {
            ContainerDescriptor cd = cds[i];
            // Skips containers already removed as siblings of an earlier element in this call.
            if(getContainerDescriptor(cd) == null)
                continue;
            String type = cd.getType();
            // Siblings of cd within the removal batch, handled together as one group.
            ContainerDescriptor[] removeSiblings = CdUtils.findSiblings(cd, cds);
            if(ContainerTypes.defaultIsFreePool(type))
            {
                int idx = CdUtils.findDefaultIndex(removeSiblings);
                // A deployed domain guards its default container. Flat domains refuse to remove
                // it, nested domains refuse when other siblings go too, and a single remaining
                // member is refused. A lone default in a nested domain with other members falls
                // through to the fixed-policy path below.
                if(isDeployed() && idx != -1)
                {
                    // Default in RDD could be nPar, cell, ...
                	// Default in cell could be unshared, shared, ...
                    if(!needsAncestors(false)) {
                        throw new GwlmException(MessageKey.DEFAULT_CONTAINER_REMOVAL, null);
                    } else if(removeSiblings.length > 1) {
                        Object[] args = new Object[]{ type, cd.getHostName() };
                        throw new GwlmException(MessageKey.NESTED_DEFAULT_CONTAINER_REMOVAL, args);
                    } else if(containers.size() == 1) {
                        throw new GwlmException(MessageKey.DEFAULT_CONTAINER_REMOVAL, null);
                    }
                }
                else
                {
                    // An undeployed domain, or a group without a default, is rebalanced as
                    // free-pool siblings.
                    adjustFreePoolSiblings(removeSiblings, false);
                    continue;
                }
            }
            // Reached by non-free-pool types and by the deployed lone-default case above.
            adjustNonFreePoolSiblings(removeSiblings);
        }
    }

    /**
     * Only ancestors have children here; any other container yields an empty array.
     */
    ContainerDescriptor[] getContainersChildren(ContainerDescriptor cd)
    {
        ContainerDescriptor[] children = new ContainerDescriptor[0];
        if(cd.isAncestor())
            children = CdUtils.findChildren(cd, 
                  getContainerDescriptors(), getAncestorDescriptors());
        return children;
    }

    /**
     * Effective minimum: the larger of the container's own minimum and the sum of its children's
     * effective minimums. That sum is normalized by granularity, ceiled and multiplied back, which
     * rounds it up to whole granules. The method recurses down through nested ancestors.
     */
    BasicResource computeContainerMinimum(ContainerDescriptor cd)
    {
        ContainerDescriptor[] children = getContainersChildren(cd);
        BasicResource cdMin = cd.getMinimum();
        BasicResource descMin = new BasicResource(0);
        if(children.length > 0)
        {
            for(int i=0; i<children.length; i++)
                descMin = descMin.sum(computeContainerMinimum(children[i]));
            BasicResource gran = cd.getGranularity();
            descMin = descMin.normalizeBy(gran).ceil().multiply(gran);
        }
        return cdMin.max(descMin);
    }

    /**
     * Works in long granule units. It totals the current siblings' sizes and minimums, then folds
     * in the group being added or removed. It recomputes maxima from the parent's maximum, or from
     * the siblings' own total when there is no parent. Finally it settles iDeltaSize: a positive
     * delta is taken from the default container and then from other siblings down to their
     * minimums, and a negative delta is given to the default container.
     */
    private void adjustFreePoolSiblingsResource(ContainerDescriptor[] deltaSiblings,
            ContainerDescriptor[] currSiblings, long iDeltaSize, String res, 
            boolean add) throws GwlmException
    {
        ContainerDescriptor existingSibling = null;
        String type = null;
        double gran = 0;
        long iCurrSize = 0;
        long iSumOfMins = 0;
        for(int i=0; i<currSiblings.length; i++)
        {
            ContainerDescriptor cd = currSiblings[i];
            if(cd == null)
                continue;
            // The first non-null current sibling fixes the type, granularity and reference sibling
            // used for finding the parent.
            if(type == null)
            {
                type = cd.getType();
                gran = cd.getGranularity().get(res);
                existingSibling = cd;
            }
            assert(type.equals(cd.getType()));
            iCurrSize += GwlmMath.cvt(cd.getSize().get(res), gran);
            iSumOfMins += GwlmMath.cvt(cd.getMinimum().get(res), gran);
        }
        // deltaSiblings is null when called from adjustChildren, in which case only the incoming
        // delta is rebalanced.
        for(int i=0; deltaSiblings!=null && i<deltaSiblings.length; i++)
        {
            ContainerDescriptor cd = deltaSiblings[i];
            if(cd == null)
                continue;
            if(type == null)
            {
                type = cd.getType();
                gran = cd.getGranularity().get(res);
            }
            assert(type.equals(cd.getType()));
            long iSize = GwlmMath.cvt(cd.getSize().get(res), gran);
            long iMin = GwlmMath.cvt(cd.getMinimum().get(res), gran);
            if(add)
            {
                // A new sibling starts at its minimum, so that much must be taken from the
                // existing siblings.
                iDeltaSize += iMin;
                iSumOfMins += iMin;
            }
            else
            {
                // A removed sibling frees its whole size, shown as a negative delta that the
                // default container absorbs.
                iDeltaSize -= iSize;
                iSumOfMins -= iMin;
                containers.remove(new Long(cd.getID()));
                int j = CdUtils.findCdIndexById(cd.getID(), currSiblings);
                // The removed sibling is also nulled in currSiblings so the maxima and
                // distribution steps below skip it.
                currSiblings[j] = null;
            }
        }
        // Headroom above each sibling's own minimum; with a parent it is measured against the
        // parent's maximum instead.
        long genericMax = iCurrSize - iSumOfMins;
        ContainerDescriptor parentCD = null;
        if(existingSibling != null)
            parentCD = existingSibling.findParent(getAncestorDescriptors());
        if(parentCD != null)
            genericMax = GwlmMath.cvt(parentCD.getMaximum().get(res), gran) - 
                iSumOfMins;
        // When the minimums no longer fit in the current total, the parent grows by the shortfall,
        // rounded up with Math.ceil, and that growth is taken from the parent's own siblings as a
        // move.
        if(iSumOfMins > iCurrSize && parentCD != null)
        {
            long granIncrease = iSumOfMins - iCurrSize;
            double sizeIncrease = Math.ceil(GwlmMath.cvt(granIncrease, gran));
            BasicResource sz = parentCD.getSize();
            sz = sz.create(res, sz.get(res) + sizeIncrease);
            parentCD.updateSize(sz);
            adjustNonFreePoolSiblingsResource(parentCD, res, -sizeIncrease, 
                    -sizeIncrease, true);
            // The growth just given to the parent is subtracted from the delta, so the siblings
            // are not asked for it as well.
            iDeltaSize += -GwlmMath.cvt(sizeIncrease, gran);
        }
        // New siblings get fresh maxima and are set to their minimum size; existing siblings get
        // fresh maxima only.
        if(deltaSiblings != null && add)
            adjustMaxima(genericMax, res, gran, deltaSiblings, true);
        adjustMaxima(genericMax, res, gran, currSiblings, false);
        // A default container must remain among the current siblings; all growth goes to it and
        // shrinking starts with it.
        ContainerDescriptor defaultCD = CdUtils.findDefault(currSiblings);
        assert(defaultCD != null);
        long iDfltCdSize = GwlmMath.cvt(defaultCD.getSize().get(res), gran);
        long iDfltCdMin = GwlmMath.cvt(
                    computeContainerMinimum(defaultCD).get(res), gran);
        // j persists across passes, so each non-default sibling is drained at most once, in array
        // order.
        int j = 0;
        while(iDeltaSize != 0)
        {
            ContainerDescriptor cdToAdjust = null;
            long iCdSize; 
            long iCdMin;
            if(iDeltaSize > 0)
            {
                long iAdjustment = 0;
                // The default container is drained first, down to its effective minimum; recording
                // its size as that minimum makes later passes skip it.
                if(iDfltCdSize > iDfltCdMin)
                {
                    cdToAdjust = defaultCD;
                    iCdSize = iDfltCdSize;
                    iCdMin = iDfltCdMin;
                    iDfltCdSize = iCdMin;
                }
                else
                {
                    // Starting with size 0 and min 1 forces at least one step; the scan stops at
                    // the next sibling whose size is above its minimum.
                    for(iCdSize=0, iCdMin=1;
                    j<currSiblings.length && iCdSize<=iCdMin; j++)
                    {
                        cdToAdjust = currSiblings[j];
                        iCdSize = GwlmMath.cvt(cdToAdjust.getSize().get(res), gran);
                        iCdMin = GwlmMath.cvt(cdToAdjust.getMinimum().get(res), gran);
                    }
                }
                if(iCdSize > iCdMin)
                {
                    // Takes only what is needed. Example: size 5, min 2 and delta 4 take 3
                    // granules, leaving 1 for the next sibling.
                    iAdjustment = iCdSize - iCdMin;
                    if(iAdjustment > iDeltaSize)
                        iAdjustment = iDeltaSize;
                    iDeltaSize -= iAdjustment;
                    iCdSize -= iAdjustment;
                }
                else
                    cdToAdjust = null;
            }
            else
            {
                cdToAdjust = defaultCD;
                // A negative delta grows the default container. Example: default size 4 and delta
                // -3 give a size of 7.
                iCdSize = iDfltCdSize - iDeltaSize;
                iDeltaSize = 0;
            }
            if(cdToAdjust == null)
                throw new GwlmException(MessageKey.SRD_TOO_SMALL);
            BasicResource oldSize = cdToAdjust.getSize();
            BasicResource sz = oldSize.create(res, GwlmMath.cvt(iCdSize, gran));
            cdToAdjust.updateSize(sz);
            // A resized ancestor passes the change on to its own children.
            if(cdToAdjust.isAncestor())
            {
                double deltaSize = sz.get(res) - oldSize.get(res);
                adjustChildren(cdToAdjust, deltaSize, res);
            }
        }
    }

    /**
     * Passes a parent's size change on to its children. Free-pool children go through the granule
     * rebalance with the delta negated: a parent that grew gives the default child more, and one
     * that shrank takes the amount from its children. Other types are stepped by granularity.
     */
    private void adjustChildren(ContainerDescriptor parent, double deltaSize, 
            String res) throws GwlmException
    {
        ContainerDescriptor[] children = getContainersChildren(parent);
        if(children.length < 1)
            return;
        assert(children[0] != null);
        String type = children[0].getType();
        if(ContainerTypes.defaultIsFreePool(type))
        {
            double gran = children[0].getGranularity().get(res);
            long ideltaSize = GwlmMath.cvt(deltaSize, gran);
            // With no delta siblings the add flag has no effect on maxima; only -ideltaSize drives
            // the rebalance.
            adjustFreePoolSiblingsResource(null, children, -ideltaSize, res, 
                ideltaSize < 0);
        }
        else
            adjustNonFreePoolSiblingsResource(children, deltaSize, res);
    }

    /**
     * Steps each sibling by one granule at a time. A positive sizeAdjust grows siblings up to
     * their maximum, and a negative one shrinks them down to their effective minimum. Example:
     * gran 0.5, size 2, max 3 and adjust 2 give size 3 with 1 left for the next sibling.
     */
    private double adjustNonFreePoolSiblingsResource(ContainerDescriptor[] currSiblings,
            double sizeAdjust, String res) throws GwlmException
    {
        String type = null;
        double gran = 0;
        for(int i=0; i<currSiblings.length && sizeAdjust!=0; i++)
        {
            double curMin, curMax, curSize = 0;
            boolean needsAdjust = false;
            ContainerDescriptor cdToAdjust = currSiblings[i];
            if(cdToAdjust == null)
                continue;
            if(type == null)
            {
                type = cdToAdjust.getType();
                gran = cdToAdjust.getGranularity().get(res);
            }
            needsAdjust = false;
            // The effective minimum is used so an ancestor never shrinks below what its children
            // need.
            curMin = computeContainerMinimum(cdToAdjust).get(res);
            curMax = cdToAdjust.getMaximum().get(res);
            BasicResource sz = new BasicResource(cdToAdjust.getSize());
            curSize = sz.get(res);
            double oldSize = curSize;
            assert(curMin >= gran);
            assert(gran > 0);
            if(sizeAdjust > 0)
            {
                while(curSize < curMax && sizeAdjust > 0)
                {
                    curSize += gran;
                    sizeAdjust -= gran;
                    needsAdjust = true;
                }
            }
            else if(sizeAdjust < 0)
            {
                while(curSize > curMin && sizeAdjust < 0)
                {
                    curSize -= gran;
                    sizeAdjust += gran;
                    needsAdjust = true;
                }
            }
            if(needsAdjust)
            {
                double deltaSize = curSize - oldSize;
                sz = sz.create(res, curSize);
                // The sibling is replaced by a new descriptor with the new size and the domain
                // time; ancestors are also rebalanced through their children.
                ContainerDescriptor cd = new ContainerDescriptor(cdToAdjust, 
                    cdToAdjust.getName(), cdToAdjust.getMinimum(), 
                    cdToAdjust.getMaximum(), sz, this.timeStamp);
                if(cd.isAncestor())
                {
                    getAncestorsMap().put(new Long(cd.getID()), cd);
                    adjustChildren(cd, deltaSize, res);
                }
                else
                    containers.put(new Long(cd.getID()), cd);
            }
        }
        // Any part no sibling could absorb is returned; 0 means it was fully placed.
        return sizeAdjust;
    }


    /**
     * The id stays -1 and the other fields keep their defaults: Advisory mode, no ticap and the
     * 15-second interval.
     */
    public ResourceDomainDescriptor() {
        this.name = null;
        this.timeStamp = 0L;
    }





	/**
	 * mode is stored unchecked, so a null or unknown mode is possible here; ticap stays at none.
	 */
	public ResourceDomainDescriptor(long id, String name, String mode,
			boolean deployed, long timeStamp) {
		this.id = id;
		this.name = name;
		this.mode = mode;
		this.deployed = deployed;
		this.timeStamp = timeStamp;
	}

	/**
	 * Ticap mode goes through setTicapMode and may throw IllegalArgumentException; mode is still
	 * stored unchecked.
	 */
	public ResourceDomainDescriptor(long id, String name, String mode, String newticapMode,
			boolean deployed, long timeStamp) {
		this.id = id;
		this.name = name;
		this.mode = mode;
		setTicapMode(newticapMode);
		this.deployed = deployed;
		this.timeStamp = timeStamp;
	}


    /**
     * Mode, ticap and interval keep their defaults; no containers are attached.
     */
    public ResourceDomainDescriptor(long domainID, String domainName, 
                long time)
    {
        this.id= domainID;
        this.name = domainName;
        this.timeStamp = time;
    }                                 

    /**
     * Copies settings from rd but takes its member containers from cds and stamps the new time.
     * The ticap resources are shared references. rd's ancestors are re-created as descriptors
     * stamped with the new time.
     */
    public ResourceDomainDescriptor(ResourceDomainDescriptor rd,
            ContainerDescriptor[] cds, long time)
    {
        this.deployed = rd.deployed;
        this.id = rd.id;
        this.mode = rd.mode;
        this.ticapMode = rd.ticapMode;
        this.ticapUnused = rd.ticapUnused;
        this.ticapTotal = rd.ticapTotal;
        this.interval = rd.interval;
        this.name = rd.name;
        this.desc = rd.desc;
        this.failure = rd.failure;
        this.timeStamp = time;
        
        for(int i=0; i<cds.length; i++)
        {
            // These checks, for a duplicate id and for a timestamp matching time, run only with
            // assertions enabled.
            assert(!containers.containsKey(new Long(cds[i].getID())));
            containers.put(new Long(cds[i].getID()), cds[i]);
            assert(cds[i].getTimeStamp() == this.timeStamp);
        }
        cds = rd.getAncestorDescriptors();
        for(int i=0; i<cds.length; i++)
        {
            assert(!getAncestorsMap().containsKey(new Long(cds[i].getID())));
            ContainerDescriptor cd = new ContainerDescriptor(cds[i], time);
            getAncestorsMap().put(new Long(cds[i].getID()), cd);
            assert(cd.getTimeStamp() == this.timeStamp);
        }
    }

    /**
     * Creates a ResourceDomainDescriptor holding the given containers.
     *
     * @param domainID
     * @param domainName
     * @param cds
     * @param time
     */
    public ResourceDomainDescriptor(long domainID, String domainName, 
    		ContainerDescriptor[] cds, long time)
    {
        // No mode is given, so the domain stays in Advisory mode; each container is stored as
        // given, not copied.
        this.id= domainID;
        this.name = domainName;
        this.timeStamp = time;
            
        for (int i=0;i<cds.length;i++) {
          assert(!containers.containsKey(new Long(cds[i].getID())));
          
          containers.put(new Long(cds[i].getID()), cds[i]);
          assert(cds[i].getTimeStamp() == this.timeStamp);
        }
    }

        
}
