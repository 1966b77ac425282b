package com.hp.gwlm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.TreeMap;

/**
  * Workload is a collection of one or more processes grouped
  * together to which a set of resources are allocated and
  * to which associated policies are attached.
 **/
public class Workload
    implements Serializable, Cloneable, Comparable
{
    static final long TYPE_NONE   = 0x0;  // Without type
    static final long TYPE_OTHER  = 0x1;  // Other type
    static final long TYPE_GUEST  = 0x2;  // VM guest
    static final long TYPE_WHOLE  = 0x4;  // Whole OS
    static final long HAS_APP     = 0x8;  // Has applications
    static final long HAS_USER    = 0x10; // Has users
    static final long HAS_SCRIPT  = 0x20; // Has scripts
    static final long HAS_MEMBER  = 0x40; // Has cluster members

    private static final long serialVersionUID = 2105807298069523441L;

    private String          name = null;
    private String          desc = null;
    private String          uuid = null;
    private String          hostname = null;
    private String          cluster = null;
    private String          pkgname = null;
    private long            id = -1;
    // Bitmap special for a workload container, default is without type.
    // It will be modified based on specific workload type
    private long            flags = 0;
    private long            timestamp = 0; // Data collection time
    private TreeMap         pds; // Policy Descriptors
    private ArrayList       appls; // Applications
    private ArrayList       members; // Cluster members
    private ScriptCollection scripts; // Scripts
    private LinkedHashSet   users; // Users

    public static boolean isTicapUsedByPolicy(Workload wkld)
    {
        if (wkld != null) {
            PolicyDescriptor[] pds = wkld.getPolicyDescriptors();
            return PolicyDescriptor.isTicapUsedByPolicy(pds);
        }
        return false;
    }

    public static boolean isTicapUsedByPolicy(Workload[] wklds)
    {
        if (wklds != null) {
            for (int i = 0; i < wklds.length; i++) {
                if (isTicapUsedByPolicy(wklds[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getName()
    {
        return name;
    }

    // Get all container flags at one shot
    public long getFlags()
    {
        return flags;
    }

    public void copyVmanState(Workload w)
    {
        // Save workload type
        if (w.isWholeOS()) {
            flags |= TYPE_WHOLE;
        }
        if (w.isOther()) {
            flags |= TYPE_OTHER;
        }
        if (w.isVMGuest()) {
            flags |= TYPE_GUEST;
        }
        // Save attributes
        setDescription(w.getDescription());
        setUUID(w.getUUID());
        // Save host name
        setHostname(w.getHostname());
    }

    // Clear all container flags, e.g. workload type
    void clearFlags()
    {
        // Un-set any workload type
        if (isWholeOS())
            flags &= ~TYPE_WHOLE;
        if (isOther())
            flags &= ~TYPE_OTHER;
        if (isVMGuest())
            flags &= ~TYPE_GUEST;
    }

    // Check whole operating system type of workload
    public boolean isWholeOS()
    {
        return (flags & TYPE_WHOLE) > 0;
    }

    // Check VM Guest type of workload
    public boolean isVMGuest()
    {
        return (flags & TYPE_GUEST) > 0;
    }

    // Check 'other' type of workload
    public boolean isOther()
    {
        return (flags & TYPE_OTHER) > 0;
    }

    // Check if the workload contains any managed application
    public boolean hasApplication()
    {
        return (flags & HAS_APP) > 0;
    }

    // Check if the workload contains any cluster members
    public boolean hasClusterMember()
    {
        return (flags & HAS_MEMBER) > 0;
    }

    // Check if the workload contains any users
    public boolean hasUser()
    {
        return (flags & HAS_USER) > 0;
    }

    // Check if the workload contains any scripts
    public boolean hasScript()
    {
        return (flags & HAS_SCRIPT) > 0;
    }

    // Check workload has cluster package information
    public boolean hasSGPackage()
    {
        return cluster != null && ! cluster.equals("") &&
               pkgname != null && ! pkgname.equals("");
    }

    // Set whole operating system workload flag
    public void setIsWholeOS(boolean value)
    {
        if (value) {
            flags |= TYPE_WHOLE;
        }
        else {
            flags &= ~TYPE_WHOLE;
        }
    }

    // Set VM guest workload flag
    public void setIsVMGuest(boolean value)
    {
        if (value) {
            flags |= TYPE_GUEST;
        }
        else {
            flags &= ~TYPE_GUEST;
        }
    }

    // Set 'other' workload flag
    public void setIsOther(boolean value)
    {
        if (value) {
            flags |= TYPE_OTHER;
        }
        else {
            flags &= ~TYPE_OTHER;
        }
    }

    // Set the workload HAS_APP flag
    public void setHasApplication()
    {
        flags |= HAS_APP;
    }

    // Set the workload HAS_USER flag
    public void setHasUser()
    {
        flags |= HAS_USER;
    }
  
    // Set the workload HAS_SCRIPT flag
    public void setHasScript()
    {
        flags |= HAS_SCRIPT;
    }
  
    // Get uuid
    public String getUUID()
    {
        if (uuid != null)
            return uuid;

        return "";
    }

    // Set uuid
    public void setUUID(String uuid)
    {
        assert(uuid != null);

        this.uuid = uuid;
    }

    // Get cluster
    public String getClusterName()
    {
        if (cluster != null)
            return cluster;

        return "";
    }

    // Set cluster
    public void setClusterName(String cluster)
    {
        assert (cluster != null);

        this.cluster = cluster;
    }

    // Get package
    public String getPackageName()
    {
        if (pkgname != null)
            return pkgname;

        return "";
    }

    // Set package
    public void setPackageName(String packages)
    {
        assert(packages != null);

        pkgname = packages;
    }

    // Get workload description
    public String getDescription()
    {
        if (desc != null)
            return desc;

        return "";
    }

    public void setDescription(String desc)
    {
        assert (desc != null);

        this.desc = desc;
    }

    // Get hostname
    public String getHostname()
    {
        if (hostname != null)
            return hostname;

        return "";
    }

    // Set hostname
    public void setHostname(String hostname)
    {
        assert(hostname != null);

        this.hostname = hostname;
    }

    /* Check if the workload object is duplicated, i.e. WholeOS or other
     * containers with different IDs but sharing the same hostname; or
     * duplicate VM guests with same UUID
     *
     * @param wkld Workload to compare against
     * @return true if detected Workload is duplicated therefore
     *         should not be added into Workload collection
     *         false otherwise.
     */
    public boolean isDuplicate(Workload wkld)
    {
        if (getID() == wkld.getID()) {
            return false;
        }
        else if (isWholeOS() && wkld.isWholeOS() &&
          getHostname().equals(wkld.getHostname()))
        {
            return true;
        }
        else if (isOther() && wkld.isOther() &&
          getHostname().equals(wkld.getHostname()))
        {
            return true;
        }
        else if (isVMGuest() && wkld.isVMGuest() &&
          getUUID().equals(wkld.getUUID()))
        {
            return true;
        }
        return false;
    }

    public long getTimeStamp()
    {
        return timestamp;
    }

    public long getID()
    {
        return id;
    }

    public String[] getClusterMembers()
    {
        return (String[]) members.toArray(new String[members.size()]);
    }

    public Application[] getApplications()
    {
        return (Application[])
            appls.toArray(new Application[appls.size()]);
    }

    public String[] getUsers()
    {
        return (String[]) users.toArray(new String[users.size()]);
    }

    // Return all scripts as an array
    public Script[] getScripts()
    {
        return scripts.getAllScripts();
    }

    // Return all policy descriptors associated with the container
    public PolicyDescriptor[] getPolicyDescriptors()
    {
        assert(pds != null);
        Collection values = pds.values();
        return (PolicyDescriptor[])
            values.toArray(new PolicyDescriptor[values.size()]);
    }

    // Return associated PolicyDescriptor based on input PolicyDescriptor
    public PolicyDescriptor getPolicyDescriptor(PolicyDescriptor pd)
    {
        if (pd != null) {
            return (PolicyDescriptor) pds.get(new Long(pd.getID()));
        }
        return null;
    }

    // Return associated policy based on input policy id
    public PolicyDescriptor getPolicyDescriptor(long id)
    {
        return (PolicyDescriptor) pds.get(new Long(id));
    }

    // Return associated policy based on input policy name
    public PolicyDescriptor getPolicyDescriptor(String name)
    {
        Iterator iter = pds.values().iterator();
        while (iter.hasNext()) {
            PolicyDescriptor pd = (PolicyDescriptor) iter.next();
            if (pd.getName().equals(name)) {
                return pd;
            }
        }
        return null;
    }

    /**
      * Validate all policy descriptors to make sure policies
      * are well-defined to perform attach/enable operations
      */
    public void preValidate()
    {
        Iterator iter = pds.values().iterator();
        while (iter.hasNext()) {
            PolicyDescriptor pd = (PolicyDescriptor) iter.next();
            pd.preValidate();
        }
    }

    public void attachPolicy(PolicyDescriptor pd)
    {
        if (pd != null) {
            pds.put(new Long(pd.getID()), pd);
        }
    }

    public void attachPolicy(PolicyDescriptor[] pdin)
    {
        if (pdin != null) {
            for (int i = 0; i < pdin.length; i++) {
                attachPolicy(pdin[i]);
            }
        }
    }

    public void detachPolicy(PolicyDescriptor pd)
    {
        if (pd != null) {
            pds.remove(new Long(pd.getID()));
        }
    }

    public void detachPolicy(PolicyDescriptor[] pdin)
    {
        if (pdin != null) {
            for (int i = 0; i < pdin.length; i++) {
                detachPolicy(pdin[i]);
            }
        }
    }

    public void clearPolicy()
    {
        pds.clear();
    }

    // Method to assign a real ID for a workload
    public void assignID(long idPermanent)
        throws IllegalArgumentException
    {
        if (id >= 0) {
            throw new IllegalArgumentException(
                "Workload ID is immutable.");
        }
        id = idPermanent;
    }

    // Use this name to rename a workload
    public void rename(String newName)
    {
        assert(newName != null);

        name = newName;
    }

    // Use this method to add element
    public void addClusterMember(String member[])
        throws GwlmException
    {
        if (member != null) {
            for (int i = 0; i < member.length; i++) {
                addClusterMember(member[i]);
            }
        }
    }

    /**
      * Cluster members are only supported on cluster package workloads
     **/
    public void addClusterMember(String member)
        throws GwlmException
    {
        if (! hasSGPackage()) {
            throw new GwlmException(MessageKey.WKLD_NOT_SG_PKG,
                                    new Object[]{getName()});
        }
        if (member != null) {    
            members.add(member);
            flags |= HAS_MEMBER;
        }
    }

    public void removeClusterMember(String member)
        throws GwlmException
    {
        if (! hasSGPackage()) {
            throw new GwlmException(MessageKey.WKLD_NOT_SG_PKG,
                                    new Object[]{getName()});
        }
        if (member != null) {
            members.remove(member);
            if (members.size() == 0) {
                flags &= ~HAS_MEMBER;
            }
        }
    }

    public void clearClusterMember()
        throws GwlmException
    {
        if (! hasSGPackage()) {
            throw new GwlmException(MessageKey.WKLD_NOT_SG_PKG,
                                    new Object[]{getName()});
        }
        if (members != null) {
            members.clear();
            // Clear flags after clear all members
            flags &= ~HAS_MEMBER;
        }
    }

    // Use this method to add user elements; the names are not
    // verified against the system
    public void addUser(String[] user)
    {
        if (user != null) {
            for (int i = 0; i < user.length; i++) {
                addUser(user[i]);
            }
        }
    }

    public void addUser(String user)
    {
        if (user != null) {
            users.add(user);
            flags |= HAS_USER;
        }
    }

    // Remove a particular user
    public void removeUser(String user)
    {
        if (user != null) {
            users.remove(user);
            if (users.size() == 0) {
                flags &= ~HAS_USER;
            }
        }
    }

    // Remove all users
    public void clearUser()
    {
        users.clear();
        flags &= ~HAS_USER;
    }

    public void addScript(Script[] newScripts)
    {
        // Skip if we have none to add
        if (newScripts != null && newScripts.length != 0) {
            scripts.addScript(newScripts);
            // Flag this workload has script(s) allocation
            flags |= HAS_SCRIPT;
        }
    }

    public void addScript(Script script)
    {
        if (script != null) {
            scripts.addScript(script);
            // Flag this workload has script(s) allocation
            flags |= HAS_SCRIPT;
        }
    }

    public void removeScript(Script scr)
    {
        if (scr == null) return;

        scripts.removeScript(scr);

        if (scripts.isEmpty()) {
            // Unflag once all assigned scripts are removed
            flags &= ~HAS_SCRIPT;
        }
    }

    // Method to update CPU collection user scripts
    public void setProcMapScripts(String[] userScripts)
    {
        scripts.setUserScripts(userScripts);

        if (scripts.isEmpty()) {
            // Unflag once all assigned scripts are removed
            flags &= ~HAS_SCRIPT;
        }
        else {
            flags |= HAS_SCRIPT;
        }
    }

    // Return proc_map script names
    public String[] getProcMapScripts()
    {
        return scripts.getUserScriptNames();
    }

    // Set CPU collection application map script to the container
    public void setApplicationMap(String applicationMap)
    {
        scripts.setApplicationMap(applicationMap);

        if (scripts.isEmpty()) {
            // Unflag once all assigned scripts including application
            // map script are removed
            flags &= ~HAS_SCRIPT;
        }
        else {
            flags |= HAS_SCRIPT;
        }
    }

    // Get CPU collection application map script
    public String getApplicationMap()
    {
        return scripts.getApplicationMap();
    }

    public void clearScripts()
    {
        scripts.clearAllScripts();
        // Unflag no more scripts
        flags &= ~HAS_SCRIPT;
    }

    public void addApplication(Application[] app)
    {
        if (app != null) {
            for (int i = 0; i < app.length; i++) {
                addApplication(app[i]);
            }
        }
    }

    public void addApplication(Application app)
    {
        if (app != null) {
            appls.add(app);
            flags |= HAS_APP;
        }
    }

    public void removeApplication(Application app)
    {
        if (app != null) {
            appls.remove(app);
            if (appls.size() == 0) {
                flags &= ~HAS_APP;
            }
        }
    }

    public void clearApplication()
    {
        appls.clear();
        flags &= ~HAS_APP;
    }

    // Simple API method to convert Workload collection to
    // an array for efficient processing
    public static Workload[] toArray(Collection coll)
    {
        return (Workload[]) coll.toArray(new Workload[coll.size()]);
    }

    public Object clone()
    {
        try {
            Workload copy = (Workload) super.clone();
            // Copy the collections so the clone does not share them
            copy.pds = (TreeMap) pds.clone();
            copy.appls = (ArrayList) appls.clone();
            copy.users = (LinkedHashSet) users.clone();
            copy.members = (ArrayList) members.clone();
            copy.scripts = (ScriptCollection) scripts.clone();
            return copy;
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    // Workloads are ordered by name
    public int compareTo(Object obj)
        throws ClassCastException
    {
        if (obj instanceof Workload) {
            Workload wd = (Workload) obj;
            return name.compareTo(wd.getName());
        }
        throw new ClassCastException (
            "Cannot compare to object: " + obj);
    }

    /**
      * Create a workload object with all container attributes
      * received from data collection.
     **/
    public Workload(String name, String desc, String uuid,
             String hostname, String cluster, String pkgs,
             long flags, long id, long timestamp)
    {
        this(name, id);
        // Set fields/elements of different group first
        this.desc = desc;
        this.uuid = uuid;
        // Bitmap for a workload container
        this.flags = flags;
        // Assign cluster and package name extracted from mapping data
        this.cluster = cluster;
        pkgname = pkgs;
        this.hostname = hostname;
        // Save the data collection time
        this.timestamp = timestamp;
    }

    public Workload(String name, long id)
    {
        this.id = id;
        this.name = name;
        // Hold only few elements
        pds = new TreeMap();
        appls = new ArrayList(1);
        users = new LinkedHashSet(2);
        members = new ArrayList(1);
        // Creating an empty extensible script object 
        scripts = new ScriptCollection();
    }

    /**
      * Create an empty workload without a permanent ID
     **/
    public Workload(String name)
    {
        this(name, -1);
    }

    /**
      * Create a workload with defined users, applications
      * and using associated list of scripts
     **/
    public Workload(String name, String[] users,
                    Application[] appls, Script[] scripts)
    {
        this(name, users, appls);
        // Add user defined scripts to this workload
        addScript(scripts);
    }

    /**
      * Create a workload with defined users and applications
     **/
    public Workload(String name, String[] users, Application[] appls)
    {
        this(name, -1);
        addUser(users);
        addApplication(appls);
    }

    public String toString()
    {
        return getName() + ", ID: " + getID();
    }	
}
