/*
 * Tests the simulated psets, where every CPU starts in the default pset 0 and other psets take
 * CPUs from it. setUp resets the shared simulator state and reads the host's CPU count n, which
 * must be at least 2; tearDown resets it again and clears the simulator property. The tests cover
 * refused acquire and release counts, destruct returning CPUs and adopted processes to pset 0, the
 * id order of discovery, per-CPU utilization of one pset, and an agent discovering the simulated
 * psets once the property is on.
 */
package com.hp.gwlm.platform.simulator;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodePort;
import com.hp.gwlm.security.Security;

import junit.framework.TestCase;

/**
 * The rules of the simulated psets: CPUs move between the default pset and
 * the others, the default pset keeps one, destruct gives everything back,
 * and discovery walks the psets in id order; the agent discovers them
 * when the simulator is on.
 */
public class SimPsetTest extends TestCase {

    private SimPset pset;
    private long n;

    private static final String SIM = "com.hp.gwlm.os.sim.enable";

    protected void setUp() {
        TestEnv.init();
        // The state is shared across instances, as the session instance check shows, so each test
        // starts from pset 0 holding all n CPUs.
        SimPset.reset();
        pset = (SimPset) SimFactory.create("Pset", null);
        n = pset.getUtilizationSize();
        assertTrue("needs a host with 2 CPUs or more", n >= 2);
    }

    protected void tearDown() {
        System.clearProperty(SIM);
        SimPset.reset();
    }

    private void assertRefused(long id, long ncpu, boolean acquire) {
        try {
            if (acquire) {
                pset.acquireCpu(id, ncpu);
            } else {
                pset.releaseCpu(id, ncpu);
            }
            fail((acquire ? "acquire " : "release ") + ncpu);
        } catch (PlatformException expected) {
        }
    }

    public void testAcquireBeyondTheFreeCpusIsRefused() throws Exception {
        long id = pset.create(1);
        assertEquals(1, id);
        assertEquals(n - 1, pset.computeSize(0));

        // With n = 4, pset 1 holds 1 and the default 3; taking 3 more would leave the default
        // none.
        assertRefused(id, n - 1, true);   // would take the default's last CPU
        assertRefused(id, n, true);       // more than there are
        // Id 2 was never created, so it is refused too.
        assertRefused(2, 1, true);        // no such pset
        assertEquals(1, pset.computeSize(id));
        assertEquals(n - 1, pset.computeSize(0));

        // n - 2 is the most it may take: with n = 4 the pset grows to 3 and the default keeps 1.
        pset.acquireCpu(id, n - 2);
        assertEquals(n - 1, pset.computeSize(id));
        assertEquals(1, pset.computeSize(0));
        try {
            // Even a one-CPU create is refused once the default holds only its last CPU.
            pset.create(1);
            fail("create with no free CPU");
        } catch (PlatformException expected) {
        }
    }

    public void testReleaseGivesCpusBackToTheDefault() throws Exception {
        long id = pset.create(1);
        pset.acquireCpu(id, n - 2);

        assertRefused(id, n, false);      // more than it holds
        assertEquals(n - 1, pset.computeSize(id));

        // Releasing all n - 1 leaves the pset empty but still existing, and the default back at n.
        pset.releaseCpu(id, n - 1);
        assertEquals(0, pset.computeSize(id));
        assertEquals(n, pset.computeSize(0));
        assertRefused(0, n, false);       // the default keeps its last CPU
    }

    public void testDestructReturnsCpusAndProcesses() throws Exception {
        long me = ProcessHandle.current().pid();
        long id = pset.create(1);
        long empty = pset.create(0);

        try {
            // A pset with no CPU cannot take a process.
            pset.adopt(empty, me);
            fail("adopt into an empty pset");
        } catch (PlatformException expected) {
        }
        try {
            pset.adopt(id, Long.MAX_VALUE);
            fail("adopt of a missing process");
        } catch (NoSuchProcessPlatformException expected) {
        }
        pset.adopt(id, me);
        assertEquals(id, SimPset.psetOf(me));

        pset.destruct(id);
        assertFalse(pset.exists(id));
        assertEquals(n, pset.computeSize(0));
        // Destroying the pset moves the adopted process back to pset 0 along with its CPU.
        assertEquals(0, SimPset.psetOf(me));
        try {
            pset.destruct(0);
            fail("destruct of the default pset");
        } catch (PlatformException expected) {
        }
        try {
            pset.destruct(id);
            fail("destruct twice");
        } catch (PlatformException expected) {
        }
    }

    public void testDiscoverWalksTheIdsInOrder() throws Exception {
        assertEquals(1, pset.create(0));
        assertEquals(2, pset.create(1));
        assertEquals(3, pset.create(0));
        pset.destruct(2);
        // Ids reuse the lowest free one: with 1 and 3 alive, create gives 2 again.
        assertEquals(2, pset.create(0));   // lowest free id again
        pset.destruct(1);

        // After 1 is destroyed the live ids are 0, 2 and 3, visited in ascending order.
        long[] ids = new long[] {0, 2, 3};
        long id = pset.discoverFirst();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], id);
            id = pset.discoverNext(id);
        }
        // -2 ends the walk after the last id.
        assertEquals(-2L, id);

        long[] min = new long[1], max = new long[1], cur = new long[1];
        pset.discoverCpu(0, min, max, cur);
        // Psets 2 and 3 were created with no CPUs, so the default holds all n.
        assertEquals(n, cur[0]);
        assertEquals(n - 2, max[0]);

        // a session instance sees the same psets
        assertTrue(((SimPset) SimFactory.create("Pset",
                new com.hp.gwlm.platform.PlatformSession())).exists(3));
    }

    public void testUtilizationCoversOnlyThePsetCpus() throws Exception {
        long id = pset.create(1);
        long[] useful = new long[(int) n];
        long[] total = new long[(int) n];
        // Each array has one slot per host CPU; only the CPUs of the given pset get time.
        pset.computeUtilization(id, useful, total);
        // the default pset keeps CPU 0, so pset 1 holds CPU 1
        assertEquals(0, total[0]);
        assertTrue(total[1] > 0);
        int busy = 0;
        for (int i = 0; i < n; i++) {
            assertTrue(useful[i] <= total[i]);
            if (total[i] > 0) {
                busy++;
            }
        }
        assertEquals(1, busy);
    }

    /** The agent, reached as the CLI reaches it, discovers the simulated psets. */
    public void testAgentDiscoversTheSimulatedPsets() throws Exception {
        TestEnv.startAgent();
        NodeMgr nm = (NodeMgr) Security.lookup(TestEnv.host(), NodeMgr.SERVER_NAME,
                                               new NodePort());
        pset.create(1);
        // The property is set after the agent has started, so this relies on discover checking it
        // on each call.
        System.setProperty(SIM, "on");
        Object[] cds = MultiwayTree.getUserObjectsArray(nm.discover(),
                                                        new ContainerDescriptor[0]);
        String found = "";
        for (int i = 0; i < cds.length; i++) {
            ContainerDescriptor cd = (ContainerDescriptor) cds[i];
            if (ContainerTypes.PSET.equals(cd.getType())) {
                found += cd.getNativeId() + ":" + (long) cd.getSize().get("CPU") + " ";
            }
        }
        // Psets appear in id order as nativeId:size; with n = 4 this reads "0:3 1:1 ".
        assertEquals("0:" + (n - 1) + " 1:1 ", found);
    }
}
