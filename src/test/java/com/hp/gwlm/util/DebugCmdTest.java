/*
 * The tests call DebugCmd's private action methods by reflection and collect what each prints. A
 * workload is saved, found in the dump and deleted again. doLockDB runs on its own thread, reading
 * a piped standard input, so the test can check the lock and then release it with a newline.
 * Option parsing is checked by its return text and flags.
 */
package com.hp.gwlm.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;

/**
 * gwlmdebug (DebugCmd) on the CMS's repository: the workload dump, the
 * configuration lock held until RETURN, the iCAP dump of this machine
 * through the CIM stand-in, and its options.
 */
public class DebugCmdTest extends TestCase {

    protected void setUp() throws Exception {
        TestEnv.startCms();
    }

    /** Runs one of the actions main runs and returns what it printed. */
    private static String act(String action) throws Exception {
        // The action is looked up as a private no-argument method and made accessible.
        Method m = DebugCmd.class.getDeclaredMethod(action, new Class[0]);
        m.setAccessible(true);
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream p = new PrintStream(buf, true);
        System.setOut(p);
        // Standard output and standard error share one buffer, so mixed output keeps its order.
        // Both are restored even when the action throws.
        System.setErr(p);
        try {
            m.invoke(new DebugCmd(), new Object[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    public void testWorkloadsLockAndIcap() throws Exception {
        long sid = ConfigMediator.createEditSession("dbg_test");
        Workload w = ConfigMediator.saveCLI(new Workload("dbg_wl"), sid);
        // The edit session is closed as soon as the workload is saved.
        ConfigMediator.removeEditSession(sid);
        assertTrue(act("printWorkloads").indexOf("dbg_wl, ID: " + w.getID()) >= 0);

        // --lock: no other edit session until RETURN
        InputStream in = System.in;
        // RETURN is sent through this pipe. doLockDB holds the lock until a line arrives.
        PipedOutputStream key = new PipedOutputStream();
        System.setIn(new PipedInputStream(key));
        // The array hands the thread's output back. An exception's text goes there instead, so the
        // check below fails on that text.
        final String[] said = { null };
        Thread lock = new Thread() {
                public void run() {
                    try {
                        said[0] = act("doLockDB");
                    } catch (Exception e) {
                        said[0] = e.toString();
                    }
                }
            };
        try {
            lock.start();
            File lck = new File(Utils.getCMSLockFile());
            // Polls at most 500 times, 10 ms apart, about 5 s in all. It stops once the CMS lock
            // file exists and names the gwlmdebug lock.
            for (int i = 0; i < 500 && (!lck.exists() || new String(Files.readAllBytes(
                     lck.toPath())).indexOf("gwlmdebug lock") < 0); i++) {
                Thread.sleep(10);
            }
            try {
                // Opening an edit session must throw ConfigException while the lock is held.
                ConfigMediator.createEditSession("dbg_test");
                fail("edit session while gwlmdebug holds the lock");
            } catch (ConfigException expected) {
            }
        } finally {
            // The newline is always sent, so the thread ends and join cannot hang; standard input
            // is then restored.
            key.write('\n');
            key.flush();
            lock.join();
            System.setIn(in);
        }
        // trim drops the line end printed after the prompt.
        assertEquals("gwlmdebug: DB Locked.  Press RETURN to unlock.", said[0].trim());
        // The lock is gone, so an edit session opens again to delete the test workload.
        sid = ConfigMediator.createEditSession("dbg_test");
        ConfigMediator.remove(w, sid);
        ConfigMediator.removeEditSession(sid);

        // --icap: this machine as one partition, all its CPUs active
        int cpus = Runtime.getRuntime().availableProcessors();
        String icap = act("doPrintIcap");
        assertTrue(icap, icap.startsWith("Data format version:1"));
        // Both counts must equal the JVM's processor count. For example, with 8 processors the
        // line reads "intendedActive=8 actualActive=8".
        assertTrue(icap, icap.indexOf("Partition 0: flags=0 intendedActive=" + cpus
                                      + " actualActive=" + cpus) >= 0);
    }

    public void testBadOptions() {
        DebugCmd dbg = new DebugCmd();
        // A valid option gives null and sets only the lock flag.
        assertNull(dbg.parseArgs(new String[] { "--lock" }));
        assertTrue(dbg.lockDB());
        assertFalse(dbg.dumpWorkloads());
        // Unknown options and trailing arguments return error text instead of null.
        assertEquals("Illegal option on command line:x", dbg.parseArgs(new String[] { "-x" }));
        assertEquals("Extra arguments after last legal flag.",
                     dbg.parseArgs(new String[] { "--icap", "now" }));
    }
}
