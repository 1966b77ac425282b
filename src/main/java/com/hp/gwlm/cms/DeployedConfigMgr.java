package com.hp.gwlm.cms;

import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigException;

import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface to manage deployed configuration.
 */
public interface DeployedConfigMgr extends Remote {
    /**
     * Registry name for the server.
     */
    public static final String NAME = "GWLMDeployedConfigMgr";

    /**
     * Acquire the config_edits lock.
     * @param addr address of node acquiring lock
     * @return sessionId is a lock identifier to be used in subsequent requests.
     * @throws RemoteException
     * @throws ConfigException when a lock
     *         cannot be acquired because another process holds a lock.
     */
    public long acquireLock(InetAddress addr)
    throws RemoteException, ConfigException;

    /**
     * Get the ResourceDomain that the node belongs to.
     * @param sessionId a valid session id returned by acquireLock 
     * @param rddId is an id for a ResourceDomainDescriptor previously known
     * to be deployed on the node
     * @param node the address of the node to check for deployed RDD
     * @return either the rdd for the rddId or another rdd that is deployed
     * on the node, or null if no resource domain has been deployed.
     * @throws RemoteException
     */
    public ResourceDomainDescriptor getDeployedRDD( long sessionId,
            long rddId, InetAddress node )
    throws RemoteException;

    /**
     * Get the workloads for a resource domain.
     * @param sessionId a valid session id returned by acquireLock 
     * @param resourceDomainId
     * @return the workloads for the resource domain
     * @throws RemoteException
     */
    public Workload[] getWorkloads( long sessionId, long resourceDomainId )
    throws RemoteException;

    /**
     * Release the lock.
     * @param sessionId a valid session id returned by acquireLock 
     * @throws RemoteException
     */
    public void releaseLock( long sessionId )
    throws RemoteException;
    
    /**
     * Updates the container info.
     * Must be called after lock is acquired.
     * @param sessionId a valid session id returned by acquireLock
     * @param rdd
     * @throws ConfigException
     * @throws RemoteException
     */
    public void updateDB( long sessionId, ResourceDomainDescriptor rdd )
    throws RemoteException, ConfigException;
}
