package com.hp.gwlm.vse;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.util.Utils;
import com.hp.vse.datamgr.repository.VSEFactory;
import com.hp.vse.datamgr.repository.VSELicense;
import com.hp.vse.datamgr.repository.VSEPolicy;
import com.hp.vse.datamgr.repository.VSERepositoryException;
import com.hp.vse.datamgr.repository.VSERepositoryManager;
import com.hp.vse.datamgr.repository.VSEWorkload;

/**
 * The VSE plug-in as HP VSE management uses it: loaded through
 * <code>VSEFactory.getFactory()</code>, against the CMS and the agent of the
 * test JVM.
 */
public class VseTest extends TestCase {

    private VSEFactory factory;

    private VSERepositoryManager repo;

    protected void setUp() throws Exception {
        TestEnv.startCms();
        TestEnv.startAgent();
        // The plug-in is loaded through the factory, as VSE management loads it, not constructed
        // directly.
        factory = VSEFactory.getFactory();
        repo = factory.create();
    }

    /** Builds a workload on this host and stores it; returns its id. */
    private long store(String name) throws Exception {
        VSEWorkload w = factory.createWorkloadBuilder().setName(name)
            .setDescription("vse test").setHostname(TestEnv.host())
            .addUser("root").create();
        long id = repo.storeWorkload(w);
        // A negative id would mean the workload was not stored.
        assertTrue(id >= 0);
        return id;
    }

    /** A built workload is stored and found by id, by host and in the list. */
    public void testStoreAndFindWorkload() throws Exception {
        long id = store("vse_find");
        VSEWorkload w = repo.findWorkloadByID(id);
        assertEquals("vse_find", w.getName());
        assertEquals("vse test", w.getDescription());
        assertEquals("root", w.listUsers()[0]);
        assertTrue(contains(repo.findAllWorkloads(), id));
        assertTrue(contains(repo.findWorkloadByHost(TestEnv.host()), id));
        // The workload is deleted only when every assert passes. A failed run leaves it in the
        // repository.
        repo.deleteWorkload(w);
    }

    /**
     * The policy and the (undeployed) SRD of a workload are found; such a
     * workload cannot be deleted.
     */
    public void testPoliciesAndSrdState() throws Exception {
        long id = store("vse_srd");
        long sid = ConfigMediator.createEditSession("VseTest");
        Workload wkld = ConfigMediator.getWkld(id);
        // The policy is attached through the configuration mediator, so the plug-in must find what
        // gWLM stored.
        ConfigMediator.attach(ConfigMediator.getPD("Fixed_1"), wkld, sid);
        ContainerDescriptor cd = new ContainerDescriptor(new BasicResource(1.0),
            new BasicResource(4.0), new BasicResource(4.0), -1, "default",
            TestEnv.host(), ContainerTypes.PSET);
        cd.link(wkld);
        ResourceDomainDescriptor rdd = new ResourceDomainDescriptor(-1, "vse_srd.pset",
            ResourceDomainDescriptor.MANAGED_MODE, false, 0);
        rdd.attachContainer(cd);
        // The SRD is saved but never deployed, which is what the undeployed state below expects.
        ConfigMediator.saveCLI(rdd, sid);
        ConfigMediator.removeEditSession(sid);

        VSEWorkload w = repo.findWorkloadByID(id);
        VSEPolicy[] pols = w.listPolicies();
        assertEquals(1, pols.length);
        assertEquals("Fixed_1", pols[0].getName());
        // The plug-in gives SRD ids as strings.
        assertEquals(String.valueOf(rdd.getID()), repo.findSRDIDForWkld(id)[0]);
        assertEquals(ResourceDomainDescriptor.UNDEPLOYED_STATUS,
                     repo.findSRDStateForWkld(id)[0]);
        assertFalse(w.isDeployed());
        // A workload in an SRD must not be deletable, even while the SRD is undeployed.
        try {
            repo.deleteWorkload(w);
            fail("deleted a workload of an SRD");
        } catch (VSERepositoryException e) {
            assertEquals(Utils.getMessageText(MessageKey.VSE_DELETE_WKLD), e.getMessage());
        }

        // The SRD is removed first. Only after that does deleting the workload succeed.
        sid = ConfigMediator.createEditSession("VseTest");
        ConfigMediator.remove(rdd, sid);
        ConfigMediator.removeEditSession(sid);
        repo.deleteWorkload(w);
    }

    /** A deleted workload is gone. */
    public void testDeleteWorkload() throws Exception {
        long id = store("vse_delete");
        repo.deleteWorkload(repo.findWorkloadByID(id));
        assertNull(repo.findWorkloadByID(id));
        assertFalse(contains(repo.findAllWorkloads(), id));
    }

    /** The licence of this host is the agent's: refused. */
    public void testLicenceRefused() throws Exception {
        VSELicense lic = factory.createLicenseMgr().getLicense(TestEnv.host());
        assertFalse(lic.isValid());
        assertEquals("T2762AA", lic.getProductID());
    }

    /** The version is the agent's; a host without an agent fails. */
    public void testVersion() throws Exception {
        assertEquals(NodeMgr.CURRENT_VERSION.toString(),
                     factory.createLicenseMgr().getVersion(TestEnv.host()).getVersion());
        try {
            // The .invalid domain never resolves, so no agent can answer for this host.
            factory.createLicenseMgr().getVersion("nohost.invalid");
            fail("version of an unknown host");
        } catch (VSERepositoryException e) {
            assertNotNull(e.getMessage());
        }
    }

    /** An unknown id has no workload, policies or SRDs. */
    public void testUnknownId() throws Exception {
        // The id is assumed never to be given out during the tests. Unknown ids give null or empty
        // arrays, not exceptions.
        assertNull(repo.findWorkloadByID(987654321L));
        assertEquals(0, repo.findPoliciesForWkld(987654321L).length);
        assertEquals(0, repo.findSRDIDForWkld(987654321L).length);
        assertFalse(repo.isWorkloadDeployed(987654321L));
    }

    /**
     * A workload in no SRD has no container: no type or native id, not
     * managed by gWLM, its own host name, and no SRD pages.
     */
    public void testWorkloadInNoSrd() throws Exception {
        long id = store("vse_nosrd");
        VSEWorkload w = repo.findWorkloadByID(id);
        assertEquals(0, repo.findSRDStateForWkld(id).length);
        assertEquals("", w.getCompartmentType());
        assertEquals("", w.getCompartmentNativeID());
        // With no container, the host lookup by id is empty, while the workload itself keeps the
        // host name it was built with.
        assertEquals("", repo.findHostnameForWkld(id));
        assertFalse(w.isManagedByGwlm());
        assertEquals(TestEnv.host(), w.getHostname());
        assertEquals(0, w.getSRDPageURL().length);
        assertEquals("", w.getPrimarySRDPageURL());
        repo.deleteWorkload(w);
    }

    /** The builder needs a name. */
    public void testBuildWithoutName() throws Exception {
        try {
            factory.createWorkloadBuilder().setHostname(TestEnv.host()).create();
            fail("built a workload without a name");
        } catch (VSERepositoryException e) {
            assertEquals(Utils.getMessageText(MessageKey.VSE_WKLD_BUILD_NO_NAME),
                         e.getMessage());
        }
    }

    /** Tells whether workloads hold the id. */
    private static boolean contains(VSEWorkload[] wklds, long id) {
        for (int i = 0; i < wklds.length; i++) {
            // Workloads are matched by id only, not by name.
            if (wklds[i].getID() == id) {
                return true;
            }
        }
        return false;
    }
}
