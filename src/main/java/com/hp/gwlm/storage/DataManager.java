package com.hp.gwlm.storage;

import com.hp.gwlm.cms.GwlmCmsRemoteObject;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.storage.dao.DAOAbstractBase;
import com.hp.gwlm.storage.dao.DAOAssociations;
import com.hp.gwlm.storage.dao.DAOContainer;
import com.hp.gwlm.storage.dao.DAODataSample;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOFactory;
import com.hp.gwlm.storage.dao.DAOPolicy;
import com.hp.gwlm.storage.dao.DAOResourceDomain;
import com.hp.gwlm.storage.dao.DAOVisitor;
import com.hp.gwlm.storage.dao.DAOWorkload;
import com.hp.gwlm.storage.dao.Transaction;
import com.hp.gwlm.storage.dao.cache.CacheAbstractBase;
import com.hp.gwlm.storage.dao.cache.CacheVisitor;
import com.hp.gwlm.storage.utils.ConfigTransport;
import com.hp.gwlm.storage.utils.DBAssociations;
import com.hp.gwlm.storage.utils.FactoryRestarter;
import com.hp.gwlm.storage.utils.HistConfigCache;
import com.hp.gwlm.storage.utils.SampleTransport;
import com.hp.gwlm.storage.utils.StatisticsSnapshot;
import com.hp.gwlm.util.Log;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
*
* DataManager is a facade over the DAO layer.  It stores and retrieves
* workload history, configurations and cache statistics so that other
* classes within the application need not know the underlying schema.
*
*/
public class DataManager extends GwlmCmsRemoteObject implements HistoryManager, ConfigManager, StatisticsManager
{
    private HistConfigCache history = null;    

    // Main factory used.
    private DAOFactory factory = null;
    
    // Last updated time for caching
    private Date lastWrite;

    /**
    * Builds a new Manager object backed by a restartable DAO factory.
    *
    * @exception	StorageException		on error
    */
    public DataManager()
        throws StorageException, RemoteException
    {
        try
        {
            history = new HistConfigCache();
            factory = DAOFactory.getFactory(1);
            factory = new FactoryRestarter(factory);
        } catch (DAOException e)
        {
            throw new StorageException(e);
        }
    }

    ////////////////////////////
    // Historical data support
    ////////////////////////////

    /**
    * Stores a transient sample object(s) to a current record in the database.
    * 
    * @param	sample		sample transport object(s) to store
    * 
    * @exception	StorageException		on error
    */
     public void storeHistory(SampleTransport sample)
        throws StorageException, RemoteException
    {
        Transaction trans = null;

        try
        {
            DAODataSample daoDS;

            synchronized(this)
            {
                trans = factory.createTransaction(false);  // not read only   
                daoDS = factory.getDataSample (trans);            
            }

            daoDS.store (sample);

            if (!trans.commit())
                throw new DAOException(MessageKey.STORAGE_ERROR_COMMIT);
        
        } catch (DAOException e)
        {
            if (trans != null)
                trans.rollback();
                
            Log.severe(MessageKey.STORAGE_STORE_HISTORY, new Object[] 
                {e.getMessage()});

            throw new StorageException(e);
        }
    }
    
    public void storeHistory(SampleTransport sample[])
        throws StorageException, RemoteException
    {
        StorageException exception = null;

        
        for (int i = 0; i < sample.length; i++)
        {
            try {
                storeHistory(sample[i]);

            } catch (StorageException e)
            {
                exception = e;
            }
            
        }
        
        if (exception != null)
            throw exception;
    }

     ////////////////////////////
     // Configuration data support
     ////////////////////////////

    /**
    * Stores a transient configuration to a current record in the database.
    * 
    * @param	config		configuration to store
    * 
    * @exception	StorageException		on error
    */
    public synchronized Date storeConfiguration(ConfigTransport config)
        throws StorageException, RemoteException
    {
        boolean assoc = false;
        Transaction trans = null;

        try
        {
            // Time of the configuration currently stored.
            Date lastCfgTime = getLastUpdateTime();
            
            trans = factory.createTransaction(false);  // not read only   
            DAOPolicy daoPD = factory.getPolicy(trans); 
            DAOWorkload daoWD = factory.getWorkload(trans);
            DAOContainer daoCD = factory.getContainer(trans);
            DAOAssociations daoAS = factory.getAssociations(trans);
            DAOResourceDomain daoRD = factory.getResourceDomain(trans);
            
            long date = System.currentTimeMillis();

            Workload wklds[] = config.getAllWorkloads();
            for (int i = 0; i < wklds.length; i++)
                daoWD.store (wklds[i], date, lastCfgTime);

            PolicyDescriptor pds[] = config.getAllPolicies();
            for (int i = 0; i < pds.length; i++)
                daoPD.store (pds[i], date, lastCfgTime);

            ResourceDomainDescriptor rds[] = config.getAllResourceDomains();
            for (int i = 0; i < rds.length; i++)
            {
                ContainerDescriptor cds[] = rds[i].getContainerDescriptors();

                daoRD.store (rds[i], date, lastCfgTime);
                
                for (int j = 0; j < cds.length; j++)
                {
                    daoCD.store (cds[j], date, lastCfgTime);

                    Workload wkld = config.getWorkload (cds[j].getWkldID());
                    if (wkld != null)
                    {
                        pds = wkld.getPolicyDescriptors();
                        for (int k = 0; k < pds.length; k++)
                        {
                            assoc = true;
                            daoAS.store (rds[i].getID(), cds[j].getID(), pds[k].getID(), wkld.getID(), date);
                        }
                    }
                }
            }

            // Track workloads not assigned to any container.
            wklds = config.getAllWorkloads();
            for (int i = 0; i < wklds.length; i++)
            {
                if (!daoAS.existsWkld (wklds[i].getID(), date))
                {
                    pds = wklds[i].getPolicyDescriptors();
                    for (int j = 0; j < pds.length; j++)
                    {
                        assoc = true;
                        daoAS.store (-1L, -1L, pds[j].getID(), wklds[i].getID(), date);
                    }
                }
            }

            // No associations stored; record an empty one so the time slot exists.
            if (!assoc)
                daoAS.store(-1L, -1L, -1L, -1L, date);

            if (!trans.commit())
                throw new DAOException(MessageKey.STORAGE_ERROR_COMMIT);
            lastWrite = new Date(date);
            return lastWrite;
         
        } catch (DAOException e)
        {
            if (trans != null)
                trans.rollback();
                
            Log.severe(MessageKey.STORAGE_STORE_CONFIG, new Object[] 
                {e.getMessage()});

            throw new StorageException(e);
        }
    }

    /**
     * Deletes all sample data associated with the specified time and prior.
     * 
     * @param date  date to finish delete.
     */
    public synchronized void truncateHistory (Date date)
        throws StorageException, RemoteException
    {
        try
        {
            DAODataSample daoDS = factory.getDataSample ();
            daoDS.truncate (date);
            daoDS.close();
        } catch (DAOException e)
        {
            throw new StorageException(e);
        }
     }
    
    /**
     * Truncates all non-sample data up to the configuration time adjacent to
     * the date given.
     * @param date  Date to finish delete.
     */ 
    public synchronized void truncateConfigs (Date date)
        throws StorageException, RemoteException
    {
        try
        {
            DAOAssociations daoAS = factory.getAssociations();
            final Date adj = daoAS.findAdjacentConfigTime (date);
            daoAS.close();
            
            if (adj == null)
            {
                return;
            }
        
            factory.visit(new DAOVisitor()
            {
                /* (non-Javadoc)
                 * @see com.hp.gwlm.storage.dao.DAOVisitor#visit(com.hp.gwlm.storage.dao.DAOAbstractBase)
                 */
                public void visit(DAOAbstractBase dao) throws DAOException
                {
                    try
                    {
                        if (!(dao instanceof DAODataSample))
                            dao.truncate(adj);

                    } finally
                    {
                        if (dao != null)
                            dao.close();
                    }
                }
            });

        } catch (DAOException e)
        {
            throw new StorageException(e);
        }
    }

    /**
     * Returns all known workload identifiers ever assigned to workloads stored
     * within the data manager.  This method disregards timing information used
     * to select the workloads, and returns *all* workloads.  In order to narrow
     * this list, use the getWorkloadIDs(name, range) method.
     *
     * @return		the list of ids known, or null
     * @exception	StorageException	on error
     */
    public long[] getWorkloadIDs()
        throws StorageException, RemoteException
    {
        Transaction trans = null;

        try
        {
            DAOAssociations daoAS;

            synchronized(this)
            {
                trans = factory.createTransaction(true);  // read only
                daoAS = factory.getAssociations (trans);
            }
        
            return daoAS.findAllWkldIDs();
            
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_WD_IDS, new Object[] 
                {e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null) 
                trans.commit();        
        }
    }

    /**
     * Returns a list of workload identifiers assigned to workload(s) of the same
     * name and that occurred during the time indicated.
     *
     * @param wkldName      the name of the workload(s) desired.
     * @param range			the range of time to search for.
     * @return				the list of ids discovered, or null
     * @exception			StorageException	on error
     */
    public long[] getWorkloadIDs(String wkldName, DateRange range)
        throws StorageException, RemoteException
    {
        Transaction trans = null;
        DAOWorkload daoWD = null;
        
        try
        {
            synchronized(this)
            {
                trans = factory.createTransaction(true);  // read only
                daoWD = factory.getWorkload (trans);
            }

            return daoWD.findIDs (wkldName, range);
            
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_WD_IDS_RANGE, new Object[] 
                {wkldName, range, e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null) 
                trans.commit();
        }
    }

    /**
     * Get all the deployed workloads during a particular date range optionally filtered by 
     * policy name.  This will get all the workloads that every possibly existed, so the 
     * config history needs to be tracked during this process.
     * @param polName       if not null, grabs all workloads that use this policy
     * @param range         the date range to grab all the workloads deployed during.
     * @return              the names of the deployed workloads
     * @throws StorageException
     * @throws RemoteException
     */
    public List getAllDeployedWkldNames (String polName, DateRange range)
        throws StorageException, RemoteException
    {
        long wkldIds[] = null;
        long cfgDates[] = null;
        Workload wkld = null;
        String wkldName = null;
        ConfigTransport cfg = null;
        Vector wlNames = new java.util.Vector();
        PolicyDescriptor[] pds = null;

        long start = range.getStartDate().getTime();
        long end = range.getStopDate().getTime();

        wkldIds = this.getWorkloadIDs();
        cfgDates = getConfigDates();
        boolean done = false;
        
        for (int i = cfgDates.length-1; i >= 0 && !done; i--)
        {
            if (cfgDates[i] <= end)
            {
                if (cfgDates[i] < start)
                    done = true;
   
                  cfg = getConfiguration ((new Date(cfgDates[i])));
  
                if (cfg == null)
                    Log.finest("Got null config for date "+new Date(cfgDates[i]));
                
                else
                {
                    for (int j = 0; j < wkldIds.length; j++)
                    {
                        wkld = cfg.getWorkload(wkldIds[j]);

                        if (wkld == null || !cfg.isWkldDeployed(wkldIds[j]))
                            continue;

                        wkldName = wkld.getName();
                        if (!wlNames.contains(wkldName))
                        {
                            if (polName == null)
                                wlNames.add(wkldName);
                            else
                            {
                                // Filter by policy name
                                pds = wkld.getPolicyDescriptors();
                                for (int k = 0; k < pds.length; k++)
                                {
                                    String policyName = pds[k].getName();
                                    if (polName.equals(policyName))
                                        wlNames.add(wkldName);
                                }
                            }
                        }
                    }
                }
            }
        }

        return wlNames;
    }

   /**
     * Returns a list of policy identifiers assigned to policies of the same
     * name and that occurred during the time indicated.
     *
     * @param polName	the name of the policies desired.
     * @param range		the range of time to search for.
     * @return					the list of ids discovered, or null
     * @exception					StorageException	on error
     */
    public long[] getPolicyIDs(String polName, DateRange range)
        throws StorageException, RemoteException
    {
        Transaction trans = null;
        DAOPolicy daoPD = null;
        
        try
        {
            synchronized(this)
            {
                trans = factory.createTransaction(true);  // read only
                daoPD = factory.getPolicy (trans);
            }

            return daoPD.findIDs (polName, range);
            
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_PD_IDS_RANGE, new Object[] 
                {polName, range, e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null) 
                trans.commit();
        }
    }

    public ConfigTransport getConfiguration (final Date cfgDate)
        throws StorageException, RemoteException
    {
        Transaction trans = null;
        ConfigTransport config = null;

        try
        {
            DAOAssociations daoAS = null;
            
            synchronized(this)
            {
                trans = factory.createTransaction(true);  // read only
                daoAS = factory.getAssociations (trans);
            }
         
            // First get the "time slot" for the desired config.
            Date adjacentDate = daoAS.findAdjacentConfigTime (cfgDate);
            if (adjacentDate == null)
            {
                daoAS.close();
                return null;
            }
              
            long cfgTime = adjacentDate.getTime();
              
            synchronized (history)
            {
                if (history.contains (cfgTime))
                {
                    config = (ConfigTransport)history.get (cfgTime);
                    return config;
                }
            }
            
            config = buildConfig (cfgTime, trans);
            synchronized (history)
            {
                history.put(cfgTime, config);
            }
              
            return config;
         
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_CFG_HIST_DATE, new Object[] 
                {cfgDate, e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null) 
                trans.commit();
        }
    }

    /**
     * Returns the times of all stored configurations.
     * @return Array of time slots available.
     * 
     * @exception					StorageException	on error
     */
    public long[] getConfigDates()
        throws StorageException, RemoteException
    {
        long cfgDates[] = null;
        Transaction trans = null;

        try
        {
            DAOAssociations daoAS = null;
            
            synchronized(this)
            {
                trans = factory.createTransaction(true);  // read only
                daoAS = factory.getAssociations (trans);
            }

            cfgDates = daoAS.findAllConfigTimes();

        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_CFG_DATES, new Object[] 
                {e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null) 
                trans.commit();
        }

        return cfgDates;
    }

   /**
     * Similar to getConfiguration, but returns all retrievable configuration 
    * snapshots given the workload id desired.  That is in turn  used to query
    * the  underlying data store  in order to return  a list  of all possible
    * known configurations that contain the workload id in question.
    * 
     * @param	wkID			id of workload to look for
     * 
     * @exception					StorageException	on error
     */
    public ConfigTransport[] getConfigHistory (long wkID)
        throws StorageException, RemoteException
    {
        Transaction trans = null;
        ConfigTransport config = null;
        long times[] = null;

        try
        {
            DAOAssociations daoAS = null;
            
            synchronized(this)
            {
                trans = factory.createTransaction(true);  // read only
                daoAS = factory.getAssociations (trans);
            }
            
            List cfg = new ArrayList();
             
            times = daoAS.findAllConfigTimes (wkID);

            for (int i = 0; i < times.length; i++)
            {
                synchronized (history)
                {
                    if (history.contains (times[i]))
                    {
                         config = (ConfigTransport)history.get (times[i]);
                         if (config.getWorkload(wkID) != null)
                         {
                             // Just return the object in this case; we don't
                             // own the cache object.
                             cfg.add (config.strip (wkID));
                             continue;
                         }
                    }
                     
                }
                 
                // Stripping does not make an deep copy, so we need to put the original
                // version into cache.
                config = buildConfig (times[i], trans);
                synchronized (history)
                {
                     history.put (times[i], config);
                }
                 
                cfg.add (config.strip (wkID));
            }
            
            return ConfigTransport.toArray(cfg);
              
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_CFG_HIST, new Object[] 
                {new Long(wkID), e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null) 
                trans.commit();
        }
    }
    
    public void prefetchConfigHistory() 
        throws StorageException, RemoteException
    {
        Transaction trans = null;
        DAOAssociations daoAS = null;
        
        try
        {
            synchronized(this)
            {
                trans = factory.createTransaction(true);  // read only
                daoAS = factory.getAssociations(trans);
            }
            
            long[] dates = getConfigDates();
            
            for (int i = 0; i < dates.length; i++)
            {
                synchronized(this)
                {
                    if (daoAS.isValidConfigTime(dates[i]))
                        getConfiguration(new Date(dates[i]));
                }
                
                Log.finest("Prefetching " + (i+1) + " of " + dates.length);
            }
        } catch (DAOException e)
        {
            throw new StorageException (e);
        } finally
        {
            if (trans != null)
                trans.commit();
        }
                
    }
    
    /**
     * Fetch the workload statistical history for the current workload ID and
     * range specified.
     * @param	wkID			id of workload to look for
     * @param	range			date range to gather statistics for
     * @return					the workload history including all policies
     * @exception					StorageException	on error
     */
    public SampleTransport[] getWorkloadHistory (long wkID, DateRange range)
        throws StorageException, RemoteException
    {
        Transaction trans = null;

        try
        {
            DAODataSample daoDS = null;
            
            synchronized(this)
            {
                trans = factory.createTransaction(true);  // read only
                daoDS = factory.getDataSample (trans);
            }

            return daoDS.find (wkID, range);
            
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_WKLD_RANGE_HIST, new Object[] 
                {new Long(wkID), range, e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null) 
                trans.commit();
        }
    }

   /**
    * Fetch the workload statistical history for the current workload ID and
    * range specified,  but with only a simple `policy using this workload' 
    * context.
    * @param	wkID			id of workload to look for
    * @param	pdID			the policy ID to filter on
    * @param	range			the date range to gather statistics for
    * @return					the workload history for the policy
    * @exception					StorageException	on error
     */
    public SampleTransport[] getWorkloadHistory (long wkID, long pdID, DateRange range)
        throws StorageException, RemoteException
    {
        Transaction trans = null;
        try
        {
            DAODataSample daoDS = null;

            synchronized(this)
            {
                trans = factory.createTransaction(true);  // read only
                daoDS = factory.getDataSample (trans);
            }

            return daoDS.find (wkID, pdID, range);
            
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_WKLD_RANGE_HIST, new Object[] 
                {new Long(wkID), range, e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null) 
                trans.commit();
        }
    }

    /**
     * Returns the time of the last sample known for a workload + policy pair,  if
     * the pair exists within the time range specified.
     *
     * @param wkldId		the workload id to look for
     * @param policyId		the policy id to look for
     * @param sDate			the start date for discovery
     * @param eDate			the end date for discovery
     * @return				the known end time, or null
     * @exception 			StorageException on error
     */ 
    public Date getLastSampleEnd(long wkldId, long policyId, Date sDate, Date eDate)
        throws StorageException, RemoteException
    {
        Transaction trans = null;
        
        try
        {
            DAODataSample daoDS = null;
            synchronized(this)
            {
                trans = factory.createTransaction(true);  // read only
                daoDS = factory.getDataSample(trans);    
            }
            
            return daoDS.getLastSampleEnd(wkldId, policyId, sDate, eDate);
            
        } catch (DAOException e)
        {
            throw new StorageException (e);
        } finally 
        {
            if (trans != null) 
                trans.commit();
        }        
    }

    /**
    * Returns a corresponding unique workload ID for the workload that can be 
    * safely used by a client as a "newly assigned" workload ID.
    * 
    * @return						a unique workload ID
    * @exception					StorageException on error
    */
    public synchronized long createUniqueWkldID ()
        throws StorageException, RemoteException
    {
        Transaction trans = null;
         
        try
        {
            trans = factory.createTransaction(true);  // read only           
            DAOWorkload daoWD = factory.getWorkload (trans);
            return daoWD.findNextID();            
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_UNIQ_WDID, new Object[] 
                {e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null) 
                trans.commit();
        }
    }

   /**
    * Returns a corresponding unique policy ID for the corresponding policy
    * that can be safely used by a client as a "newly assigned" policy ID.
    * 
    * @return						a unique policy ID
    * @exception					StorageException on error
     */
    public synchronized long createUniquePDID ()
        throws StorageException, RemoteException
    {
        Transaction trans = null;

        try
        {
            trans = factory.createTransaction(true);  // read only           
            DAOPolicy daoPD = factory.getPolicy (trans);
            return daoPD.findNextID();
            
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_UNIQ_PDID, new Object[] 
                {e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null) 
                trans.commit();
        }
    }

    /**
    * Returns a corresponding unique container ID for the corresponding container
    * that can be safely used by a client as a "newly assigned" container ID.
    * 
    * @return						a unique container ID
    * @exception					StorageException on error
    */
    public synchronized long createUniqueCDID ()
        throws StorageException, RemoteException
    {
        Transaction trans = null;

        try
        {
            trans = factory.createTransaction(true);  // read only           
            DAOContainer daoCD = factory.getContainer (trans);
            return daoCD.findNextID();
            
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_UNIQ_CDID, new Object[] 
                {e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null) 
                trans.commit();
        }
    }

   /**
   * Returns a corresponding unique resource domain ID for the corresponding 
    * domain that can be safely used by a client as a "newly assigned" domain
    * ID.
    * 
    * @return						a unique domain ID
    * @exception					StorageException on error
    */
    public synchronized long createUniqueRDDID ()
        throws StorageException, RemoteException
    {
        Transaction trans = null;

        try
        {
            trans = factory.createTransaction(true);  // read only
            DAOResourceDomain daoRD = factory.getResourceDomain (trans);
            return daoRD.findNextID();
            
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_UNIQ_RDID, new Object[] 
                {e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null) 
                trans.commit();
        }
    }

    ////////////////////////////
    // Maintenance methods
    ////////////////////////////

    /**
     * Remove the workload from consideration for new configs and the current
     * configuration if it is currently associated.
     * @param wkld   workload to remove
     * @exception					StorageException on error
     */
    public synchronized void remove (Workload wkld)
        throws StorageException, RemoteException
    {
        Transaction trans = null;

        try
        {
            trans = factory.createTransaction(false);  // not read only
            DAOWorkload daoWD = factory.getWorkload (trans);
            daoWD.remove (wkld, System.currentTimeMillis());
            
            
            if (!trans.commit())
                throw new DAOException(MessageKey.STORAGE_ERROR_COMMIT);
        
        } catch (DAOException e)
        {
            if (trans != null)
                trans.rollback();
                
            Log.severe(MessageKey.STORAGE_REMOVE_WD, new Object[] 
                {wkld.getName(), e.getMessage()});

            throw new StorageException(e);
        }
        
    }

    /**
    * Removes a policy from the database.
    * 
    * @param pd						policy to remove
    * @exception					StorageException on error
    */
    public synchronized void remove (PolicyDescriptor pd)
        throws StorageException, RemoteException
    {
        Transaction trans = null;

        try
        {
            trans = factory.createTransaction(false);  // not read only
            DAOPolicy daoPD = factory.getPolicy (trans);
            daoPD.remove (pd, System.currentTimeMillis());
            
            if (!trans.commit())
                throw new DAOException(MessageKey.STORAGE_ERROR_COMMIT);
        
        } catch (DAOException e)
        {
            if (trans != null)
                trans.rollback();
                
            Log.severe(MessageKey.STORAGE_REMOVE_PD, new Object[] 
                {pd.getName(), e.getMessage()}); 

            throw new StorageException(e);
        }
    }

    /** 
    * Removes the resource domain passed from the database.
    * 
    * @param rd						resource domain
    * @exception					StorageException on error
    */
    public synchronized void remove (ResourceDomainDescriptor rd)
        throws StorageException, RemoteException
    {
        Transaction trans = null;

        try
        {
            trans = factory.createTransaction(false);  // not read only
            DAOResourceDomain daoRD = factory.getResourceDomain (trans);
            daoRD.remove (rd, System.currentTimeMillis());
            
            if (!trans.commit())
                throw new DAOException(MessageKey.STORAGE_ERROR_COMMIT);
        
        } catch (DAOException e)
        {
            if (trans != null)
                trans.rollback();
                
            Log.severe(MessageKey.STORAGE_REMOVE_RD, new Object[] 
                {rd.getName(), e.getMessage()});

            throw new StorageException(e);
        }
    }

    /*
     * This object caches data internally in order to avoid unnecessary loads,
     * but this cache isn't updated if another entity updates anything.  This
     * call clears the cached last update time and resets all DAO caches so
     * that the data is reloaded from the database.
     */
    public synchronized void resetLastUpdateTime()
        throws StorageException
    {
        try
        {
            lastWrite = null;
            
            factory.visit(new CacheVisitor()
            {
                public void visit(CacheAbstractBase cache)
                {
                    cache.resetCache();
                }
            });
        } catch (DAOException e)
        {
            throw new StorageException (e);
        }
        
    }

    /**
    * Returns the last time information was dumped to this particular  manager
    * object.  This can be  used in  conjunction with a  value returned  from
    * storeConfiguration() in order to determine `dirtyness' of the  storage.
    * 
    * @return						a Date indicating data age
    * @exception					StorageException on error
    */
     public synchronized Date getLastUpdateTime()
        throws StorageException, RemoteException
    {
        Transaction trans = null;
        if (lastWrite != null)
            return lastWrite;

        try
        {
            trans = factory.createTransaction(true);
            DAOAssociations daoAS  = factory.getAssociations(trans);
            long time = daoAS.findCurrentConfigTime();
            if (time >= 0)
            {
                lastWrite = new Date(time);
                return lastWrite;
            }
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_LAST_UPDATE, new Object[] 
                {e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null)
                trans.commit();
        }
        
        return null;
    }

    /**
    * Returns a valid representation of the last active configuration.  NOTE:
    * the entire configuration is rebuilt from the data store on each call.
    *
    * @return 					a configuration of data, or null if empty
    * @exception				StorageException on error
    */
    public synchronized ConfigTransport getCurrentConfiguration()
        throws StorageException, RemoteException
    {
        Transaction trans = null;
        ConfigTransport config = null;
        
        try
        {
            trans = factory.createTransaction(true);
            DAOAssociations daoAS = factory.getAssociations(trans);
            long time = daoAS.findCurrentConfigTime();
            if (time >= 0)
                config = buildConfig (time, trans);
 
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_LAST_CONFIG, new Object[] 
                {e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null)
                trans.commit();
        }
        
        return config;
    }

    /**
     * Return the cache information from all the caches in use by this dao.
     * @return		the statistics of every cache
     */
    public StatisticsSnapshot[] getCacheStatistics () throws StorageException, RemoteException
    {
        try
        {
            final List rval = new ArrayList();
            
            factory.visit(new CacheVisitor()
            {
                public void visit(CacheAbstractBase cache)
                {
                    rval.add(cache.getStatistics());
                }
            });
            
            return StatisticsSnapshot.toArray (rval);

        } catch (DAOException e)
        {
            throw new StorageException (e);
        }
        
    }
    
    /**
    * Helper method used to build an entire configuration by reading it out of
    * the database.  This is useful if it's not avaliable on the cache.
    *
    * @param time					the time of the config
    * @param trans					the transaction to use
    * @return						a config
    * @exception					StorageException on error
    */
    private ConfigTransport buildConfig (long time, Transaction trans)
        throws StorageException, RemoteException
    {
        ConfigTransport config = null;

        try
        {
            DAOPolicy daoPD = factory.getPolicy (trans); 
            DAOWorkload daoWD = factory.getWorkload (trans);
            DAOContainer daoCD = factory.getContainer (trans);
            DAOAssociations daoAS = factory.getAssociations (trans);
            DAOResourceDomain daoRD = factory.getResourceDomain (trans);
            
            config = new ConfigTransport(time);

            // Read workloads.  DO NOT read
            // dead workloads
            long wkldids[] = daoWD.findNonDeletedIDs(time);
            config.addWorkloads (daoWD.findBulk(wkldids, time, false));

            // Read policies. DO NOT read dead policies
            long[] pdids = daoPD.findNonDeletedIDs (time);
            config.addPolicies (daoPD.findBulk(pdids, time, false));

            // Read resource domains referenced by associations
            long[]rdids = daoAS.findRDIDs (time);
            config.addResourceDomains (daoRD.findBulk(rdids, time, false));
            
            // Getting containers.
            long cdids[] = daoCD.findIDs (time);

            // Read containers and put in a map keyed on cdid
            ContainerDescriptor[] cds = daoCD.findBulk(cdids, time);
            HashMap cdMap = new HashMap(cds.length);
            for (int i=0; i < cds.length; i++)
            {
                cdMap.put(new Long(cds[i].getID()), cds[i]);
            }
            
            // One more iteration to attach the remaining memory objects
            DBAssociations[] associationsArray = daoAS.findBulk(wkldids, time);
            for (int i = 0; i < associationsArray.length; i++)
            {
                DBAssociations assocRow = associationsArray[i];
                
                if (assocRow.getWDID() >= 0)
                {
                    Workload wd = config.getWorkload (assocRow.getWDID());
                    PolicyDescriptor pd = config.getPolicy (assocRow.getPDID());
                    wd.attachPolicy(pd);

                    if (assocRow.getCDID() >= 0)
                    {
                        ContainerDescriptor cd = (ContainerDescriptor)cdMap.get(new Long(assocRow.getCDID()));
                        if (cd != null)
                            cd.link(wd);
                        ResourceDomainDescriptor rd = 
                            config.getResourceDomain(assocRow.getRDID());
                        rd.attachContainer(cd);
                    }
                }
            }
        
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_LAST_CONFIG, new Object[] 
                {e.getMessage()});

            throw new StorageException(e);
        } finally
        {
            if (trans != null)
                trans.commit();
        }
       
        return config;
    }

	public synchronized void startup() 
        throws StorageException
	{
        try
        {
            factory.startup (true, false);
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_STARTUP, new Object[] 
                {e.getMessage()});

            throw new StorageException (e);
        }
	}

	public synchronized void shutdown() 
        throws StorageException
	{
        try
        {
            factory.shutdown (true, false);
        } catch (DAOException e)
        {
            Log.severe(MessageKey.STORAGE_SHUTDOWN, new Object[] 
                {e.getMessage()});

            throw new StorageException (e);
        }
	}
}
