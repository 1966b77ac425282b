package com.hp.gwlm.examples;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.events.EventStore;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.repository.NodeMgrCollection;
import com.hp.gwlm.ui.configure.PolicyEditBuffer;
import com.hp.gwlm.ui.configure.SrdEditor;
import com.hp.gwlm.ui.events.EventSupport;
import com.hp.gwlm.ui.events.MxReportedEvents;
import com.hp.gwlm.ui.reports.HistoryCollection;
import com.hp.gwlm.ui.reports.RealtimeCollection;
import com.hp.gwlm.ui.reports.SessionMgr;
import com.hp.gwlm.util.Log;
import com.hp.vse.session.VsSession;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * The web GUI host's part, run against a running CMS and agent on this
 * host: the calls the gWLM pages make, one after the other, with what each
 * page would show printed. Run it as the CMS's user with the CMS's gWLM root
 * and ports; the SRD and policy are named after the current time.
 */
public class GuiHostExample {

    private GuiHostExample() {
    }

    /**
     * Runs the pages' calls.
     * @param args unused
     * @throws Exception when a call fails in a way no page handles
     */
    public static void main(String[] args) throws Exception {
        // Selects the UI's log before any page call writes to it.
        Log.setLogger(Log.LOG_UI);
        String host = InetAddress.getLocalHost().getHostName();
        String owner = "gui-example";
        // Keeps the last six digits of the milliseconds (12345678 gives "345678"), so runs give
        // new names unless they start an exact multiple of 1000 seconds apart.
        String tag = Long.toString(System.currentTimeMillis() % 1000000);

        // policy page: a utilization policy, saved
        PolicyEditBuffer policy = new PolicyEditBuffer();
        policy.setUtilizationPD("guipol" + tag);
        policy.save(owner);
        System.out.println("saved policy " + policy.getName() + " (" + policy.getType() + ")");

        // SRD wizard: discover this host, attach the policy to its
        // workload, save the SRD undeployed
        SrdEditor editor = new SrdEditor(null);
        editor.augmentSrd(Collections.singletonList(host), false);
        editor.setName("guisrd" + tag);
        editor.setMode(ResourceDomainDescriptor.MANAGED_MODE);
        editor.attachPolicy(0, policy.getName());
        editor.setState(ResourceDomainDescriptor.UNDEPLOYED_STATUS);
        save(editor, owner);
        System.out.println("saved SRD " + editor.getName() + ", size " + editor.getSrdSize());

        // SRD edit page: deploy; the agent's licence check refuses, shown
        // as the page's errors
        editor = new SrdEditor(ConfigMediator.getRDD(editor.getName()));
        editor.setState(ResourceDomainDescriptor.DEPLOYED_STATUS);
        save(editor, owner);

        // history report of the SRD's workloads
        ResourceDomainDescriptor rdd = ConfigMediator.getRDD(editor.getName());
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        HistoryCollection history = new HistoryCollection();
        for (int i = 0; i < cds.length; i++) {
            // Loaded before the policy history is asked for, as the report page does.
            history.getAllWkldData(cds[i].getWkldID());
            Vector rows = history.getPolicyHistoryForWkld(cds[i].getWkldID());
            System.out.println("history of workload " + cds[i].getWkldID() + ": "
                               + (rows == null ? "none, never deployed" : rows.toString()));
        }

        // real-time monitoring page: start a session, then end it
        NodeMgrCollection nmc = new NodeMgrCollection();
        RealtimeCollection live = new RealtimeCollection();
        nmc.startMonitoring(live);
        SessionMgr sessions = new SessionMgr();
        sessions.initiate(nmc, live);
        sessions.keepAlive();
        // Ends the session at once instead of waiting for its time-out.
        nmc.stopMonitoring(live); // what the session's time-out does
        System.out.println("monitoring session started and stopped");

        // event settings page: enable warnings as MINOR events
        EventSupport events = new EventSupport();
        events.setEventConfig(EventStore.EV_LOG_MSG_WARNING, EventStore.EV_STATE_ENABLED, "minor");
        events.write();
        events.pushEventConfig();
        System.out.println(EventStore.EV_LOG_MSG_WARNING + " is now "
                           + events.getSeverity(EventStore.EV_LOG_MSG_WARNING));

        // status page: the gWLM events HP SIM holds for this host
        VsSession session = new VsSession("gui-example-token");
        // The page code reads the servlet session through this VsSession attribute. The proxies
        // answer only attribute calls and getServletContext; any other call throws
        // UnsupportedOperationException.
        session.setAttribute("HttpSession", attributes(HttpSession.class,
            attributes(ServletContext.class, null)));
        MxReportedEvents reported = MxReportedEvents.getInstance(session);
        MxReportedEvents.HostEventSummary summary = null;
        // Polls at most 20 times, 500 ms apart, so about 10 seconds, and stops at the first
        // summary found.
        for (int i = 0; i < 20 && summary == null; i++) {
            Thread.sleep(500);  // the events reach HP SIM in the background
            reported.run();
            summary = reported.getEventRdd(rdd);
        }
        if (summary == null) {
            System.out.println("no gWLM events reported for " + host);
        } else {
            System.out.println(summary.getEventDescription().getMessage() + " (critical "
                + summary.getCriticalCount() + ", major " + summary.getMajorCount()
                + ", minor " + summary.getMinorCount() + ")");
        }
        // Ends the JVM even if threads started by the calls above are still running.
        System.exit(0);
    }

    /** Saves the SRD as its pages do, printing the errors and warnings they show. */
    private static void save(SrdEditor editor, String owner) throws Exception {
        try {
            editor.save(owner);
        } catch (SrdEditor.SaveFailedException e) {
            System.out.println("errors: " + editor.getErrors() + " warnings: " + editor.getWarnings());
        }
    }

    /**
     * Returns an HttpSession or ServletContext of the web server holding
     * attributes only; a session's context is the one given.
     */
    private static Object attributes(Class iface, final Object context) {
        final Map map = new HashMap();
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface},
            new InvocationHandler() {
                // Proxy also routes equals, hashCode and toString here, so those throw too. For
                // the void setAttribute, the value returned from map.put is dropped.
                public Object invoke(Object proxy, Method m, Object[] args) {
                    if (m.getName().equals("getServletContext")) {
                        return context;
                    } else if (m.getName().equals("getAttribute")) {
                        return map.get(args[0]);
                    } else if (m.getName().equals("setAttribute")) {
                        return map.put(args[0], args[1]);
                    }
                    throw new UnsupportedOperationException(m.getName());
                }
            });
    }
}
