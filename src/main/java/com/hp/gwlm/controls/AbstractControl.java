package com.hp.gwlm.controls;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerStoppedPlatformException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.container.AnotherWorkloadManagerException;
import com.hp.gwlm.container.ContainerControl;
import com.hp.gwlm.container.ResourceInfo;
import com.hp.gwlm.container.UnsupportedContainerException;
import com.hp.gwlm.util.Log;

import java.util.logging.Level;

/**
 * Defines a subclass hook methods for all ContainerControls to extend
 * and implements the overridable methods.
 * Note: none of the methods defined in this class should be directly
 * invoked from outside.
 * Note also, that is is responsibility of each derived class to make sure
 * that there is not more than one "adopt" instance active for a given group
 * id.
 * The services provided to subclasses are: 1) a common implementation of
 * computeUtilization() and 2) a common constructor (only for subclasses of
 * this) that acquires the workload management lock, guaranteeing that only
 * one wm exists in a node.
 */
abstract class AbstractControl implements ContainerControl
{
  // Assertion keys
  protected boolean valid;

  // Resource control members
  private UtilizationMemento oUtil;
  private BasicResource curUtil;
  protected WorkloadManagementLock wmlock;
  protected ResourceInfo[] proxyInfo;

  /**
   * Construct an AbstractControl object.  This is meant to encapsulate the
   * behavior that would otherwise show up in every derived class' 
   * constructors--
   *  check that the container type is supported
   *  acquire the workload management lock
   * <strong>TO BE INVOKED ONLY FROM THE DERIVED CLASS CONSTRUCTORS</strong>
   * @param cdarray descriptors of the container; exactly one is expected
   * @param lock the workload management lock to acquire
   * @throws PlatformException
   * @throws AnotherWorkloadManagerException if another gwlm is running
   */
  AbstractControl( ContainerDescriptor[] cdarray, WorkloadManagementLock lock )
      throws PlatformException,
      AnotherWorkloadManagerException, UnsupportedContainerException {
    valid = false;
    curUtil = new BasicResource( 0., 0. );
    wmlock = null;
    proxyInfo = null;

    assert( cdarray.length == 1 );

    // Check whether this container type is supported, and refrain from
    // using the wm_lock if it is not supported (especially to avoid the
    // presence of a vm wm_lock on non-vm nodes).
    if ( ! concreteIsSupported() ) {
      invalidateCache();
      throw new UnsupportedContainerException( cdarray[ 0 ].getType() );
    }
    // From now on, if any exception is thrown, we need to clean up.

    valid = true;
    wmlock = lock;

    String wmlowner = null;
    try {
      wmlowner = wmlock.acquire();
    }
    catch( PlatformException pe ) {
      Log.log( Level.SEVERE, pe );
      throw new PlatformException( MessageKey.NODE_WMLOCK_ERR,
          new Object[] { cdarray[0].getHostName() }, pe );
    }
    if ( wmlowner != null ) {
      throw new AnotherWorkloadManagerException( cdarray[0].getHostName(),
                                                 wmlowner );
    }
    return;
  } // end AbstractControl ctor


  /**
   * Invalidate any "possibly stale" data that this object may have cached.  
   * The default implementation does nothing.
   */
  void invalidateCache() {
    return;
  }


  /**
   * Abstract method defining each class's declaration of whether their
   * containerType is supported or not by the running system.
   * 
   * @return true if container type is supported; false otherwise
   *  (there is no assumption about reason for the containerType not to be
   *   supported--
   *   it could be because the container type was not implemented, because the
   *   platform version doesn't support the container type, or because the
   *   container type is configured not to be supported)
   * @throws PlatformException if unrecoverable condition required to determine
   *  support is encountered
   */
  abstract boolean concreteIsSupported() throws PlatformException;

  /**
   * Abstract method defining each class's computeSize algorithm.
   * @return amount of CPUs allocated to container, as a fractional number
   * @throws PlatformException if something untoward happened
   */
  abstract double concreteComputeSize() throws PlatformException;


  abstract UtilizationMemento concreteComputeUtilization()
      throws PlatformException;


  /**
   * Destroy resources that are maintained by GWLM.
   * @throws PlatformException
   */
  abstract void concreteDestruct() throws PlatformException;


  /**
   * Concretely adopts a specific OS process into this container.
   * @param pid the process id to adopt
   * @throws PlatformException
   */
  abstract void concreteAdopt( long pid ) throws PlatformException;


  /**
   * Concretely releases resources so that the container has the given size.
   * @param newSize the new size of the container
   * @throws PlatformException
   */
  abstract void concreteReleaseResources( BasicResource newSize )
      throws PlatformException;


  /**
   * Concretely acquires resources so that the container has the given size.
   * @param newSize the new size of the container
   * @throws PlatformException
   */
  abstract void concreteAcquireResources( BasicResource newSize )
      throws PlatformException;


  /**
   * Default implementation of isStopped; returns false unless overriden
   * in the derived class.
   * @return false ; the objects of this class cannot be stopped
   */
  boolean isStopped() {
    return false;
  }


  /**
   * Implements computeUtilization at the abstract layer, for use by all
   * AbstractControl subclasses. It measures utilization between consecutive
   * calls to concreteComputeUtilization.
   * This code may run several times between measuring intervals, without
   * affecting the returned value.
   * @return BasicResource
   * @throws PlatformException
   */
  final BasicResource computeUtilization() throws PlatformException
  {
    assert valid; // class invariant
    UtilizationMemento nUtil;
    double divisor, dividend;

    try {
      nUtil = concreteComputeUtilization();
    }
    catch( ContainerStoppedPlatformException cspe ) {
      oUtil = null;
      curUtil = new BasicResource();

      return curUtil;
    }

    if( oUtil == null ) {
      oUtil = nUtil;
    }
    else if( ( divisor = nUtil.diffTotal( oUtil ) ) > 0 ) {
      dividend = nUtil.diffUseful( oUtil );
      oUtil = nUtil;

      //
      // Clamp the utilization to the range [0, 1].
      //
      double util;
      util = dividend / divisor;

      if( util > 1 ) {
        curUtil = new BasicResource( 1.0, 0 );
      }
      else if( util < 0 ) {
        curUtil = new BasicResource( 0, 0 );
      }
      else {
        curUtil = new BasicResource( util, 0 );
      }
    }

    return curUtil;
  }


  /**
   * Wrapper for concreteComputeSize to guarantee that it is performed on a valid object.
   * @return BasicResources representing the entire size of this container
   * @throws PlatformException
   */
  final BasicResource computeSize() throws PlatformException {
    assert valid; // class invariant
    return new BasicResource( concreteComputeSize(), 0 );
  }


  /**
   * Acquire the physical resources described in newSize.
   * Delegates to concreteAcquireResources.
   * @param newSize BasicResources object indicating the resources to give to
   * this object
   * @throws PlatformException thrown when resizing is not allowed for this
   * container type
   */
  public final void acquireResources( BasicResource newSize )
      throws PlatformException
  {
    assert valid; // class invariant
    concreteAcquireResources( newSize );
  }


  /** 
   * Release the physical resources described in newSize.
   * Delegates to concreteReleaseResources.
   * @param newSize BasicResources object indicating the resources to take away
   * from this object
   * @throws PlatformException thrown when resizing is not allowed for this
   * container type
   */
  public final void releaseResources( BasicResource newSize )
      throws PlatformException
  {
    assert valid; // class invariant
    concreteReleaseResources( newSize );
  }


  /**
   * Adopts the specified process into this container.
   * Implications are different for the different types of ContainerControls.
   * @param pid the process id to adopt
   */
  public final void adopt( long pid ) throws PlatformException
  {
    assert valid; // class invariant
    concreteAdopt( pid );
  }


  /**
   * Destroys this ContainerControl.
   */
  public final void destruct() throws PlatformException
  {
    assert valid; // class invariant
    try {
      concreteDestruct();
    }
    finally {
      try {
        wmlock.release();
      }
      catch ( PlatformException pe ) {
        // We couldn't release the lock, log a warning, but do not propagate it.
        Log.log(Level.WARNING, pe);
      }
      valid = false;
      wmlock = null;
    }
  }

  /**
   * Method computes container's ResourceInfo's,
   * including any proxy ResourceInfos.  To do this, it must compute the
   * size and utilization; the first element of the returned array pertains
   * to this container.
   *
   * @return ResourceInfo[] Array representing all the "proxy" 
   * compartments, if any, plus the actual compartment for which
   * we were called
   * @throws PlatformException
   */
  public ResourceInfo[] getResourceInfo() throws PlatformException {
    BasicResource size = computeSize();
    BasicResource util = computeUtilization();
    ResourceInfo info = new ResourceInfo( size, util, this.isStopped() );
    ResourceInfo[] ria;

    if ( ( proxyInfo != null ) && ( proxyInfo.length > 0 ) ) {
      ria = ( ResourceInfo[] ) proxyInfo.clone();
    }
    else {
      ria = new ResourceInfo[ 1 ];
    }
    ria[ 0 ] = info;

    return ria;
  }


  /**
   * Method updates proxy data.
   * By default there is no proxy information, so this method clears it
   * and returns null to indicate the absence of any proxy ResourceInfo.
   * ContainerControls that do have proxy ResourceInfo will override.
   * @throws PlatformException
   */
  public ResourceInfo[] updateProxyData() throws PlatformException {
    return ( proxyInfo = null );
  }


  /**
   *  Reset saved utilization info.
   */
  public final void resetUtilization() throws PlatformException {
    //  This ensures that if a container previously existed with the same id
    //  its previous utilization values will get reset.
    oUtil = null;
    computeUtilization();
  }

  protected void rollbackCtor() {
    valid = false;
    try {
      wmlock.release();
    }
    catch ( PlatformException ignore ) {
    }
    wmlock = null;
    return;
  }

}
