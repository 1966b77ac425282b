/*
 * Drives storage through the ConfigManager and HistoryManager that the factories return once setUp
 * has started the test CMS. The configuration test builds a policy, workload, container and domain
 * with ids taken from the manager. It stores them in a fresh read of the current configuration,
 * renames them and stores again, then removes them and stores the earlier snapshot back. The
 * history test stores three samples for a fresh workload id, queries them by workload and by
 * policy, expects a repeated store to fail, and truncates twice. The last test uses a pool of its
 * own, separate from the manager.
 */
package com.hp.gwlm.storage;

import java.sql.Connection;
import java.util.Date;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.policy.PDTypes;
import com.hp.gwlm.storage.utils.ConfigTransport;
import com.hp.gwlm.storage.utils.PropertyManager;
import com.hp.gwlm.storage.utils.SampleTransport;
import com.hp.gwlm.storage.utils.jdbc.ConnectionPool;

/**
 * The CMS's storage (DataManager) on the test database, reached through
 * the CMS port: configurations stored whole, renamed and deleted the way
 * the CLI's edit sessions do, and the agents' history samples.
 */
public class DataManagerTest extends TestCase {

    /**
     * Built anew in each setUp; the tests take their unique ids from it so their objects stay
     * apart from any already stored.
     */
    private ConfigManager cm;

    protected void setUp() throws Exception {
        TestEnv.startCms();
        cm = ConfigManagerFactory.create();
    }

    public void testConfigurationStoredRenamedAndDeleted() throws Exception {
        PolicyDescriptor pd = PDFactory.create("dmt_pol", PDTypes.FIXED, null, null, null,
            new BasicResource(1), null, null, null, null, null, null);
        // Unique ids keep the lookups by id below from matching anything other than this test's
        // objects.
        pd.assignID(cm.createUniquePDID());
        Workload wkld = new Workload("dmt_wkld", cm.createUniqueWkldID());
        wkld.attachPolicy(pd);
        ContainerDescriptor cd = new ContainerDescriptor(new BasicResource(1),
            new BasicResource(2), new BasicResource(1), cm.createUniqueCDID(), "dmt_ps",
            TestEnv.host(), ContainerTypes.PSET);
        // Linking puts the workload's id on the container; the check on the stored container's
        // getWkldID below relies on it.
        cd.link(wkld);
        ResourceDomainDescriptor rdd = new ResourceDomainDescriptor(cm.createUniqueRDDID(),
            "dmt_srd", ResourceDomainDescriptor.ADVISORY_MODE, false, System.currentTimeMillis());
        rdd.attachContainer(cd);

        // The test relies on the two reads being separate objects: before stays without the new
        // policy, serving both as the count to compare against and as the configuration stored
        // back at the end.
        ConfigTransport before = cm.getCurrentConfiguration();   // the default policies, at least
        ConfigTransport cfg = cm.getCurrentConfiguration();
        cfg.addPolicy(pd);
        cfg.addWorkload(wkld);
        cfg.addResourceDomain(rdd);
        // storeConfiguration returns the time it stored, which the manager must then report as its
        // last update.
        Date stored = cm.storeConfiguration(cfg);
        assertEquals(stored, cm.getLastUpdateTime());

        cfg = cm.getCurrentConfiguration();
        // One policy more, not three: the workload and the domain add no policies, and the policy
        // counts once though it is both added and attached.
        assertEquals(before.getAllPolicies().length + 1, cfg.getAllPolicies().length);
        assertEquals("dmt_pol", cfg.getPolicy(pd.getID()).getName());
        Workload w = cfg.getWorkload(wkld.getID());
        assertEquals("dmt_wkld", w.getName());
        assertEquals(pd.getID(), w.getPolicyDescriptors()[0].getID());
        ResourceDomainDescriptor r = cfg.getResourceDomain(rdd.getID());
        assertEquals("dmt_srd", r.getName());
        assertEquals(wkld.getID(), r.getContainerDescriptor(cd.getID()).getWkldID());

        // gwlm rename: the same objects stored again under new names
        cfg.getPolicy(pd.getID()).rename("dmt_pol2");
        w.rename("dmt_wkld2");
        r.rename("dmt_srd2");
        // The ids are unchanged, so this store updates the three objects in place; the re-read
        // finds them by id under the new names.
        cm.storeConfiguration(cfg);
        cfg = cm.getCurrentConfiguration();
        assertEquals("dmt_pol2", cfg.getPolicy(pd.getID()).getName());
        assertEquals("dmt_wkld2", cfg.getWorkload(wkld.getID()).getName());
        assertEquals("dmt_srd2", cfg.getResourceDomain(rdd.getID()).getName());

        // gwlm delete: each removed, then the configuration without them stored
        cm.remove(cfg.getResourceDomain(rdd.getID()));
        // The workload goes after the domain whose container names it, and the policy after the
        // workload that holds it.
        cm.remove(cfg.getWorkload(wkld.getID()));
        cm.remove(cfg.getPolicy(pd.getID()));
        // Storing before, which was read ahead of the additions, leaves the stored configuration
        // without the three objects; the final count proves the policy total is back to where it
        // was.
        cm.storeConfiguration(before);
        cfg = cm.getCurrentConfiguration();
        assertNull(cfg.getPolicy(pd.getID()));
        assertNull(cfg.getWorkload(wkld.getID()));
        assertNull(cfg.getResourceDomain(rdd.getID()));
        assertEquals(before.getAllPolicies().length, cfg.getAllPolicies().length);
    }

    public void testHistoryStoredAndQueried() throws Exception {
        HistoryManager hm = HistoryManagerFactory.create();
        // A fresh workload id, so queries by wk see only the samples stored here.
        long wk = cm.createUniqueWkldID();
        long t = new Date(101, 0, 1).getTime();         // 2001: older than any other sample
        long min = 60000L;
        SampleTransport[] samples = {
            sample(wk, 1, t, t + min, 1.5), sample(wk, 2, t, t + min, 2),
            sample(wk, 1, t + min, t + 2 * min, 2.5) };
        hm.storeHistory(samples);
        DateRange all = new DateRange(t, t + 3 * min);

        // Without a policy id all three samples come back: two for policy 1 and one for policy 2.
        SampleTransport[] out = hm.getWorkloadHistory(wk, all);
        assertEquals(3, out.length);
        assertEquals(samples[0].getDateRange(), out[0].getDateRange());
        // Policy 1 only: its two samples, the later minute's reading 2.5 second.
        out = hm.getWorkloadHistory(wk, 1, all);
        assertEquals(2, out.length);
        assertEquals(2.5, out[1].getReading().get("CPU"), 0);
        // The latest policy-1 sample runs from t+1 to t+2 minutes, so its end, t+2 minutes, is the
        // answer.
        assertEquals(new Date(t + 2 * min),
                     hm.getLastSampleEnd(wk, 1, new Date(t), new Date(t + 3 * min)));
        try {
            hm.storeHistory(samples[2]);
            fail("a sample stored twice");
        } catch (StorageException e) {
            // the key of a sample is its workload, policy and time
        }

        // The cutoff is inclusive: samples 0 and 1 end exactly at t+1 minute and are removed,
        // while sample 2, ending at t+2 minutes, stays until the next call.
        hm.truncateHistory(new Date(t + min));          // gwlm history --truncate
        out = hm.getWorkloadHistory(wk, all);
        assertEquals(1, out.length);
        assertEquals(samples[2].getDateRange(), out[0].getDateRange());
        hm.truncateHistory(new Date(t + 2 * min));
        assertEquals(0, hm.getWorkloadHistory(wk, all).length);
    }

    /**
     * A connection closed twice, as getConfiguration does for a date before
     * every configuration, goes back to the pool once: no two users share it.
     */
    public void testPooledConnectionClosedTwice() throws Exception {
        PropertyManager props = new PropertyManager();
        // A pool of one, so a connection returned twice would show up as a size of 2.
        ConnectionPool pool = new ConnectionPool(1, props.getDBURL(PropertyManager.DB_GWLM),
            props.getDBUser(PropertyManager.DB_GWLM), props.getDBPass(PropertyManager.DB_GWLM));
        try {
            Connection c = pool.getConnection();
            c.close();
            c.close();
            assertEquals(1, pool.size());
        } finally {
            // Shut down in finally, so the pool's connection is released even when the assertion
            // fails.
            pool.shutdown();
        }
    }

    /** A sample of a workload's policy in SRD 1, container 1. */
    private static SampleTransport sample(long wk, long pd, long start, long end,
                                          double reading) {
        // The other resource values are the same for every sample, so samples differ only in
        // workload, policy, time range and reading.
        return new SampleTransport(wk, 1, 1, pd, pd, new DateRange(start, end),
            new BasicResource(1), new BasicResource(0.5), new BasicResource(1),
            new BasicResource(2), new BasicResource(reading), new BasicResource(1));
    }
}
