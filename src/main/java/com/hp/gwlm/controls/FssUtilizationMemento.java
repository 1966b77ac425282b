/*
 * Holds one sample of a share-scheduled container's useful and total ticks, with its shares and
 * CPU count, and diffs it against an older sample, scaling by the share fraction.
 */
package com.hp.gwlm.controls;

/**
 * A class that encapsulates the necessary information
 * for calculating utilization of an Fss container
 * Immutable.
 */
class FssUtilizationMemento extends UtilizationMemento
{
  private long shares;
  private long totalShares;
  private long fssCpus;
  private long rootSysUseful;

  FssUtilizationMemento( long[] useful, long[] total,
                                long shares, long totalShares, long fssCpus,
                                long rid0util )
  {
    super( useful, total );
    // The diff methods read only index 0 of the tick arrays.
    assert maxresources == 1;
    assert ( shares != 0 );
    assert ( totalShares != 0 );
    assert ( fssCpus != 0 );

    this.shares = shares;
    this.totalShares = totalShares;
    this.fssCpus = fssCpus;
    this.rootSysUseful = rid0util;

    return;
  }


  double diffUseful( UtilizationMemento outil )
  {
    // With no earlier sample there is no interval, so the result is 0.
    if ( outil == null ) return 0.;

    assert( outil instanceof FssUtilizationMemento );
    FssUtilizationMemento oldutil = ( FssUtilizationMemento ) outil;
    // The root useful delta is apportioned by shares/totalShares in long arithmetic, truncating
    // before conversion: delta 10, shares 1, total 3 gives 3.
    double rootSysDelta = 
       (rootSysUseful - oldutil.rootSysUseful)*shares /totalShares;
    return ( usefulTicks[ 0 ] - oldutil.usefulTicks[ 0 ] + rootSysDelta);
  }


  double diffTotal( UtilizationMemento outil )
  {
    if ( outil == null ) return 0.;

    assert( outil instanceof FssUtilizationMemento );
    FssUtilizationMemento oldutil = ( FssUtilizationMemento ) outil;
    // Delta 100, 4 CPUs, 1 of 4 shares gives 100*4*1/4 = 100, truncated in long arithmetic.
    return ( (totalTicks[0] - oldutil.totalTicks[0])*(fssCpus*shares)/totalShares );
  }

} // end class FssUtilizationMemento
