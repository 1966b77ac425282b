/*
 * Declares an RMI remote interface for starting, stopping and restarting monitoring, where callers
 * pass a DataCollection collector, optionally scoped to a resource domain.
 */
package com.hp.gwlm.cms;

import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.repository.ConfigException;

import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MonitoringMgr extends Remote {
    public static final String NAME = "GWLMMonitoringMgr";

    void startMonitoring(DataCollection collector) throws ConfigException,
        RemoteException;

    /**
     * This overload declares Exception, so callers must catch any checked exception, not just
     * RemoteException.
     */
    void startMonitoring(ResourceDomainDescriptor resourceDomain, 
                         DataCollection collector) 
        throws UnknownHostException, Exception;

    void stopMonitoring(DataCollection collector) throws RemoteException;
    
    void restart(ResourceDomainDescriptor resourceDomain) throws RemoteException;
}
