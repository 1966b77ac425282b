package com.hp.gwlm.ui;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.cms.DataCollection;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.repository.NodeMgrCollection;
import com.hp.gwlm.ui.configure.PolicyEditBuffer;
import com.hp.gwlm.ui.configure.SrdEditor;
import com.hp.gwlm.ui.reports.HistoryCollection;
import com.hp.gwlm.ui.reports.RealtimeCollection;
import com.hp.gwlm.ui.reports.SessionMgr;
import com.hp.gwlm.util.Utils;

/**
 * The web GUI's configuration and report pages, their classes called as
 * the pages call them, against the CMS and agent of the tests: a policy and
 * an SRD of this host made and saved, the deploy the licence refuses, the
 * delete checks, the history report and a monitoring session.
 */
public class GuiHostTest extends TestCase {

    /**
     * One owner for every save and edit session, so that tearDown can remove what setUp saved.
     */
    private static final String OWNER = "gui-test";

    /** The SRD the wizard saved. */
    private String srd;

    /**
     * The policy page saves a utilization policy; the SRD wizard discovers
     * this host, attaches the policy to its workload and saves the SRD.
     */
    protected void setUp() throws Exception {
        TestEnv.startCms();
        TestEnv.startAgent();
        PolicyEditBuffer policy = new PolicyEditBuffer();
        policy.setUtilizationPD("gui_util");
        // save returns 0 on success.
        assertEquals(0, policy.save(OWNER));
        // null: a new SRD, not one being edited as in the deploy test.
        SrdEditor editor = new SrdEditor(null);
        editor.augmentSrd(Collections.singletonList(TestEnv.host()), false);
        editor.setName("gui_srd");
        editor.setMode(ResourceDomainDescriptor.MANAGED_MODE);
        // Index 0 is the single workload the wizard made for this host.
        editor.attachPolicy(0, "gui_util");
        // Saved undeployed, so setUp needs no licence.
        editor.setState(ResourceDomainDescriptor.UNDEPLOYED_STATUS);
        editor.save(OWNER);
        srd = editor.getName();
    }

    /** Removes the SRD, its workloads and the policy. */
    protected void tearDown() throws Exception {
        long sid = ConfigMediator.createEditSession(OWNER);
        ResourceDomainDescriptor rdd = ConfigMediator.getRDD(srd);
        // The workloads are read before the SRD goes, which they are found through.
        Workload[] wklds = ConfigMediator.getWklds(rdd);
        ConfigMediator.remove(rdd, sid);
        for (int i = 0; i < wklds.length; i++) {
            ConfigMediator.remove(wklds[i], sid);
        }
        // The policy goes last, once no workload uses it; a policy in use cannot be deleted.
        ConfigMediator.remove(ConfigMediator.getPD("gui_util"), sid);
        ConfigMediator.removeEditSession(sid);
    }

    public void testWizardSavesTheSrdAndTheLicenceRefusesItsDeploy() throws Exception {
        ResourceDomainDescriptor rdd = ConfigMediator.getRDD(srd);
        assertFalse(rdd.isDeployed());
        Workload[] wklds = ConfigMediator.getWklds(rdd);
        assertEquals(1, wklds.length);
        assertEquals("gui_util", wklds[0].getPolicyDescriptors()[0].getName());

        // the edit page deploys it: the agent refuses, the page shows why
        SrdEditor editor = new SrdEditor(rdd);
        editor.setState(ResourceDomainDescriptor.DEPLOYED_STATUS);
        try {
            editor.save(OWNER);
            fail("deployed without a licence");
        } catch (SrdEditor.SaveFailedException e) {
            // The agent's refusal is nested in the page's deploy error.
            String refusal = Utils.getMessageText(MessageKey.LICENSE_INVALID, new Object[] {
                TestEnv.host(), Utils.getMessageText(MessageKey.LTU_INVALID)});
            assertEquals(Collections.singletonList(Utils.getMessageText(
                MessageKey.INITCONFIG_UNABLE_DEPLOY_SRD, new Object[] {srd, refusal})),
                editor.getErrors());
        }
        // The refused deploy leaves the stored SRD undeployed.
        assertFalse(ConfigMediator.getRDD(srd).isDeployed());
    }

    public void testDeletesOfWhatIsInUseAreRefused() throws Exception {
        ResourceDomainDescriptor rdd = ConfigMediator.getRDD(srd);
        Workload[] wklds = ConfigMediator.getWklds(rdd);
        PolicyDescriptor pd = ConfigMediator.getPD("gui_util");
        try {
            new PolicyEditBuffer().delete(OWNER, new PolicyDescriptor[] {pd});
            fail("deleted a policy in use");
        } catch (ValidationException e) {
            assertEquals(Arrays.asList(new String[] {Utils.getMessageText(
                MessageKey.DEL_USED_POL, new Object[] {"gui_util"})}),
                Arrays.asList(e.getErrors()));
        }
        // The refused delete leaves the policy stored.
        assertNotNull(ConfigMediator.getPD("gui_util"));
        assertEquals(Arrays.asList(new String[] {
            Utils.getMessageText(MessageKey.DEL_USED_WL, new Object[] {wklds[0].getName()}),
            Utils.getMessageText(MessageKey.DEL_USED_WL_HELP, null)}),
            Arrays.asList(UiUtils.validateWorkloadDelete(wklds)));
        assertEquals(1, UiUtils.validateAssoDelete(wklds).length);
        // an undeployed SRD may go; one that is not there cannot be read
        ResourceDomainDescriptor gone = new ResourceDomainDescriptor();
        gone.rename("gui_no_srd");
        assertEquals(Arrays.asList(new String[] {Utils.getMessageText(MessageKey.CFG_READ_ERR,
            new Object[] {"shared resource domain", "gui_no_srd"})}),
            Arrays.asList(UiUtils.validateRDDDelete(new ResourceDomainDescriptor[] {rdd, gone})));
    }

    public void testBadPoliciesAreNotSaved() throws Exception {
        PolicyEditBuffer policy = new PolicyEditBuffer();
        policy.setUtilizationPD("gui_bad");
        // A minimum of 3 above a maximum of 1 gives exactly one validation error.
        policy.setMin(3.0);
        policy.setMax(1.0);
        try {
            policy.save(OWNER);
            fail("saved a minimum above the maximum");
        } catch (ValidationException e) {
            assertEquals(1, e.getErrors().length);
        }
        policy = new PolicyEditBuffer();
        // The space and the '!' are refused at save, as UNABLE_SAVE_POLICY rather than a
        // validation error.
        policy.setUtilizationPD("gui bad!");
        try {
            policy.save(OWNER);
            fail("saved an illegal name");
        } catch (GwlmException e) {
            assertEquals(MessageKey.UNABLE_SAVE_POLICY, e.getKey());
        }
        // Neither failed save stored a policy.
        assertNull(ConfigMediator.getPD("gui_bad"));
        assertNull(ConfigMediator.getPD("gui bad!"));
    }

    public void testHistoryReportAndMonitoringSession() throws Exception {
        ResourceDomainDescriptor rdd = ConfigMediator.getRDD(srd);
        long wkld = rdd.getContainerDescriptors()[0].getWkldID();
        HistoryCollection history = new HistoryCollection();
        history.getAllWkldData(wkld);
        // never deployed: no policy ran on it, the report has no rows
        assertNull(history.getPolicyHistoryForWkld(wkld));

        final DataCollection[] stopped = new DataCollection[1];
        // Records which collection was stopped, to show the stop reached it.
        NodeMgrCollection nmc = new NodeMgrCollection() {
                public void stopMonitoring(DataCollection dc) {
                    super.stopMonitoring(dc);
                    stopped[0] = dc;
                }
            };
        RealtimeCollection live = new RealtimeCollection();
        nmc.startMonitoring(live);
        SessionMgr sessions = new SessionMgr();
        sessions.initiate(nmc, live);
        sessions.keepAlive();
        nmc.stopMonitoring(live); // what the session's time-out does
        assertSame(live, stopped[0]);
    }
}
