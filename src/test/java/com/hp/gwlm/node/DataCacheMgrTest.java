/*
 * Checks what DataCacheMgr.main prints from history.dat under the gwlm var directory. setUp and
 * tearDown delete that file so each test starts with no history. dump swaps System.out and
 * System.err for one buffer, runs main and restores both streams. One test feeds three samples
 * through a DataCacheMgr, forces aggregation and compares the one printed line. The other checks
 * what is printed for a missing file and for a file that holds no samples.
 */
package com.hp.gwlm.node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Date;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.policy.PDTypes;
import com.hp.gwlm.util.Utils;

/**
 * The agent's history dump (DataCacheMgr.main): the samples the agent
 * aggregated into <code>history.dat</code>, one line each.
 */
public class DataCacheMgrTest extends TestCase {

    private final File hist = new File(Utils.getGwlmVar(), "history.dat");

    protected void setUp() {
        TestEnv.init();
        hist.delete();
    }

    protected void tearDown() {
        hist.delete();
    }

    /** Runs main and returns what it printed. */
    private static String dump() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream p = new PrintStream(buf, true);
        System.setOut(p);
        System.setErr(p);
        try {
            DataCacheMgr.main(new String[0]);
        } finally {
            // Restoring in finally keeps later output on the real streams even if main throws.
            System.setOut(out);
            System.setErr(err);
        }
        // Trimming drops the trailing line break so the assertions can compare a bare line or its
        // start.
        return buf.toString().trim();
    }

    public void testDumpsTheAggregatedSamples() throws Exception {
        DataCacheMgr cache = new DataCacheMgr("localhost", 3, 1, 15 * 1000);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {     // three samples of an agent, 15 s apart
            PolicyDescriptor pd = PDFactory.create("dcm_pol", PDTypes.FIXED, null, null, null,
                new BasicResource(1), null, null, null, null, null, null);
            pd.assignID(5);
            ContainerDescriptor cd = new ContainerDescriptor(new BasicResource(1),
                new BasicResource(2), new BasicResource(1 + i), 3, "dcm_ps", "localhost",
                ContainerTypes.PSET, null, null, true, 7);
            cd.attachPolicy(new PolicyDescriptor[] { pd });
            ResourceDomainDescriptor rdd = new ResourceDomainDescriptor(9, "dcm_srd",
                ResourceDomainDescriptor.ADVISORY_MODE, false, now - 30000 + i * 15000);
            rdd.attachContainer(cd);
            cache.addData(rdd);
        }
        // A range from the epoch to the present covers all three samples, so they aggregate into
        // one record.
        cache.forceAggregate(new DateRange(new Date(0), new Date()));
        // [workload policy active-policy srd container] and the time range
        assertEquals("[007 005 005 009 003] [" + new Date(now - 30000) + ", " + new Date(now) + "]",
                     dump());
    }

    public void testNoOrBrokenHistory() throws Exception {
        // With no history.dat, main prints the FileNotFoundException instead of throwing it, so
        // the output begins with that class name.
        assertTrue(dump().startsWith("java.io.FileNotFoundException"));
        FileWriter w = new FileWriter(hist);
        w.write("not samples");
        w.close();
        // Plain text lacks a serialization stream header, and ObjectInputStream reports that as
        // StreamCorruptedException.
        assertTrue(dump().startsWith("java.io.StreamCorruptedException"));
    }
}
