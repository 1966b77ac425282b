package com.hp.gwlm.cms;

import com.hp.gwlm.common.ResourceDomainDescriptor;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface for remote (CMS) UWM NM Data Collection from Agents
 */

public interface DataCollection extends Remote {
    /*
     * Update the CMS UWM Database
     */
    public void update( ResourceDomainDescriptor[] rdd )
    throws RemoteException;

    /*
     * Shutdown Workloads in specified Resource Domain
     */
    public void shutdown( ResourceDomainDescriptor rdd )
    throws RemoteException;
}
