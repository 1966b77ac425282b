/*
 * Tracks one node's cluster membership as an int code. set() allows only the listed transitions
 * and throws InvalidState, a RemoteException, for any other; force() skips those checks to jump to
 * LOST_HB or NON_MEMBER. Both record the wall-clock time of the change, except that set() keeps
 * the old stamp when entering CALL_ELECTION or VOTING. hasTimedOut measures against a time passed
 * in earlier through setCurrentTime, so callers must supply that time before asking.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.util.Log;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 *  The membership state of a cluster node.
 */
public class ClusterMemberState implements Serializable {

   private static final long       serialVersionUID = -5332728564609776995L;

  /**
   * The codes double as indexes into STATE_NAMES; 6 and 7 are unused, so MASTER sits at index 8.
   */
  public static final int NON_MEMBER     = 1;
  public static final int MEMBER         = 2;
  public static final int LOST_HB        = 3; // soft state...
  public static final int CALL_ELECTION  = 4;
  public static final int VOTING         = 5;
  public static final int MASTER         = 8;

  /**
   * Entries 6 and 7 fill the gaps in the codes so that STATE_NAMES[8] is "MASTER"; a code above 8
   * would make a lookup throw ArrayIndexOutOfBoundsException.
   */
  private static final String [ ] STATE_NAMES = { "INVALID_STATE_0", // 0
                                                  "NON_MEMBER",
                                                  "MEMBER",
                                                  "LOST_HB",
                                                  "CALL_ELECTION",
                                                  "VOTING",
                                                  "INVALID_STATE_6",
                                                  "INVALID_STATE_7",
                                                  "MASTER" }; // 9

  
  /**
   * Every instance starts as NON_MEMBER. The field is volatile, but lastSetTime and currentTime
   * are plain fields.
   */
  private volatile int            state = NON_MEMBER;
  private long                    lastSetTime;
  private long                    currentTime;

  public int get() { return state; }

  static class InvalidState extends RemoteException {
    InvalidState( int state, int nextState )
    {
      super( "Invalid State Transition:"+
             "Current state "+STATE_NAMES[state]+", "+ 
             "request state "+STATE_NAMES[nextState] );
    }
  }

  /**
   *  Checks the state transitions.
   */
  void set( int nextState ) throws InvalidState
  {
    switch( state ) {

      // A current code outside the six constants rejects every request.
      default:                 throw new InvalidState( this.state, nextState );
      // A non-member may join as MEMBER, become MASTER directly, or stay where it is.
      case NON_MEMBER:         if ((nextState != MEMBER) && 
                                   (nextState != MASTER) &&
                                   (nextState != NON_MEMBER))
                                                    throw new InvalidState( this.state, nextState );
                               break;
      case MEMBER:             if ((nextState != LOST_HB) &&
                                   (nextState != MEMBER)) 
                                                    throw new InvalidState( this.state, nextState );
                               break;

      // From LOST_HB the node may call an election, vote, or recover to MEMBER. LOST_HB to
      // NON_MEMBER is refused here and is reachable only through force().
      case LOST_HB:            if ((nextState != CALL_ELECTION) && 
                                   (nextState != VOTING) &&
                                   (nextState != MEMBER)) 
                                                    throw new InvalidState( this.state, nextState );

                               break;

      case CALL_ELECTION:      if ((nextState != LOST_HB) &&
                                   (nextState != MASTER))
                                                    throw new InvalidState( this.state, nextState );
                               break;

      case VOTING:             if ((nextState != LOST_HB) &&
                                   (nextState != MEMBER)) 
                                                    throw new InvalidState( this.state, nextState );
                               break;

      case MASTER:             if ((nextState != NON_MEMBER) &&
                                   (nextState != MASTER)
                                   ) 
                                                    throw new InvalidState( this.state, nextState );  
                               break;
    }

    Log.finest( "Cluster state change "+STATE_NAMES[this.state]+" -> "+STATE_NAMES[nextState] );

    this.state = nextState;
    // The election states keep the earlier stamp, so time spent electing counts toward the
    // timeout. For example, MEMBER to LOST_HB at 1000 ms and then LOST_HB to VOTING at 3000 ms
    // leaves lastSetTime at 1000.
    if (this.state != CALL_ELECTION &&
        this.state != VOTING) {
        this.lastSetTime = System.currentTimeMillis();
    }
  }

  long lastSetTime() { return lastSetTime; }
  void setCurrentTime(long myCurrentTime) { currentTime = myCurrentTime; }

  public boolean hasTimedOut( long myTimeout )
  {
     // With lastSetTime 1000, currentTime 4000 and timeout 2500, the gap is 3000 > 2500, so the
     // result is true; a gap equal to the timeout is not a timeout. Before any setCurrentTime
     // call, currentTime is 0 and the gap is negative.
     if (currentTime - lastSetTime > myTimeout) {
        return true;
     } else {
        return false;
     }
  }

  public String
  toString() { return STATE_NAMES[ state ]; }

  boolean isLostHB()        { return ( state == LOST_HB );       }
  boolean isCallElection()  { return ( state == CALL_ELECTION ); }
  boolean isVoting()        { return ( state == VOTING );        }
  boolean isMember()        { return ( state == MEMBER );        }
  boolean isNonMember()     { return ( state == NON_MEMBER );    }
  boolean isMaster()        { return ( state == MASTER );        }
  /**
   *  Disregards any state we were in and resets the last set time.
   */
  void force( int state )
  {
    // The assert runs only when assertions are enabled; otherwise any code is stored.
    assert( (state == LOST_HB) || (state == NON_MEMBER) );
    this.state = state;
    this.lastSetTime = System.currentTimeMillis();
  }
}
