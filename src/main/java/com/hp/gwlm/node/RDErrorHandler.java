/*
 * Handles errors from managing a resource domain's agents. Resize failures go through a throttled
 * logger, and error() drops them until openErrorBatch has created that throttle. Remote exceptions
 * are logged at a level that updateLogLevel sets per cycle: FINE after a cycle that reported one,
 * SEVERE otherwise. Communication failures caused by IO also dispatch an event naming the remote
 * host, and every resize failure records its host name in a sorted set guarded by this object's
 * lock.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.events.EventDispatcher;
import com.hp.gwlm.events.GwlmEvent;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.LogThrottle;
import com.hp.gwlm.util.LogThrottleMsg;

import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.AbstractSet;
import java.util.TreeSet;
import java.util.logging.Level;

public class RDErrorHandler {
    
    class ResizeErrMsg implements LogThrottleMsg {
        
        public MessageKey msgSuppressBeginKey() {
            return MessageKey.RESIZE_ERR_HUSH;
        }
        public Object[] msgSuppressBeginArgs(int numErr) {
            // The begin message reports one less than the count passed in, while the still and end
            // messages report the count unchanged.
            return new Object[] {new Long(numErr - 1)};
        }
        public MessageKey msgSuppressStillKey() {
            return MessageKey.RESIZE_ERR_CONTD;
        }
        public Object[] msgSuppressStillArgs(int numErr) {
            return new Object[] {new Long(numErr)};
        }
        public MessageKey msgSuppressEndKey()   {
            return MessageKey.RESIZE_ERR_END;
        }
        public Object[] msgSuppressEndArgs(int numErr) {
            return new Object[] {new Long(numErr)};
        }
    }

    private LogThrottle resizeError = null;
    /**
     * Sorted host names with errors; "???" is added when a manager's address cannot be resolved.
     */
    private TreeSet     mgmtErrorOnHost = new TreeSet();

    private LocalClusterOps myClm;
    private String          mySrdName;
    private String          myHostName;
    private boolean         reportedMgmtError = false;
    /**
     * Starts at SEVERE so the first remote failure is logged loudly.
     */
    private Level           activeMgmtLogLevel = Level.SEVERE;

    RDErrorHandler(LocalClusterOps aClm, String name, String host) {
        myClm = aClm;
        mySrdName = (name!=null) ? name : "";
        myHostName = (host!=null) ? host : "";
    }

    LogThrottle createErrorLogger() {
        return new LogThrottle(5, 25, 100, 25*60*1000, new ResizeErrMsg());
    }

    void openErrorBatch() {
        // Built once and reused, so throttle state carries over from one batch to the next.
        if (resizeError == null)
            resizeError = createErrorLogger();
        resizeError.open();
    }

    void closeErrorBatch() {
        if (resizeError != null)
            resizeError.close();
    }

    void error(MessageKey msg, Object[] args) {
        if (resizeError != null)
            resizeError.error(msg, args);
    }

    String getSrdName() {
        return mySrdName;
    }

    String getHostName() {
        return myHostName;
    }

    Level getLogLevel() {
        return activeMgmtLogLevel;
    }

    void updateLogLevel() {
        // Example: if a remote error was reported this cycle, the next cycle logs at FINE; a cycle
        // without one restores SEVERE. Either way the flag is reset for the new cycle.
        activeMgmtLogLevel = reportedMgmtError ? Level.FINE : Level.SEVERE;
        reportedMgmtError = false;
    }

    InetAddress getHostAddr(ResourceDomainMgr mgr) {
        InetAddress inet = null;
        if (myClm != null)
            inet = myClm.getIpAddr(mgr);
        return inet;
    }

    String getHostName(ResourceDomainMgr mgr) {
        InetAddress inet = getHostAddr(mgr);

        if (inet != null) {
            return inet.getHostName();
        } else {
            // Reached when there are no cluster ops or no address was returned for the manager.
            return "???";
        }
    }

    void sendCommError(ResourceDomainMgr mgr,
                       Exception comm) {

        String rhost = getHostName(mgr);
        GwlmException hostEx = new GwlmException(rhost, comm);

        Log.info(MessageKey.RD_COMM_ERR, new Object[] {rhost, hostEx});

        try {
            EventDispatcher dispatcher = new EventDispatcher();
            dispatcher.send(new GwlmEvent(
                    "EV_SRD_COMM_ISSUE",
                    MessageKey.EVENT_SRD_COMM_ISSUE,
                    mySrdName,
                    null,
                    MessageKey.LABEL_AGENT_EVENT_ORIGINATOR,
                    myHostName,
                    MessageKey.INFO_COMMUNICATION_WITH_AGENT,
                    new Object[] {rhost, hostEx},
                    MessageKey.SUGGESTION_COMM_WITH_AGENT,
                    new Object[] {rhost}));
        } catch (Exception e) {
            // A dispatch failure is only logged, so sending a communication error never throws out
            // of this method.
            Log.log(Level.WARNING, e);
        }
    }

    /**
     * Squelch common IO issues associated with communication problems to
     * agents within a domain.
     *
     * @return        true if this type of exception was taken care of
     *                locally (no upwards propagation needed), false otherwise
     */
    boolean handleRemoteException(Exception e,
                                  ResourceDomainMgr mgr,
                                  MessageKey key) {
        if (!(e instanceof RemoteException))
            return false;

        // The event is sent only while at SEVERE, with a known manager and an IO cause; once the
        // level drops to FINE, repeats just go to the log.
        if ((activeMgmtLogLevel != Level.FINE) &&
             (mgr != null) &&
             (e.getCause() instanceof IOException)) {

            sendCommError(mgr, e);
            Log.log(Level.FINE, e);
        } else {
            Log.log(activeMgmtLogLevel, key, new Object[] {e});
            Log.log(activeMgmtLogLevel, e);
        }

        // Any remote exception, whichever branch handled it, makes the next updateLogLevel switch
        // to FINE.
        reportedMgmtError = true;
        return true;
    }

    void handleResizeException(Exception e,
                               ResourceDomainMgr mgr,
                               MessageKey key) {
        // The host is recorded before the exception is classified, so every resize failure counts,
        // remote or not.
        addHostWithError(mgr);

        // Non-remote exceptions go to the throttled logger, where they are discarded if no batch
        // was ever opened.
        if (!handleRemoteException(e, mgr, key))
            error(MessageKey.RD_EXCEPTION, new Object[] {e});

        // These indicate internal bugs
        if (e instanceof RuntimeException)
            Log.log(Level.FINEST, e);
    }

    synchronized void addHostWithError(ResourceDomainMgr mgr) {
        mgmtErrorOnHost.add(getHostName(mgr));
    }

    synchronized boolean anyHostsWithError() {
        return !mgmtErrorOnHost.isEmpty();
    }

    synchronized AbstractSet getHostsWithError() {
        // Returns the internal set itself, so later add or clear calls show through to the caller.
        return mgmtErrorOnHost;
    }

    synchronized void clearHostsWithError() {
        mgmtErrorOnHost.clear();
    }
}
