package com.hp.gwlm.vse;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.util.Utils;
import com.hp.vse.datamgr.repository.VSEFactory;
import com.hp.vse.datamgr.repository.VSEPolicy;
import com.hp.vse.datamgr.repository.VSERepositoryException;
import com.hp.vse.datamgr.repository.VSERepositoryManager;
import com.hp.vse.datamgr.repository.VSEWorkload;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An underlying wrapper implementation of a VSEWorkload which simply passes calls to an underlying encapsulated 
 * G-WLM Workload object.
 * <p>
 * Although these methods though would be the ideal place to put error handling, it is not the purpose of this class, 
 * and instead an outside system may provide "safe" wrappers if so required. 
 */
                  class VSEWorkloadImpl implements VSEWorkload
{
    /**
     * The wrapped workload
     */
                    private Workload wkld;
    
    /**
     * URL to the workload delete page 
     */
    static final String URL_DELETE = "/gwlm/configure/workloads/deleteWkld.jsp";
    
    /**
     * URL to the report page 
     */
    static final String URL_REPORT = "/realtimereport?wkldID=";
    
    /**
     * URL to the SRD page 
     */
    static final String URL_SRD    = "/systemview?tabs.sel=srd_tab&showSRDDetail=";

    /**
     * Constructor
     */
    VSEWorkloadImpl(Workload w)
    {
        wkld = w;
    }
    
    /**
     * Return the underlying encapsulated workload.
     * This may be used, for example, to create a list of VSEWorkload wrappers for existing Workload objects, and vice
     * versa. It should be used with care, and only used for lightweight code within the VSE modules.   
     * 
     * @return the encapsualted workload instance
     */
    Workload getWorkload() { return wkld; }
    
    /**
     * Gets the internal identifier for this workload.
     * This identifier should remain constant throughout the workload's lifetime (whilst in existence).
     * 
     * @return a workload identifier
     */
    public long getID() { return wkld.getID(); }
    
    /**
     * Gets the unique user specified identifier for this workload.
     * The identifier must be unique to the workload, and always remain the same, for the 
     * workload's lifetime.
     * It can be the same UUID as the compartment that it had originally been imported into.
     * A GT4 ES component is a good choice for such an identifier.
     * 
     * @return a workload UUID 
     * @throws VSERepositoryException thrown by VSERepositoryManager
     */    
    public String getUUID() throws VSERepositoryException
    {
        VSERepositoryManager vse = VSEFactory.getFactory().create();
        String uuid = vse.findCompNativeIDForWkld(wkld.getID());
        if (uuid.equals(""))
            return wkld.getUUID();
        else
            return uuid;
    }
    
    /**
     * Set the UUID for the workload.
     * Only call this immediately after creation of the workload before is is actually used in any way.
     * 
     * @param uuid a workload UUID
     */
    public void setUUID(String uuid) { wkld.setUUID(uuid); }
    
    /**
     * Get the name of the workload.
     * The display name need not be unique to the workload.
     *  
     * @return the workload name or ""
     */
    public String getName() { return wkld.getName(); }
    
    /**
     * Sets the name of the workload.
     * The display name need not be unique to the workload.
     * User's can change this without affecting any internal operations.
     * 
     * @param name a string for use as the workload name
     */
    public void setName(String name) { wkld.rename(name); }
    
    /**
     * Gets the workload/workload group hostname (if applicable).
     * This applies to workloads (not wkldgroups), and is only relavent for those which have been imported in (i.e. 
     * tied to a compartment). In this case it is the node that the underlying compartment is deployed to. Workloads 
     * created manually in the repository, have no applicable hostname. 
     * <p>
     * For a VM guest workload, or when no compartment hostname is known, the workload's own hostname is returned.
     * 
     * @return the compartment/workload hostname or ""
     * @throws VSERepositoryException thrown by VSERepositoryManager
     */    
    public String getHostname() throws VSERepositoryException
    {
        VSERepositoryManager vse = VSEFactory.getFactory().create();
        String host = vse.findHostnameForWkld(wkld.getID());
        
        if (host.equals("") || isVMGuest())
            return wkld.getHostname();
        else
            return host;
    }
    
    /**
     * Set the hostname for the workload
     * 
     * @param hostname a string for use as the hostname
     */
    public void setHostname(String hostname) { wkld.setHostname(hostname); }
    
    /**
     * Gets the workload/workload group description.
     * This will have already been specified during import of the workload or workload group. 
     *  
     * @return the compartment/workload description or ""
     */
    public String getDescription() { return wkld.getDescription(); }
    
    /**
     * Sets the workload/workload group description.
     *   
     * @param desc a string for use as the workload description
     */
    public void setDescription(String desc) { wkld.setDescription(desc); }

    /**
     * Get the name of the Serviceguard cluster associated with this workload.
     * This only applies to those workloads tied to a Serviceguard cluster.
     *  
     * @return the cluster name or ""
     */
    public String getClusterName() { return wkld.getClusterName(); }


    /**
     * Returns the name of the Serviceguard package this workload is associated with.
     * <p>
     * It is only meaningful for workloads running in packages. The value of this property is always the same for 
     * all workloads in a given package. For non-packaged workloads it should return "".
     * 
     * @return a string representing the Serviceguard package name or "" if not meaningful 
     */
    public String getPackageName() { return wkld.getPackageName(); }


    /**
     * Specifies the Serviceguard package/cluster identifier of the Serviceguard managed workload.
     * This will throw exception if set is called on a workload for which a Sevicguard package is not appropriate 
     * (i.e. a wholeOS or other).
     * <p>
     * For Serviceguard workloads, that well known, but are not yet "managed", these packages should still be specified
     * so that they may first be associated with a basePackage, and then later actually managed.
     * <p>
     * The clearClusterPackage should be used instead to clean-up these extra invalid fields.
     * 
     * @see #getClusterName()
     * @see #getPackageName()
     * @param cluster the cluster name to be associated with this workload
     * @param packages the Serviceguard package name for this workload
     * @throws VSERepositoryException if set should not be called on this workload
     * @throws NullPointerException if either parameter is null
     */
    public void setClusterPackage(String cluster, String packages) throws VSERepositoryException
    {
        if (cluster == null)
            throw new NullPointerException("cluster is null");
        if (packages == null)
            throw new NullPointerException("packages is null");
        
        if (wkld.isOther() || wkld.isWholeOS())
            throw new VSERepositoryException(
                     Utils.getMessageText(MessageKey.WKLD_NOT_SG_PKG, new Object[]{ getName() }));
        
        wkld.setClusterName(cluster);
        wkld.setPackageName(packages);
    }

    /**
     * Clears the Serviceguard cluster and packages name fields in the underlying repository representation for a 
     * given workload.
     * This method will not throw an exception if called on a workload for which a Serviceguard package is 
     * not appropriate (i.e. a wholeOS, Vmguest, other). It will simply clear it if the fields have been set with
     * erroneous values. In this way, calling this cleaning method first and then the next one, will, without an error,
     * always produce a correct Serviceguard specification. 
     * 
     * @see #getPackageName ()
     * @see #getClusterName ()
     */
    public void clearClusterPackage() 
    {
        wkld.setClusterName("");
        wkld.setPackageName("");
    }

    /**
     * Return true if there is a Serviceguard cluster defined and associated with a given workload, specifically the 
     * package name is set which is necessary for this workload to be managed under gwlm.
     *  
     * @return true of a Serviceguard cluster exists
     */
    public boolean hasSGPackage()
    {
        return wkld.hasSGPackage();
    }

    /**
     * Returns an unmodifiable collection of cluster members, which are simple hostname node strings.
     * 
     * @return an array of Strings representing cluster member hostnames or empty
     */
    public String[] getClusterMembers()
    {
        return wkld.getClusterMembers();
    }

    /**
     * Set the cluster member array for the workload.
     * 
     * @param hostnames an array of cluster node hostname strings
     * @throws VSERepositoryException thrown by VSERepositoryManager
     */    
    public void setClusterMembers(String[] hostnames) throws VSERepositoryException
    {
        try
        {
            wkld.clearClusterMember();
            wkld.addClusterMember(hostnames);
        }
        catch (GwlmException ex)
        {
            throw new VSERepositoryException(ex);
        }
    }

    /**
     * Clear the member node list of the underlying workload.
     * 
     * @throws VSERepositoryException thrown by VSERepositoryManager
     */    
    public void clearClusterMembers() throws VSERepositoryException
    {
        try
        {
            wkld.clearClusterMember();
        }
        catch (GwlmException ex)
        {
            throw new VSERepositoryException(ex);
        }
    }

    /**
     * Is the underlying workload associated with a currently deployed SRD.
     * This method returns true if any compartment (defining the workload) is currently deployed, assuming one still
     * exists for this workload.
     * <p>
     * It could be possible (but unlikely) that a given workload exists, and exists in a deleted SRD.
     * <p>
     * Such a workload is really just dangling - because the SRD does actually (finally) exist it is just not deleted 
     * and cannot be, as its in the "RoofOnly" state.  
     * 
     * @return true of the workload defined by this VSEWorkload object as any associated SRD deployed
     * @throws VSERepositoryException thrown by VSERepositoryManager
     */
    public boolean isDeployed() throws VSERepositoryException
    {
        VSERepositoryManager vse = VSEFactory.getFactory().create();
        return vse.isWorkloadDeployed(wkld.getID());
    }
    
    /**
     * Return true if the compartmentType attribute of the workload is known and is set to a Gwlm_managed_compTypex, 
     * specifically indicating it is compatment defined under gwlm.
     * Otherwise returns false, to indicate for example, that the workload was imported from GT4 Enterprise SD.
     *  
     * @return true if a Gwlm_managed_comp type
     * @throws VSERepositoryException thrown by VSERepositoryManager
     */
    public boolean isManagedByGwlm() throws VSERepositoryException
    {
        VSERepositoryManager vse = VSEFactory.getFactory().create();
        String type = vse.findCompTypeForWkld(wkld.getID());
        
        if (type.equals(""))
            return false;
        else
            return true;
    }

    /**
     * Return true if the workload represents an entire OS instance (perhaps a VM guest) but not of the workload 
     * management application.
     * <p>
     * It is only meaningful for workloads. For workload groups it always returns false.
     *  
     * @return true if a wholeOS application 
     */
    public boolean isWholeOS() { return wkld.isWholeOS(); }

    /**
     * Is the workload a VM guest.
     * It is only meaningful for workloads. For workload groups it always returns false.
     * <p>
     * This is always false unless isWholeOS and sgManaged are also true.
     * <p>
     * Is a VM guest is managed though it has no meaningful values for hostname or packageName fields.
     *  
     * @return true if a VM guest node, false otherwise
     */
    public boolean isVMGuest() { return wkld.isVMGuest(); }

    /**
     * Is the workload of a different (not STM or Oracle) application.
     * It is only meaningful for workloads. For workload groups it always returns false.
     *  
     * @return true if a generic application, false otherwise
     */
    public boolean isOther() { return wkld.isOther(); }

    /**
     * Set the wholeOS flag on the workload.
     * 
     * @param value flag indicating whether or not it is a wholeOS workload
     */
    public void setIsWholeOS(boolean value) { wkld.setIsWholeOS(value); } 

    /**
     * Set the VMGuest flag on the workload.
     * 
     * @param value flag indicating whether or not it is a VM guest 
     */
    public void setIsVMGuest(boolean value) { wkld.setIsVMGuest(value); } 

    /**
     * Set the 'other' flag on the workload.
     * 
     * @param value flag indicating whether or not it is a generic 'other' workload
     */
    public void setIsOther(boolean value) { wkld.setIsOther(value); } 

    /**
     * Add a user to the list of workload/guest users.
     * This method will not add a user that is already in the collection.
     * 
     * @param user a user name 
     */
    public void addUser(String user) 
    {
        assert user != null;
        wkld.addUser(user);
    }

    /**
     * Remove a user from the workload/guest user list.
     * This method will do nothing if the user is not a member of the collection.
     * 
     * @param user a workload/guest user name 
     */
    public void removeUser(String user) 
    {
        assert user != null;
        wkld.removeUser(user);
    }

    /**
     * Add an application to the workload/guest application list.
     * This method will not add an Application object that is already in the collection.
     * <p>
     * Specifies the full directory path to the application and also a list of alternative names.
     * 
     * @param path the full path to an application represented by this workload
     * @param alt an array of alternative name strings for this application
     * @throws VSERepositoryException Application cannot be formed
     */
    public void addApplication(String path, String[] alt) throws VSERepositoryException
    {
        try
        {
            assert path != null && alt != null;
            wkld.addApplication(new Application(path, alt));
        }
        catch (GwlmException ex)
        {
            throw new VSERepositoryException(ex);
        }
    }

    /**
     * Remove an application from the workload/guest application list.
     * This method will do nothing if the Application object is not a member of the collection.
     * <p>
     * Specifies the full directory path to the application and also a list of alternative names.
     * 
     * @param path the full path to an application represented by this workload
     * @param alt an array of alternative name strings for this application
     * @throws VSERepositoryException Application cannot be formed
     */
    public void removeApplication(String path, String[] alt) throws VSERepositoryException
    {
        try
        {
            assert path != null && alt != null;
            wkld.removeApplication(new Application(path, alt));
        }
        catch (GwlmException ex)
        {
            throw new VSERepositoryException(ex);
        }
    }

    /**
     * Return an unmodifiable list of the defined users.
     * If the list is empty it will return null.
     * A wkldgrp will always return null. 
     * 
     * @return a list of usernames or null if non exist or for a wkldgrp
     */
    public String[] listUsers()
    {
        return wkld.getUsers();
    }

    /**
     * Return a list of the application paths.
     * These are cast out of the underlying objects.
     * If there are no applications an empty array is returned.
     * 
     * @return an array of Strings representing applications or empty
     */
    public String[] listApplications()
    {
        Collection list = new ArrayList();
        Application[] apps = wkld.getApplications();
        for (int i = 0; i < apps.length; i++)
        {
            list.add(apps[i].getPath());
        }
        return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * Return the alternative names of the application with the given path.
     * If no application has that path an empty array is returned.
     * 
     * @param path the applications full path
     * @return an array of Strings representing alternate application names or empty
     */
    public String[] listAppAltNames(String path)
    {
        Application[] apps = wkld.getApplications();
        for (int i = 0; i < apps.length; i++)
        {
            if (apps[i].getPath().equals(path))
                return apps[i].getAltNames();
        }
        return new String[0];
    }

    
    /**
     * Sets the collection of scripts that map processes to applications.
     * <p>
     * The urls in userProcMapScripts may be of the form "http://localhost:xxxx/" to point to local resources, or
     * may be the form "file://".
     * <p>
     * This method should <i>only</i> be called if isGuest is true. 
     * <p>
     * For VMGuest workloads without any other applications defined at least one script is very likely to needed.  
     * However packaged workloads management is basically all done at the package level, so the process to workload 
     * mapping scripts are only useful and so necessary, for VMGuest OS applications.
     * <p>
     * When not wanting to specify a process mapper, just do not call this method.
     * Calling this method with a zero length array has the same effect, though it is somewhat wasteful to call this
     * for not need of a mapping script.
     * This is different from rules, where only a single one can be applied. 
     * 
     * @param userProcMapScripts An array of URL Strings
     */
    public void setProcMapScripts(String[] userProcMapScripts)
    {
        wkld.setProcMapScripts(userProcMapScripts);
    }

    /**
     * Retrieves the collection of scripts for this workload that maps processes to running applications.
     * If there are URLS, but the fetch fails the entry is removed from the underlying collection.
     * These URL strings can later be used to load the scripts to determine the actual mappings.
     * If there are no scripts, an empty string array is returned.
     * 
     * @return an empty string array or array of URLs
     */
    public String[] getProcMapScripts()
    {
        return wkld.getProcMapScripts();
    }

    /**
     * Set the application mapper to use as the text string of a ManagementRule.
     * Passing an empty string will remove it.
     *  
     * @param applicationMap a ManagementRule string
     */
    public void setApplicationMap(String applicationMap)
    {
        wkld.setApplicationMap(applicationMap);
    }

    /**
     * Returns the application mapper ManagementRule applied to the application.
     * 
     * @return the applicationMap text or ""
     */
    public String getApplicationMap()
    {
        return wkld.getApplicationMap();
    }

    /**
     * Return a list of policies that are associated with the workload.
     * You can use this, for example, to check if this workload is somehow associated with an existing or currently 
     * deployed piece of infrastructure through its use in a policy.
     * 
     * @return an array of policies or empty
     * @throws VSERepositoryException thrown by VSERepositoryManager
     */
    public VSEPolicy[] listPolicies() throws VSERepositoryException
    {
        VSERepositoryManager vse = VSEFactory.getFactory().create();
        return vse.findPoliciesForWkld(wkld.getID());
    }

    /**
     * Return the compartments compartment type.
     * This is the compartment that the underlying workload corresponds to, determined by the compartmentType property.
     * <p>
     * This is only really meaningful if isExist is true. Otherwise it is always "".
     * <p>
     * Note this is more than "is this managed by gwlm".
     * For example this will return GT4ESCompartment or GT4ESGuestCompartment 
     * (the valid compartmentType values are those from COMPARTMENT_TYPES and GUEST_COMP_TYPES in SRDConstants).
     * 
     * @return a compartment type, either GT4ESCompartment or GT4ESGuestCompartment, or ""
     * @throws VSERepositoryException thrown by VSERepositoryManager
     */
    public String getCompartmentType() throws VSERepositoryException
    {
        VSERepositoryManager vse = VSEFactory.getFactory().create();
        return vse.findCompTypeForWkld(wkld.getID());
    }

    /**
     * Return the underlying GT4 ES compartments natvie ID.
     * This is the UUID that it is known by in the GT4 repository.
     * <p>
     * This is only really meaningful if isExist is true. Otherwise it is always "".
     *  
     * @return a compartment natvieID string or ""
     * @throws VSERepositoryException thrown by VSERepositoryManager
     */
    public String getCompartmentNativeID() throws VSERepositoryException
    {
        VSERepositoryManager vse = VSEFactory.getFactory().create();
        return vse.findCompNativeIDForWkld(wkld.getID());
    }

    /**
     * Returns the URL or URLs of pages through which the SRD(s) the compartment is a part of, can be managed.
     * <p>
     * This allows quick navigation to the SRD page from which corresponding compartment can be managed.
     * <p>
     * If a workload has no parent, or the lookup fails, an empty array is returned.
     * 
     * @return an array of URLs as a String[] or empty
     */
    public String[] getSRDPageURL()
    {
        try
        {   // Retrieve the corresponding SRD(s)
            VSERepositoryManager vse = VSEFactory.getFactory().create();
            String[] ids = vse.findSRDIDForWkld(wkld.getID());
            String[] states = vse.findSRDStateForWkld(wkld.getID());
            assert ids.length == states.length;
            
            String[] urls = new String[ids.length];
            for (int i = 0; i < ids.length; i++)
                urls[i] = new StringBuffer()
                           .append(URL_SRD)
                           .append(ids[i])
                           .append("&showSRDViewMode=")
                           .append(states[i])
                           .toString();
            return urls;
        }
        catch (VSERepositoryException e)
        {
            // Return an empty array so the UI can cope with the failed lookup.
            return new String[0];
        }
    }
    
    /**
     * Return the most useful URL to an SRD that the workload is a part of.
     * Should be used primarily when a VMGuest workload has multiple UIDs return, since there are actually several
     * SRD UIDs returned by getSRDPageURL, associated with this workload.
     * May be useful when there's only one SRD ID as well
     * <p>
     * This is useful when there are several actual SRDs that a workload is associated with, and that only one
     * of them is deployed, then return that SRDs URL.
     * <p>
     * If allof them are undeployed, then the first one is returned.
     * <p>
     * If the workload has no parent an empty String is returned otherwise the appropriate URL.
     * 
     * @return a URLs or empty
     */
    public String getPrimarySRDPageURL()
    {
        String url = null;
        
        try
        {   // Retrieve the corresponding SRD(s)
            VSERepositoryManager vse = VSEFactory.getFactory().create();
            String[] ids = vse.findSRDIDForWkld(wkld.getID());
            String[] states = vse.findSRDStateForWkld(wkld.getID());
            assert ids.length == states.length;
            
            // This insures a return object even if none is "deployed"
            if (ids.length > 0)
                url = new StringBuffer()
                           .append(URL_SRD)
                           .append(ids[0])
                           .append("&showSRDViewMode=")
                           .append(states[0])
                           .toString();

            // Otherwise the deployed one is always preferred to an undeployed offline one if one exists
            for (int i = 1; i < ids.length; i++)
            {
                if (states[i].equals("Deployed"))
                {
                    url = new StringBuffer()
                               .append(URL_SRD)
                               .append(ids[i])
                               .append("&showSRDViewMode=")
                               .append(states[i])
                               .toString();
                    break;
                }
            }
        }
        catch (VSERepositoryException e)
        {
            return "";
        }
        
        return url == null ? "" : url;
    }
    
    /**
     * Return a URL to a reports page, for the workload referenced by this object.
     * <p>
     * If a workload has no corresponding running SRD - it will still return a URL, just one that won't contain 
     * anything.
     * <p>
     * The policy IDs have to be derived from the policies for the workload.
     * <p>
     * If a workload has no policies associated with it, an empty String is returned.
     * 
     * @return a report page URL or empty
     */
    public String getReportPageURL()
    {
        String url = null;
        
        try
        {   // Retrieve the policies for the workload
            VSERepositoryManager vse = VSEFactory.getFactory().create();
            VSEPolicy[] pol = vse.findPoliciesForWkld(wkld.getID());
            
            if (pol.length > 0)
                url = new StringBuffer()
                           .append(URL_REPORT)
                           .append(wkld.getID())
                           .append("&policyID=")
                           .append(pol[0].getID())
                           .toString();
        }
        catch (VSERepositoryException e)
        {
            return "";
        }
        
        return url == null ? "" : url;
    }
    
    /**
     * Return the URL to the workload delete page
     * 
     * @return the delete page URL
     */
    public String getDeletePageURL() { return URL_DELETE; }
    
    /**
     * Unsupported operation
     * 
     * @return the edit page URL
     */
    public String getEditPageURL() { throw new UnsupportedOperationException("Unsupported operation"); }

    /**
     * Unsupported operation
     * 
     * @return the property page URL
     */

    public String getPropertyPageURL() { throw new UnsupportedOperationException("Unsupported operation"); }

}
