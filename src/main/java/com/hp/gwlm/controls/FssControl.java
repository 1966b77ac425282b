package com.hp.gwlm.controls;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.container.AnotherWorkloadManagerException;
import com.hp.gwlm.container.ContainerControl;
import com.hp.gwlm.container.UnsupportedContainerException;
import com.hp.gwlm.platform.DiscoveredFssGroup;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.util.Log;

import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Class for controlling resource groups (a.k.a. FSS groups) on a system
 * running the Fair Share Scheduler (FSS).  Visibility is package level. 
 * It is realized by a single FSS group,
 * which may or may not currently be associated with any OS processes.
 *
 */
class FssControl
    extends AbstractControl
    implements ContainerControl
{
  // Defaults
  private final static long ROOT_SYS = 0;
  private static final double ROOT_SYS_PCT = 0.2;
  private static final String DEFAULT_NATIVE_ID;
  static {
    DEFAULT_NATIVE_ID = ContainerTypes.getDefaultNativeID( "fss" );
  };
  /**
   * The free pool id is the default native id read as a number, so isDefault is true only for the
   * free pool control.
   */
  private static final long FREE_POOL= new Long(DEFAULT_NATIVE_ID).longValue();
  private static final BasicResource GRANULARITY =
      ContainerTypes.getGranularity( "fss" );
  /**
   * Shares per CPU is the inverse of the CPU granularity; for example, 0.01 gives 100. The cast
   * drops any fraction.
   */
  private static final int SHARES_PER_CPU = (int)
      ( 1 / GRANULARITY.get( "CPU" ) );

  // FSS internal group id
  private long groupid;

  // Static members relating to application state
  private static int activeFssControls;  // Number of FssControl objects
  // alive.
  private static double availableCpus;
  //Set to zero in static initializer

  FssControl( ContainerDescriptor[] cdarray )
      throws IllegalArgumentException, UnsupportedContainerException,
      AnotherWorkloadManagerException, PlatformException
  {
    super( cdarray, FSS_LOCK );
    // NOTE:  at this point, we know that cdarray is of length one and
    // the static wm_lock is held by this container and this object is valid
    // from the perspective of the resources managed up to this point.

    final ContainerDescriptor cd;
    final BitSet b;

    try {
      cd = cdarray[ 0 ];
      // Locking getClass() uses the same monitor as the static synchronized methods while the
      // runtime class is FssControl.
      synchronized( getClass() ) {
        // Only the first control initializes. initialize destroys every group other than root sys
        // and the free pool, so it must not run while other controls hold groups.
        if ( activeFssControls == 0 ) {
          initialize();
        }

        b = usedGroups;
        assert( b != null ) : "usedGroups is null";
        assert( Platform.fss().exists( FREE_POOL ) ) :
            "Free pool fss group does not exist";
        assert( Platform.fss().exists( ROOT_SYS ) ) :
            "Root sys fss group does not exist";

        final long seminalGroupId;
        if ( ( cd.getNativeId() == null ) ||
             ( cd.getNativeId().equals( "" ) ) )
        {
          seminalGroupId = -1;
        }
        else {
          // A non-numeric id throws NumberFormatException, which is an IllegalArgumentException,
          // so the catch below still rolls the constructor back.
          seminalGroupId = Long.parseLong( cd.getNativeId() );
          if ( seminalGroupId == ROOT_SYS )
            throw new IllegalArgumentException(
                "Cannot control FSS group " + ROOT_SYS
            );
        }
        final boolean createNewGroup, assignNewId;

        if ( seminalGroupId <= -1 ) {
          // Create a group and assign a new id to it
          createNewGroup = true;
          assignNewId = true;
        }
        else if ( seminalGroupId == FREE_POOL ) {
          // Noop
          createNewGroup = assignNewId = false;
        }
        else if ( b.get( (int) seminalGroupId) ) {
          // Create a group and assign a new id to it
          createNewGroup = true;
          assignNewId = true;
        }
        else {
          // Create a group but use uid as gid
          createNewGroup = true;
          assignNewId = false;
        }

        if ( assignNewId ) {
          groupid = findFreeId();
        }
        else {
          // uid == gid
          groupid = seminalGroupId;
        }

        if ( createNewGroup ) {
          createFssGroup( groupid, cd );
        }

        b.set( (int) groupid );
        cdarray[ 0 ] = new ContainerDescriptor( cdarray[ 0 ],
            String.valueOf( groupid ), GRANULARITY);
        // FSS is enabled only once, after the first control's group exists.
        if ( activeFssControls == 0 ) {
          Platform.fss().enableScheduler();
        }
        activeFssControls++;
      } // end lock
    } // end try
    catch ( IllegalArgumentException iae ) {
      super.rollbackCtor();
      throw iae;
    }
    catch ( PlatformException pe ) {
      super.rollbackCtor();
      throw pe;
    }
    // NOTE: any additional exception thrown will leave the object to
    //   wander around aimlessly an undefined state.

    return;
  } // end FssControl( cdarray ) ctor


  /**
   * Adds a new non-default FSS group of the given id, sized at the
   * granularity of one FSS group.
   * The shares of the new group are taken from the free pool.
   * @param id fss group to add
   * @param cd descriptor of the container
   * @throws PlatformException if group add fails
   */
  private static void createFssGroup( long id, ContainerDescriptor cd )
      throws PlatformException, IllegalArgumentException
  {
    final double size = GRANULARITY.get( "CPU" );
    final long deltashares = cpusToShares( size );

    // The free pool is shrunk before the group is created so the shares are never counted twice.
    // If create fails, the shares are handed back.
    shrinkFreePool( deltashares );
    try {
      Platform.fss().create( id, deltashares );
    }
    catch ( PlatformException e ) {
      growFreePool( deltashares );
      throw e;
    }

    return;
  } // end createFSSGroup(id, cd)


  /**
   * Implements concreteIsSupported method defn for this container type.
   * Delegates to the FSS platform interface.
   */
  boolean concreteIsSupported() {
    return Platform.fss().isSupported();
  }  // end isSupported


  /**
   * Concrete implementation of computeUtilization method defn for
   * this container type.
   * The implementation is put here so that refinements to the algorithm
   * can be made at this level, without impacting other WorkloadManager
   * subclasses.
   */
  UtilizationMemento concreteComputeUtilization() throws PlatformException
  {
    long useful[], total[], rootSysUseful[], rootSysTotal[], nshares, tshares,
        nspus, rid0util;

    useful = new long[ 1 ];
    total = new long[ 1 ];
    Platform.fss().computeUtilization( groupid, useful, total );

    rootSysUseful = new long[ 1 ];
    rootSysTotal = new long[ 1 ];
    Platform.fss().computeUtilization( ROOT_SYS, rootSysUseful, rootSysTotal );
    rid0util = rootSysUseful[ 0 ];

    synchronized( getClass() ) {
      nshares = Platform.fss().computeSize( groupid );
      // Sizes are read under the lock so a concurrent resize cannot land between them. The total
      // excludes root sys shares.
      tshares = Platform.fss().computeTotal() -
          Platform.fss().computeSize( ROOT_SYS );
    }
    nspus = Platform.fss().getFssCpus();

    return new FssUtilizationMemento( useful, total, nshares, tshares, nspus,
        rid0util );
  }  // end concreteComputeUtilization


  /**
   * Size in CPUs of this container.
   * The implementation is put here so that refinements to the algorithm
   * can be made at this level, without impacting other WorkloadManager
   * subclasses.
   */
  double concreteComputeSize() throws PlatformException {
    long nshares = Platform.fss().computeSize( groupid );
    return sharesToCpus( nshares );
  }

  /**
   * Add CPUs from the Free Pool to the FSS group under management.
   * @param newSize new value for the size of the group, in BasicResources
   * format
   * @throws PlatformException
   */
  public void concreteAcquireResources( BasicResource newSize )
      throws PlatformException
  {
    // This object represents the free pool. Do not allow resizing.
    if ( groupid == FREE_POOL )
      return;

    long targetShares;

    synchronized( getClass() ) {
      // Resync the free pool with the current CPU count before sizing against it.
      updateShares();

      targetShares = cpusToShares( newSize.get( "CPU" ) );
      final long currentShares = Platform.fss().computeSize( groupid );
      final long deltaShares = targetShares - currentShares;

      // Acquire only ever grows the group; a target at or below the current size does nothing.
      if ( deltaShares > 0 ) {
        shrinkFreePool( deltaShares );
        try {
          Platform.fss().resize( groupid, targetShares );
        }
        catch ( PlatformException e ) {
          growFreePool( deltaShares );
          throw e;
        }
      }

    } // end lock
    return;
  }  //  end concreteAcquireResources

  
  /**
   * Give CPUs to FSS free pool.
   * @param newSize new value for the size of the group
   * @throws PlatformException
   */
  public void concreteReleaseResources( BasicResource newSize )
      throws PlatformException
  {
    // This object represents the free pool. Do not allow resizing.
    if ( groupid == FREE_POOL )
      return;

    long targetShares;

    synchronized( getClass() ) {
      updateShares();

      targetShares = cpusToShares( newSize.get( "CPU" ) );
      final long currentShares = Platform.fss().computeSize( groupid );
      final long deltaShares = currentShares - targetShares;

      if ( deltaShares > 0 ) {
        // The group is shrunk first, then the free pool grows. If growing fails, the group is put
        // back to its old size.
        Platform.fss().resize( groupid, targetShares );
        try {
          growFreePool( deltaShares );
        }
        catch ( PlatformException e ) {
          Platform.fss().resize( groupid, currentShares );
          throw e;
        }
      }
    } // end lock
    return;
  } // end concreteReleaseResources

  /**
   * Destroys this FSS group.
   * When the last FssControl is destroyed, the root sys group is shrunk to
   * one share and the scheduler is disabled.
   * The shares of this group are returned to the free pool and its processes
   * are moved to the free pool; if this object represents the free pool,
   * its processes are moved to the root sys group.
   * <p><strong>Note on exceptions</strong> the destruction of the group is
   * attempted even if earlier steps fail; the first exception is rethrown
   * at the end.
   * @throws PlatformException upon failure to destroy
   */
  public void concreteDestruct() throws PlatformException {
    PlatformException firstException = null;

    synchronized( getClass() ) {
      // The count drops before the last-control check. On the last one, root sys falls to one
      // share and FSS is disabled before the group itself goes.
      activeFssControls--;
      if ( activeFssControls == 0 ) {
        try {
          Platform.fss().resize( ROOT_SYS, 1 );
          Platform.fss().disableScheduler();
        }
        catch ( PlatformException e ) {
          firstException = e;
        } 
      } // end last FssControl wrap-up...
      
      // FSS destruction procedure moves the processes in this group
      // to the passed-in gid; we use the free pool unless this is the
      // free pool itself.
      final long destgroupid;
      if ( groupid == FREE_POOL ) {
        destgroupid = ROOT_SYS;
      }
      else {
        destgroupid = FREE_POOL;
        try { 
          // The group's shares go back to the free pool before destruct moves its processes there.
          if ( Platform.fss().exists( FREE_POOL ) ) {
            final long delta = Platform.fss().computeSize( groupid );
            growFreePool( delta );
          }
        }
        catch ( PlatformException e ) {
          if ( firstException == null )
            firstException = e;
        } 
      }
      
      try {
        Platform.fss().destruct( groupid, destgroupid );
      }
      catch ( PlatformException e ) {
        if ( firstException == null )
          firstException = e;
      }
      // The id is freed even if destruct failed, so it can be handed out again.
      usedGroups.clear( (int) groupid );
      if ( firstException != null )
        throw firstException;
    }
  } // end concreteDestruct


  public void concreteAdopt( long pid ) throws PlatformException {
    Platform.fss().adopt( groupid, pid );
    return;
  } // end adopt method


  public boolean isDefault() {
    return DEFAULT_NATIVE_ID.equals( String.valueOf( groupid ) );
  } // end isDefault


  /**
   * Resets the static data fields to initial-like values
   * Class fields reset:
   *  activeFssControls, usedGroups
   * @throws PlatformException
   */
  static synchronized void reset() throws PlatformException {
    // With the count at zero, the next constructor runs initialize again and re-marks ROOT_SYS and
    // FREE_POOL.
    activeFssControls = 0;
    usedGroups.clear();

    // Reset the FSS_LOCK.
    FSS_LOCK.reset();
  }


  private static synchronized long findFreeId()
  {
    // Returns the lowest unused id. ROOT_SYS and FREE_POOL are marked in initialize, so they are
    // never returned while controls exist.
    return usedGroups.nextClearBit( 0 );
  }


  private static long reduceGroups( long oldTotal, long newTotal )
      throws PlatformException
  {
    long deltaShares, targetShares, currentShares;
    final Collection groups;
    final long numGroups;

    if ( newTotal > oldTotal )
      return 0;

    double ratio = newTotal / (double) oldTotal;
    groups = Platform.fss().discover();
    numGroups = groups.size();

    // Groups must all have at least one share.  Ensure enough shares to
    // give each one a minimum of one
    if ( numGroups - 1 >= newTotal ) {
      throw new PlatformException( MessageKey.INSUFFICIENT_CPUS, null );
    }
    // Each discovered group except one keeps one share in reserve, so only the remainder is
    // divided by ratio. The reserved share is added back per group below and once more for the
    // free pool in the return value.
    newTotal -= (numGroups - 1);
    Iterator iter = groups.iterator();
    while ( iter.hasNext() ) {
      DiscoveredFssGroup g = (DiscoveredFssGroup) iter.next();
      final long id = g.getId();

      if ( ( id != ROOT_SYS ) && ( id != FREE_POOL ) ) {
        currentShares = Platform.fss().computeSize( id );
        // Undo the constraint that all groups must have at least one.
        targetShares = Math.round( currentShares * ratio );
        if ( targetShares < 1 )
          targetShares = 1;
        if ( targetShares > newTotal ) 
          targetShares = newTotal + 1;
        // Example with oldTotal 400 and newTotal 200: the ratio is 0.5 and groups are root sys,
        // the free pool, A at 100 and B at 60, so newTotal starts at 197. A goes to 50 and
        // newTotal to 148, then B goes to 30 and newTotal to 119. The method returns 120, and 50 +
        // 30 + 120 = 200.
        deltaShares = targetShares - currentShares;

        // Compensate for conversion to "positiveShares", which increased
        // the previously assigned shares
        newTotal -= (targetShares - 1);

        Log.finest( "fss reduce group - id/old/new shares" + id + "/" + 
            currentShares + "/" + targetShares );
        // Groups are only ever shrunk here, never grown, even if rounding would raise them.
        if ( deltaShares < 0 ) {
          Platform.fss().resize( id, targetShares );
        }
      }
    }

    return newTotal + 1;
  } // end reduceGroups()


  /**
   * Calculates available CPUs in a node, and resizes root group and free pool.
   *
   * We need to make sure that the intermediate state wherein
   * the sum of the FSS groups exceeds the allocated CPUs doesn't persist
   * beyond the Platform.fss().resize() call.  That is, if you subtract
   * CPUs, first subtract from the free pool, then reduce the ROOT_SYS.
   * @throws PlatformException
   */
  private static void updateShares()
      throws PlatformException
  {
    double ncpus = getSysCpus();
    long oldTotal = cpusToShares( availableCpus );
    long newTotal = cpusToShares( ncpus );
    long deltaShares = newTotal - oldTotal;

    if ( deltaShares > 0 ) {
      // grow case
      Log.finest( "fss update - grow - old/new total: " + oldTotal + ", " +
          newTotal );
      growFreePool( deltaShares );
    } else if ( deltaShares < 0 ) {
      // shrink case
      final long fpSize = Platform.fss().computeSize( FREE_POOL );
      Log.finest( "fss update - shrink - fp size/old/new total: " + 
          fpSize + "/" + oldTotal + "/" + newTotal );

      // Compensate if we need to
      if ( fpSize + deltaShares <= 0 ) {
        // The free pool cannot absorb the loss while keeping one share, so the other groups are
        // scaled down and the free pool takes whatever is left.
        final long newFpSize = reduceGroups( oldTotal, newTotal );

        deltaShares = newFpSize - fpSize;
        Log.finest( "fss update - shrink - old/new fp size: " + 
            fpSize + "/" + newFpSize );
      }

      if ( deltaShares < 0 )
        shrinkFreePool( -deltaShares );
      else if ( deltaShares > 0 )
        growFreePool( deltaShares );
    }

    // Root sys gets 20% of the CPUs; for example, 4 CPUs at 100 shares per CPU gives 80 shares.
    Platform.fss().resize( ROOT_SYS, cpusToShares( ncpus * ROOT_SYS_PCT ) );
    availableCpus = ncpus;
    // totalShares excludes root sys, so sharesToCpus spreads only the shares that are not root
    // sys.
    totalShares = Platform.fss().computeTotal() -
        Platform.fss().computeSize( ROOT_SYS );
    Log.finest( "fss update cpus/total shares: " + ncpus + "/" + totalShares );
  }


  /**
   * Makes sure a Free pool and ROOT_SYS groups are present, and sizes
   * them correctly. Cleans up any other Fss groups.
   * Initializes 2 static fields:
   *  availableCpus and totalShares.
   * <i>totalShares</i> is the number of shares not currently given to
   * ROOT_SYS, all--inclusive.
   * @throws PlatformException
   */
  private static void initialize()
      throws PlatformException
  {
    final double ncpus = getSysCpus();

    availableCpus = ncpus;
    // Size root sys process group
    Platform.fss().resize( ROOT_SYS, cpusToShares( ncpus * ROOT_SYS_PCT ) );

    // Create the free pool, or resize it if it already exists.
    if ( !Platform.fss().exists( FREE_POOL ) ) {
      // The free pool starts with the shares of every CPU. Shares of stale groups destroyed below
      // are not added to it.
      Platform.fss().create( FREE_POOL, cpusToShares( ncpus ) );
    }
    else {
      Platform.fss().resize( FREE_POOL, cpusToShares( ncpus ) );
    }
    usedGroups.set( (int)ROOT_SYS );
    usedGroups.set( (int)FREE_POOL );
    // Take care of any stale compartments.
    final Collection groups = Platform.fss().discover();
    Iterator i = groups.iterator();

    while ( i.hasNext() ) {
      final long id = ( (DiscoveredFssGroup) i.next() ).getId();

      if ( ( id == ROOT_SYS ) || ( id == FREE_POOL ) )
        continue;

      Log.fine( "Removing stale FSS group " + id + " during initialization" );
      // Processes of stale groups are moved into the free pool.
      Platform.fss().destruct( id, FREE_POOL );
    } // end foreach discovered group

    // Do this at the end.
    totalShares = Platform.fss().computeTotal() -
        Platform.fss().computeSize( ROOT_SYS );

    return;
  } // end initialize()


  private double sharesToCpus( long nshares ) throws PlatformException {
    assert( totalShares > 0 ) : " totalShares " + totalShares;
    // Example: 150 shares, 4 CPUs and totalShares 400 gives 1.5 CPUs.
    return nshares * getSysCpus() / totalShares;
  }


  /**
   * @param cpus number of cpus to convert
   * @return the equivalent number of shares
   */
  private static long cpusToShares( double cpus ) {
    // Adding 0.001 shares, so that if cpus agrees with PRM on shares,
    // but not on absolute value of CPUs, we'll get the same answer as PRM
    final long shares = (long) ( cpus * ( SHARES_PER_CPU ) + 0.001 );
    return shares;
  }

  private static double getSysCpus() throws PlatformException {
    return Platform.fss().getFssCpus();
  }

  private static void shrinkFreePool( long deltaShares ) 
      throws PlatformException
  {
    final long freePoolShares = Platform.fss().computeSize( FREE_POOL );

    // FSS requires shares to be non-empty, so freePool must have 
    // at least one share.
    if ( freePoolShares - deltaShares < 1 ) {
      throw new PlatformException( MessageKey.INSUFFICIENT_CPUS, null );
    }
    Platform.fss().resize( FREE_POOL, freePoolShares - deltaShares );
    return;
  }


  private static void growFreePool( long deltaShares ) 
      throws PlatformException
  {
    // This is an unguarded read then resize; callers hold the class lock.
    final long freePoolShares = Platform.fss().computeSize( FREE_POOL );
    Platform.fss().resize( FREE_POOL, freePoolShares + deltaShares );
    return;
  }

  //
  // Random static class members.
  //
  /**
   * Static instance of PrmLock
   */
  private static final PrmLock FSS_LOCK;
  static {
    FSS_LOCK = PrmLock.getInstance();
  }

  // Static members relating to FSS specifics
  private static double totalShares;        // How many fss shares on the box
  /**
   * Indexed by FSS group id; a set bit means the id is taken.
   */
  private static BitSet usedGroups;
  static {
    activeFssControls = 0;
    availableCpus = 0;
    totalShares = 0;
    usedGroups = new BitSet(); // keeps track of fssids in use
  }

} // end class FssControl
