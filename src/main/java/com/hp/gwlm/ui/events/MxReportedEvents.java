package com.hp.gwlm.ui.events;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.util.StatusTypeUtils;
import com.hp.gwlm.util.Utils;
import com.hp.mx.soap.v5_0.server.MxpiEvent;
import com.hp.mx.soap.v5_0.server.MxpiMain;
import com.hp.vse.session.VsSession;
import com.hp.vse.ui.glib.StatusIconG;

import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * This class is the repository for GWLM HiSim event notifications.
 * It collects the most recent information on such events into
 * aggregated information by monitored host.  After collecting the raw
 * event information this class distills important information out of
 * it: 
 * <ul>
 * <li>How many events of each severity apply to a particular host.</li>
 * <li>What the most recent event time was on the host.</li>
 * </ul>
 * 
 */
public class MxReportedEvents implements Runnable {
    
    /**
     * HostEventSummary is a holder for any GWLM HiSim events that
     * have NOT been cleared.  This information is aggregated counts
     * by host, by severity.  Suitable for summary-type display.
     * 
     */
    public static class HostEventSummary {
        
        /**
         * The host these events were reported for.
         */
        private String hostname;
        
        /** Number of critical events. */
        private int criticalCount;
        /** Number of major events. */
        private int majorCount;
        /** Number of minor events. */
        private int minorCount;
        /** Number of warning events. */
        private int warningCount;
        
        /** Timestamp */
        private long timestamp;
        /**
         * Get the last known timestamp for any event reported by this host.
         * @return the number of milliseconds since the epoch when the last 
         * gWLM event was reported to HiSim.
         */
        public long getTimestamp() {
            return timestamp;
        }
        
        /**
         * Create a HostEventSummary for the provided host.
         * @param theHostname the fully qualified domain name
         */
        public HostEventSummary(String theHostname) { 
            hostname = theHostname;
        }

        /**
         * Get the number of critical events.
         */
        public int getCriticalCount() {
            return criticalCount;
        }
        /**
         * Get the number of major events.
         */
        public int getMajorCount() {
            return majorCount;
        }
        /**
         * Get the number of minor events.
         */
        public int getMinorCount() {
            return minorCount;
        }
        /**
         * Get the number of warning events.
         */
        public int getWarningCount() {
            return warningCount;
        }
        
        /**
         * Get the maximum level of unacknowledged severity.
         * @return a {@link StatusIconG.StatusType} containing the highest level of
         * unacknowledged gWLM event.  If this host has no unacknowledged 
         * events at all, return <code>null</code>.
         */
        public StatusIconG.StatusType getMaxSeverity() {
            // Checked from highest to lowest, so one critical event outranks any number of lower
            // ones.
            if (criticalCount > 0)
                return StatusIconG.StatusType.CRITICAL;
            else if (majorCount > 0)
                return StatusIconG.StatusType.MAJOR;
            else if (minorCount > 0)
                return StatusIconG.StatusType.MINOR;
            else if (warningCount > 0)
                return StatusIconG.StatusType.WARNING;
            else
                return null;
        }
        
        /**
         * Get a translated descriptive text describing this event.
         */
        public GwlmException getEventDescription() {
            StatusIconG.StatusType maxSeverity = getMaxSeverity();
            String maxSeverityString = 
                Utils.getGUIMessageText(StatusTypeUtils.getStatusLabel(maxSeverity));
            return new GwlmException(MessageKey.UNCLEARED_HP_SIM_EVENT, new Object[]{maxSeverityString, hostname});
        }
        
        /**
         * Add an event into this aggregated HostEventSummary.
         * @param event the newest event to be added
         */
        public void update(MxpiEvent event) {
            int severity = event.getEventSeverity();
            // Keeps the newest event time. It starts at 0, so the first event always sets it.
            if (event.getEventTime() > timestamp)
                timestamp = event.getEventTime();

            /* Severity codes: 5 critical, 4 major, 3 minor, 2 warning */
            if (severity == 5)
                criticalCount++;
            if (severity == 4)
                majorCount++;
            if (severity == 3)
                minorCount++;
            if (severity == 2)
                warningCount++;
        }
    }

    /** 1 minute in milliseconds */
    private static final long MINUTE = 60000;
    
    /**
     * When this counter hits 0, shutdown the HiSim monitor
     */
    protected static final int QUERY_UNUSED_COUNT = 3; 

    /** 
     * The collection of HostEventSummary objects by host name
     */
    private HashMap hosts = new HashMap();

    /** 
     * Timer used for repeatedly pulling HiSim.
     */         
    private Timer eventTimer = null;
    /**
     * Task associated with the timer.    
     */
    private TimerTask eventTask = null;
    /** 
     * Default MxpiMain instance.    
     */
    private MxpiMain mxpiMain = new MxpiMain();
    /**
     * HiSim security token.
     */
    private String token;

    /**
     * Remaining timer runs before the monitor shuts down without activity.
     */
    protected int shutdownCounter;
    synchronized private void updateHeartbeat(VsSession session) {
        // Each heartbeat grants three more query runs and takes the newest session's token, which
        // the next query uses.
        shutdownCounter = QUERY_UNUSED_COUNT;
        token = session.getAuthToken();
        // A null timer means the monitor had shut down or was never started, so activity revives
        // it.
        if (eventTimer == null) {
            restart();
        }
    }

    synchronized protected boolean shouldShutdown() {
        // Post-decrement: after a heartbeat sets the counter to 3, the runs that see 3, 2 and 1
        // query, and the fourth run (seeing 0) shuts down. The counter may go negative, which
        // restart treats like 0.
        return (shutdownCounter--) <= 0;
    }
    
    /**
     * A simple adapter from TimerTask -> this class. 
     * 
     */
    private static class MxTimerAdapter extends TimerTask {
        /**
         * Timer needs a TimerTask, while this class is a Runnable. A new adapter is made on each
         * restart because a TimerTask that was scheduled cannot be scheduled again.
         */
        private MxReportedEvents parent;
        public MxTimerAdapter(MxReportedEvents theParent) { 
            parent = theParent;
        }
        public void run() { 
            parent.run();
        }
    }

    /**
     * Create a MxReportedEvents for the specified session.
     * Note that this cannot be done directly.  One should always
     * call {@link #getInstance} to actually get an instance of
     * this data.
     * 
     * @param session the authorized VSE-management session.  This
     *    session is used for updating the timestamp on MxReportedEvents
     *    of interest.  If no MxReportedEvents are found, this session
     *    is used for pulling HiSim data.
     * 
     */
    protected MxReportedEvents(VsSession session) { 
        updateHeartbeat(session);
    }

    /**
     * Shutdown and reset the MxReportedEvents collection.  This method 
     * discards the existing events and, while the monitor is still in use,
     * schedules a new Timer.
     */
    synchronized public void restart() {
        // Cleared even when shutting down, so an idle monitor reports no events. After a restart
        // the map stays empty until the first query, one minute later.
        hosts = new HashMap();
        if (eventTimer != null) {
            // A cancelled Timer cannot be reused, hence a new Timer below.
            eventTimer.cancel();
            eventTimer = null;
        }
        if (shutdownCounter>0) {
            eventTimer = new Timer();
            // First query after 1 minute, then every 5 minutes. With a counter of 3, queries run
            // at 1, 6 and 11 minutes and the monitor stops at 16 minutes.
            eventTimer.schedule(new MxTimerAdapter(this), MINUTE, 5*MINUTE);
        }
    }
    
    /**
     * Get the HostEventSummary for the specified Hostname.
     * @param host the fully qualified domain name
     * @return the HostEventSummary or null if there are no unacknowledged gWLM events
     * on that host
     */
    public HostEventSummary getEventHost(String host) {
        return (HostEventSummary) hosts.get(host);
    }
    
    /**
     * Get the HostEventSummary for the provided Resource Domain Descriptor by
     * checking all possible hosts and finding the first that contains uncleared
     * events.
     * @param rdd the ResourceDomainDescriptor of interest
     * @return the HostEventSummary or null if there are no unacknowledged gWLM events
     * on that host
     */
    public HostEventSummary getEventRdd(ResourceDomainDescriptor rdd) {
        String [] rddHosts = rdd.getAllHosts();
        for (int i=0; i<rddHosts.length; i++) {
            // Only the first host in getAllHosts order that has a summary is returned. Events on
            // the other hosts of the domain are not merged in.
            HostEventSummary e = getEventHost(rddHosts[i]);
            if (e != null)
                return e;
        }
        return null;
    }
    
    /**
     * Get a list of HostEventSummary by host.  
     * @param hostnames a collection containing only hosts of interest.
     * Hosts outside of this list are excluded from the return results.
     * @return A set of {@link HostEventSummary HostEventSummaries}.
     */
    public Collection getEventSummary(Collection hostnames) {
        // retainAll on a keySet removes entries from its backing map, so the filter runs on a copy
        // to keep the shared map whole.
        HashMap filteredHosts = (HashMap)hosts.clone();
        filteredHosts.keySet().retainAll(hostnames);
        return filteredHosts.values();
    }
    
    /*
     * The normal event pulling routine
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        final long DAY = 24*60*60*1000L;
        long last24Hours = System.currentTimeMillis() - DAY;
        MxpiEvent [] events = null;
        
        if (shouldShutdown()) {
            // Runs on the timer thread. restart cancels this timer and, with the counter at or
            // below 0, schedules no new one.
            restart();
            return;
        }
        
        try {
            events = mxpiMain.getEvents(token, false, false,
                    0L, null);
            analyzeEvents(events);
        } catch (Exception e) {
            System.out.println("Failure querying Uncleared gWLM events.");
            e.printStackTrace();
        }
    }
    
    /**
     * Flay and parse the incoming array of MxpiEvents, condense into 
     * a histogram of information.
     * @param events an array of gWLM events from HiSim.
     */
    protected void analyzeEvents(MxpiEvent [] events) {
        // Built apart and assigned to hosts in one step, so the map in use is never changed in
        // place. An empty array leaves no hosts.
        HashMap newHosts = new HashMap();

        /* Walk through all events, weeding out only those belonging
           to gWLM and parsing each event at a time. */
        for (int i=0; i<events.length; i++) {
        	if (events[i].getEventTypeString().equals("gWLM")) {
                HostEventSummary summary = (HostEventSummary) newHosts.get(events[i].getFullDNSName());
                if (summary == null) {
                    summary = new HostEventSummary(events[i].getFullDNSName());
                    newHosts.put(events[i].getFullDNSName(), summary);
                }
                // A host whose gWLM events all have severities outside 2 to 5 still gets an entry,
                // with zero counts and a null getMaxSeverity.
                summary.update(events[i]);
            }
        }
        
        /* SWAP */
        hosts = newHosts;
        
    }
    
    private static Class cachedClass;
    /**
     * Get an instance of the MxReportedEvents information for the current user.
     * @param session the currently attached Web-session object.
     * @return a MxReportedEvents object that is maintained by the 
     * Web server and tied to the Web-instance.
     */
    public static MxReportedEvents getInstance(VsSession session) {
        HttpSession httpSession = (HttpSession) session.getAttribute("HttpSession");
        ServletContext srvContext = httpSession.getServletContext();
        Class lockClass;
        if (cachedClass == null) {
            // Both branches give MxReportedEvents.class, so every caller locks the same object.
            // This keeps at most one instance in each servlet context.
            lockClass = MxReportedEvents.class;
            cachedClass = lockClass;
        } else {
            lockClass = cachedClass;
        }
            
        synchronized (lockClass) {
            final String attributeName = "MxEventLoader";
            MxReportedEvents theInstance = (MxReportedEvents)srvContext.getAttribute(attributeName);
            if (theInstance == null) {
                theInstance = new MxReportedEvents(session);
                srvContext.setAttribute(attributeName,theInstance);
            } else {
                // An existing instance is shared by all sessions of the context. Each call here
                // refreshes its heartbeat and token.
                theInstance.updateHeartbeat(session);
            }
            return theInstance;
        }
    }
}
