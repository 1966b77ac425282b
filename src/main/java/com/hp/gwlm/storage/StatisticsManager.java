package com.hp.gwlm.storage;

import com.hp.gwlm.storage.utils.StatisticsSnapshot;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface StatisticsManager extends Remote {
    /**
     * The Name used to lookup this service in the security layer.
     */
    public static final String NAME = "GWLMStatisticsManager";

    /**
     * Returns an array of statistics snapshots from all caches involved in 
     * the storage layer, each of which expose this data.
     * @return an array of statistics snapshots
     * @exception StorageException
     * @exception RemoteException
     */
    public StatisticsSnapshot[] getCacheStatistics()
        throws StorageException, RemoteException;
        
}
