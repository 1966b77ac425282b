package com.hp.gwlm.storage;

import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.storage.utils.ConfigTransport;
import com.hp.gwlm.storage.utils.SampleTransport;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

/**
 * An interface for managing workload history.  An instance of this class allows
 * workload history to be stored in persistent storage.  It is important to note
 * that callers of these methods will not have the raw {@link WorkloadDescriptor}
 * and {@link ContainerDescriptor} objects associated with the data.  All of the
 * relevant data associated with those classes will be available via the 
 * transport objects, including a workload descriptor ID, a container descriptor ID,
 * a configuration timestamp, as well as all common property data.
 */
public interface HistoryManager extends Remote {
    /**
     * The Name used to lookup this service in the security layer.
     */
    public static final String NAME = "GWLMHistoryManager";
    
    /**
     * Returns the IDs of all workloads that have stored history.
     * @return an array of workload IDs
     * @exception StorageException
     */
    public long[] getWorkloadIDs() throws StorageException, RemoteException;

    /**
     * Returns the IDs of all workloads that have stored history for a given
     * container and date range.  The passed date range is inclusive.
     * @param containerName the container to search
     * @param range the range of dates to search (inclusive)
     * @return an array of workload IDs
     * @exception StorageException
     */
    public long[] getWorkloadIDs(String containerName,
        DateRange range) throws StorageException, RemoteException;

    /**
     * Returns the workload names of all workloads that have stored history for a 
     * given container and date range.  The passed date range is inclusive.
     * @param containerName the container to search
     * @param range the range of dates to search (inclusive)
     * @return a list of workload names
     * @exception StorageException
     */
    public List getAllDeployedWkldNames(String containerName,
        DateRange range) throws StorageException, RemoteException;
    
    /**
     * Returns the IDs of all policies that were applied to workloads that have stored history for a given
     * container and date range.  The passed date range is inclusive.
     * @param containerName the container to search
     * @param range the range of dates to search (inclusive)
     * @return an array of policy IDs
     * @exception StorageException
     */
    public long[] getPolicyIDs(String containerName,
        DateRange range) throws StorageException, RemoteException;
    
    /**
     * Returns the configuration for the most recent timestamp that is 
     * on or before the passed date.
     * @param date the target effective date
     * @return the configuration for the most recent timestamp that is 
     * on or before the passed date
     * @exception StorageException
     */
    public ConfigTransport getConfiguration(Date date) 
        throws StorageException, RemoteException;
    
    /**
     * Returns the timestamps of all configurations that changed.
     * @return an array of timestamps
     * @exception StorageException
     */
    public long[] getConfigDates() throws StorageException, RemoteException;

    /**
     * Returns all configurations that bound a given workload.
     * @param workloadId the workloadId of the object to query
     * @return the configurations that bound a given workload
     * @exception StorageException
     */
    public ConfigTransport[] getConfigHistory(long workloadId) 
        throws StorageException, RemoteException;
    
    /**
     * Prefetches the config history.
     * @exception StorageException
     */
    public void prefetchConfigHistory() 
        throws StorageException, RemoteException;
    
    /**
     * Returns all containers, workloads, and their historical samples 
     * for a given workload and date range.
     * The passed date range is start-inclusive and end-exclusive.
     * Note that the parent/children relationships between the containers
     * and their workload are not preserved via the transport objects.
     * @param workloadId the desired workloadId
     * @param range the desired date range (start-inclusive, end-exclusive)
     * @return an array of transport objects
     * @exception StorageException
     */
    public SampleTransport[] getWorkloadHistory(long workloadId,
        DateRange range) throws StorageException, RemoteException;

    /**
     * Returns historical samples for a given container, workload and date range.
     * The passed date range is start-inclusive and end-exclusive.
     * @param workloadId the desired workloadId
     * @param containerId the desired containerId
     * @param range the desired date range (start-inclusive, end-exclusive)
     * @return an array of transport objects
     * @exception StorageException
     */
    public SampleTransport[] getWorkloadHistory(long workloadId, long containerId,
        DateRange range) throws StorageException, RemoteException;

    /**
     * Returns the latest end time of the history samples for a given container, workload and period of time
     * The passed start-end date range is within the date range of the last collected sample interval
     * @param workloadId the desired workloadId
     * @param containerId the desired containerId
     * @param rangeStart the desired start of the date range
     * @param rangeEnd the desired end of the date range
     * @return the date of the last collected sample interval for a container, workload and period of time
     * @exception StorageException
     */
    public Date getLastSampleEnd(long workloadId, long containerId, 
                                 Date rangeStart, Date rangeEnd)
        throws StorageException, RemoteException;


    
    /**
     * Removes workload configurations with ending times before (less than)
     * and including the passed time.
     * @param time all configurations with ending times before (less than)
     * and including the passed time will be removed
     * @exception StorageException
     */
    public void truncateConfigs(Date time) throws StorageException, RemoteException;

    /**
     * Removes historical data with ending times before (less than)
     * and including the passed time.
     * @param time all historical data with ending times before (less than)
     * and including the passed time will be removed
     * @exception StorageException
     */
    public void truncateHistory(Date time) throws StorageException, RemoteException;
    
    /**
     * Stores a workload sample.
     * @param sample a transport object containing the sample data
     * @exception StorageException
     */
    public void storeHistory(SampleTransport sample) 
        throws StorageException, RemoteException;
    
    /**
     * Stores workload samples.
     * @param samples an array of transport objects containing the sample data
     * @exception StorageException
     */
    public void storeHistory(SampleTransport[] samples) 
        throws StorageException, RemoteException;
}
