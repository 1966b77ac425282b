/*
 * Adapts the gWLM configuration store to the VSE repository interface. Read calls go straight to
 * ConfigMediator and wrap each returned Workload or PolicyDescriptor in a VSE type, or pull single
 * fields from resource domain and container descriptors. Write calls open an edit session, make
 * the change, then close the session and keep the warnings it returns for getValidationWarnings.
 * Database connection settings come from a PropertyManager created on first use and shared by the
 * four getDB methods. queueAction hands Runnables to a background queue that runs them.
 */
package com.hp.gwlm.vse;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.storage.ConfigManager;
import com.hp.gwlm.storage.ConfigManagerFactory;
import com.hp.gwlm.storage.StorageException;
import com.hp.gwlm.storage.utils.PropertyManager;
import com.hp.gwlm.util.ThreadedQueue;
import com.hp.gwlm.util.Utils;
import com.hp.vse.datamgr.repository.VSEPolicy;
import com.hp.vse.datamgr.repository.VSERepositoryException;
import com.hp.vse.datamgr.repository.VSERepositoryManager;
import com.hp.vse.datamgr.repository.VSEWorkload;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps state across calls: the warnings of the last closed edit session, plus props and
 * actionQueue, which are built on first use.
 */
class VSERepositoryManagerImpl implements VSERepositoryManager {
    
    /**
     * Only a store or delete whose edit session closed normally assigns this, so a later failing
     * call leaves the previous warnings in place.
     */
    private String[] warnings;
    
    private PropertyManager props;
	private ActionQueue actionQueue;

	/**
	 * Synchronized so that concurrent first calls to the getDB methods build only one
	 * PropertyManager; later calls reuse that instance.
	 */
	private synchronized void createProps() throws PropertyException
	{
		if(props == null)
		{
		    props = new PropertyManager();
		}
	}
	
    /**
     * Each getDB method creates props before reading, so they can be called in any order. A
     * PropertyException from either step becomes a VSERepositoryException carrying the original
     * message.
     */
    public String getDBURL() throws VSERepositoryException {
        try
		{
			createProps();
        	// DB_GWLM selects the gWLM database entry; the driver lookup in getDBDriver takes no
        	// such selector.
        	return props.getDBURL(PropertyManager.DB_GWLM);
        } catch (PropertyException pe) {
            throw new VSERepositoryException(Utils.getMessageText(
                    MessageKey.VSE_EMPTY_MESSAGE, new Object[] {pe.getMessage()}));
        }
    }    
    
    public String getDBUsername() throws VSERepositoryException
    {
        try
		{
			createProps();
        	return props.getDBUser(PropertyManager.DB_GWLM);
        } catch (PropertyException pe) {
            throw new VSERepositoryException(Utils.getMessageText(
                    MessageKey.VSE_EMPTY_MESSAGE, new Object[] {pe.getMessage()}));
        }
    }

    public String getDBPassword() throws VSERepositoryException
    {
        try
		{
			createProps();
        	return props.getDBPass(PropertyManager.DB_GWLM);
        } catch (PropertyException pe) {
            throw new VSERepositoryException(Utils.getMessageText(
                    MessageKey.VSE_EMPTY_MESSAGE, new Object[] {pe.getMessage()}));
        }
    }
    
    public String getDBDriver() throws VSERepositoryException
    {
        try
		{
			createProps();
        	return props.getDBDriver();
        } catch (PropertyException pe) {
            throw new VSERepositoryException(Utils.getMessageText(
                    MessageKey.VSE_EMPTY_MESSAGE, new Object[] {pe.getMessage()}));
        }
    }
       
    public Date getLastUpdateTime() throws VSERepositoryException
    {
    	try
    	{
    		// A new ConfigManager is obtained on every call. Storage and RMI failures are both
    		// mapped to the same VSERepositoryException form.
    		ConfigManager manager = ConfigManagerFactory.create(true);
			return manager.getLastUpdateTime();
		} catch (StorageException se) {
			throw new VSERepositoryException(Utils.getMessageText(
				MessageKey.VSE_EMPTY_MESSAGE, new Object[] {se.getMessage()}));
		} catch (RemoteException e) {
			throw new VSERepositoryException(Utils.getMessageText(
				MessageKey.VSE_EMPTY_MESSAGE, new Object[] {e.getMessage()}));
        }
    }
    
    /**
     * Stores one workload in its own edit session and returns the ID read from the wrapped
     * Workload after the session closes.
     */
    public long storeWorkload(VSEWorkload wkld) throws VSERepositoryException
	{
		long sid = -1;
		long cleanupSid = -1;
		VSEWorkloadImpl impl = (VSEWorkloadImpl)wkld;
		    
		try
		{
			sid = ConfigMediator.createEditSession("VSEWorkload: Store");
			// cleanupSid equals sid only while the change is being made. Resetting it to -1 before
			// removeEditSession means a failure while closing does not trigger a discard of that
			// session.
			cleanupSid = sid;
			doStoreWorkload(wkld, sid);
			cleanupSid = -1;
			warnings = ConfigMediator.removeEditSession(sid);
			return impl.getWorkload().getID();
			
		} catch (Exception e) {
			exceptionCleanup(e, cleanupSid);
		    // Reached only when exceptionCleanup returns without throwing, which happens when
		    // discarding the session raised a ConfigException; the caller then gets -1.
		    return -1;
		}
	}
    
    /**
     * All workloads share one edit session, so removeEditSession commits the batch together. An
     * exception on one element leaves the later elements unstored and discards the session.
     */
    public void storeWorkload(VSEWorkload[] wklds) throws VSERepositoryException
	{
		long sid = -1;
		long cleanupSid = -1;
		    
		try
		{
			sid = ConfigMediator.createEditSession("VSEWorkload: Store[]");
			cleanupSid = sid;

			for(int i=0; i < wklds.length; i++) {
				doStoreWorkload(wklds[i], sid);
			}
			cleanupSid = -1;
			warnings = ConfigMediator.removeEditSession(sid);
			
		} catch (Exception e) {
			exceptionCleanup(e, cleanupSid);
		}
	}
    
    /**
     * Workloads that are managed by gWLM, or still attached to a resource domain, are rejected
     * before a session is opened, so a refused delete leaves nothing to discard.
     */
    public void deleteWorkload(VSEWorkload wkld) throws VSERepositoryException
	{
		long sid = -1;
		long cleanupSid = -1;
		    
		try
		{
			assert  wkld instanceof VSEWorkloadImpl;
			VSEWorkloadImpl impl = (VSEWorkloadImpl)wkld;
			
			//check for a GWLM Workload
			if(wkld.isManagedByGwlm())
			{
                // This VSERepositoryException is neither a ConfigException nor a NodeException, so
                // it passes the catches below unchanged.
                throw new VSERepositoryException(
                    Utils.getMessageText(MessageKey.VSE_DELETE_WKLD));
			}
			
			if(ConfigMediator.getRDDs(impl.getWorkload()).length > 0)
			{
			    throw new VSERepositoryException(
                    Utils.getMessageText(MessageKey.VSE_DELETE_WKLD));
			}
			
			sid = ConfigMediator.createEditSession("VSEWorkload: Delete");			
			cleanupSid = sid;
			ConfigMediator.remove(impl.getWorkload(), sid);
			cleanupSid = -1;
			warnings = ConfigMediator.removeEditSession(sid);
			
		} catch (ConfigException ce) {
			exceptionCleanup(ce, cleanupSid);
		} catch(NodeException ne) {
			exceptionCleanup(ne, cleanupSid);
		}
	}
    
    /**
     * Before any successful store or delete, this returns an empty array. Afterwards it returns
     * the stored array itself, not a copy.
     */
    public String[] getValidationWarnings()
    {
        if(warnings == null)
        {
            return new String[0];
        }else {
            return warnings;
        }
    }
    
	public boolean isWorkloadDeployed(long id) throws VSERepositoryException {
    	try
    	{
			// Only the id is supplied; the name given to the Workload is empty.
			return(ConfigMediator.isWorkloadDeployed(new Workload("", id)));

		} catch (ConfigException ce) {
			throw new VSERepositoryException(Utils.getMessageText(
				MessageKey.VSE_EMPTY_MESSAGE, new Object[] {ce.getMessage()}));
    	}
    }

    public VSEWorkload findWorkloadByID(long id) throws VSERepositoryException {
    	try
    	{
			Workload wkld = ConfigMediator.getWkld(id);
			// A missing workload yields null rather than an exception.
			return wkld != null ? new VSEWorkloadImpl(wkld) : null;

		}catch (ConfigException ce)
		{
			throw new VSERepositoryException(Utils.getMessageText(
				MessageKey.VSE_EMPTY_MESSAGE, new Object[] {ce.getMessage()}));
    	}
    }
    
	public VSEWorkload[] findWorkloadByHost(String hostname) throws VSERepositoryException {
		try
		{
			List list = new ArrayList();
			Workload[] wklds = ConfigMediator.listWklds();
			
	        for(int i=0; i < wklds.length; i++)
	        {
				// Hostnames match case-insensitively, so a workload on NodeA matches a query for
				// nodea. A null argument matches nothing, because equalsIgnoreCase(null) is false.
				if(wklds[i].getHostname().equalsIgnoreCase(hostname)) {
					list.add(new VSEWorkloadImpl(wklds[i]));
				}
	        }
	        return (VSEWorkload[]) list.toArray(new VSEWorkload[list.size()]);
	        
		} catch (ConfigException ce) {
			throw new VSERepositoryException(Utils.getMessageText(
				MessageKey.VSE_EMPTY_MESSAGE, new Object[] {ce.getMessage()}));
        }
    }
    
	public VSEWorkload[] findAllWorkloads() throws VSERepositoryException
	{
		try 
		{
			Workload[] wklds = ConfigMediator.listWklds();
			// The result holds one VSEWorkloadImpl per listed Workload, in the same order.
			VSEWorkload[] vseWklds = new VSEWorkload[wklds.length];
		
			for(int i=0; i < wklds.length; i++)
			{
				vseWklds[i] = new VSEWorkloadImpl(wklds[i]);
			}
			return vseWklds;
		} catch (ConfigException ce) {
			throw new VSERepositoryException(Utils.getMessageText(
				MessageKey.VSE_EMPTY_MESSAGE, new Object[] {ce.getMessage()}));
        }
	}
    
    public VSEPolicy[] findPoliciesForWkld(long id) throws VSERepositoryException {
    	try
    	{
			PolicyDescriptor[] pds = ConfigMediator.getPDforWkld(id);
			
			VSEPolicy[] vsePds;
			// A null descriptor array from the mediator is turned into an empty array, so this
			// method never returns null.
			if(pds != null)
			{
				vsePds = new VSEPolicyImpl[pds.length];
			    
				for(int i=0; i < pds.length ; i++)
				{
					vsePds[i] = new VSEPolicyImpl(pds[i]);
				}
				return vsePds;
				
			}else {
				return new VSEPolicyImpl[0];
			}
		} catch (ConfigException ce) {
			throw new VSERepositoryException(Utils.getMessageText(
				MessageKey.VSE_EMPTY_MESSAGE, new Object[] {ce.getMessage()}));
        }
    }
    
    public String[] findSRDIDForWkld(long id) throws VSERepositoryException
    {
    	try
    	{
			ResourceDomainDescriptor[] rds = ConfigMediator.getRDDs(new Workload("", id));
			String[] ids = new String[rds.length];
			
			if(rds != null && rds.length > 0)
			{
				for(int i=0; i < rds.length; i++)
				{
				    // IDs are returned as decimal strings, for example 42 becomes "42", in
				    // descriptor order.
				    ids[i] = Long.toString(rds[i].getID());
				}
				return ids;
				
			}else {
				return new String[0];
			}
		} catch (ConfigException ce) {
			throw new VSERepositoryException(Utils.getMessageText(
				MessageKey.VSE_EMPTY_MESSAGE, new Object[] {ce.getMessage()}));
		}
    }
    
    public String[] findSRDStateForWkld(long id) throws VSERepositoryException
    {
    	try
    	{
			ResourceDomainDescriptor[] rds = ConfigMediator.getRDDs(new Workload("", id));
			String[] status = new String[rds.length];
			
			if(rds != null && rds.length > 0)
			{
				for(int i=0; i < rds.length; i++)
				{
				    // Each entry is the status string of the descriptor at the same index.
				    status[i] = rds[i].getStatus();
				}
				return status;
				
			}else {
				return new String[0];
			}
		} catch (ConfigException ce) {
			throw new VSERepositoryException(Utils.getMessageText(
				MessageKey.VSE_EMPTY_MESSAGE, new Object[] {ce.getMessage()}));
		}
    }
    
    public String findCompTypeForWkld(long id) throws VSERepositoryException
    {
    	try
    	{
			// Each of the three container lookups fetches the ContainerDescriptor separately and
			// returns an empty string when the workload has none.
			ContainerDescriptor cd = ConfigMediator.getCDforWkld(id);
			if(cd == null)
			{
			    return "";
			}else {
			    return cd.getType();
			}
		}catch(ConfigException ce) {
			throw new VSERepositoryException(Utils.getMessageText(
				MessageKey.VSE_EMPTY_MESSAGE, new Object[] {ce.getMessage()}));
        }
    }
    
    public String findCompNativeIDForWkld(long id) throws VSERepositoryException
    {
    	try
    	{
			ContainerDescriptor cd = ConfigMediator.getCDforWkld(id);
			if(cd == null)
			{
			    return "";
			}else {
			    return cd.getNativeId();
			}
		}catch(ConfigException ce) {
			throw new VSERepositoryException(Utils.getMessageText(
				MessageKey.VSE_EMPTY_MESSAGE, new Object[] {ce.getMessage()}));
        }
    }
    
    public String findHostnameForWkld(long id) throws VSERepositoryException
    {
    	try
    	{
			ContainerDescriptor cd = ConfigMediator.getCDforWkld(id);
			if(cd == null)
			{
			    return "";
			}else {
			    return cd.getHostName();
			}
		}catch(ConfigException ce) {
			throw new VSERepositoryException(Utils.getMessageText(
				MessageKey.VSE_EMPTY_MESSAGE, new Object[] {ce.getMessage()}));
        }
    }
      
	/**
	 * Discards the session when sid is not -1, then throws a VSERepositoryException with the
	 * original message. If the discard raises a ConfigException, the method returns normally
	 * instead.
	 */
	private void exceptionCleanup(Exception e, long sid) throws VSERepositoryException
	{
		try
		{
			if(sid != -1)
			{
				ConfigMediator.discardEditSession(sid);
			}
			throw new VSERepositoryException(
				Utils.getMessageText(MessageKey.VSE_EMPTY_MESSAGE, new Object[] {e.getMessage()}));

		} catch (ConfigException ce) {
			//ignore
		}
	}

	/**
	 * An ID of -1 marks a workload that has not been stored yet. Any other ID is treated as
	 * existing, and its saved copy decides between a rename and an in-place save.
	 */
	private void doStoreWorkload(VSEWorkload wkld, long sid) throws NodeException, ConfigException, ValidationException
	{	    
        assert wkld instanceof VSEWorkloadImpl;
        Workload implW = ((VSEWorkloadImpl)wkld).getWorkload();
        if(wkld.getID() != -1)
        {
            // A workload with a cluster member but no SG package is rejected before anything is
            // written to the session.
            if(implW.hasClusterMember() && !implW.hasSGPackage())
            {
                throw new ConfigException(MessageKey.WKLD_INVALID_SG_PKG, new Object[]{wkld.getName()});
            }
            
            Workload saved = ConfigMediator.getWkld(wkld.getID());
            // A changed name goes through rename alone and does not also call saveVse; an
            // unchanged name is saved with saveVse.
            if(!saved.getName().equals(wkld.getName()))
            {
                ConfigMediator.rename(implW, wkld.getName(), sid);
                
            }else {
                ConfigMediator.saveVse(implW, sid, true);
            }
            
        }else {
    		// New workloads take the saveVseCLI path rather than saveVse.
    		ConfigMediator.saveVseCLI(implW, sid, true);
        }
	}

	/**
	 * The queue is created on the first call and reused for every later action.
	 */
	public void queueAction(Runnable e)
	{
		if (actionQueue == null)
			actionQueue = new ActionQueue();

		actionQueue.enqueue(e);
	}
	
	private class ActionQueue extends ThreadedQueue
	{
		ActionQueue()
		{
			super("ActionQueue, VSERepositoryManager");
		}
	
		/**
		 * Returns true once the item has run; an exception thrown by run propagates out to
		 * ThreadedQueue.
		 */
		public boolean process(Object item) throws Exception
		{
			assert(item instanceof Runnable);
			Runnable cmd = (Runnable) item;
			cmd.run();
			return true;
		}
	}
}
