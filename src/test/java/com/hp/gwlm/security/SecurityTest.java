/*
 * Checks how a registry port is resolved and validated through a SecurityPort subclass that reads
 * PROP from a per-test properties file, with 4321 as the default. The test walks the lookup order:
 * the default when there is no file, a bad file value, a system property that overrides the file,
 * and out-of-range property values. Security.lookup is then shown to wrap the resulting
 * PropertyException in a SecurityException with the same key.
 */
package com.hp.gwlm.security;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.node.NodeMgr;

/**
 * The port of a registry: read from a system property, else from the
 * properties file, else the default; anything but 1 to 65535 is refused.
 */
public class SecurityTest extends TestCase {

    private static final String PROP = "com.hp.gwlm.test.port";

    /** A port read like the agent's and the CMS's. */
    private static class TestPort extends SecurityPort {
        private final String file;

        TestPort(String file) {
            this.file = file;
        }

        public int get() throws PropertyException {
            // Delegates to getPortInternal with this test's file and property name, and with the
            // default 4321 that the test expects before any file exists.
            return getPortInternal(file, PROP, 4321);
        }
    }

    protected void setUp() {
        TestEnv.init();
    }

    protected void tearDown() {
        // Clearing the property and deleting the file puts the next run back on the default;
        // otherwise the "0" left at the end would carry over.
        System.clearProperty(PROP);
        new File(TestEnv.ROOT, "conf/securitytest.properties").delete();
    }

    public void testBadPortIsRefused() throws Exception {
        File file = new File(TestEnv.ROOT, "conf/securitytest.properties");
        TestPort port = new TestPort(file.getPath());
        assertEquals(4321, port.get());

        FileWriter w = new FileWriter(file);
        w.write(PROP + "=notaport\n");
        w.close();
        assertBadPort(port, "notaport");
        // The property wins over the file: 9999 comes back although the file still holds notaport.
        System.setProperty(PROP, "9999");
        assertEquals(9999, port.get());
        System.setProperty(PROP, "70000");
        assertBadPort(port, "70000");
        System.setProperty(PROP, "0");
        assertBadPort(port, "0");

        try {
            Security.lookup(NodeMgr.SERVER_NAME, port);
            fail("lookup on a bad port");
        } catch (SecurityException e) {
            assertEquals("INVALID_PROP_PORT", e.getKey().toString());
            assertTrue(e.getCause() instanceof PropertyException);
        }
    }

    private static void assertBadPort(TestPort port, String value) {
        try {
            // get is expected to throw before fail runs; if it returns, the failure message shows
            // the port it accepted.
            fail("port " + port.get());
        } catch (PropertyException e) {
            assertEquals("INVALID_PROP_PORT", e.getKey().toString());
            assertTrue(Arrays.asList(e.getArgs()).containsAll(Arrays.asList(
                new Object[] { PROP, value })));
        }
    }
}
