/*
 * Reaches the agent started in this JVM through its NodeMgr remote interface: setUp starts the
 * agent and looks up NodeMgr through Security with a NodePort, and each test calls that one proxy.
 * Discovery must report the OS container and pset 0. An invalid licence from checkLicense must
 * make deploy and newClusterMember throw NodeException with the same licence message and leave the
 * node without a domain.
 */
package com.hp.gwlm.node;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.LicenseResult;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.util.Utils;

/**
 * The agent started in the test JVM, reached as the CLI and the CMS reach
 * it: through Security on the agent port.
 */
public class AgentTest extends TestCase {

    private NodeMgr nm;

    protected void setUp() throws Exception {
        TestEnv.startAgent();
        // The lookup goes by host name and server name, so it needs startAgent to have run first.
        nm = (NodeMgr) Security.lookup(TestEnv.host(), NodeMgr.SERVER_NAME,
                                       new NodePort());
    }

    /** What <code>gwlm discover</code> asks each agent: this host's containers. */
    public void testDiscoverFindsTheDefaultPset() throws Exception {
        MultiwayTree tree = nm.discover();
        // The empty ContainerDescriptor array only gives the element type; the loop still casts
        // each object.
        Object[] cds = MultiwayTree.getUserObjectsArray(tree, new ContainerDescriptor[0]);
        boolean os = false;
        boolean pset0 = false;
        for (int i = 0; i < cds.length; i++) {
            ContainerDescriptor cd = (ContainerDescriptor) cds[i];
            // Both flags are OR-accumulated, so one matching descriptor anywhere in the tree is
            // enough; pset0 also needs native id "0".
            os |= ContainerTypes.OS.equals(cd.getType());
            pset0 |= ContainerTypes.PSET.equals(cd.getType())
                && "0".equals(cd.getNativeId());
        }
        assertTrue("os container", os);
        assertTrue("default pset", pset0);
        assertEquals(1, new NodeMgrs(new String[] { TestEnv.host() }).getNodeMgrs().length);
    }

    /** The licence stand-in refuses, and so deploy and cluster joins end. */
    public void testLicenseRefusedAndDeployFails() throws Exception {
        LicenseResult lr = nm.checkLicense();
        assertFalse(lr.isValid());
        assertEquals(Utils.getMessageText(MessageKey.LTU_INVALID), lr.getMsg());

        ResourceDomainDescriptor rdd =
            new ResourceDomainDescriptor(1L, "testsrd", System.currentTimeMillis());
        // The expected text embeds the host and the checkLicense message, so deploy and the
        // cluster join must report the same failure.
        String expected = Utils.getMessageText(
            MessageKey.LICENSE_INVALID,
            new Object[] { TestEnv.host(), lr.getMsg() });
        try {
            nm.deploy(rdd, new Workload[0]);
            fail("deploy passed the licence");
        } catch (NodeException e) {
            assertEquals("LICENSE_INVALID", e.getKey().toString());
            assertEquals(expected, e.getMessage());
        }
        try {
            nm.newClusterMember(rdd, new Workload[0], true, TestEnv.host());
            fail("cluster join passed the licence");
        } catch (NodeException e) {
            assertEquals(expected, e.getMessage());
        }
        // After both refusals the node still holds no resource domain descriptor.
        assertNull(nm.getNodeInfo().getRdd());
    }
}
