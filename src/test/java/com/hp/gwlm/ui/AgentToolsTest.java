package com.hp.gwlm.ui;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.ToolJvm;
import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.node.ResourceDomain;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.util.Utils;

/**
 * gwlmstatus (AgentStatus) and gwlmplace (PlaceProc), the tools that ask
 * the local agent: their options, their exit codes (each main run in a JVM
 * of its own, as the launchers run it) and their work.
 */
public class AgentToolsTest extends TestCase {

    private static final String SIM = "com.hp.gwlm.os.sim.enable";

    protected void setUp() throws Exception {
        TestEnv.startAgent();
    }

    protected void tearDown() {
        // The simulator switch set by one test must not reach the next.
        System.clearProperty(SIM);
    }

    /** Runs a tool's main in a JVM of its own, with an agent port. */
    private static int exit(Class cls, int nodePort, String[] args) throws Exception {
        // The agent's port reaches the child JVM as a system property.
        return ToolJvm.run(cls, new String[] { "com.hp.gwlm.node.port=" + nodePort }, args);
    }

    private static String msg(MessageKey key) {
        return Utils.getMessageText(key);
    }

    /** gwlmstatus: the agent's state and licence, and the deployed SRD. */
    public void testStatusReportsTheAgent() throws Exception {
        AgentStatus st = new AgentStatus();
        // parseArgs returns null when the options are accepted and the message otherwise.
        assertNull(st.parseArgs(new String[] { "--verbose", "--timeout=5" }));
        // showSelfInfo is not public; System.out is swapped to catch what it prints and restored
        // in finally.
        Method show = AgentStatus.class.getDeclaredMethod("showSelfInfo", new Class[0]);
        show.setAccessible(true);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            show.invoke(st, new Object[0]);
        } finally {
            System.setOut(out);
        }
        String host = TestEnv.host();
        // /opt/gwlm/bin/gwlmagent --is_running decides whether the agent is asked
        boolean running = Platform.product().isRunning();
        String text = buf.toString();
        assertTrue(text, text.indexOf(Utils.getMessageText(MessageKey.AGENTSTATUS_PROC_STAT_LABEL,
            new Object[] { host }) + "\t" + msg(running ? MessageKey.AGENTSTATUS_RUNNING_AGENT
                                                : MessageKey.AGENTSTATUS_NOTRUNNING_AGENT)) >= 0);
        // A running agent reports its licence invalid; otherwise the tool reports that there is no
        // agent.
        assertTrue(text, text.indexOf(running ? msg(MessageKey.LTU_INVALID)
                                      : msg(MessageKey.AGENTSTATUS_NO_AGENT)) >= 0);
        assertTrue(text, text.indexOf(Utils.getMessageText(MessageKey.AGENTSTATUS_NO_SRD,
            new Object[] { host })) >= 0);
    }

    /** gwlmstatus: bad options, each ending with exit code 22. */
    public void testStatusRefusesBadOptions() throws Exception {
        assertEquals(Utils.getMessageText(MessageKey.AGENTSTATUS_TIMEOUT_NAN,
            new Object[] { "ten" }), new AgentStatus().parseArgs(new String[] { "--timeout=ten" }));
        // AgentStatus answers an unknown option and an extra argument with PlaceProc's messages.
        assertEquals(Utils.getMessageText(MessageKey.PLACEPROC_ILLEGAL_OPT,
            new Object[] { new Character('x') }), new AgentStatus().parseArgs(new String[] { "-x" }));
        assertEquals(msg(MessageKey.PLACEPROC_EXTRA_ARG),
                     new AgentStatus().parseArgs(new String[] { "extra" }));
        // Only the exit code is checked in the child JVM; the messages are checked in this one.
        assertEquals(22, exit(AgentStatus.class, TestEnv.NODE_PORT, new String[] { "--timeout=ten" }));
    }

    /** gwlmplace: bad options, and the exit codes of the agent's answers. */
    public void testPlaceOptionsAndExitCodes() throws Exception {
        assertEquals(msg(MessageKey.PLACEPROC_NO_PID),
                     new PlaceProc().parseArgs(new String[] { "--workload=w" }));
        assertEquals(msg(MessageKey.PLACEPROC_NO_WL),
                     new PlaceProc().parseArgs(new String[] { "--pid=1" }));
        assertEquals(msg(MessageKey.PLACEPROC_MULT_WL), new PlaceProc().parseArgs(
            new String[] { "--workload=a", "--workload=b", "--pid=1" }));

        // This JVM's own pid, a process that surely exists.
        String pid = String.valueOf(ProcessHandle.current().pid());
        String[] args = { "--workload=w", "--pid=" + pid };
        // Without --workload the options are refused before the agent is asked.
        assertEquals(PlaceProc.INVALID_ARG_CODE, exit(PlaceProc.class, TestEnv.NODE_PORT,
                                                      new String[] { "--pid=" + pid }));
        // the agent answers that no SRD is deployed
        assertEquals(PlaceProc.SERVER_ERR_CODE, exit(PlaceProc.class, TestEnv.NODE_PORT, args));
        assertTrue(ToolJvm.output, ToolJvm.output.indexOf(Utils.getMessageText(
            MessageKey.PLACE_NO_SRD_DEPLOYED, new Object[] { "[" + pid + "]", "w",
                                                             TestEnv.host() })) > 0);
        // the CMS's registry, where no agent is bound
        TestEnv.startCms();
        // That registry is reached, but it has no agent bound.
        assertEquals(PlaceProc.NOTBOUND_ERR_CODE, exit(PlaceProc.class, TestEnv.CMS_PORT, args));
        // no registry at all
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        int free = s.getLocalPort();
        s.close();
        assertEquals(PlaceProc.COMM_ERR_CODE, exit(PlaceProc.class, free, args));
    }

    /**
     * gwlmplace behind the licence: a process of this test moved, the way
     * the agent moves it, into a workload of a resource domain built
     * directly over simulated psets.
     */
    public void testPlaceMovesAProcessIntoAWorkload() throws Exception {
        // Set before the resource domain is built.
        System.setProperty(SIM, "on");
        // A child process that outlives the test, to be moved; destroyed in finally.
        java.lang.Process sleep = new ProcessBuilder(new String[] { "sleep", "60" }).start();
        ResourceDomain rd = null;
        try {
            String host = TestEnv.host();
            Workload dflt = new Workload("pp_default", 1);
            Workload wl = new Workload("pp_wl", 2);
            ContainerDescriptor ps0 = new ContainerDescriptor(new BasicResource(1),
                new BasicResource(1), new BasicResource(1), 1, "pp_ps0", host,
                ContainerTypes.PSET, "0", null, true, 1);
            ContainerDescriptor ps1 = new ContainerDescriptor(new BasicResource(1),
                new BasicResource(1), new BasicResource(1), 2, "pp_ps1", host,
                ContainerTypes.PSET);
            ps0.link(dflt);
            ps1.link(wl);
            ResourceDomainDescriptor rdd = new ResourceDomainDescriptor(1, "pp_srd",
                ResourceDomainDescriptor.ADVISORY_MODE, false, System.currentTimeMillis());
            rdd.attachContainer(ps0);
            rdd.attachContainer(ps1);
            rd = new ResourceDomain(rdd, new Workload[] { dflt, wl }, 1000, host);

            PlaceProc pp = new PlaceProc();
            assertNull(pp.parseArgs(new String[] { "--workload=pp_wl", "--pid=" + sleep.pid() }));
            // The pids and target come from the parsed options, as the agent takes them.
            rd.moveProcessesToWorkload(pp.getPids2Move(), pp.getTargetWorkload(), pp.getRecurse());
            // the simulator moved it out of the default pset (0) into the workload's
            Method psetOf = Class.forName("com.hp.gwlm.platform.simulator.SimPset")
                .getDeclaredMethod("psetOf", new Class[] { long.class });
            psetOf.setAccessible(true);
            Object[] me = { new Long(sleep.pid()) };
            assertTrue(((Long) psetOf.invoke(null, me)).longValue() > 0);
            try {
                // An unknown workload name fails with key APPL_UNK_WRKLD.
                rd.moveProcessesToWorkload(pp.getPids2Move(), "pp_none", false);
                fail("unknown workload");
            } catch (NodeException e) {
                assertEquals("APPL_UNK_WRKLD", e.getKey().toString());
            }
        } finally {
            // rd stays null if building the resource domain failed.
            if (rd != null) {
                rd.destruct();
            }
            sleep.destroy();
        }
    }
}
