package com.hp.gwlm.repository;

import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;

/**
 * ConfigAdapter provides a generic interface to the store of GWLM
 * configuration objects.
 */
interface ConfigAdapter 
{
    /**
     * Begin an edit session with the given id 
     * @throws ConfigException
     */
    void notifyCreateEditSession(long sessionID) 
                 throws ConfigException;
    
    
    /**
     * Finish the current edit session 
     * @throws ConfigException
     */
    void notifyRemoveEditSession() 
                 throws ConfigException;
    
    /**
     * Discard an edit session without writing anything 
     * (used for error recovery)
     * @throws ConfigException
     */
    void notifyDiscardEditSession() 
                 throws ConfigException;
    
    long uniqueWkldID()
    throws ConfigException;
    
    long uniquePDID()
    throws ConfigException;
    
    
    long uniqueRDDID()
    throws ConfigException;
    
    long uniqueCDID()
    throws ConfigException;
    
    void putDescriptor(Workload wkld)
    throws ConfigException;
    
    void putDescriptor(PolicyDescriptor pd)
    throws ConfigException;
    
    void putDescriptor(ResourceDomainDescriptor rdd)
    throws ConfigException;
    
    void removeDescriptor(Workload wkld)
    throws ConfigException;
    
    void removeDescriptor(PolicyDescriptor pd)
    throws ConfigException;
    
    void removeDescriptor(ResourceDomainDescriptor rdd)
    throws ConfigException;
    
    Workload[] readAllWklds()
    throws ConfigException;
    
    PolicyDescriptor[] readAllPDs()
    throws ConfigException;
    
    ResourceDomainDescriptor[] readAllRDDs()
    throws ConfigException;
    
    /**
     *  Pushes an edit session out to the underlying data store.
     * @throws ConfigException
     */
    void storeCacheIfNeeded()
    throws ConfigException;

}
