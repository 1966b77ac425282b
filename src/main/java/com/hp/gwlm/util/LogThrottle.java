package com.hp.gwlm.util;

import com.hp.gwlm.common.MessageKey;

//-------------------------------------------------------------------------
/**
 * This class provides throttle control for potentially repetitive log
 * messages.  Any class may create an instance of this class and use it
 * to manage the rate and quantity of certain log messages.  The
 * thresholds and suppression parameters, the coverage and implementation
 * of the suppressed messages is created by the client.  See the caller
 * for details on the specific tuning parameters used.
 *
 */
//-------------------------------------------------------------------------

public class LogThrottle {

    private int sequentialErrorsSquelch;
    private int sequentialErrorsRepeat1;
    private int sequentialErrorsRepeatX;
    private long maxSilence;
    private LogThrottleMsg announce;

    private long timeLastMsg;

    private int sequentialErrors;
    private boolean squelched;
    private boolean errored;
    private boolean overdue;

    //-------------------------------------------------------------------------
    /**
     * Constructor.
     * This permits the caller to tune their suppression processing as
     * required.  Messages of a cycle of repetitive failures are logged
     * normally until the <code>suppressAfter</code> threshold is passed,
     * after which the system will issue a start-suppress message and log
     * further messages quietly.  Subsequently the system will display the
     * still-suppressed message at the <code>remindOnce</code> occurrence,
     * at every <code>remindRepeat</code> occurrence, and whenever more than
     * <code>timeout</code> milliseconds have passed since the last loud
     * message.  A final message will be issued when a step closes without
     * an error, ending the cycle of errors.
     *
     */
    //-------------------------------------------------------------------------

    public LogThrottle(int suppressAfter, int remindOnce, int remindRepeat,
            long timeout, LogThrottleMsg msgProvider) {
        sequentialErrorsSquelch = suppressAfter;
        sequentialErrorsRepeat1 = remindOnce;
        sequentialErrorsRepeatX = remindRepeat;
        maxSilence = timeout;
        announce = msgProvider;
    }

    //-------------------------------------------------------------------------
    /**
     * Open a sequenced step with the possibility of a failure.  In other
     * words a subsequent call to error status, defined on the same
     * invocation of this method will somehow be tagged to this cycle of work.
     * Note that closing will decide if the the count downs should continue.
     */
    //-------------------------------------------------------------------------

    public void open() {
        errored = false;
        overdue = (System.currentTimeMillis() - timeLastMsg > maxSilence);
    }

    //-------------------------------------------------------------------------
    /**
     * End with a non-error condition, thus ending a series of changes back
     * to 'green'.  We disable the supression if it was active.
     */
    //-------------------------------------------------------------------------

    public void close() {
        if (!errored) {
            if (squelched) {
                // End supression with only one message.
                logNormal(announce.msgSuppressEndKey(),
                        announce.msgSuppressEndArgs(sequentialErrors));
            }
            // Reset.
            sequentialErrors = 0;
            squelched = false;
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Log an informational message.  If log suppression is in effect the
     * message will be filtered based on the originally handed in parameters.
     *
     */
    //-------------------------------------------------------------------------

    public void info(MessageKey msg, Object[] args) {
        if (!errored) {
            sequentialErrors++;
            errored = true;
            if (squelched) {
                if (sequentialErrors % sequentialErrorsRepeatX == 0
                        || sequentialErrors == sequentialErrorsRepeat1
                        || overdue) {
                    logNormal(announce.msgSuppressStillKey(),
                        announce.msgSuppressStillArgs(sequentialErrors));
                }
            } else if (sequentialErrors > sequentialErrorsSquelch) {
                // Start supression of the messages.
                logQuiet(announce.msgSuppressBeginKey(),
                   announce.msgSuppressBeginArgs(sequentialErrors));
                squelched = true;
            }
        }

        if (squelched) {
            logQuiet(msg, args);
        } else {
            logNormal(msg, args);
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Log a severe error.  If log suppression is in effect the
     * message will be filtered based on the originally handed in parameters.
     * The message counter will not be reset.  Subsequent calls to this method
     * without closing will be detected as a secondary error in a sequence of
     * errors.  Subsequent close will reset the context.
     *
     */
    //-------------------------------------------------------------------------

    public void error(MessageKey msg, Object[] args) {
        if (!errored) {
            sequentialErrors++;
            errored = true;
            if (squelched) {
                if (sequentialErrors % sequentialErrorsRepeatX == 0
                        || sequentialErrors == sequentialErrorsRepeat1
                        || overdue) {
                    logLoud(announce.msgSuppressStillKey(),
                        announce.msgSuppressStillArgs(sequentialErrors));
                }
            } else if (sequentialErrors > sequentialErrorsSquelch) {
                // Start supression of the messages.
                logLoud(announce.msgSuppressBeginKey(),
                   announce.msgSuppressBeginArgs(sequentialErrors));
                squelched = true;
            }
        }

        if (squelched) {
            logQuiet(msg, args);
        } else {
            logLoud(msg, args);
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Fine level logging.
     */
    //-------------------------------------------------------------------------
    private void logQuiet(MessageKey msg, Object[] args) {
        if (msg != null) {
            Log.fine(msg, args);
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Info level logging.
     */
    //-------------------------------------------------------------------------
    private void logNormal(MessageKey msg, Object[] args) {
        if (msg != null) {
            Log.info(msg, args);
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Severe level logging.
     */
    //-------------------------------------------------------------------------
    private void logLoud(MessageKey msg, Object[] args) {
        if (msg != null) {
            Log.severe(msg, args);
        }
        timeLastMsg = System.currentTimeMillis(); 
    }
}
