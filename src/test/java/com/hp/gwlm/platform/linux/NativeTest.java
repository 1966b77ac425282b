/*
 * Calls the native Linux layer directly on the host: CPU affinity of the test's own thread through
 * Pset, fnmatch and user id lookup through Platform.os, and the custom metric rendezvous through
 * Platform.dr. The affinity test restores the thread's first mask in finally. The rendezvous test
 * destroys its rendezvous in finally, then joins the listener thread and checks how it ended.
 */
package com.hp.gwlm.platform.linux;

import java.io.File;
import java.io.FileWriter;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.platform.PlatformDRInf;
import com.hp.gwlm.platform.PlatformOsInf;

/**
 * The calls into libgwlmos on this machine.
 */
public class NativeTest extends TestCase {

    protected void setUp() {
        TestEnv.init();
    }

    /** Binds the test's own thread to its first CPU, and back. */
    public void testAffinityOfOwnThread() throws Exception {
        // /proc/thread-self resolves to /proc/<pid>/task/<tid>, so the last name of its canonical
        // path is this thread's kernel task id.
        long tid = Long.parseLong(
            new File("/proc/thread-self").getCanonicalFile().getName());
        long mask = Pset.getMask(tid);
        assertTrue(mask != 0);
        // The lowest set bit is the first CPU the thread may use; mask 0b1100 gives CPU 2.
        int cpu = Long.numberOfTrailingZeros(mask);
        Pset pset = new Pset(1, new int[] { cpu }, null);
        try {
            assertEquals(0, pset.bind(tid));
            assertEquals(1L << cpu, Pset.getMask(tid));
            assertTrue(pset.containsTask(tid));
        } finally {
            // Passing the saved mask returns the thread to its first affinity even when an
            // assertion above fails.
            assertEquals(0, pset.unBind(tid, mask));
        }
        assertEquals(mask, Pset.getMask(tid));
        try {
            // A negative task id names no task, so the lookup must raise
            // NoSuchProcessPlatformException.
            Pset.getMask(-1);
            fail("affinity of no task");
        } catch (NoSuchProcessPlatformException e) {
            // expected
        }
    }

    /** fnmatch(3), and the uid of root. */
    public void testFnmatchAndUid() throws Exception {
        PlatformOsInf os = Platform.os();
        assertTrue(os.fnmatch("/opt/*/bin/*.sh", "/opt/app/bin/run.sh", 0));
        assertFalse(os.fnmatch("*.sh", "run.csh", 0));
        // 1 is FNM_PATHNAME: a '*' does not match a '/'
        assertTrue(os.fnmatch("/opt/*", "/opt/app/run", 0));
        assertFalse(os.fnmatch("/opt/*", "/opt/app/run", 1));
        assertEquals(0L, os.getUid("root"));
        // An unknown user name yields -1 rather than an exception.
        assertEquals(-1L, os.getUid("no-such-gwlm-user"));
    }

    /** A value sent to a custom metric rendezvous reaches its listener. */
    public void testRendezvousRoundTrip() throws Exception {
        final PlatformDRInf dr = Platform.dr();
        File dir = new File(TestEnv.ROOT, "metric");
        dir.mkdirs();
        String path = new File(dir, "nativetest").getPath();
        final long id = dr.createRendezvous(path);
        // The array lets the anonymous thread report back: 1 means listenRendezvous has not
        // returned, -2 that it threw.
        final int[] rc = { 1 };
        Thread listener = new Thread() {
            public void run() {
                try {
                    rc[0] = dr.listenRendezvous(id);
                } catch (Exception e) {
                    rc[0] = -2;
                }
            }
        };
        listener.start();
        try {
            assertTrue(dr.rendezvousExists(path));
            // A timestamp of 0 means no value has arrived yet, which the wait loop below also
            // polls for.
            assertEquals(0L, dr.getTimestamp(id));
            long before = System.currentTimeMillis() / 1000;
            FileWriter w = new FileWriter(path);
            // The unparsable line comes first, so reading back 42.5 shows that such a line is not
            // taken as the value.
            w.write("not a number\n42.5\n");
            w.close();
            // Polls every 50 ms for about 5 s at most until a timestamp appears.
            for (int i = 0; i < 100 && dr.getTimestamp(id) == 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(42.5, dr.getValue(id), 0.0);
            // The timestamp is in seconds, hence the comparison with currentTimeMillis / 1000.
            assertTrue(dr.getTimestamp(id) >= before);
        } finally {
            // Destroying the rendezvous must also end listenRendezvous with 0, which the join and
            // the check of rc[0] confirm.
            dr.destructRendezvous(id, path);
        }
        listener.join(5000);
        assertEquals(0, rc[0]);
        assertFalse(dr.rendezvousExists(path));
    }
}
