package com.hp.gwlm.node;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.util.RemoteObserver;

/**
 * Proxy for managing Resource Domain.
 */
interface ResourceDomainMgr extends java.rmi.Remote {

  /**
   * Checks if connection is active
   */
  public void ping() throws java.rmi.RemoteException;

  /**
   * @return ResourceDomainDescriptor
   * @throws java.rmi.RemoteException
   */
  public ResourceDomainDescriptor getRDD() throws java.rmi.RemoteException;

  /**
   * Returns any warnings associated with a RDD.
   */
  public java.util.List getWarnings(ResourceDomainDescriptor curr,
                                    Workload[] newWlms,
                                    String newDefaultWlm)
      throws java.rmi.RemoteException, NodeException;

  /**
   * @return ContainerDescriptor[]
   */
  public ContainerDescriptor[] nextSamples(long serial, long nextTimestamp)
      throws java.rmi.RemoteException;

  /**
   * Increase RDD CPU adjusting the given Cserial by the given increment.
   *
   * @return RDD new Cserial
   * @throws java.rmi.RemoteException if Resource Domain host fails.
   * @throws NodeException            if Resource Domain fails or another RDD configuration
   *                                  is pending.
   */
  public int increaseSize(java.util.Map allocMap)
      throws java.rmi.RemoteException, NodeException;

  /**
   * Reduces RDD CPU adjusting the given Cserial by the given decrement.
   *
   * @return RDD new cserial
   * @throws java.rmi.RemoteException if Resource Domain host fails.
   * @throws NodeException            if Resource Domain fails or another RDD configuration
   *                                  is pending.
   */
  public int reduceSize(java.util.Map allocMap)
      throws java.rmi.RemoteException, NodeException;

  /**
   * Destroys this Resource Domain.
   *
   * @throws java.rmi.RemoteException if a communication error with Resource Domain
   *                                  occurred.
   * @throws NodeException            if there are outstanding owned leases or an
   *                                  internal error in host node occurred.
   */
  public void destruct()
      throws java.rmi.RemoteException, NodeException;

  /**
   * Predestruction test. Checks if no any outstanding leases.
   * This method should be called before {@link #destruct} to avoid potential lose of data.
   *
   * @param justWarning if <code>true</code> then <code>predestruct</code>
   *                    won't throw exception on outstanding leases.
   *                    Otherwise, <code>predestruct</code> will return <code>true</code>
   *                    if there are outstanding leases.
   * @return <code>true</code> if there are outstanding leases.
   * @throws java.rmi.RemoteException
   */
  public boolean predestruct(boolean justWarning) throws java.rmi.RemoteException;

  /**
   * Adds a new observer interested in any RDD update.
   */
  public void addObserver(RemoteObserver observer)
      throws java.rmi.RemoteException, NodeException;

  /**
   * Deletes an observer from being notified of any RDD update.
   */
  public void deleteObserver(RemoteObserver observer)
      throws java.rmi.RemoteException, NodeException;

  /**
   * Sets cache properties.
   * Workload specific properties excluded from Resource Domain ones will be
   * removed by Workload Manager.
   *
   * @param props properties to be set.
   */
  public void setCacheProperties(java.util.Properties props)
      throws java.rmi.RemoteException, NodeException;

  /**
   * Flushes local cache.
   * If specified workload name is Resource Domain name or NULL
   * then all workload cache will be flushed. Otherwise, cache will be
   * flushed only for specified workload.
   *
   * @param workload_name to flush cache for
   */
  public void flushLocalDataCache(String workload_name)
      throws java.rmi.RemoteException, NodeException;

  /**
   * Move a list of processes to the specified workload.
   * if newWlmName is null, force workload ID to be manually assigned.
   *
   * @throws java.rmi.RemoteException
   */
  public void moveProcessesToWorkload(
      java.util.ArrayList procPids,
      String newWlmName, boolean strict)
      throws java.rmi.RemoteException, NodeException;

  /**
   * Receive the next interval list and
   * starts the virtualization of new workload set.
   *
   * @param intervalWlmNames workload names list to be implemented.
   * @throws java.rmi.RemoteException
   */
  public void nextInterval(java.util.Collection intervalWlmNames)
      throws java.rmi.RemoteException;

}
