package com.hp.gwlm.arbiter;

import com.hp.gwlm.common.GwlmOnOffProperty;
import com.hp.gwlm.util.Log;

import java.util.Comparator;

/**
 * Utility class for defining global priority levels on how ticap managed nodes
 * are satisified.
 */
public class ArbiterPriorities {

    /**
     * Arbiter debugging property on / off switch
     */
    final static String ARBITER_PROP_NAME_PFX = "com.hp.gwlm.arbiter.";

    final static String ARB_DBG_LOG_PROP_NAME = "com.hp.gwlm.arbiter.dbgLog";

    public static class ArbiterDbgLogProperty extends GwlmOnOffProperty {
        ArbiterDbgLogProperty() {
            super("agent", ARB_DBG_LOG_PROP_NAME, false);
        }
    }

    /**
     * Read once when the class loads, so later changes to the property have no effect.
     */
    final static boolean ARB_DBG_LOG = new ArbiterDbgLogProperty().getValue();

    /**
     * Builds "where - [tag] msg" and skips null parts. It sets the global Log level to FINEST on
     * every call.
     */
    static void dbgLog(String where, String tag, String msg) {
        if (ARB_DBG_LOG) {
            Log.setLevel(Log.FINEST);
            if (msg == null) {
                msg = "";
            }
            if (tag != null) {
                msg = "[" + tag + "] " + msg;
            }
            if (where != null) {
                msg = where + " - " + msg;
            }
            Log.finest(msg);
        }
    }

    /**
     * Square root of the smallest positive double, about 2.2e-162.
     */
    final static double ARB_MIN_WEIGHT = Math.sqrt(Double.MIN_VALUE);

    /**
     * Sorts in natural Integer order, so the most negative value, the highest priority, comes
     * first. Elements that are not Integer fail the cast.
     */
    static final Comparator HIGHEST_PRIORITY = new Comparator() {
        public int compare(Object object1, Object object2) {
            return ((Comparable) (Integer) object1).compareTo(object2); // Max priority is
                                                                        // the highest
        }
    };
    public static final int MIN_USER_PRIORITY = 0;

    public static final int MAX_USER_PRIORITY = Short.MAX_VALUE;

    /*
     * Global priorities - note, any user-set priorities will be added to those used by
     * TICAP below.
     */

    static final int MAXIMUM_PRIORITY = Integer.MIN_VALUE;

    static final int CONTAINER_MIN_SIZE_PRIORITY = MAXIMUM_PRIORITY;

    static final int TICAP_MIN_SIZE_PRIORITY = MAXIMUM_PRIORITY + 1;

    static final int POLICY_FIXED_SIZE_PRIORITY = MAXIMUM_PRIORITY + 2;

    static final int POLICY_MIN_SIZE_PRIORITY = MAXIMUM_PRIORITY + 3;

    static final int TICAP_POLICY_MIN_PRIORITY = MAXIMUM_PRIORITY + 4;

    static final int POLICY_OWN_REQ_PRIORITY = MAXIMUM_PRIORITY + 5;

    static final int TICAP_OWNED_PRIORITY = MAXIMUM_PRIORITY + 6;

    // borrow:
    static final int TICAP_SCROOGE_BORROW_PRIORITY_BASE = MAXIMUM_PRIORITY + 7;

    /**
     * Each band spans 32767 values, matching MAX_USER_PRIORITY, so BASE plus any user priority
     * from 0 to 32767 stays inside BASE..END.
     */
    static final int TICAP_SCROOGE_BORROW_PRIORITY_END = TICAP_SCROOGE_BORROW_PRIORITY_BASE
            + 32767;

    static final int TICAP_SCROOGE_BORROW_PRIORITY = TICAP_SCROOGE_BORROW_PRIORITY_END + 1;

    static final int BORROW_PRIORITY_BASE = TICAP_SCROOGE_BORROW_PRIORITY + 1; // above that for priorities that aren't considered
                                                                            // "scrooge"

    static final int BORROW_PRIORITY_END = BORROW_PRIORITY_BASE + 32767;

    static final int TICAP_BORROW_PRIORITY = BORROW_PRIORITY_END + 1;
    // bequest:
    static final int TICAP_BEQUEST_PRIORITY = TICAP_BORROW_PRIORITY + 1;

    // fair-borrow only
    static final int TICAP_FAIR_BORROW_PRIORITY_BASE = TICAP_BEQUEST_PRIORITY + 1;
    
    static final int TICAP_FAIR_BORROW_PRIORITY_END = TICAP_FAIR_BORROW_PRIORITY_BASE + 32767;
    
    static final int TICAP_FAIR_BORROW_PRIORITY = TICAP_FAIR_BORROW_PRIORITY_END + 32768;

    static final int MINIMUM_PRIORITY = 0x7fffffff;

    // these wrap around from MAXIMUM_PRIORITY to the low end of the range
    static final int DISTRIBUTE_EXCESS_PRIORITY = MAXIMUM_PRIORITY - 1;

    /**
     * Because int arithmetic wraps, MAXIMUM_PRIORITY - 1 is 0x7fffffff, so
     * DISTRIBUTE_EXCESS_PRIORITY equals MINIMUM_PRIORITY, and this one is 0x7ffffffe.
     */
    static final int POLICY_MAX_SIZE_PRIORITY = MAXIMUM_PRIORITY - 2;

    static final int EXCESS_TO_OWNED_PRIORITY = MAXIMUM_PRIORITY - 3;

    /** Ticap in "off" mode */
    public static final int TICAP_OFF_MODE_PRIORITY = TICAP_OWNED_PRIORITY;
    /** Ticap in "fair" mode */
    public static final int TICAP_FAIR_MODE_PRIORITY = TICAP_FAIR_BORROW_PRIORITY;
    /** Ticap in "scrooge" mode */
    public static final int TICAP_SCROOGE_MODE_PRIORITY = TICAP_SCROOGE_BORROW_PRIORITY;
    /** Ticap in "all" mode */
    public static final int TICAP_ALL_MODE_PRIORITY = TICAP_BORROW_PRIORITY;
    /** Ticap in "fair-bequest" mode in the scrooged node */
    public static final int TICAP_FAIR_MODE_BEQUEST_PRIORITY = TICAP_BEQUEST_PRIORITY;    

   
    /**
     * The user may set a priority from 0 (high), to Short.MAX_VALUE (low).
     */
    static final int convertPriority(int priority, int offset) {
        // Only priorities in the user range are shifted by offset. Negative or larger values come
        // back unchanged, e.g. (5, BORROW_PRIORITY_BASE) gives BORROW_PRIORITY_BASE + 5.
        if (priority >= MIN_USER_PRIORITY && priority <= MAX_USER_PRIORITY) {
            priority += offset;
        }
        return priority;
    }
} // end class ArbiterPriorities
