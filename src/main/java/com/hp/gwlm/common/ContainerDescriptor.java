package com.hp.gwlm.common;

import com.hp.gwlm.util.Utils;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * This class is a descriptor for a compartment.
 */
public class ContainerDescriptor implements Serializable, Comparable, Cloneable {

    protected BasicResource size; // this is the "true" current size

    protected BasicResource entitlement = new BasicResource();
    private BasicResource nextEntitlement = new BasicResource();

    protected String containerName;
    protected String hostName;
    protected long id = -1;
    protected BasicResource maximum;
    protected BasicResource minimum;
    protected BasicResource granularity; // null means find from defaults
    private long timeStamp; // millis since 1970

    protected long wkldID = -1;

    protected TreeMap pds = new TreeMap(); // map of policies by ID

    protected BasicResource utilization;  // current utilization
    protected String nativeId;
    protected String type;
    protected String parentId;
    protected boolean isManaged;
    private static final long serialVersionUID = 1140139058280377497L;
    protected boolean icapSupported = false;
    protected boolean ticapSupported = false;
    protected boolean isStopped = false;
    protected boolean isProxy = false; //is container proxy of its children
    protected boolean ancestor = false; //is container above manageable level

    protected Exception failure; //exception occurred during modify
    protected Collection diagnostics; //collection of Diagnostics returned during modify

    /**
     * Reset values that are assigned dynamically to defaults (for example
     * during acquisition).
     * IMPORTANT NOTE: any new dynamically assigned values must be added to this
     * method so that its invariant is preserved.
     */
    public void resetTransientValues() {
        ancestor = false;
        isStopped = false;
        isProxy = false;
        icapSupported = false;
        ticapSupported = false;
        utilization = new BasicResource();
        failure = null;
        diagnostics = null;
    }

    /**
     * Find the parent of this compartment
     * @param cds - an array of container descriptors that may be a parent
     * @return int 0-based index of parent container descriptor, -1 if not found
     */
    public int findParentIndex(ContainerDescriptor[] cds) {
        if (cds != null) {
            for (int i = 0; i < cds.length; i++) {
                ContainerDescriptor cd = cds[i];
                if (cd != null) {
                    if (cd.isParentOf(this)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Find the parent of this compartment
     * @param cds - an array of container descriptors that may be a parent
     * @return ContainerDescriptor the parent container descriptor, null if not found
     */
    public ContainerDescriptor findParent(ContainerDescriptor[] cds) {
        int i = findParentIndex(cds);
        if (i >= 0) {
            return cds[i];
        }
        return null;
    }

    /**
     * Set or clear isAncestor flag for all containers in array
     * @param ancestor - new ancestor value (true/false)
     * @param cds - an array of container descriptors to modify
     */
    public static void setAncestorState(boolean ancestor, ContainerDescriptor[] cds) {
        if (cds != null) {
            for (int i = 0; i < cds.length; i++) {
                ContainerDescriptor cd = cds[i];
                if (cd != null) {
                    cd.setAncestor(ancestor);
                }
            }
        }
    }

    /**
     * Find the ancestor containerDescriptors
     * @param children - an array of container descriptors that require parents
     * @param cds - an array of container descriptors that can be direct or transient parents
     * @return int number of ancestors marked
     */
    public static int markAncestors(ContainerDescriptor[] children, ContainerDescriptor[] cds) {
        int ancestors = 0;
        for (int i = 0; i < children.length; i++) {
            ContainerDescriptor cd = children[i];
            do {
                cd = cd.findParent(cds);
                if (cd == null || cd.isAncestor()) {
                    break;
                }
                //The parent was found in the list passed in, and was not marked previously.  Mark it.
                cd.setAncestor(true);
                ancestors++;
            } while (true);
        }
        return ancestors;
    }

    /**
     * Extract all the ancestor cds from an array.
     * @param cds - input array of container descriptors
     * @param isAncestor - identify which state to extract
     * @return ContainerDescriptor[] - array of descriptors with ancestor state
     */
    public static ContainerDescriptor[] extractAncestorCds(
            ContainerDescriptor[] cds, boolean isAncestor) {
        ArrayList al = new ArrayList();
        if (cds != null) {
            for (int i = 0; i < cds.length; i++) {
                ContainerDescriptor cd = cds[i];
                if (cd != null) {
                    if (cds[i].isAncestor() == isAncestor) {
                        al.add(cd);
                    }
                }
            }
        }
        cds = new ContainerDescriptor[al.size()];
        cds = (ContainerDescriptor[]) al.toArray(cds);
        return cds;
    }

    /**
     * Find the ancestor containerDescriptors
     * @param children - an array of container descriptors that require parents
     * @param cds - an array of container descriptors that can be direct or transient parents
     * @return ContainerDescriptor[] containing ancestors found
     */
    public static ContainerDescriptor[] findAncestors(ContainerDescriptor[] children,
            ContainerDescriptor[] cds) {
        //First reset this:
        setAncestorState(false, cds);
        markAncestors(children, cds);
        //Ancestors are the nodes that are marked as such.
        ContainerDescriptor[] ancestors = extractAncestorCds(cds, true);
        //Now use this to reset those ancestors again.
        setAncestorState(false, cds);
        return ancestors;
    }

    private boolean isDefault(String defaultNativeID) {
        return defaultNativeID != null && defaultNativeID.equals(getNativeId());
    }

    /**
     * Tells whether containerDescriptor is the default of its type or not.
     * @return boolean - true if a default container, false otherwise
     */
    public boolean isDefault() {
        return isDefault(ContainerTypes.getDefaultNativeID(getType()));
    }

    /**
     * Mark all default and proxy containerDescriptors with a valid ID
     * @param cds - an array of container descriptors to mark
     * @param time - timestamp
     * @param skip - offset to generate unique ids (0-n)
     * @param dfltName - default name to use for default partitions
     */
    public static void addContainerIdsWithSkip(ContainerDescriptor[] cds,
            long time,
            int skip,
            String dfltName) {
        for (int i = 0; i < cds.length; i++) {
            cds[i] = new ContainerDescriptor(cds[i], time);
            if (dfltName != null && cds[i].isDefault()) {
                cds[i] = new ContainerDescriptor(cds[i], cds[i].getID(),
                        dfltName,
                        cds[i].getNativeId());
            }
            if (cds[i].getID() < 0) {
                try {
                    // assign a unique negative marker ID
                    cds[i].assignID(-1 - i - skip);
                } catch (IllegalArgumentException ex) { //NOPMD
                    //ignore
                }
            }
        }
    }

    /**
     * Removes one containerDescriptor from the supplied array, returns a new array
     * @param id - long - id of cd to remove
     * @param cds - ContainerDescriptor[] - array from which to remove it
     * @return ContainerDescriptor[] - new array with containerDescriptor removed
     */
    public static ContainerDescriptor[] removeCdFromArray(long id, ContainerDescriptor[] cds) {
        ContainerDescriptor[] result = null;
        if (cds != null) {
            ArrayList sa = new ArrayList();
            for (int i = 0; i < cds.length; i++) {
                if (cds[i].getID() != id) {
                    sa.add(cds[i]);
                }
            }
            int s = sa.size();
            result = new ContainerDescriptor[s];
            if (s > 0) {
                result = (ContainerDescriptor[]) sa.toArray(result);
            }
        }
        return result;
    }

    /**
     * Find all descendant containerDescriptors from list of supplied container
     * descriptors.
     * @param cds - an array of container descriptors to look in
     * @return ArrayList containing ContainerDescriptors that are descendants of 'this'
     */
    public ArrayList getDescendants(ContainerDescriptor[] cds) {
        ArrayList sa = new ArrayList();
        if (cds != null) {
            for (int i = 0; i < cds.length; i++) {
                if (this.isParentOf(cds[i])) {
                    sa.add(cds[i]);
                    sa.addAll(cds[i].getDescendants(cds));
                }
            }
        }
        return sa;
    }

    /**
     * Find all descendant containerDescriptors from list of supplied container
     * descriptors and return the set of unique hosts
     * @param cds - an array of container descriptors to look in
     * @return HashSet containing unique Strings of descendant host addresses
     *         (or host names where they cannot be resolved)
     */
    public HashSet getDescendantsHosts(ContainerDescriptor[] cds) {
        ArrayList sa = getDescendants(cds);
        HashSet hs = new HashSet();
        String host = null;
        Iterator itr = sa.iterator();
        ContainerDescriptor cd = null;
        while (itr.hasNext()) {
            cd = (ContainerDescriptor) itr.next();
            host = cd.getHostName();
            if (host.length() == 0) {
                continue;
            }
            try {
                host = InetAddress.getByName(host).getHostAddress();
            } catch (Exception ex) { //NOPMD
            }
            hs.add(host);
        }
        return hs;
    }

    /**
     * Find all descendant containerDescriptors from list of supplied container
     * descriptors and return the count of unique hosts
     * @param cds - an array of container descriptors to look in
     * @return int - count of descendant host names
     */
    protected int getDescendantsHostCount(ContainerDescriptor[] cds) {
        return getDescendantsHosts(cds).size();
    }

    /**
     * Returns true if container descriptors contain only 1 host of children/descendants
     * @param cds - an array of container descriptors to look in
     * @return true if only 1 unique host found, otherwise false
     */
    public boolean isLocalAncestor (ContainerDescriptor[] cds) {
        return getDescendantsHostCount(cds) == 1;
    }

    /**
     * Returns true if container descriptors contain more then 1 host of children/descendants
     * @param cds - an array of container descriptors to look in
     * @return true if 1+ unique hosts found, otherwise false
     */
    public boolean isGlobalAncestor (ContainerDescriptor[] cds) {
        return getDescendantsHostCount(cds) > 1;
    }

    public boolean isIcapSupported() {
        return icapSupported;
    }

    public boolean isTicapSupported() {
        return ticapSupported;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public boolean isProxy() {
        return isProxy;
    }

    public Exception getFailure() {
        return failure;
    }

    public Collection getDiagnostics() {
        if (diagnostics == null) {
            return null;
        }

        return new ArrayList(diagnostics);
    }

    public boolean isAncestor () {
        return ancestor;
    }

    public void setIcapSupported(boolean supported) {
        icapSupported = supported;
    }

    public void setTicapSupported(boolean supported) {
        ticapSupported = supported;
    }

    public void setStopped(boolean stopped) {
        isStopped = stopped;
    }

    public void setProxy(boolean proxy) {
        isProxy = proxy;
    }

    public void setFailure(Exception e) {
        failure = e;
    }

    public void setDiagnostics(Collection newDiagnostics) {
        if (newDiagnostics == null) {
            diagnostics = null;
        } else {
            diagnostics = new ArrayList(newDiagnostics.size());
            diagnostics.addAll(newDiagnostics);
        }
    }

    public void addDiagnostics(Collection newDiagnostics) {
        Iterator i = newDiagnostics.iterator();

        while (i.hasNext()) {
            addDiagnostic((Diagnostic) i.next());
        }
    }

    public void addDiagnostic(Diagnostic newDiagnostic) {
        if (diagnostics == null) {
            diagnostics = new ArrayList(1);
        }

        diagnostics.add(newDiagnostic);
    }

    public void setAncestor(boolean isAncestor) {
        ancestor = isAncestor;
    }

    /**
     * This entitlement is what the container has.
     * @return entitlement in BasicResource format
     */
    public BasicResource getEntitlement() {
        return entitlement;
    }

    /**
     * This is what the container *will* have after it has been modified.
     * @return entitlement in BasicResource format
     */
    public BasicResource getNextEntitlement() {
        return nextEntitlement;
    }

    /**
     * Sets current to next and then sets next to newEntitlement.
     * @param newEntitlement the entitlement the container will have.
     */
    public void updateEntitlement(BasicResource newEntitlement) {
        entitlement = new BasicResource(nextEntitlement);
        nextEntitlement = new BasicResource(newEntitlement);
    }

    public BasicResource getGranularity() {
        if (granularity == null) {
            return ContainerTypes.getGranularity(getType());
        }
        return granularity;
    }

    public BasicResource getSize() {
        return size;
    }

    public String getHostName() {
        if (hostName != null) {
            return hostName.toLowerCase();
        }
        return hostName;
    }

    public String getName() {
        return containerName;
    }

    public long getID() {
        return id;
    }

    public BasicResource getMaximum() {
        return maximum;
    }

    /**
     * Tells whether the maximum of the given resource may be adjusted.
     * @param res - resource name
     * @return boolean based on resource name and guest type
     */
    public boolean isMaxAdjustable(String res) {
        // Do not change max cpu for hpvm
        if (res != null) {
            if (getType().equals("hpvm") &&
                    res.equals("CPU")) {
                return false;
            }
        }
        return true;
    }

    public BasicResource getMinimum() {
        return minimum;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public long getWkldID() {
        return wkldID;
    }

    public BasicResource getUtilization() {
        return utilization;
    }

    public String getNativeId() {
        return nativeId;
    }

    public PolicyDescriptor[] getPolicyDescriptors() {
        if (pds == null) {
            return null;
        }
        return PolicyDescriptor.toArray(pds.values());
    }

    public PolicyDescriptor getPolicyDescriptor(PolicyDescriptor pd) {
        if (pd == null) {
            return null;
        }
        return (PolicyDescriptor) pds.get(new Long(pd.getID()));
    }

    private TreeMap getPDs() {
        return pds;
    }

    /**
     * Obtain an array of policies whose request's resource is greater than the supplied
     * value for any resource.  Basically a filter function for policies.
     * @param newSize - BasicResource
     * @return PolicyDescriptor[] array of policies clipped
     */
    public PolicyDescriptor[] getClippedPolicies(BasicResource newSize) {
        ArrayList clipped = new ArrayList();
        PolicyDescriptor[] lpds = getPolicyDescriptors();
        BasicResource req;
        for (int i = 0; i < lpds.length; i++) {
            req = lpds[i].getRequest();
            if (req.hasResourceGreaterThan(newSize)) {
                clipped.add(lpds[i]);
            }
        }
        return PolicyDescriptor.toArray(clipped);
    }

    /**
     * Determine if ticap is actively being used by a policy.
     * Explanation:
     *   Not because we are ticap capable, but because a policy has requested
     *   ticap, we need to loan and pay for ticap (for this container)
     * @return boolean - true if ticap is active, otherwise false
     */
    public boolean isTicapUsedByPolicy() {
        PolicyDescriptor[] pds = getPolicyDescriptors();
        return PolicyDescriptor.isTicapUsedByPolicy(pds);
    }

    public void setPolicyTicapExtControl(int newState) {
        PolicyDescriptor[] pds = getPolicyDescriptors();
        if (pds != null) {
            for (int i = 0; i < pds.length; i++) {
                pds[i].setTicapExternalControl(newState);
            }
        }
    }

    public BasicResource getLoanBorrowAmount() {
        if (!isStopped()) {
            PolicyDescriptor[] lpds = getPolicyDescriptors();
            if (lpds != null && lpds.length > 0) {
                return lpds[0].getLoanBorrowAmount(getNextEntitlement());
            }
        }
        return new BasicResource(0.0);
    }
    /**
     * Evaluates the conditions of this container's policies.
     */
    public void evaluateConditions() {
        PolicyDescriptor[] pol = (PolicyDescriptor[]) pds.values().toArray(new PolicyDescriptor[pds.size()]);
        for (int i = 0; i < pol.length; i++) {
            pol[i].evaluateCondition();
        }
    }

    public String getType() {
        return type;
    }

    public boolean needsAppMgr() {
        return ContainerTypes.needsAppMgr(getType());
    }

    protected static String getUniqueIdStringSeparator() {
        return "~";
    }

    /**
     * getUniqueIdString - Provide a string that can uniquely indentify this
     * container descriptor.
     * @return String containing a unique identifier for the container descriptor
     */
    public String getUniqueIdString() {
        return ContainerTypes.makeUniqueIdString(getType(),
                getHostName(),
                getNativeId(),
                getUniqueIdStringSeparator());
    }

    /**
     * uniqueIdStringMatch - Determine if string is a unique identifier for
     * this object descriptor.
     * @param uid - String containing unique identifier to compare
     * @return boolean - true if string identifies this object, otherwise false
     */
    public boolean uniqueIdStringMatch(String uid) {
        return (uid != null && uid.equals(getUniqueIdString()));
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * Return a matching string used to locate siblings of this container
     * descriptor.  It is built from the type, host name and parent ID;
     * for complex containers the native ID is used instead of the parent ID.
     * @return String containing matches string for locating siblings
     */
    public String getSiblingMatchingString() {
        String lType = getType();
        String lId = getParentId();
        // complex matching uses its own native ID
        if (lType.equals("complex")) {
           lId = getNativeId();
        } else if (lId == null) {
           lId = "";
        }
        return ContainerTypes.makeUniqueIdString(lType,
                getHostName(),
                lId,
                getUniqueIdStringSeparator());
    }

    /**
     * Determine if string identifies a sibling of this object descriptor.
     * @param sibIdStr - String with uuid for potential sibling
     * @return boolean - true if string identifies a sibling to this parent,
     *                   otherwise false
     */
    public boolean isSiblingOf(String sibIdStr) {
        if (sibIdStr != null) {
            return sibIdStr.equals(getSiblingMatchingString());
        }
        return false;
    }

    /**
     * Determine if container descriptor cd identifies a sibling of this
     * object descriptor.
     * @param cd - ContainerDescriptor for potential sibling
     * @return boolean - true if cd identifies a sibling to this parent,
     *                   otherwise false
     */
    public boolean isSiblingOf(ContainerDescriptor cd) {
        if (cd != null) {
            return this.isSiblingOf(cd.getSiblingMatchingString());
        }
        return false;
    }

    /**
     * Determine if container descriptor cd identifies a child of this
     * object descriptor.
     *   The host names are only important when traversing pSets.
     *   pSets can only contain fss children on the same host.
     * @param cdParentId - String of parent ID of the potential child
     * @param cdType - String of type for potential child
     * @param cdHost - String of hostname for potential child
     * @return boolean - true if cd identifies a child to this parent,
     *                   otherwise false
     */
    public boolean isParentOf(String cdParentId, String cdType, String cdHost) {
        String myType = getType();
        boolean result = (cdParentId != null && cdParentId.equals(getNativeId()));
        if (result) {
            // E.g. pset containing fss;
            if (myType.equals("pset")) {
                // sub-hosts (pset) must be on same system
                result = (cdHost != null && cdHost.equals(getHostName()) &&
                      cdType != null && cdType.equals("fss"));
            } else if (myType.equals("fss") ||
                       myType.equals("mrg")) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Determine if container descriptor cd matches this object's
     * constraints for a child.
     * @param cd potential child
     * @return boolean - true if cd identifies a child to this parent,
     *                   otherwise false
     */
    public boolean isParentOf(ContainerDescriptor cd) {
        if (cd != null) {
            return isParentOf(cd.getParentId(),
                              cd.getType(),
                              cd.getHostName());
        }
        return false;
    }

    /**
     * tells whether container is managed or not.
     * @return boolean - true if container is managed, otherwise false
     */
    public boolean isManaged() {
        return isManaged;
    }

    /**
     * Determine if this container decriptor utilizes ticap.
     * @return boolean - true if ticap is being used, other false.
     */
    public boolean isCdUsingTicap() {
        double borrow = getLoanBorrowAmount().get("CPU");
        if (borrow > 0.0) {
            PolicyDescriptor[] pds = getPolicyDescriptors();
            return pds[0].isTicapActive();
        } else {
            return false;
        }
    }

    /**
     * Just a cheap util for converting to array
     * @param coll Collection
     * @return ContainerDescriptor[]
     */
    public static ContainerDescriptor[] toArray(Collection coll) {
        return (ContainerDescriptor[]) coll.toArray(new ContainerDescriptor[coll.size()]);
    }

    public int hashCode() {
        return Utils.hashLong(id);
    }

    public Object clone() {
        ContainerDescriptor copy;

        try {
            copy = ((ContainerDescriptor) super.clone());
            copy.pds = (TreeMap) pds.clone();
            copy.size = (BasicResource) size.clone();
            copy.maximum = (BasicResource) maximum.clone();
            copy.minimum = (BasicResource) minimum.clone();

            if (utilization != null) {
                copy.utilization = (BasicResource) utilization.clone();
            }

            if (entitlement != null) {
                copy.entitlement = (BasicResource) entitlement.clone();
            }

            if (nextEntitlement != null) {
                copy.nextEntitlement = (BasicResource) nextEntitlement.clone();
            }

            if (granularity != null) {
                copy.granularity = (BasicResource) granularity.clone();
            }

            if (diagnostics != null) {
                copy.diagnostics = new ArrayList(diagnostics);
            }

            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.getMessage()); //should never happen
        }
    }

    /**
     * 2 containers are equal if they have the same id
     * @param obj Object
     * @return boolean
     */
    public boolean equals(Object obj) {
        if (obj instanceof ContainerDescriptor) {
            ContainerDescriptor cd = (ContainerDescriptor) obj;
            return (id == cd.getID())? true: false;
        } else {
            return false;
        }
    }

    /**
     * compare by comptartment name.
     * @param obj Object
     * @return int
     * @throws ClassCastException
     */
    public int compareTo(Object obj) throws ClassCastException {
        if (obj instanceof ContainerDescriptor) {
            ContainerDescriptor cd = (ContainerDescriptor) obj;
            return containerName.compareTo(cd.getName());
        } else {
            throw new ClassCastException("Cannot compare to object: " + obj);
        }
    }

    /**
     * Assignes the ID.
     * The ID cannot be changed once it's valid (non-negative).
     * @param idPermanent long
     * @throws IllegalArgumentException
     */
    public void assignID(long idPermanent) throws IllegalArgumentException {
        if (id >= 0) {
            throw new IllegalArgumentException("Compartment ID is immutable.");
        }
         id = idPermanent;
    }

    /**
     * Any policy already attached with a matching ID is replaced.
     * @param pd PolicyDescriptor
     */
    public void attachPolicy(PolicyDescriptor pd) {
        if (pd != null) {
            pds.put(new Long(pd.getID()), pd);
        }
    }

    /**
     * Attach any number of policies at one stroke
     * @param pdin of Policy Descriptors
     */
    public void attachPolicy(PolicyDescriptor[] pdin) {
        if (pdin != null) {
            for (int i = 0; i < pdin.length; i++) {
                attachPolicy(pdin[i]);
            }
        }
    }

    public void detachPolicy(PolicyDescriptor pd) {
        if (pd != null) {
            pds.remove(new Long(pd.getID()));
        }
    }

    /**
     * Detach any number of policies in one stroke
     * @param pdin of PolicyDescriptors
     */
    public void detachPolicy(PolicyDescriptor[] pdin) {
        if (pdin != null) {
            for (int i = 0; i < pdin.length; i++) {
                detachPolicy(pdin[i]);
            }
        }
    }

    /**
     * Link the specified workload to this container descriptor.
     * @param wkld Workload
     * @throws IllegalArgumentException
     */
    public void link(Workload wkld) throws IllegalArgumentException {
        if (wkld.getID() == -1) {
            throw new IllegalArgumentException("Workload ID not assigned.");
        }
        wkldID = wkld.getID();

        if (ContainerTypes.isWholeOS(type)) {
            wkld.clearFlags();
            wkld.setIsWholeOS(true);
            wkld.setHostname(getHostName());
        } else if (ContainerTypes.isSubOS(type) && isDefault()) {
            wkld.clearFlags();
            wkld.setIsOther(true);
            wkld.setHostname(getHostName());
        } else if ("hpvm".equals(type)) {
            wkld.clearFlags();
            wkld.setIsVMGuest(true);
            wkld.setUUID(getNativeId());
            wkld.setHostname(getHostName());
        }
    }

    /**
     * Unlink any currently linked workloads.
     * @param wkld Workload
     */
    public void unlink(Workload wkld) {
        assert wkldID != -1 && wkldID == wkld.getID();

        wkldID = -1;
    }

    /**
     * Answers if a workload is currently linked to this container descriptor.
     * @param wkld Workload
     * @return true if this container descriptor is linked to the specified
     * workload, and false otherwise
     */
    public boolean isLinked(Workload wkld) {
        return wkldID != -1 && wkldID == wkld.getID();
    }

    /**
     * Can this container be conjoined to some matching workload.
     * @return true if the container can be connected to some workload
     * based upon it's ICAP/metrics type, and false otherwise
     */
    public boolean isConjoinable() {
        if (ContainerTypes.isWholeOS(getType()) ||
            (ContainerTypes.isSubOS(getType()) && isDefault()) ||
            "hpvm".equals(getType())){
            return true;
        }
        // Special case for an unmanaged fss group with native ID 0
        if (! isManaged() &&
            "fss".equals(getType()) &&
            getNativeId().equals("0")) {
            return true;
        }
        return false;
    }

    /**
     * Is the specified workload linked with this container descriptor;
     * @param wkld Workload
     * @return true if the specified workload can be linked with the
     * cpu entitlements of this container descriptor, and false otherwise
     */
    public boolean isConjoined(Workload wkld) {
        if ((wkld.isWholeOS() || wkld.isOther()) &&
            ! getHostName().equals(wkld.getHostname())) {
            return false;
        }
        if (ContainerTypes.isWholeOS(getType()) && wkld.isWholeOS()) {
            return true;
        } else if (ContainerTypes.isSubOS(getType()) &&
                   wkld.isOther() &&
                   isDefault()) {
            return true;
        } else if (! isManaged() &&
                   "fss".equals(getType()) &&
                   getNativeId().equals("0") &&
                   wkld.isOther()) {
            return true;
        }
        if ("hpvm".equals(getType())) {
            if (wkld.isVMGuest() && getNativeId().equals(wkld.getUUID())) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Used by GWLM cluster fabric to shift without creating a new object
     * @param newSize new size in BasicResource structure format
     */
    public void updateSize(BasicResource newSize) {
        size = new BasicResource(newSize);
    }

    /**
     * Used by GWLM cluster fabric to shift without creating a new object
     * @param newUtilization BasicResource
     */
    public void updateUtilization(BasicResource newUtilization) {
        utilization = new BasicResource(newUtilization);
    }

    /**
     * Empty constructor for subclasses.
     */
    protected ContainerDescriptor() {
    }

    /**
     * This is a while-la-plume constructor for the benefit of the user
     * @param newMinimum
     * @param newMaximum
     * @param newSize
     * @param newUtilization
     * @param newId
     * @param newContainername
     * @param newHostname
     * @param newType
     * @param newNativeid
     * @param newTimestamp
     * @param newParentId
     * @param newIsManaged
     * @param newPds can be null so we create a copy if not.
     */
    public ContainerDescriptor(BasicResource newMinimum,
                               BasicResource newMaximum,
                               BasicResource newSize,
                               BasicResource newUtilization,
                               long newId,
                               String newContainername,
                               String newHostname,
                               String newType,
                               String newNativeid,
                               long newTimestamp,
                               String newParentId,
                               boolean newIsManaged,
                               TreeMap newPds) {

        maximum = new BasicResource(newMaximum);
        minimum = new BasicResource(newMinimum);
        size = new BasicResource(newSize);
        utilization = new BasicResource(newUtilization);
        id = newId;
        containerName = newContainername;
        hostName = newHostname;
        type = newType;
        nativeId = newNativeid;
        timeStamp = newTimestamp;
        parentId = newParentId;
        isManaged = newIsManaged;
        pds = (newPds == null) ? new TreeMap() : (TreeMap) newPds.clone();
    }

    /**
     * This is a while-la-plume constructor for the benefit of the user.
     * It initializes the utilization to zero.
     * @param newMinimum
     * @param newMaximum
     * @param newSize
     * @param newID
     * @param newTimeStamp
     * @param newContainername
     * @param newHostname
     * @param newType
     * @param newNativeID
     * @param newParentID
     * @param newIsManaged
     */
    public ContainerDescriptor(BasicResource newMinimum,
                               BasicResource newMaximum,
                               BasicResource newSize,
                               long newID,
                               long newTimeStamp,
                               String newContainername,
                               String newHostname,
                               String newType,
                               String newNativeID,
                               String newParentID,
                               boolean newIsManaged) {
        size = new BasicResource(newSize);
        maximum = new BasicResource(newMaximum);
        minimum = new BasicResource(newMinimum);
        utilization = new BasicResource(0.0, 0.0);
        id = newID;
        containerName = newContainername;
        hostName = newHostname;
        type = newType;
        parentId = newParentID;
        nativeId = newNativeID;
        isManaged = newIsManaged;
        timeStamp = newTimeStamp;
    }

    /**
     * This while-la-plume constructor leaves the parent ID unset and
     * marks the container as managed.
     * @param newMinimum BasicResource
     * @param newMaximum BasicResource
     * @param newSize BasicResource
     * @param newUtilization BasicResource
     * @param newId long
     * @param newContainername String
     * @param newHostname String
     * @param newType String
     * @param newNativeid String
     * @param newTimestamp long
     */
    public ContainerDescriptor(BasicResource newMinimum,
                               BasicResource newMaximum,
                               BasicResource newSize,
                               BasicResource newUtilization,
                               long newId,
                               String newContainername,
                               String newHostname,
                               String newType,
                               String newNativeid,
                               long newTimestamp) {

        size = new BasicResource(newSize);
        maximum = new BasicResource(newMaximum);
        minimum = new BasicResource(newMinimum);
        utilization = new BasicResource(newUtilization);
        id = newId;
        containerName = newContainername;
        hostName = newHostname;
        type = newType;
        nativeId = newNativeid;
        timeStamp = newTimestamp;
        parentId = null;
        isManaged = true;
    }

    /**
     * Wishing to make API creation easier we provide a reduced number of
     * constructor arguments.
     * @param newMinimum
     * @param newMaximum
     * @param newSize
     * @param newId
     * @param newContainername
     * @param newHostname
     * @param newType
     */
    public ContainerDescriptor(BasicResource newMinimum,
                               BasicResource newMaximum,
                               BasicResource newSize,
                               long newId,
                               String newContainername,
                               String newHostname,
                               String newType) {
        this(newMinimum, newMaximum, newSize, new BasicResource(0.0, 0.0),
             newId, newContainername, newHostname, newType, null, 0,
             null, true, new TreeMap());
    }

    /**
     * Slightly different version of ContainerDescriptor creation
     * @param newMinimum
     * @param newMaximum
     * @param newSize
     * @param newId
     * @param newContainername
     * @param newHostname
     * @param newType
     * @param newNativeId
     * @param newParentId
     * @param newIsManaged
     * @param newWkldId
     */
    public ContainerDescriptor(BasicResource newMinimum,
                               BasicResource newMaximum,
                               BasicResource newSize,
                               long newId,
                               String newContainername,
                               String newHostname,
                               String newType,
                               String newNativeId,
                               String newParentId,
                               boolean newIsManaged,
                               long newWkldId) {
        this(newMinimum, newMaximum, newSize, new BasicResource(0.0, 0.0),
             newId, newContainername, newHostname, newType, newNativeId, 0, newParentId,
             newIsManaged, (TreeMap)null);
        wkldID = newWkldId;
    }

    /**
     * Even a slightly different version of ContainerDescriptor creation,
     * which also sets the stopped state.
     * @param newMinimum
     * @param newMaximum
     * @param newSize
     * @param newId
     * @param newContainername
     * @param newHostname
     * @param newType
     * @param newNativeId
     * @param newParentId
     * @param newIsManaged
     * @param newWkldId
     * @param newStopped
     */
    public ContainerDescriptor(BasicResource newMinimum,
                               BasicResource newMaximum,
                               BasicResource newSize,
                               long newId,
                               String newContainername,
                               String newHostname,
                               String newType,
                               String newNativeId,
                               String newParentId,
                               boolean newIsManaged,
                               long newWkldId,
                               boolean newStopped) {
        this(newMinimum, newMaximum, newSize, new BasicResource(0.0, 0.0),
             newId, newContainername, newHostname, newType, newNativeId, 0, newParentId,
             newIsManaged, (TreeMap)null);
        wkldID = newWkldId;
        isStopped = newStopped;
    }


    /**
     * Create a new containerdescriptor copied from cd with a new name,
     * minimum, maximum, size and timestamp.  Utilization is reset to zero.
     * @param cd The old container Descriptor, possibly very old
     * @param containername The container's new name
     * @param newMinimum the new minimum
     * @param newMaximum the new maximum
     * @param newSize the recently changed size
     * @param t the new timestamp.
     */
    public ContainerDescriptor(ContainerDescriptor cd, String containername,
                               BasicResource newMinimum,
                               BasicResource newMaximum, BasicResource newSize,
                               long t) {
        this(newMinimum, newMaximum, newSize, new BasicResource(0.0, 0.0),
             cd.getID(), containername, cd.getHostName(), cd.getType(),
             cd.getNativeId(), t, cd.getParentId(), cd.isManaged(), cd.getPDs());
        wkldID = cd.wkldID;
        granularity = cd.granularity;
        entitlement = cd.entitlement;
        nextEntitlement = cd.nextEntitlement;
        icapSupported = cd.icapSupported;
        ticapSupported = cd.ticapSupported;
        isStopped = cd.isStopped;
        ancestor = cd.ancestor;
        failure = cd.failure;
        isProxy = cd.isProxy;
    }

    /**
     * Create a new containerdescriptor particularly for the purpose of
     * changing a policy-descriptor map.
     * @param cd The old container Descriptor, possibly very old
     * @param pdMap the new policy-descriptor map, presumably with a newly
     * added or deleted policy
     * @param t the new time created
     * @param newSize BasicResource
     * @param newUtilization BasicResource
     */
    public ContainerDescriptor(ContainerDescriptor cd, TreeMap pdMap, long t,
                               BasicResource newSize, BasicResource newUtilization) {
        this(cd, pdMap, t, newSize, newUtilization, false);
    }

    /**
     * Create a new containerdescriptor particularly for the purpose of
     * changing a policy-descriptor map.
     * @param cd The old container Descriptor, possibly very old
     * @param pdMap the new policy-descriptor map, presumably with a newly
     * added or deleted policy
     * @param t the new time created
     * @param newSize BasicResource
     * @param newUtilization BasicResource
     * @param newStopped boolean - true if stopped, otherwise false
     */
    public ContainerDescriptor(ContainerDescriptor cd, TreeMap pdMap,
                               long t, BasicResource newSize,
                               BasicResource newUtilization,
                               boolean newStopped) {
        this(cd.getMinimum(), cd.getMaximum(),
             newSize, newUtilization,
             cd.getID(), cd.getName(),
             cd.getHostName(), cd.getType(), cd.getNativeId(),
             t, cd.getParentId(),
             cd.isManaged(), pdMap);
        wkldID = cd.wkldID;
        granularity = cd.granularity;
        entitlement = cd.entitlement;
        nextEntitlement = cd.nextEntitlement;
        icapSupported = cd.icapSupported;
        ticapSupported = cd.ticapSupported;
        isStopped = newStopped;
        ancestor = cd.ancestor;
        failure = cd.failure;
        isProxy = cd.isProxy;
    }


    /**
     * Create a new containerdescriptor copied from cd with a new ID, name
     * and native ID.  Entitlements are not copied.
     * @param cd The old container Descriptor, possibly very old.
     * @param newId the new id
     * @param newName the new name
     * @param newNativeId the new nativeId
     */
    public ContainerDescriptor(ContainerDescriptor cd, long newId,
                               String newName, String newNativeId) {
        this(cd.getMinimum(), cd.getMaximum(),
             cd.getSize(), cd.getUtilization(),
             newId, newName,
             cd.getHostName(), cd.getType(), newNativeId, cd.getTimeStamp(),
             cd.getParentId(),
             cd.isManaged(), cd.getPDs());
        wkldID = cd.wkldID;
        granularity = cd.granularity;
        icapSupported = cd.icapSupported;
        ticapSupported = cd.ticapSupported;
        isStopped = cd.isStopped;
        ancestor = cd.ancestor;
        failure = cd.failure;
        isProxy = cd.isProxy;
    }

    /**
     * Create a new containerdescriptor copied from cd, including the policy
     * map and size, but with a different native ID and granularity.
     * Entitlements are not copied.
     * @param cd The old container Descriptor, possibly very old.
     * @param newNativeId the new nativeId
     * @param newGranularity new granularity in BasicResource format
     */
    public ContainerDescriptor(ContainerDescriptor cd, String newNativeId,
                               BasicResource newGranularity) {
        this(cd.getMinimum(), cd.getMaximum(),
             cd.getSize(), cd.getUtilization(),
             cd.getID(), cd.getName(),
             cd.getHostName(), cd.getType(), newNativeId, cd.getTimeStamp(),
             cd.getParentId(),
             cd.isManaged(), cd.getPDs());
        wkldID = cd.wkldID;
        granularity = newGranularity;
        icapSupported = cd.icapSupported;
        ticapSupported = cd.ticapSupported;
        isStopped = cd.isStopped;
        ancestor = cd.ancestor;
        failure = cd.failure;
        isProxy = cd.isProxy;
    }


    /**
     * Create a new containerdescriptor that has everything (including policy map,
     * size, granularity etc) of cd but the timestamp, that is, the new one.
     * @param cd The old container Descriptor, possibly very old.
     * @param t new timestamp.
     */
    public ContainerDescriptor(ContainerDescriptor cd, long t) {
        this(cd.getMinimum(), cd.getMaximum(),
             cd.getSize(), cd.getUtilization(),
             cd.getID(), cd.getName(),
             cd.getHostName(), cd.getType(),
             cd.getNativeId(), t, cd.getParentId(),
             cd.isManaged(), cd.getPDs());
        wkldID = cd.wkldID;
        granularity = cd.granularity;
        entitlement = cd.entitlement;
        nextEntitlement = cd.nextEntitlement;
        icapSupported = cd.icapSupported;
        ticapSupported = cd.ticapSupported;
        isStopped = cd.isStopped;
        ancestor = cd.ancestor;
        failure = cd.failure;
        isProxy = cd.isProxy;
    }

    /**
     * Initialize a new ContainerDescriptor from an existing one, substituting in
     * a new policy-descriptor map built from the given policies, keyed by their IDs.
     *
     * @param cd The base ContainerDescriptor.
     * @param pdin the array of policy descriptors to be attached to the new ContainerDescriptor.
     */
    public ContainerDescriptor(ContainerDescriptor cd, PolicyDescriptor[] pdin) {
        this(cd.getMinimum(), cd.getMaximum(),
             cd.getSize(), cd.getUtilization(),
             cd.getID(), cd.getName(),
             cd.getHostName(), cd.getType(),
             cd.getNativeId(), cd.getTimeStamp(), cd.getParentId(),
             cd.isManaged(), new TreeMap());
        wkldID = cd.wkldID;
        granularity = cd.granularity;
        entitlement = cd.entitlement;
        nextEntitlement = cd.nextEntitlement;
        icapSupported = cd.icapSupported;
        ticapSupported = cd.ticapSupported;
        isStopped = cd.isStopped;
        ancestor = cd.ancestor;
        failure = cd.failure;
        isProxy = cd.isProxy;
        if (pdin != null) {
            for (int i = 0; i < pdin.length; i++) {
                pds.put(new Long(pdin[i].getID()), pdin[i]);
            }
        }
    }

    /**
     * Update container descriptor minimums/maximums of the children of each
     * ancestor, walking the container types in reverse order.
     *
     * @param managedCds - ContainerDescriptor[] - Managed container descriptors
     * @param ancestors - ContainerDescriptor[] - ancestor container descriptors
     */
    public static void updateCdMinMax (ContainerDescriptor[] managedCds,
                                       ContainerDescriptor[] ancestors) {
        final String[] types = ContainerTypes.listTypes();

        //reverse order traversal
        for (int i = types.length - 1; i >= 0; i--) {
            //Skip complex
            if (types[i].equals("complex")) {
                continue;
            }
            //For each of the parents in all of the container descriptors
            for (int j = 0; j < ancestors.length; j++) {
                ContainerDescriptor parent = ancestors[j];
                final String parentType = parent.getType();
                if (types[i].equals(parentType)) {
                    BasicResource parentMinimum = parent.getMinimum();
                    BasicResource parentMaximum = parent.getMaximum();

                    // Sum of child mins needed
                    ArrayList children = new ArrayList();
                    BasicResource sumOfMins = new BasicResource();

                    // Get the children
                    // Get sum of minimums
                    for (int k = 0; k < ancestors.length; k++) {
                        ContainerDescriptor cd = ancestors[k];
                        if (parent.isParentOf(cd)) {
                            children.add(cd);
                            sumOfMins = sumOfMins.sum(cd.getMinimum());
                        }
                    }

                    for (int k = 0; k < managedCds.length; k++) {
                        ContainerDescriptor cd = managedCds[k];
                        if (parent.isParentOf(cd)) {
                            children.add(cd);
                            sumOfMins = sumOfMins.sum(cd.getMinimum());
                        }
                    }

                    // Adjust each child's min/max based on the parent.
                    Iterator iter = children.iterator();
                    while (iter.hasNext()) {
                        ContainerDescriptor cd = (ContainerDescriptor) iter.next();
                        String t = cd.getType();

                        boolean isHpvmDflt = t.equals("hpvm") && cd.isDefault();
                        boolean isHpvmHost = t.equals("hpvmhost");
                        boolean isOs = t.equals("os");

                        //Only these child types are adjusted
                        if (!isOs && !isHpvmHost && !isHpvmDflt &&
                            !t.equals("pset") &&
                            !t.equals("fss") &&
                            !t.equals("mrg")) {
                            continue;
                        }

                        //Children of an npar take the parent's limits
                        if (parentType.equals("npar")) {
                            if (isOs) {
                                cd.minimum = parentMinimum;
                                cd.maximum = parentMaximum;
                            } else if (isHpvmHost) {
                                cd.maximum = parentMaximum;
                                cd.minimum = parentMinimum;

                                for (int x = 0; x < managedCds.length; x++) {
                                    if (!managedCds[x].isDefault() &&
                                        cd.isParentOf(managedCds[x])) {
                                        cd.minimum = cd.minimum.max(managedCds[x].getMaximum());
                                    }
                                }

                                // Round the minimum CPU up to a whole number
                                final double min = cd.minimum.get("CPU");
                                cd.minimum = cd.minimum.create("CPU", Math.ceil(min));
                            }
                            continue;
                        }

                        //This is the current minimum for this child
                        final BasicResource curMinimum = cd.getMinimum();

                        if (isHpvmDflt) {
                            //Default hpvm minimum scales with the parent maximum
                            final BasicResource gran = cd.getGranularity();
                            cd.minimum = parentMaximum.multiply(gran);
                        }

                        //Child max is the parent max less the other children's
                        //minimums, but at least its own minimum.
                        BasicResource newMaximum = parentMaximum;
                        newMaximum = newMaximum.sum(curMinimum);
                        newMaximum = newMaximum.subtract(sumOfMins);
                        newMaximum = newMaximum.max(curMinimum);
                        cd.maximum = newMaximum;

                    }//Do all the children
                }
            }//check all the parents
        }//check all the type levels
    }

    /**
     * Replace the descriptor with the same ID in the supplied array by this one.
     * @param cds array to search
     * @return boolean - true if a descriptor with the same ID was replaced, otherwise false
     */
    public boolean replaceInArray(ContainerDescriptor[] cds) {
        id = getID();
        for (int i = 0; i < cds.length; i++) {
            if(cds[i].getID() == id) {
                 cds[i] = this;
                 return true;
            }
        }
        return false;
    }

    /**
     * toString
     * @return String
     */
    public String toString() {
        return getName() + "(" + getHostName() + ") ID: " + getID() +
               ",  " + new Date(getTimeStamp());
    }
}
