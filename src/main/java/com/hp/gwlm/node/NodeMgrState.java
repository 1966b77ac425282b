package com.hp.gwlm.node;

import com.hp.gwlm.util.Log;

import java.io.Serializable;

/**
 * This class specifies different states the nodemgr can transition through.
 * Via the get and set method, obtain the current state and request
 * to transition to the next state. This class is not generic.
 *
 */
public class NodeMgrState implements Serializable {

    private static final long serialVersionUID = 3792208013255837068L;
    
    /**
     * Idle state:
     * nodemgr is in non-transitional, fallbacked state
     */
    public static final int IDLE = 1;
    /**
     * Restore state:
     * nodemgr is in restoring phase  
     * (Private/SRP workloads on hold)
     */
    public static final int RESTORE = 2;
    /**
     * Fallback state:
     * nodemgr is in fallback phase 
     * ( restored workloads on hold)
     */
    public static final int FALLBACK = 3;
    /**
     * Deployed state:
     * nodemgr is in non-transitional, restored state
     */
    public static final int DEPLOYED = 4;

    private static final String[]  STATE_NAMES  = new String[] {"INVALID_STATE_0",
                                                    "IDLE",
                                                    "RESTORE",
                                                    "FALLBACK",
                                                    "DEPLOYED"};

    private volatile int state = IDLE;
    // Time when the state was last set.
    // IDLE state is known by the nodemgr process lifetime.
    private long  lastSetTime;
    
    private long  currentTime;

    //
    // Exception class that is thrown on invalid state transition.
    // (must be runtime exception(s))
    //
    static class InvalidState extends IllegalArgumentException {

        /**
         * @param state the current state
         * @param requestedState the requested state
         */
        InvalidState(int state, int requestedState) {
            super ("Invalid State Transition:Current state " +
                   STATE_NAMES[state] +
                   ", request state " +
                   STATE_NAMES[requestedState]);
        }
        
    }
    
    
    public int get() {
        return state;
    }
    
    public long lastSetTime() {
        return lastSetTime;
    }
    
    void setCurrentTime(long myCurrentTime) {
       currentTime = myCurrentTime;
    }
    
    public boolean hasTimedOut(long myTimeout) {
        if (currentTime - lastSetTime > myTimeout )
          return true;
        else
         return false;
    }
    
    //
    // Accessor method for requesting state transition.
    //
    // Made super strict (e.g. allowing only limited set of invocations in 
    // specified contexts.
    // 
    void set(int next) throws InvalidState {

            switch (state) {
                     case IDLE:
                             if ((next == DEPLOYED)  ||
                                   (next == RESTORE) ||
                                   (next == IDLE)) {
                                     break;
                             }
                               else {
                                throw new InvalidState(state,next);
                             }
                          
                          case  RESTORE:
                                if ( (next == IDLE) ||
                                     (next == DEPLOYED) ||
                                     (next == FALLBACK) ) {
                                   break;
                                }
                                  else {
                                 throw new InvalidState(state,next);
                                }
                                
                          case FALLBACK:
                            if ((next == IDLE) ||
                                (next == DEPLOYED) ) {
                               break;
                             }
                               else {
                             throw new InvalidState(state,next);
                            }
                                
                         case  DEPLOYED:
                              if (next == IDLE) {
                               break;
                           }
                              else {
                            throw new InvalidState(state,next);
                          }
                          // Unrecognized state number
                         default: 
                            throw new InvalidState(state,next);
                            
            }
            
            // state transition is allowed 
            // Log it for debug purposes.
             Log.finest("NodeMgr state change " + 
                        STATE_NAMES[state] +
                        " -> " +
                        STATE_NAMES[next] );
            
            // Set the state.
            state = next;
            
            // And note the time
            lastSetTime = System.currentTimeMillis();
    }

    
    //
    // Methods FROM and TO specific states- those will 
    // encapsulate  state transition to specific sub set of states
    // only. 
    //
    
    //
     // Transit from RESTORE to FALLBACK state
     //
    void restoreToFallback() {
     if (state == RESTORE) {
        set(FALLBACK);
     }
   }
      
    //
      // Transit to Idle state from FALLBACK state
     //
   void fallbackToIdle() {
     if (state == FALLBACK) {
         set(IDLE);
     }
   }
      
   //
   // Idle to restore
   //
   void idleToRestore() {
     if (state == IDLE) {
        set(RESTORE);
     }
   }
   
   //
   // Restore to idle
   //
    void restoreToIdle() {
        if (state == RESTORE) {
          set(IDLE);
        }
    }
    
    //
    // This really return just state string name
    //
    public  String toString() {
        return STATE_NAMES[state];
        
        
    }

}
