/*
 * Implements the CLI "monitor" command, which shows live resource data for all deployed shared
 * resource domains (SRDs), one SRD, one workload or one policy. The constructor turns the command
 * line into flags and names and rejects bad combinations. setup() resolves those names against the
 * configuration, checks that they are deployed, sets the data wait limit and starts remote
 * monitoring. Monitoring runs through a NodeMgrCollection that pushes samples into the inner
 * remote CmdLineCollection. execute() registers a shutdown hook that calls tearDown(), then
 * display() loops: it waits on the collection, fetches the latest samples, restarts monitoring
 * when samples disappear and prints the table chosen by the flags. Calls must run constructor,
 * then setup(), then execute(), because display() relies on coll and maxWait, which setup() sets.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.cms.DataCollection;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.repository.NodeMgrCollection;
import com.hp.gwlm.security.GwlmUnicastRemoteObject;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Display resource domain information
 */

class MonitorCmd implements Cmd {

    /**
     * Milliseconds that display() passes to waitAvail: numIntervalStale times the smallest domain
     * interval. initParam sets it first, and each display pass recomputes it from the fresh
     * samples; with the 15000 ms default it is 45000.
     */
    private long maxWait;

    /**
     * Recomputed on every display pass; true when any sampled domain has a sub-CPU container, and
     * passed to each ResourceTable through setSubCPU.
     */
    private boolean fractionalCPU;

    /**
     * Stays null until setupNodeMgrs builds it; tearDown sets it back to null, so the next setup
     * builds both it and a new coll.
     */
    private NodeMgrCollection nodeMgrs = null;

    /**
     * Remote callback object that receives samples; created only together with a new nodeMgrs.
     */
    private CmdLineCollection coll;

    // wait for 3 intervals before restarting data collectors
    private final int numIntervalStale = 3;

    // fields generated from command line
    private boolean workloadFlag = false;

    /**
     * Last value given to --workload; a repeated option is counted and rejected in the
     * constructor.
     */
    private String workloadName = null;

    private boolean policyFlag = false;

    private String policyName = null;

    private boolean srdFlag = false;

    private String srdName = null;

    /**
     * Set by --nested; only allowed with --srd=<name> and not with --view=policy.
     */
    private boolean showNesting = false;

    /**
     * True only for --view=policy; --view=resource leaves it false, which selects the resource
     * tables.
     */
    private boolean viewPolicy = false;

    private boolean maxDisplayFlag = false;

    /**
     * Number of display passes from --count, always above zero when maxDisplayFlag is set;
     * otherwise display() loops without limit.
     */
    private int maxDisplayCount;

    /**
     * Set by -h or --help; it suppresses the usage exception, makes setup() skip all lookups and
     * makes execute() print HELPMSG only.
     */
    private boolean helpFlag = false;

    // Strings for usage and help messages
    private static final String CMDNAME = "monitor";

    /**
     * Syntax text shown in the usage message; it is also the argument carried by the GwlmException
     * thrown on bad input.
     */
    private static final String SYNTAX = CMDNAME
            + " [--count=<n>]"
            + NL
            + "       {--policy=<name>"
            + NL
            + "        | --workload=<name> [--view={resource|policy}]" + NL
            + "        | --srd=<name> [--view=resource] [--nested]" + NL
            + "        | --srd=<name> --view=policy" + NL + "        | [--srd]}";

    static final String USAGEMSG = Utils.getMessageText(
            MessageKey.CLI_USAGE, new Object[]{SYNTAX});

    private static final String HELPMSG = USAGEMSG
            + NL
            + NL
            + "  --count=<n>                   "
            + Utils.getMessageText(MessageKey.CLI_HELP_MONITOR_COUNT, null)
            + NL
            + "  --policy=<name>               "
            + Utils.getMessageText(MessageKey.CLI_HELP_MONITOR_POL_NAME, null)
            + NL
            + "  --workload=<name>             "
            + Utils.getMessageText(MessageKey.CLI_HELP_MONITOR_WKLD_NAME, null)
            + NL
            + "  --srd                         "
            + Utils.getMessageText(MessageKey.CLI_HELP_MONITOR_SRD, null) + NL
            + "  --srd=<name>                  "
            + Utils.getMessageText(MessageKey.CLI_HELP_MONITOR_SRD_NAME, null)
            + NL
            + "  --nested                      "
            + Utils.getMessageText(MessageKey.CLI_HELP_MONITOR_SRD_NESTED, null)
            + NL
            + "  --view=resource               "
            + Utils
                    .getMessageText(MessageKey.CLI_HELP_MONITOR_VIEW_RESRC, null)
            + NL
            + "  --view=policy                 "
            + Utils.getMessageText(MessageKey.CLI_HELP_MONITOR_VIEW_POL, null);

    /**
     * Parses argv with GNU Getopt, counting each selecting option so that repeats and conflicting
     * choices can be reported, prints each problem to stderr, and throws a usage GwlmException
     * unless help was asked for.
     */
    public MonitorCmd(String[] argv) throws GwlmException {

        // Because LongOpt is given a null flag buffer, getopt() returns these small integer codes
        // for the long options, so the switch below can tell them apart from 'h'.
        final int optPOLICY = 1;
        final int optWORKLOAD = 2;
        final int optSRD = 3;
        final int optNESTED = 4;
        final int optVIEW = 5;
        final int optCOUNT = 6;
        LongOpt[] longopts = new LongOpt[]{
                new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
                new LongOpt("policy", LongOpt.REQUIRED_ARGUMENT, null,
                        optPOLICY),
                new LongOpt("workload", LongOpt.REQUIRED_ARGUMENT, null,
                        optWORKLOAD),
                new LongOpt("srd", LongOpt.OPTIONAL_ARGUMENT, null, optSRD),
                new LongOpt("nested", LongOpt.NO_ARGUMENT, null, optNESTED),
                new LongOpt("view", LongOpt.REQUIRED_ARGUMENT, null, optVIEW),
                new LongOpt("count", LongOpt.REQUIRED_ARGUMENT, null, optCOUNT)};

        // Only -h is a short option; all other options are long-only.
        Getopt g = new Getopt(CMDNAME, argv, "h", longopts);
        int c;
        int viewCnt = 0;
        int srdCnt = 0;
        int workloadCnt = 0;
        int policyCnt = 0;
        boolean error = false;
        while ((c = g.getopt()) != -1) {
            switch (c) {
            case optPOLICY:
                policyCnt++;
                // A repeated option overwrites the name, but policyCnt still grows, so the
                // combination check rejects the repeat.
                policyName = g.getOptarg();
                break;
            case optWORKLOAD:
                workloadCnt++;
                workloadName = g.getOptarg();
                break;
            case optSRD:
                srdCnt++;
                // For an optional argument, getOptarg() is null when --srd is given without
                // "=name"; srdName then stays null and the command shows all domains.
                srdName = g.getOptarg();
                break;
            case optNESTED:
                showNesting = true;
                break;
            case optVIEW:
                viewCnt++;
                String arg = g.getOptarg();
                if (arg.equals("policy")) {
                    viewPolicy = true;
                } else if (!arg.equals("resource")) {
                    // getLongind() gives the index of the matched LongOpt, so the message names
                    // the option as the user typed it.
                    String opt = longopts[g.getLongind()].getName();
                    System.err
                            .println("monitor: "
                                    + Utils.getMessageText(
                                            MessageKey.CLI_OPT_EXPECTS_OR,
                                            new Object[]{"--" + opt,
                                                    "'resource'", "'policy'"}));
                    error = true;
                }
                break;
            case optCOUNT:
                maxDisplayFlag = true;
                boolean numberException = false;
                try {
                    // If parsing fails, maxDisplayCount keeps its old value, so the separate
                    // numberException flag is what marks the error.
                    this.maxDisplayCount = Integer.parseInt(g.getOptarg());
                } catch (NumberFormatException e) {
                    numberException = true;
                }
                // Rejects non-numbers and values of zero or below; for example --count=0 and
                // --count=abc both set error.
                if (numberException || this.maxDisplayCount <= 0) {
                    String opt = longopts[g.getLongind()].getName();
                    System.err.println("monitor: "
                            + Utils.getMessageText(
                                    MessageKey.CLI_OPT_EXPECTS_NUM,
                                    new Object[]{"--" + opt}));
                    error = true;
                }
                break;
            case 'h':
                helpFlag = true;
                break;
            default:
                // Getopt returns '?' for unknown options or a missing required argument; it prints
                // its own message.
                error = true;
            }

        }
        // Getopt permutes non-option words to the end by default, so the first word after the
        // options must be the command name itself.
        assert argv[g.getOptind()].equals(CMDNAME);

        // Exactly one non-option word, the command name, may remain. For {"monitor","--srd=a"},
        // optind ends at 1 and 2-(1+1)=0 passes; any extra word fails.
        if (0 != argv.length - (g.getOptind() + 1)) {
            error = true; // unrecognized argument, or too few
        }

        // check for illegal option combinations

        if ((policyCnt + workloadCnt + srdCnt) > 1) {
            // The checks form an else-if chain, so only the first conflict found is reported.
            System.err.println("monitor: "
                    + Utils.getMessageText(MessageKey.CLI_OPT_EITHER_OR_OR,
                            new Object[]{"--policy", "--workload", "--srd"}));
            error = true;
        } else if (1 == policyCnt && viewCnt > 0) {
            System.err.println("monitor: "
                    + Utils.getMessageText(MessageKey.CLI_OPT_INVALID_WITH,
                            new Object[]{"--view", "--policy"}));
            error = true;
        } else if (viewCnt > 0 && null == srdName && null == workloadName) {
            System.err.println("monitor: "
                    + Utils.getMessageText(MessageKey.CLI_OPT_REQ_OR,
                            new Object[]{"--view", "--srd=<name>",
                                    "--workload=<name>"}));
            error = true;
        } else if (viewCnt > 1) {
            System.err.println("monitor: "
                    + Utils.getMessageText(MessageKey.CLI_OPT_MAX_ONE,
                            new Object[]{"--view"}));
            error = true;
        } else if ((true == showNesting) && (null == srdName)) {
            System.err.println("monitor: "
                    + Utils.getMessageText(MessageKey.CLI_OPT_REQ,
                            new Object[]{"--nested", "--srd=<name>"}));
            error = true;
        } else if ((true == showNesting) && (true == viewPolicy)) {
            System.err.println("monitor: "
                    + Utils.getMessageText(MessageKey.CLI_OPT_INVALID_WITH,
                            new Object[]{"--nested", "--view=policy"}));
            error = true;
        }
        // With help given, the conflict messages above are still printed, but no exception is
        // thrown and help is shown instead.
        if (error && !helpFlag) {
            System.err.println(USAGEMSG);
            throw new GwlmException(MessageKey.CLI_USAGE,
                    new Object[]{SYNTAX});
        }
        // Counts above one have already thrown, so each flag here means exactly one occurrence.
        this.policyFlag = (1 == policyCnt);
        this.workloadFlag = (1 == workloadCnt);
        this.srdFlag = (1 == srdCnt);

        // default to --srd if no options are given
        if (!policyFlag && !workloadFlag && !srdFlag) {
            // With no selection, srdFlag is set while srdName stays null, which leads display() to
            // the all-domains table.
            srdFlag = true;
        }
    }

    /**
     * Initializes the parameters for monitoring.
     * 
     * @param rdd
     *            the ResourceDomainDescriptor if monitor is for a SRD.
     */
    private void initParam(ResourceDomainDescriptor rdd) {
        // Fallback interval used when the SRD list cannot be read.
        long minRddInterval = 15000L;

        if (null == rdd) { // get min interval for all SRD's
            ResourceDomainDescriptor[] rdds = null;
            try {
                rdds = ConfigMediator.listRDDs();
            } catch (Exception e) {
                // ignore
            }
            if (rdds != null) {
                // Starting at the largest long makes the smallest deployed interval win; for
                // deployed intervals of 15000 and 60000, minRddInterval becomes 15000 and maxWait
                // 45000.
                minRddInterval = Long.MAX_VALUE;
                for (int i = 0; i < rdds.length; i++) {
                    if (rdds[i].isDeployed()) {
                        long rddInterval = rdds[i].getInterval();
                        if (rddInterval < minRddInterval) {
                            minRddInterval = rddInterval;
                        }
                    }
                }
            }
        } else {
            // Used for --srd=<name>, and for --workload when the workload's domain was found.
            minRddInterval = rdd.getInterval();
        }
        maxWait = ((long) numIntervalStale) * minRddInterval;
    }

    /**
     * Sets up the NodeMgrCollections used for getting ResourceDomain
     * information.
     * 
     * @param rdd
     *            the ResourceDomainDescriptor if monitor is for a SRD.
     * 
     * @return an error message, or null if sucessful.
     */
    String setupNodeMgrs(ResourceDomainDescriptor rdd) {

        // The remote connection and callback object are built only once per nodeMgrs lifetime;
        // later calls, such as the periodic re-check in display(), only restart monitoring on the
        // existing pair.
        if (null == nodeMgrs) {

            try {
                nodeMgrs = new NodeMgrCollection();
            } catch (Exception e) {
                return Utils.getMessageText(MessageKey.CLI_CONNECT_ERR,
                        new Object[]{e.getMessage()});
            }

            try {
                coll = new CmdLineCollection();
            } catch (Exception e) {
                return Utils.getMessageText(MessageKey.CLI_REMOTE_START_ERR,
                        new Object[]{e.getMessage()});
            }

        }

        try {
            if (rdd != null) {
                // With a domain, only that domain is monitored; otherwise startMonitoring(coll) is
                // used for the all-domains case.
                nodeMgrs.startMonitoring(rdd, coll);
            } else {
                nodeMgrs.startMonitoring(coll);
            }
        } catch (Exception e) {
            return Utils.getMessageText(MessageKey.CLI_REMOTE_START_ERR,
                    new Object[]{e.getMessage()});
        }

        // A null return is what setup() and display() treat as success.
        return null;
    }

    /**
     * Stops monitoring all of the resource domains. If the user did a srd
     * monitor, then that resource domain is restarted.
     * 
     */
    void tearDown() {
        // Called from the shutdown hook and from display() when samples shrink; the null check
        // makes a second call do nothing.
        if (nodeMgrs != null) {
            nodeMgrs.stopMonitoring(coll);

            // Only a named SRD is explicitly restarted after monitoring stops.
            if (srdName != null) {
                ResourceDomainDescriptor rdd = CliUtils.getRDD(srdName);
                if (rdd != null) {
                    nodeMgrs.restart(rdd);
                }
            }
            // Clearing the field makes the next setupNodeMgrs open a new connection and callback
            // object.
            nodeMgrs = null;
        }
    }

    /**
     * Verifies that the given PolicyDescriptor has been deployed.
     * 
     * @param pd
     *            the PolicyDescriptor to check.
     * @return true if the policy has been deployed, false otherwise.
     */
    private boolean isPolicyDeployed(PolicyDescriptor pd) {
        Workload[] wls;
        try {
            wls = ConfigMediator.listActiveWklds();
        } catch (ConfigException e) {
            // A configuration read error is printed and logged, and the policy is then treated as
            // not deployed.
            String detail = UiUtils.getMessage(e);
            System.err.println(Utils.getMessageText(
                    MessageKey.CLI_CFG_READ_ERR, new Object[]{detail}));
            Log.severe(e);
            return false;
        }

        for (int i = 0; i < wls.length; i++) {
            // A policy counts as deployed when any active workload carries it.
            if (wls[i].getPolicyDescriptor(pd) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifies that the given Workload has been deployed.
     * 
     * @param wl
     *            the Workload to check.
     * @return true if the workload has been deployed, false otherwise.
     */
    private boolean isWorkloadDeployed(Workload wl) {
        long wkldID = wl.getID();
        Workload[] wls;
        try {
            wls = ConfigMediator.listActiveWklds();
        } catch (ConfigException e) {
            String detail = UiUtils.getMessage(e);
            System.err.println(Utils.getMessageText(
                    MessageKey.CLI_CFG_READ_ERR, new Object[]{detail}));
            Log.severe(e);
            return false;
        }

        for (int i = 0; i < wls.length; i++) {
            // Workloads are matched by ID, not by object identity or name.
            if (wls[i].getID() == wkldID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifies that an RDD has been deployed
     * 
     * @return true if there is at least one deplyed RDD.
     */
    private boolean anyRDDeployed() {
        ResourceDomainDescriptor[] rdds;
        try {
            rdds = ConfigMediator.listRDDs();
        } catch (ConfigException e) {
            String detail = UiUtils.getMessage(e);
            System.err.println(Utils.getMessageText(
                    MessageKey.CLI_CFG_READ_ERR, new Object[]{detail}));
            Log.severe(e);
            return false;
        }

        for (int i = 0; i < rdds.length; i++) {
            // One deployed domain is enough.
            if (rdds[i].isDeployed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Initializes the monitoring.
     * 
     * @return null if sucessful. Otherwise a message as to why it failed.
     */
    public String setup() {
        PolicyDescriptor pd = null;
        Workload wl = null;
        ResourceDomainDescriptor rdd = null;

        if (helpFlag) {
            // Help mode does no configuration lookups and starts no monitoring.
            return null;
        }

        if (policyName != null) {
            pd = CliUtils.getPD(policyName);
            if (null == pd) {
                return Utils.getMessageText(MessageKey.CLI_POL_NOT_FOUND,
                        new Object[]{policyName});
            }
            if (!isPolicyDeployed(pd)) {
                return Utils.getMessageText(MessageKey.CLI_POL_NOT_DEPLOYED,
                        new Object[]{policyName});
            }
        }

        if (workloadName != null) {
            wl = CliUtils.getWL(workloadName);
            if (null == wl) {
                return Utils.getMessageText(MessageKey.CLI_WKLD_NOT_FOUND,
                        new Object[]{workloadName});
            }

            // Verify that this workload has been deployed
            if (!isWorkloadDeployed(wl)) {
                return Utils.getMessageText(MessageKey.CLI_WKLD_NOT_DEPLOYED,
                        new Object[]{workloadName});
            }
            // Narrows monitoring to the domain that holds the workload; rdd stays as found here,
            // because the constructor rules out --srd together with --workload.
            rdd = CliUtils.findRDD(wl);
        }

        if (srdName != null) {
            // A named SRD must exist and be deployed before monitoring starts for it alone.
            rdd = CliUtils.getRDD(srdName);
            if (null == rdd) {
                return Utils.getMessageText(MessageKey.CLI_SRD_NOT_FOUND,
                        new Object[]{srdName});
            }

            // Verify that this SRD is running
            if (!rdd.isDeployed()) {
                return Utils.getMessageText(MessageKey.CLI_SRD_NOT_DEPLOYED,
                        new Object[]{srdName});
            }
        } else {
            // If no selection is specified, verify that at least one
            // SRD is running
            if (!anyRDDeployed()) {
                return Utils.getMessageText(MessageKey.CLI_NONE_DEPLOYED, null);
            }
        }
        // initParam must run before monitoring starts so that maxWait is set before display()
        // first waits.
        initParam(rdd);
        return setupNodeMgrs(rdd);
    }

    /**
     * Monitors SRD(s), workload(s), container(s), or policie(s).
     * 
     */
    public void execute() {

        if (helpFlag) {
            // Help output replaces monitoring entirely; no hook is registered.
            System.out.println(HELPMSG);
            return;
        }

        // The following thread runs when the JVM shuts down and makes sure
        // that data collection is stopped.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            public void run() {
                tearDown();
            }
        });

        display(); // Display resource domain data
    }

    private void displayContainers(ResourceDomainDescriptor rdd,
            final boolean showNesting) {
        // Prints one domain's containers as a tree, with rows indented by nesting when showNesting
        // is set.
        assert rdd != null;
        final ResourceTable rt = new ResourceTable();

        rt.header(rdd);
        rt.setSubCPU(fractionalCPU);

        // displayCdTree calls addRow once for each container it walks; this local visitor turns
        // each call into a table row.
        class SampleVisitor extends UiUtils.DisplayContainersVisitor {

            private ResourceTable rt;

            SampleVisitor(ResourceTable rt, boolean showNesting) {
                super(showNesting, "  ", 0);
                this.rt = rt;
            }

            protected void addRow(int currentRow, ContainerDescriptor cd,
                    PolicyDescriptor pd, Workload wkld, String indent) {

                // Containers without a workload are labelled with their own name, and the last
                // argument to item marks those rows.
                String wlName = (wkld != null) ? wkld.getName() : cd.getName();
                rt.item(cd, wlName, indent, wkld == null);
            }
        }

        SampleVisitor myVisitor = new SampleVisitor(rt, showNesting);

        // Display the nested container tree for all workloads.
        UiUtils.displayCdTree(rdd, myVisitor);

        rt.footer(rdd);
    }

    /**
     * Collects, across every sampled domain, the containers linked to the workload, labelling each
     * row with its domain name.
     */
    private void displayWkldContainers(ResourceDomainDescriptor[] samples,
            Workload wl) {
        assert samples != null;
        assert wl != null;

        ResourceTable rt = new ResourceTable();

        rt.header(wl);
        rt.setSubCPU(fractionalCPU);

        for (int rddi = 0; rddi < samples.length; rddi++) {
            ResourceDomainDescriptor rdd = samples[rddi];
            ContainerDescriptor[] cds = rdd.getContainerDescriptors();
            for (int cdi = 0; cdi < cds.length; cdi++) {
                ContainerDescriptor cd = cds[cdi];
                if (cd.isLinked(wl)) {
                    rt.item(cd, rdd.getName());
                }
            }
        }
        rt.footer(wl);
    }

    /**
     * Lists each policy of every container linked to the workload, with the domain name as the
     * third column.
     */
    private void displayWkldPolicies(ResourceDomainDescriptor[] samples,
            Workload wl) {
        assert samples != null;
        assert wl != null;

        PolicyTable pt = new PolicyTable();
        pt.header(wl);

        for (int rddi = 0; rddi < samples.length; rddi++) {
            ResourceDomainDescriptor rdd = samples[rddi];
            ContainerDescriptor[] cds = rdd.getContainerDescriptors();
            for (int cdi = 0; cdi < cds.length; cdi++) {
                ContainerDescriptor cd = cds[cdi];
                if (cd.isLinked(wl)) {
                    PolicyDescriptor[] pds = cd.getPolicyDescriptors();
                    for (int pdi = 0; pdi < pds.length; pdi++) {
                        PolicyDescriptor pd = pds[pdi];
                        pt.item(pd, pd.getName(), rdd.getName());
                    }
                }
            }
        }
    }

    private void displayPolicies(ResourceDomainDescriptor rdd) {
        assert rdd != null;

        PolicyTable pt = new PolicyTable();
        pt.header(rdd);

        // Lists every policy in the domain along with the name of its container's workload.
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        for (int cdi = 0; cdi < cds.length; cdi++) {
            PolicyDescriptor[] pds = cds[cdi].getPolicyDescriptors();
            for (int pdi = 0; pdi < pds.length; pdi++) {
                // Looks up the workload for each policy row; an empty name stands in when the
                // container has none.
                Workload wl = CliUtils.getWL(cds[cdi]);
                String wlName = (wl != null) ? wl.getName() : "";

                pt.item(pds[pdi], pds[pdi].getName(), wlName);
            }
        }
    }

    private void displayPolicy(ResourceDomainDescriptor[] samples,
            String policy) {

        // If the policy can no longer be found, nothing is printed for this pass.
        PolicyDescriptor pd = CliUtils.getPD(policy);
        if (null == pd) {
            return;
        }

        PolicyTable pt = new PolicyTable();
        pt.header(pd);

        for (int i = 0; samples != null && i < samples.length; i++) {
            if (samples[i] == null) {
                continue;
            }
            ResourceDomainDescriptor rdd = samples[i];
            ContainerDescriptor[] cds = rdd.getContainerDescriptors();
            for (int cdi = 0; cdi < cds.length; cdi++) {
                PolicyDescriptor[] pds = cds[cdi].getPolicyDescriptors();
                for (int pdi = 0; pdi < pds.length; pdi++) {
                    // Policies are matched by name, so every container in any sampled domain that
                    // uses the policy gets a row.
                    if (policy.equals(pds[pdi].getName())) {
                        Workload wl = CliUtils.getWL(cds[cdi]);
                        String wlName = (wl != null) ? wl.getName() : "";

                        pt.item(pds[pdi], rdd.getName(), wlName);
                    }
                }
            }
        }
    }

    private void displayRDs(ResourceDomainDescriptor[] samples) {
        ResourceTable rt = new ResourceTable();

        // Prints one summary row per sampled domain; null entries are skipped.
        rt.header(samples);
        rt.setSubCPU(fractionalCPU);
        for (int i = 0; samples != null && i < samples.length; i++) {
            if (samples[i] == null) {
                continue;
            }
            rt.item(samples[i], samples[i].getName());
        }
        rt.footer(samples);
    }

    /**
     * Returns true if any container within the given rdd is a Fractional CPU.
     * Returns false, otherwise.
     */
    static boolean hasSubCpuContainers(ResourceDomainDescriptor rdd) {
        // Scans the domain's containers, returning true at the first one whose type is sub-CPU.
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        for (int cdi = 0; cdi < cds.length; cdi++) {
            if (ContainerTypes.isSubCPU(cds[cdi].getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Display resource domain information
     */
    private void display() {

        ResourceDomainDescriptor[] samples = null;
        int displayCount = 0;
        int loopCount = 0;
        int timeoutCount = 0;

        // Without --count the loop runs until the process exits; errExit is used for fatal
        // conditions.
        while (!maxDisplayFlag || displayCount < maxDisplayCount) {
            // Every 'numIntervalStale' intervals re-verify that the remote
            // monitoring is still active.
            loopCount++;
            // Every third pass re-runs setup(), which restarts monitoring on the existing
            // connection, so a remote side that stopped sending data is started again.
            if (loopCount % numIntervalStale == 0) {
                String msg = setup();
                if (null != msg) {
                    System.out.println();
                    CliUtils.errExit(MessageKey.CLI_SETUP_MSG,
                            new Object[]{msg});
                }
            }

            try {
                // Returns true once update or shutdown has signalled since the last getLastSample;
                // timeoutCount counts only consecutive waits that ran out.
                if (coll.waitAvail(maxWait)) {
                    timeoutCount = 0;
                } else {
                    timeoutCount++;
                }
            } catch (InterruptedException e) {
                // do nothing
                continue;
            }

            // If timeout occurs, output a dot, and then on the 5th consecutive
            // timeout exit with an error.
            if (timeoutCount > 0) {
                System.out.print(".");
                // Five consecutive timeouts end the command; with maxWait at 45000 that is roughly
                // five times 47.5 seconds including the sleeps.
                if (timeoutCount >= 5) {
                    System.out.println();
                    CliUtils.errExit(MessageKey.CLI_DATA_TIMEOUT, null);
                }
            }

            // Sleep for 2.5 seconds so that all of the data is gathered.
            try {
                // The first callback wakes the wait; this pause lets the other domains' updates
                // arrive before the snapshot is taken.
                Thread.sleep(2500);
            } catch (InterruptedException e) {
            }

            // Sample counts are compared to detect domains that dropped out; for example, three
            // domains on the last pass and two now triggers a restart.
            int oldNumSamples = samples == null ? 0 : samples.length;
            samples = coll.getLastSample();
            int newNumSamples = samples == null ? 0 : samples.length;

            // If no data is returned, or there is fewer data returned than
            // last time, sleep a little longer and restart the monitoring.
            if (newNumSamples == 0 || newNumSamples < oldNumSamples) {
                try {
                    // Waits three sleep periods (7.5 seconds) before tearing down and restarting
                    // monitoring.
                    Thread.sleep(3 * 2500);
                } catch (InterruptedException e) {
                }
                tearDown();
                String msg = setup();
                if (msg != null) {
                    System.out.println();
                    CliUtils.errExit(MessageKey.CLI_SETUP_MSG,
                            new Object[]{msg});
                }
                // Resetting the counter makes the periodic re-check count from the fresh restart;
                // continue also leaves displayCount unchanged, so a restart does not use up
                // --count.
                loopCount = 0;
                continue;
            }

            // maxWait and the printed time are recomputed from the samples just fetched, so
            // interval changes on the remote side take effect on the next wait.
            long minRddInterval = Long.MAX_VALUE;
            long maxRddTimeStamp = 0L;

            fractionalCPU = false;

            // Calculate the maxWait time, and timeStamp
            for (int i = 0; i < samples.length; i++) {

                long rddInterval = samples[i].getInterval();
                long rddTimeStamp = samples[i].getTimeStamp();

                if (rddInterval < minRddInterval) {
                    minRddInterval = rddInterval;
                }

                if (rddTimeStamp > maxRddTimeStamp) {
                    maxRddTimeStamp = rddTimeStamp;
                }

                fractionalCPU = fractionalCPU || hasSubCpuContainers(samples[i]);
            }

            maxWait = ((long) numIntervalStale) * minRddInterval;

            System.out.println();

            // Prints the newest timestamp among the samples as the heading for this pass.
            System.out.println(Utils.getDate("EEE MMM dd H:mm:ss yyyy",
                    new Date(maxRddTimeStamp)));

            if (workloadFlag) {
                assert workloadName != null;
                Workload wl = CliUtils.getWL(workloadName);

                if (wl != null) {
                    if (viewPolicy) {
                        displayWkldPolicies(samples, wl);
                    } else {
                        displayWkldContainers(samples, wl);
                    }
                }
            } else if (policyFlag) {
                assert policyName != null;
                displayPolicy(samples, policyName);
            } else if (srdName != null) {
                assert samples.length == 1;
                assert srdName.equals(samples[0].getName());
                if (viewPolicy) {
                    displayPolicies(samples[0]);
                } else {
                    displayContainers(samples[0], showNesting);
                }
            } else {
                // Covers bare --srd and the default with no options.
                displayRDs(samples);
            }
            displayCount++;
        }

    }

    /**
     * Remote callback sink: update and shutdown are called from the remote side, while display()
     * calls waitAvail and getLastSample. All of them synchronize on this instance and share
     * samples and dataAvail.
     */
    public class CmdLineCollection extends GwlmUnicastRemoteObject implements
            DataCollection {
        /**
         * Maps each domain ID (a Long) to its latest SampleItem; TreeMap order makes getLastSample
         * return domains in ascending ID order.
         */
        private TreeMap samples;

        private class SampleItem {
            /**
             * Local receipt time from System.currentTimeMillis, used for staleness instead of the
             * domain's own timestamp.
             */
            protected long observerTimeStamp;

            protected ResourceDomainDescriptor rdd;

            protected SampleItem(ResourceDomainDescriptor rdd, long time) {
                this.rdd = rdd;
                observerTimeStamp = time;
            }
        }

        /**
         * Set by update or shutdown, cleared by getLastSample; it tells waitAvail whether anything
         * arrived since the last fetch.
         */
        private boolean dataAvail = false;

        public CmdLineCollection() throws RemoteException {
            super();
            samples = new TreeMap();
        }

        /**
         * Waits for some resource domain data or a given amount of time.
         * 
         * @param timeout
         *            - the maximum allowable time to wait for data.
         * @return returns true if data is available (this method returns after
         *         some data becomes available); otherwise, the data is not
         *         available (the given time expired before data was available)
         */
        public synchronized boolean waitAvail(long timeout)
                throws InterruptedException {
            // Blocks only when nothing has arrived since the last fetch; wait can also end on the
            // timeout or a spurious wakeup, so the returned flag is what counts.
            if (!dataAvail) {
                wait(timeout);
            }
            return dataAvail;
        }

        /**
         * Implement the DataCollection interface
         */
        public synchronized void update(ResourceDomainDescriptor[] rdds) {
            long now = System.currentTimeMillis();

            assert rdds.length > 0;
            // Only the last descriptor in the array is used as the domain's sample.
            ResourceDomainDescriptor rdd = rdds[rdds.length - 1];

            // Output the failure and exception
            if (rdd.getFailure() != null) {
                System.err.println(UiUtils.getMessage(rdd.getFailure()));
                return;
            }

            // Replaces any earlier sample for the same domain ID and records when it arrived.
            samples.put(new Long(rdd.getID()), new SampleItem(rdd, now));
            dataAvail = true;
            notifyAll();
        }

        public synchronized void shutdown(ResourceDomainDescriptor rdd) {
            // Removing the domain and waking the waiter lets display() see fewer samples, which
            // triggers its restart path.
            samples.remove(new Long(rdd.getID()));
            dataAvail = true;
            notifyAll();
        }

        /**
         * Drops stale samples, then returns the most recent sample of each
         * remaining resource domain.
         */
        public synchronized ResourceDomainDescriptor[] getLastSample() {
            // Cleared before the snapshot so the next waitAvail blocks until a new callback
            // arrives.
            dataAvail = false;

            // Stale domains are dropped first, so they are not returned and the count can fall.
            removeStale();

            Collection sampleValues = samples.values();
            SampleItem[] items = (SampleItem[]) sampleValues
                    .toArray(new SampleItem[sampleValues.size()]);

            ResourceDomainDescriptor[] rdds = new ResourceDomainDescriptor[items.length];

            for (int i = 0; i < items.length; i++) {
                rdds[i] = items[i].rdd;
            }
            return rdds;
        }

        /**
         * Drops any sample older than numIntervalStale of its own intervals and asks nodeMgrs to
         * restart that domain. For an interval of 15000, a sample received 50000 ms ago exceeds
         * 45000 and is removed. Removal goes through the iterator so the map is changed while it
         * is being walked.
         */
        private synchronized void removeStale() {
            long now = System.currentTimeMillis();

            for (Iterator iter = samples.values().iterator(); iter.hasNext();) {
                SampleItem item = (SampleItem) iter.next();
                ResourceDomainDescriptor rdd = item.rdd;

                if (rdd != null
                        && (now - item.observerTimeStamp) > (rdd.getInterval() * numIntervalStale)) {

                    if (nodeMgrs != null) {
                        nodeMgrs.restart(rdd);
                    }

                    Log.fine("Monitor dropping stale RDD " + rdd.getName());
                    iter.remove();
                }
            }
        }

    }

}
