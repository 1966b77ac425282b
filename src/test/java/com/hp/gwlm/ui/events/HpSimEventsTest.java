/*
 * The tests follow messages logged in the test CMS until they appear as event counts and
 * severities in MxReportedEvents for this host. Counts are taken before and after, so events left
 * by earlier runs do not matter. The event settings in EventSupport are read, changed and written
 * to conf/event.properties, then always restored to the shipped values. The extended data of a
 * GwlmEvent is also parsed as XML. A small proxy supplies the web session and context that
 * MxReportedEvents needs.
 */
package com.hp.gwlm.ui.events;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.events.EventDispatcher;
import com.hp.gwlm.events.EventStore;
import com.hp.gwlm.events.GwlmEvent;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;
import com.hp.vse.session.VsSession;
import com.hp.vse.ui.glib.StatusIconG;

/**
 * The HP SIM event path inside the CMS of the tests: a message the CMS logs
 * goes through the SIM log handler, the event dispatcher and the CMS's
 * GWLMEventHandlerMgr to HP SIM, whose gWLM events the status pages read
 * through MxReportedEvents; and the event settings page's EventSupport.
 */
public class HpSimEventsTest extends TestCase {

    protected void setUp() throws Exception {
        TestEnv.startCms();
        // Log calls made after this are logged as the CMS daemon's.
        Log.setLogger(Log.LOG_CMSD);
    }

    public void testSevereAndEnabledWarningAreListedForThisHost() throws Exception {
        // The host's summary is looked up by its canonical name.
        String host = Utils.getCanonicalHostName(TestEnv.host());
        VsSession session = new VsSession("test-token");
        // The session carries an HttpSession proxy, whose context is another proxy. Both keep real
        // attributes, because getInstance must return the same object for the same session.
        session.setAttribute("HttpSession", attributeHolder(HttpSession.class,
            attributeHolder(ServletContext.class, null)));
        MxReportedEvents reported = MxReportedEvents.getInstance(session);
        assertSame(reported, MxReportedEvents.getInstance(session));
        int[] before = counts(reported, host);

        // A severe message makes an event without any settings change.
        Log.severe(MessageKey.VSE_EMPTY_MESSAGE, new Object[] {"event test severe"});
        // warnings make no event until enabled, as the settings page does
        Log.warning(MessageKey.VSE_EMPTY_MESSAGE, new Object[] {"event test warning 1"});
        EventSupport settings = new EventSupport();
        // Enabling warnings at "minor" makes warning 2 an event, but not warning 1, which was
        // logged earlier.
        settings.setEventConfig(EventStore.EV_LOG_MSG_WARNING, EventStore.EV_STATE_ENABLED, "minor");
        try {
            Log.warning(MessageKey.VSE_EMPTY_MESSAGE, new Object[] {"event test warning 2"});
            // Waits, with a limit of 20000, until the dispatcher has delivered the queued events.
            // The wait must end in true.
            assertTrue(new EventDispatcher().waitForEventDelivery(20000));
        } finally {
            // Warnings are disabled again even when the wait fails, so later tests see the shipped
            // settings.
            settings.setEventConfig(EventStore.EV_LOG_MSG_WARNING, EventStore.EV_STATE_DISABLED, "minor");
        }
        reported.run();
        int[] after = counts(reported, host);
        // A critical count that has only grown is enough here; more than one severe event may
        // arrive.
        assertTrue(after[0] > before[0]);
        // Exactly one more minor event: warning 2 only.
        assertEquals(before[1] + 1, after[1]);
        assertEquals(StatusIconG.StatusType.CRITICAL, reported.getEventHost(host).getMaxSeverity());
        // The event description must name the host after some leading text.
        assertTrue(reported.getEventHost(host).getEventDescription().getMessage().indexOf(host) > 0);
    }

    public void testSettingsReadWrittenAndParsed() throws Exception {
        EventSupport settings = new EventSupport();
        // Ten event kinds, each with a description.
        assertEquals(10, settings.getEventKeys().length);
        assertEquals(settings.getEventKeys().length, settings.getEventDescriptions().length);
        // as conf/event.properties ships
        assertEquals("CRITICAL", settings.getSeverity(EventStore.EV_LOG_MSG_SEVERE));
        assertFalse(settings.isFiltered(EventStore.EV_LOG_MSG_SEVERE));
        assertTrue(settings.isFiltered(EventStore.EV_CPU_ADDED));
        assertEquals("INFORMATIONAL", settings.getSeverity(EventStore.EV_CPU_ADDED));

        // The severity is given in lower case and read back in upper case.
        settings.setEventConfig(EventStore.EV_CPU_ADDED, EventStore.EV_STATE_ENABLED, "major");
        try {
            assertFalse(settings.isFiltered(EventStore.EV_CPU_ADDED));
            assertEquals("MAJOR", settings.getSeverity(EventStore.EV_CPU_ADDED));
            settings.write();
            // The setting is written as state and severity joined by a colon.
            assertEquals("enabled:MAJOR", readSettings().getProperty(EventStore.EV_CPU_ADDED));
            settings.pushEventConfig();     // no SRD is deployed: no agent to tell
        } finally {
            // Restores the shipped value and writes it, even when an assertion above fails.
            settings.setEventConfig(EventStore.EV_CPU_ADDED, EventStore.EV_STATE_DISABLED,
                                    "informational");
            settings.write();
        }
        assertTrue(settings.isFiltered(EventStore.EV_CPU_ADDED));
        assertEquals("disabled:INFORMATIONAL", readSettings().getProperty(EventStore.EV_CPU_ADDED));
    }

    /** The event text that HP SIM gets is XML, whatever the names and messages hold. */
    public void testEventDataIsWellFormedXml() throws Exception {
        GwlmEvent ev = new GwlmEvent("EV_LOG_MSG_SEVERE", MessageKey.EVENT_LOG_MSG_SEVERE,
            "srd<1>", null, MessageKey.LABEL_CMSD, "host", MessageKey.VSE_EMPTY_MESSAGE,
            new Object[] {"a < b & c"}, new Exception("x > y"));
        StringBuffer xml = new StringBuffer();
        // The extended data arrives as lines. Joined with no separator, they must parse as one XML
        // document, or the parse throws.
        String[] lines = ev.getExtendedData();
        for (int i = 0; i < lines.length; i++) {
            xml.append(lines[i]);
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml.toString())));
        // The parsed name equals the raw name with its angle brackets. So the markup characters
        // were carried through encoded and decoded back by the parser.
        assertEquals("srd<1>", doc.getElementsByTagName("sysName").item(0).getTextContent());
        assertTrue(doc.getElementsByTagName("sysLongDescription").item(0).getTextContent()
                   .indexOf("a < b & c") >= 0);
    }

    /** Returns the critical and minor counts of a host's uncleared events. */
    private static int[] counts(MxReportedEvents reported, String host) {
        // The reported events are refreshed before reading. A host with no summary counts as zero
        // critical and zero minor events.
        reported.run();
        MxReportedEvents.HostEventSummary s = reported.getEventHost(host);
        return s == null ? new int[2] : new int[] {s.getCriticalCount(), s.getMinorCount()};
    }

    /** Reads conf/event.properties. */
    private static Properties readSettings() throws Exception {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(new File(TestEnv.ROOT, "conf/event.properties"));
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    /** The web server's session or context: attributes only. */
    private static Object attributeHolder(Class iface, final Object context) {
        // Each proxy has its own attribute map.
        final Map attributes = new HashMap();
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    if (m.getName().equals("getServletContext")) {
                        // The session proxy returns the context proxy given here; the context
                        // proxy returns null.
                        return context;
                    } else if (m.getName().equals("getAttribute")) {
                        return attributes.get(args[0]);
                    } else if (m.getName().equals("setAttribute")) {
                        // For the void setAttribute, the previous value that put returns is
                        // ignored.
                        return attributes.put(args[0], args[1]);
                    }
                    // Any other call fails loudly, so the test shows if the code under test needs
                    // more of the session or context.
                    throw new UnsupportedOperationException(m.getName());
                }
            });
    }
}
