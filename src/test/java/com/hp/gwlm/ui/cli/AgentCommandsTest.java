/*
 * Runs CLI command lines through CliTestCase's run and ok helpers, and checks exit codes and the
 * out and err text against message texts built from MessageKey. setUp starts the CMS and the
 * agent. When the SRD is not yet stored, it also discovers this host's pset SRD into a file,
 * rewrites its mode, name and OTHER workload name, and imports it; later tests reuse that stored
 * copy. Since deploy is refused, the commands that need a deployed SRD are checked for their
 * refusal messages. The monitor callback test marks only a local copy as deployed.
 */
package com.hp.gwlm.ui.cli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.rmi.server.RemoteObject;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.repository.NodeMgrCollection;
import com.hp.gwlm.util.Utils;

/**
 * The commands that reach the agents (discover, manage, unmanage, deploy,
 * undeploy, monitor, history, license, log, agentinfo, reset, cmsinfo) run
 * as <code>GwlmCli.main</code> joins them, against the CMS and the agent of
 * the tests. Their exits are caught. The SRD is this host's discovered pset
 * SRD, imported under the names <code>agentcmds.*</code>; the licence
 * stand-in refuses its deploy, so nothing is ever deployed.
 */
public class AgentCommandsTest extends CliTestCase {

    private static final String SRD = "agentcmds.pset";
    private static final String WL = "agentcmds.OTHER";

    private String host;

    protected void setUp() throws Exception {
        TestEnv.startCms();
        TestEnv.startAgent();
        host = TestEnv.host();
        // The import runs only while the name is unknown, so repeated setUps keep the SRD already
        // stored.
        if (CliUtils.getRDD(SRD) == null) {
            File f = new File(TestEnv.ROOT, "agentcmds.xml");
            ok("discover --type=pset --file=" + f + " " + host);
            String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            // a pset SRD cannot be advisory
            xml = xml.replaceFirst("mode=\"Advisory\" name=\"[^\"]*\"",
                                   "mode=\"Managed\" name=\"" + SRD + "\"")
                .replaceAll("\"[^\"]*\\.OTHER\"", "\"" + WL + "\"");
            // Every quoted value ending in .OTHER becomes WL, so manage and unmanage can name the
            // workload without knowing the discovered name.
            Files.write(f.toPath(), xml.getBytes("UTF-8"));
            ok("import --file=" + f);
        }
    }

    public void testDiscover() throws Exception {
        ok("discover --verbose " + host);
        // Verbose output must begin with the SRD line and list pset 0.
        assertTrue(out, out.indexOf("SRD: ") == 0 && out.indexOf("pset 0") > 0);
    }

    /** The agent's licence refusal is the command's message; not even --force passes it. */
    public void testDeployIsRefusedOnTheLicence() throws Exception {
        String refusal = Utils.getMessageText(MessageKey.LICENSE_INVALID,
            new Object[] { host, Utils.getMessageText(MessageKey.LTU_INVALID) });
        String[] lines = { "deploy --srd=" + SRD, "deploy --force --srd=" + SRD };
        // Both the plain and the forced deploy exit 1, carry the licence refusal inside the deploy
        // error, and leave the stored SRD undeployed.
        for (int i = 0; i < lines.length; i++) {
            assertEquals(1, run(lines[i]));
            assertTrue(err, err.indexOf(Utils.getMessageText(MessageKey.CLI_DEPLOY_ERR,
                new Object[] { SRD, refusal })) >= 0);
            assertFalse(CliUtils.getRDD(SRD).isDeployed());
        }
        // Since both deploys failed, undeploy finds nothing deployed.
        assertEquals(1, run("undeploy --srd=" + SRD));
        assertEquals(message(MessageKey.CLI_SRD_NOT_DEPLOYED, SRD), err);
    }

    /** With nothing deployed, manage finds no SRD and unmanage none to leave. */
    public void testManageAndUnmanage() throws Exception {
        assertEquals(1, run("manage --host=" + host + " --type=pset --workload=" + WL));
        assertTrue(err, err.endsWith(message(MessageKey.CLI_NO_SRD, "pset")));
        assertEquals(1, run("unmanage --workload=" + WL));
        assertEquals(message(MessageKey.CLI_WKLD_NO_SRD, null), err);
    }

    public void testMonitorWithNothingDeployed() throws Exception {
        assertEquals(1, run("monitor"));
        assertEquals(message(MessageKey.CLI_NONE_DEPLOYED, null), err);
    }

    /**
     * The monitor's collection, registered with the CMS's GWLMMonitoringMgr,
     * is called back over RMI (through its stub) with the agent's answer.
     */
    public void testMonitorCallbackOverRmi() throws Exception {
        MonitorCmd.CmdLineCollection coll = new MonitorCmd(new String[] { "monitor" })
            .new CmdLineCollection();
        // The stub class shows that the collection is exported for RMI, so the CMS can call it
        // back remotely.
        assertTrue(RemoteObject.toStub(coll) instanceof MonitorCmd$CmdLineCollection_Stub);
        ResourceDomainDescriptor rdd = CliUtils.getRDD(SRD);
        rdd.markAsDeployed(); // only this copy: the CMS then asks the agent
        // The agent holds no resource domain under this name, so its answer is the NODE_NO_RD
        // text, which shows up on the captured System.err.
        String expected = Utils.getMessageText(MessageKey.NODE_NO_RD, new Object[] { SRD });
        PrintStream sysErr = System.err;
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setErr(new PrintStream(e, true));
        NodeMgrCollection nmc = new NodeMgrCollection();
        try {
            nmc.startMonitoring(rdd, coll);
            // Polls every 100 ms for at most 200 rounds (about 20 seconds) and stops as soon as
            // the text appears.
            for (int i = 0; i < 200 && e.toString().indexOf(expected) < 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            // Monitoring is stopped in finally, so a timed-out wait still unregisters the
            // collection, and System.err is restored afterwards.
            nmc.stopMonitoring(coll);
            System.setErr(sysErr);
        }
        assertTrue(e.toString(), e.toString().indexOf(expected) > 0);
    }

    public void testHistory() throws Exception {
        // The confirmation message echoes the truncate date.
        ok("history --truncate=2020/01/01");
        assertEquals(message(MessageKey.CLI_HIST_TRUNC_MSG, "2020/01/01"), out);
        ok("history --purge=30");
        ok("history --flush");
        ok("history --flush=" + SRD);
    }

    public void testLicense() throws Exception {
        ok("license --host=" + host);
        assertTrue(out, out.indexOf(Utils.getMessageText(MessageKey.LTU_INVALID)) > 0);
        // Without --host, the command has no hosts to ask and exits 1.
        assertEquals(1, run("license"));
        assertEquals(message(MessageKey.CLI_LTU_NO_HOSTS, null), err);
    }

    public void testLogAgentInfoAndReset() throws Exception {
        ok("log --level=WARNING --host=" + host);
        assertEquals(message(MessageKey.CLI_LOG_LEVEL_OK, host), out);
        // Setting the level through the SRD is accepted even though the SRD is not deployed,
        // unlike agentinfo below.
        ok("log --level=WARNING --srd=" + SRD);
        ok("agentinfo --host=" + host);
        assertTrue(out, out.indexOf(host) > 0);
        assertEquals(1, run("agentinfo --srd=" + SRD));
        assertEquals(message(MessageKey.CLI_SRD_NOT_DEPLOYED, SRD), err);
        assertEquals(0, run("reset --host=" + host));
        assertEquals("", err);
    }

    public void testCmsInfo() throws Exception {
        ok("cmsinfo --cache");
        assertTrue(out, out.startsWith("Cache Name"));
    }

    public void testHelpAndOptionErrors() throws Exception {
        String[] cmds = { "discover", "manage", "unmanage", "deploy", "undeploy", "monitor",
                          "history", "license", "log", "agentinfo", "reset", "cmsinfo" };
        for (int i = 0; i < cmds.length; i++) {
            // --help exits 0 with the command's usage on out; each bad line below exits 1 with the
            // usage of its first word on err.
            assertEquals(0, run(cmds[i] + " --help"));
            assertTrue(out, out.startsWith(Utils.getMessageText(MessageKey.CLI_USAGE,
                                                                new Object[] { cmds[i] })));
        }
        String[] wrong = { "discover", "discover --type=bogus " + host,
                           "manage --host=h --type=bogus --workload=w", "unmanage",
                           "deploy", "undeploy --srd=a extra", "monitor --policy=a --srd=b",
                           "monitor --count=0", "history --truncate=2020/01/01 --purge=3",
                           "history", "license --srd=a", "log --host=h --srd=s",
                           "agentinfo extra", "reset --host=h extra", "cmsinfo --all --cache" };
        for (int i = 0; i < wrong.length; i++) {
            // The line itself is the assertion message, so a failure names the line that passed.
            assertEquals(wrong[i], 1, run(wrong[i]));
            assertTrue(err, err.indexOf(Utils.getMessageText(MessageKey.CLI_USAGE,
                new Object[] { wrong[i].split(" ")[0] })) >= 0);
        }
    }

    /** An unknown name or a bad value: the code's own message, and exit 1. */
    public void testUnknownNamesAndBadValues() throws Exception {
        String[] srd = { "deploy --srd=", "undeploy --srd=", "monitor --srd=",
                         "history --flush=", "log --srd=", "agentinfo --srd=" };
        // Each command that takes an SRD name gives the same not-found message for an unknown one.
        for (int i = 0; i < srd.length; i++) {
            assertEquals(srd[i], 1, run(srd[i] + "nosuch"));
            assertEquals(message(MessageKey.CLI_SRD_NOT_FOUND, "nosuch"), err);
        }
        String notFound = Utils.getMessageText(MessageKey.CLI_LOOKUP_ERR,
                                               new Object[] { "workload", "nosuch" });
        assertEquals(1, run("manage --host=" + host + " --type=pset --workload=nosuch"));
        // manage may print more before the lookup error, so only the end of err is compared; for
        // unmanage that line is all of err.
        assertTrue(err, err.endsWith(notFound + Cmd.NL));
        assertEquals(1, run("unmanage --workload=nosuch"));
        assertEquals(notFound + Cmd.NL, err);
        // A purge value of 0 is refused with the old-age message rather than deleting everything.
        assertEquals(1, run("history --purge=0"));
        assertEquals(message(MessageKey.CLI_HIST_TRUNC_OLD, "0"), err);
        // no month 13: refused, not read as a later date to delete up to
        assertEquals(1, run("history --truncate=2020/13/01"));
        assertEquals(message(MessageKey.CLI_HIST_TRUNC_DATE, "2020/13/01"), err);
        // The .invalid top-level domain is reserved and never resolves, so the host is always
        // unknown.
        assertEquals(1, run("discover nosuch.invalid"));
        assertEquals(message(MessageKey.CLI_UNKNOWN_HOST, "nosuch.invalid"), err);
    }
}
