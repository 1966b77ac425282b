/*
 * Implements the command-line "discover" command. The constructor parses argv with Getopt into a
 * host list, an optional output file, container types and flags, and setup reports whether that
 * file can be written. execute runs Discovery on the hosts, prints container diagnostics and picks
 * a default Utilization policy. It then turns each group of containers into a resource domain
 * descriptor through createDiscoveredRdd, which gathers workloads and descriptors in the shared
 * vectors wlVec and rddVec. Finally it can print the discovered tree and write all workloads and
 * descriptors as XML. The constructor must have filled hosts and cdTypes, and execute must set
 * defaultPD, before any descriptor is built.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.cms.Discovery;
import com.hp.gwlm.common.CdUtils;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.Diagnostic;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.repository.XMLConfigData;
import com.hp.gwlm.repository.XMLEncoder;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;
import com.hp.gwlm.util.WritableFile;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;

class DiscoCmd implements Cmd {

    /**
     * Positional arguments after the command name, each resolved through CliUtils.lookupHost;
     * stays null when no host is given.
     */
    private String[] hosts = null;

    /**
     * Value of --file; null means execute writes no XML. A second --file marks a usage error, but
     * the last value is still kept.
     */
    private String filename = null;

    /**
     * Container type names. In nested mode there is one entry per host, matched by position.
     * Otherwise it is a set of types, or all five when no --type was given.
     */
    private Vector cdTypes = new Vector();

    private boolean helpFlag = false;

    private boolean hierarchyFlag = false;

    private boolean verboseFlag = false;

    /**
     * Set by any --type option, even one whose value is rejected; execute then reports types that
     * found no containers.
     */
    private boolean typeFlag = false;


    /**
     * Every descriptor built by createDiscoveredRdd; its current size also gives the next negative
     * id for a new descriptor.
     */
    private Vector rddVec = new Vector();

    /**
     * Workloads gathered across all descriptors; new ones get ids -2, -3 and so on from the
     * vector's size at the time they are added.
     */
    private Vector wlVec = new Vector();

    /**
     * Set when a container carries a workload id but CliUtils.getWL returns no workload; execute
     * then prints a warning.
     */
    private boolean managedWorkloadError = false;


    /**
     * Timestamp reset at the start of execute and passed both to container id assignment and to
     * each descriptor.
     */
    private long time = System.currentTimeMillis();

    private PolicyDescriptor defaultPD = null; // first Utilization PD in default PD list

    // cmd line messages

    private static final String CMDNAME = "discover";

    protected static final String HIERARCHY_OPT = "nested";

    protected static final String VERBOSE_OPT = "verbose";

    private static final String SYNTAX1 = "discover [--file=<name>] "
            + "[--type={fss|pset|vpar|npar|hpvm}] [--verbose]" + NL
            + "       <host1> [<host2> [...<hostN>]]";

    private static final String SYNTAX2 = "discover [--file=<name>] "
            + "--nested --type={fss|pset|vpar|npar|hpvm} [--verbose]" + NL
            + "       <host1> [<host2> [...<hostN>]]";

    private static final String SYNTAX3 = "discover [--file=<name>] "
            + "--nested --type={fss|pset|vpar|npar|hpvm}" + NL
            + " [--type={fss|pset|vpar|npar|hpvm"
            + "}"
            + " [...--type={fss|pset|vpar|npar|hpvm"
            + "}]]"
            + " [--"
            + "verbose"
            + "]"
            + NL
            + "       <host1> [<host2> [...<hostN>]]";

    /**
     * Shows all three alternative forms only when nested partitions are enabled; otherwise the
     * syntax has no --nested form.
     */
    private static final String SYNTAX = (UiUtils.isNestedPartitionsEnabled()) ? 
        SYNTAX1 + NL + "OR" + NL + SYNTAX2 + NL + "OR" + NL + SYNTAX3 : SYNTAX1;

    static final String USAGEMSG = Utils.getMessageText(
        MessageKey.CLI_USAGE, new Object[] { SYNTAX });

    /**
     * The --nested help line appears under the same enablement check that decides whether the
     * option is registered.
     */
    private static final String HELPMSG = USAGEMSG
            + NL
            + NL
            + "  --file=<name>                 "
            + Utils.getMessageText(MessageKey.CLI_HELP_DISCO_FILE, null)
            + NL
            + "  --type=fss                    "
            + Utils.getMessageText(MessageKey.CLI_HELP_DISCO_TYPE,
                new Object[] { "fss" })
            + NL
            + "  --type=pset                   "
            + Utils.getMessageText(MessageKey.CLI_HELP_DISCO_TYPE,
                new Object[] { "pset" })
            + NL
            + "  --type=vpar                   "
            + Utils.getMessageText(MessageKey.CLI_HELP_DISCO_TYPE,
                new Object[] { "vpar" })
            + NL
            + "  --type=npar                   "
            + Utils.getMessageText(MessageKey.CLI_HELP_DISCO_TYPE,
                new Object[] { "npar" })
            + NL
            + "  --type=hpvm                   "
            + Utils.getMessageText(MessageKey.CLI_HELP_DISCO_TYPE,
                new Object[] { "hpvm" })
            + NL
            + "  --verbose                     "
            + Utils.getMessageText(MessageKey.CLI_HELP_DISCO_VERBOSE, null)
            + NL
            + ((UiUtils.isNestedPartitionsEnabled()) ? 
               "  --nested                      "
                + Utils.getMessageText(MessageKey.CLI_HELP_DISCO_NESTED, null)
                + NL : "")
            + "  <host>                        "
            + Utils.getMessageText(MessageKey.CLI_HELP_DISCO_HOST, null);

    /**
     * Maps the argument through CliUtils.argToContainerType and accepts the result only if it is
     * one of the five listed types. A null argument, an unmapped one, or a mapped type outside the
     * list all give null.
     */
    protected static String validateContainerTypeArg(String arg) {

        String[] validateContainerTypes = { "fss", "pset", "vpar", "npar",
                "hpvm" };

        if (arg != null) {
            String type = CliUtils.argToContainerType(arg);
            if (type != null) {
                for (int i = 0; i < validateContainerTypes.length; i++) {
                    if (type.equals(validateContainerTypes[i])) {
                        return type;
                    }
                }
            }
        }
        return null;
    }

    public DiscoCmd(String[] argv) throws GwlmException {

        // Option codes are small integers, so they cannot collide with the character code of 'h'
        // that --help returns.
        final int optFile = 1, optTYPE = 2, optHier = 3, optVerbose = 4;

        LongOpt[] longopts;

        // --nested is registered only when nested partitions are enabled; otherwise Getopt treats
        // it as unknown and the default case flags an error.
        if (UiUtils.isNestedPartitionsEnabled()) {
            longopts = new LongOpt[] {
                //@formatter:off
                new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
                new LongOpt("file", LongOpt.REQUIRED_ARGUMENT, null, optFile),
                new LongOpt(HIERARCHY_OPT, LongOpt.NO_ARGUMENT, null, optHier),
                new LongOpt(VERBOSE_OPT, LongOpt.NO_ARGUMENT, null, optVerbose),
                new LongOpt("type", LongOpt.REQUIRED_ARGUMENT, null, optTYPE)
                //@formatter:on
            };
        } else {
            longopts = new LongOpt[] {
                //@formatter:off
                new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
                new LongOpt("file", LongOpt.REQUIRED_ARGUMENT, null, optFile),
                new LongOpt(VERBOSE_OPT, LongOpt.NO_ARGUMENT, null, optVerbose),
                new LongOpt("type", LongOpt.REQUIRED_ARGUMENT, null, optTYPE)
                //@formatter:on
            };
        }

        // The short option string "h" makes -h equivalent to --help.
        Getopt g = new Getopt(CMDNAME, argv, "h", longopts);

        int c;
        boolean error = false;
        while ((c = g.getopt()) != -1) {
            switch (c) {
            case 'h':
                helpFlag = true;
                break;
            case optFile:
                // A repeated --file is an error, yet the assignment below still replaces the
                // earlier name.
                if (filename != null) {
                    error = true;
                }
                filename = g.getOptarg();
                break;
            case optHier:
                hierarchyFlag = true;
                break;
            case optVerbose:
                verboseFlag = true;
                break;
            case optTYPE:
                typeFlag = true;
                // A rejected value prints the expected choices and marks an error, but typeFlag
                // stays set.
                String type = validateContainerTypeArg(g.getOptarg());
                if (type != null) {
                    cdTypes.add(type);
                } else {
                    // getLongind gives the index of the matched entry in longopts, so the message
                    // names the option exactly as it was defined.
                    String opt = longopts[g.getLongind()].getName();
                    System.err
                            .println(CMDNAME
                                    + ": "
                                    + Utils
                                            .getMessageText(MessageKey.CLI_OPT_EXPECTS_OR,
                                                    new Object[] { "--" + opt,
                                                            "'fss', 'pset', 'vpar', 'npar'",
                                                            "'hpvm'" }));
                    error = true;
                }
                break;
            default:
                error = true;
                break;
            }
        }

        // getOptind points at the first non-option argument, which must be the command name
        // itself. Every argument after it is taken as a host.
        int i = g.getOptind();

        assert argv[i].equals(CMDNAME);
        i++;

        if (i < argv.length) {
            hosts = new String[argv.length - i];
            for (int j = 0; i < argv.length; i++, j++) {
                hosts[j] = CliUtils.lookupHost(argv[i]);
            }
        } else {
            error = true;
        }

        // With --help, usage errors are ignored so that execute can print help; in that case hosts
        // may be null.
        if (error && !helpFlag) {
            System.err.println(USAGEMSG);
            throw new GwlmException(MessageKey.CLI_USAGE,
                    new Object[] { SYNTAX });
        }

        // Nested mode pairs types with hosts by position. For example, --type=vpar with three
        // hosts becomes [vpar, vpar, vpar]. Two types with three hosts, or no --type at all (size
        // 0), fail the length check below.
        if (hierarchyFlag && !helpFlag) {
            if (cdTypes.size() == 1) {
                String type = (String) cdTypes.get(0);
                while (cdTypes.size() < hosts.length) {
                    cdTypes.add(type);
                }
            }

            // Length of cdTypes array must equal length
            // of hosts array

            if (cdTypes.size() != hosts.length) {
                System.err.println(USAGEMSG);
                throw new GwlmException(MessageKey.CLI_USAGE,
                        new Object[] { SYNTAX });

            }
        } else if (!typeFlag) {
            // Without --type, every supported container type is discovered.
            cdTypes.add("fss");
            cdTypes.add("pset");
            cdTypes.add("vpar");
            cdTypes.add("npar");
            cdTypes.add("hpvm");
        } else {
            // Remove duplicate container types...
            cdTypes = new Vector(new HashSet(cdTypes));
        }
    }

    /**
     * Returns null when no file was requested or the file is writable; otherwise returns
     * WritableFile's explanation message.
     */
    public String setup() {
        if (filename != null) {
            WritableFile wf = new WritableFile(filename);
            if (!wf.isWritable()) {
                return wf.getMessage();
            }
        }
        return null;
    }

    /**
     * Linear search by compareTo equality. It returns the instance already stored in wlVec, so
     * callers link containers to that shared object rather than to a duplicate.
     */
    private Workload contains(Workload w) {

        Iterator it = wlVec.iterator();

        while (it.hasNext()) {
            Workload wl = (Workload) it.next();
            if (w.compareTo(wl) == 0) {
                return wl;
            }
        }

        return null;
    }

    /**
     * Builds one descriptor for a group of containers, adds it to rddVec and returns it. It links
     * unowned containers to workloads, chooses a name and id, prints a summary to out when out is
     * non-null, sets the interval and attaches ancestors when needed.
     */
    public ResourceDomainDescriptor createDiscoveredRdd(
            MultiwayTree[] trees, ContainerDescriptor[] cds, PrintStream out) {

        // If exactly one deployed descriptor matches these containers, its name and id are reused
        // so the output lines up with the existing deployment.
        ResourceDomainDescriptor[] matchSRDs = UiUtils.matchDeployedRDD(cds);

        int numMatch = (matchSRDs == null) ? 0 : matchSRDs.length;

        // Container ids are assigned before any linking or printing, all using the same run
        // timestamp.
        UiUtils.addContainerIds(cds, time);

        String defaultName = null;

        for (int cdi = 0; cdi < cds.length; cdi++) {
            ContainerDescriptor cd = cds[cdi];

            // if the container has no workload, link it to a new
            // (or already collected) workload with the default
            // policy attached...

            if (cd.getWkldID() < 0) {
                Workload wl = new Workload(UiUtils.getWkldName(cd));
                Workload existingWkld = contains(wl);
                if (existingWkld == null) {
                    // Ids are derived from the vector size: the first new workload gets -2 and the
                    // next gets -3. The default policy is attached only when the workload is first
                    // created.
                    wl.assignID(-2 - wlVec.size());
                    wl.attachPolicy(defaultPD);
                    wlVec.add(wl);
                    existingWkld = wl;
                }
                cd.link(existingWkld);
            }

            // The first container's host name is kept as a fallback used to name descriptors in
            // nested or single-type discovery.
            if (defaultName == null) {
                defaultName = cd.getHostName();
            }
        }

        String rdName;
        long rdId;

        if (numMatch == 1) {
            rdName = matchSRDs[0].getName();
            rdId = matchSRDs[0].getID();
        } else {
            // Flat discovery across several types names the descriptor from the trees and
            // containers; nested or single-type discovery names it after the first host.
            if (!hierarchyFlag && cdTypes.size() != 1) {
                rdName = UiUtils.getSRDName(trees, cds);
            } else {
                rdName = UiUtils.getSRDName(defaultName);
            }

            // Unmatched descriptors get ids counting down from -2. The value stays unique because
            // rddVec grows at the add below each time this method runs.
            rdId = -2 - rddVec.size();
        }

        // Print out descriptor details

        if (out != null) {
            out.println("SRD: " + rdName);
        }

        // Becomes true as soon as any collected workload's policy uses TiCAP. It decides whether
        // ancestor descriptors are needed and is passed on when they are attached.
        boolean wlUsesTicap = false;

        for (int cdi = 0; cdi < cds.length; cdi++) {
            ContainerDescriptor cd = cds[cdi];

            String wlName;
            // Containers with a non-negative workload id have their workload looked up and
            // collected once. A workload with no policies gets the default policy.
            if (cd.getWkldID() >= 0) {
                Workload wl = CliUtils.getWL(cd);
                if (wl != null) {
                    wlName = wl.getName();
                    Workload existingWkld = contains(wl);
                    if (existingWkld == null) {
                        if (wl.getPolicyDescriptors().length == 0) {
                            wl.attachPolicy(defaultPD);
                        }
                        wlVec.add(wl);
                    }

                    if (!wlUsesTicap) {
                        wlUsesTicap = Workload.isTicapUsedByPolicy(wl);
                    }
                } else {
                    // "??" in the listing marks a container whose workload could not be resolved.
                    wlName = "??";
                    managedWorkloadError = true;
                }
            } else {
                wlName = "--";
            }

            // Only the CPU entry of the container size is shown, formatted with the pattern for
            // this container type.
            if (out != null) {
                // assumes all RDs have 1 RT.
                String size = Utils.customFormat(UiUtils
                        .getResourceFormatPattern(cd.getType()), cd.getSize()
                        .get("CPU"));

                out.println("  " + cd.getType() + ": "
                        + UiUtils.getShortHostName(cd.getName()) + "\thost: "
                        + UiUtils.getShortHostName(cd.getHostName())
                        + "\tCores: " + size + "\tworkload: " + wlName);
            }
        }

        ResourceDomainDescriptor rdd = new ResourceDomainDescriptor(rdId,
                rdName, cds, time);

        // Setting this system property skips interval analysis, so the descriptor keeps the
        // interval it was constructed with.
        if (System.getProperty("com.hp.gwlm.cms.forceDiscoDefaultInterval")
                == null) {
            UiUtils.IntervalAnalyzer ia = new UiUtils.IntervalAnalyzer(trees,
                    cds);
            rdd.setInterval(ia.getResourceInterval());
        }

        // The descriptor is recorded before ancestor lookup, so a failure there only prints a
        // message and the descriptor is still kept and returned.
        rddVec.add(rdd);
        if (rdd.needsAncestors(wlUsesTicap)) {

            try {
                UiUtils.attachAncestorDescriptors(trees, rdd, wlUsesTicap);
            } catch (Exception e) {
                if (out != null) {
                    out.println("Exception: " + UiUtils.getMessage(e)
                            + " trying to find ancestors");
                }
            }
        }

        return rdd;
    }

    /**
     * Builds one listing line: the type and native id, plus the host in brackets for vpar, os and
     * hpvmhost containers. Every type except complex also gets CPU minimum/size/maximum and any
     * iCAP, TiCAP, Stopped or Managed flags, each part prefixed by sep.
     */
    private static String formatDescendantData(ContainerDescriptor cd,
            String sep) {
        String type = cd.getType();
        String cpusStr = "";
        String detailStr = "";
        String hostStr = "";

        if (type.equals("vpar")
                || type.equals("os")
                || type.equals("hpvmhost")) {
            hostStr = " [" + cd.getHostName() + "]";
        }

        String idStr = type + " " + cd.getNativeId() + hostStr;

        if (!type.equals("complex")) {

            double mn = cd.getMinimum().get("CPU");
            double mx = cd.getMaximum().get("CPU");
            double sz = cd.getSize().get("CPU");

            String minStr = Utils.customFormat(UiUtils
                    .getResourceFormatPattern(type), mn);
            String maxStr = Utils.customFormat(UiUtils
                    .getResourceFormatPattern(type), mx);
            String sizeStr = Utils.customFormat(UiUtils
                    .getResourceFormatPattern(type), sz);
            cpusStr = sep + "Min/Size/Max: " + minStr + "/" + sizeStr
                    + "/" + maxStr;

            if (cd.isIcapSupported()) {
                detailStr = detailStr + sep + "iCAP";
            }
            if (cd.isTicapSupported()) {
                detailStr = detailStr + sep + "TiCAP";
            }
            if (cd.isStopped()) {
                detailStr = detailStr + sep + "Stopped";
            }
            if (cd.isManaged()) {
                detailStr = detailStr + sep + "Managed";
            }
        }
        return idStr + cpusStr + detailStr;
    }

    /**
     * Prints a heading and then walks the whole tree, printing one indented line per container
     * through formatDescendantData.
     */
    public static void printDiscoveryTree(MultiwayTree[] tree,
            String sepStr, String indentStr, PrintStream out) {

        // A visitor that ignores workload lookup failures, hides mrg containers and prints each
        // row instead of storing it.
        class PrintVisitor extends UiUtils.DisplayContainersVisitor {

            private PrintStream out = null;

            private String sepStr;

            PrintVisitor(String sepStr, String indentStr, PrintStream out) {
                super(true, indentStr, 0);
                this.out = out;
                this.sepStr = sepStr;
                // indentStr is not declared in this class, so this assigns the field inherited
                // from the superclass.
                this.indentStr = indentStr;
            }

            @Override
            protected boolean getWkldExceptionHandler(Exception ex) {
                return false;
            }

            @Override
            protected void addRow(int currentRow, ContainerDescriptor cd,
                    PolicyDescriptor pd, Workload wkld, String indent) {

                out.println(indent + formatDescendantData(cd, sepStr));
            }

            @Override
            protected boolean show(String type) {
                return !type.equals("mrg");
            }

            @Override
            protected boolean getWkldFails(ContainerDescriptor cd) {
                return false;
            }
        }

        PrintVisitor myVisitor = new PrintVisitor(sepStr, indentStr, out);

        out.println();
        out.println("Discovered compartments: ");
        out.println();

        UiUtils.visitCdTree(tree, myVisitor);
    }

    /**
     * Prints every diagnostic attached to each container in the trees to output, prefixed with its
     * level and host name.
     */
    void printDiscoveryDiagnostics(MultiwayTree[] tree, final PrintStream output) {
        class DiagnosticPrintVisitor implements UiUtils.CdTreeVisitor {
            private PrintStream out;

            DiagnosticPrintVisitor(final PrintStream output) {
                this.out = output;
            }

            public boolean visitCD(final ContainerDescriptor cd) {
                Collection diagnostics = cd.getDiagnostics();
                if (diagnostics != null) {
                    Iterator i = diagnostics.iterator();
                    while (i.hasNext()) {
                        Diagnostic d = (Diagnostic) i.next();
                        if (shouldPrintDiagnostic(d)) {
                            out.println(d.getLevel() + ": " + d.getHostname() + ": " + d.getMessage(Locale.getDefault()));
                        }
                    }
                }
                return false;
            }

            /**
             * In verbose mode every diagnostic is printed. Otherwise only levels above INFO are
             * printed, such as WARNING (900) against INFO's 800, so INFO and finer levels are
             * hidden.
             */
            private boolean shouldPrintDiagnostic(Diagnostic d) {
                if (verboseFlag) {
                    return true;
                }
                if (d.getLevel().intValue() > Level.INFO.intValue()) {
                    return true;
                }
                return false;
            }
        }

        DiagnosticPrintVisitor dpv = new DiagnosticPrintVisitor(output);
        UiUtils.visitCdTree(tree, dpv);
    }

    public void execute() {
        if (helpFlag) {
            System.out.println(HELPMSG);
            return;
        }

        // The timestamp is refreshed so that the ids and descriptors from this run share the time
        // execute started.
        time = System.currentTimeMillis();

        MultiwayTree[] discoTrees = null;
        try {
            // CliUtils.errExit is expected not to return here; if it did, the code below would run
            // with discoTrees still null.
            discoTrees = new Discovery(hosts).get();
        } catch (Exception e) {
            CliUtils.errExit(MessageKey.CLI_DISCO_ERR, new Object[] { UiUtils
                    .getMessage(e) });
        }

        printDiscoveryDiagnostics(discoTrees, System.err);

        // The first default policy of type Utilization becomes the policy for new or policy-less
        // workloads; it stays null if no default has that type.
        defaultPD = null;

        PolicyDescriptor[] pds = PDFactory.getDefaults();
        for (int i = 0; i < pds.length; i++) {
            if ("Utilization".equals(pds[i]
                    .getType())) {
                defaultPD = pds[i];
                break;
            }
        }

        Iterator iter = null;

        // Nested mode builds at most one descriptor per discovered tree, passing each tree alone
        // as a one-element array.
        if (hierarchyFlag) {

            MultiwayTree[] trees = new MultiwayTree[] { null };

            for (int rdi = 0; rdi < discoTrees.length; rdi++) {
                trees[0] = discoTrees[rdi];

                String[] types = new String[cdTypes.size()];

                // The placeholder inner array is replaced immediately by the result of
                // findContainersToManage.
                ContainerDescriptor[][] manageCds = new ContainerDescriptor[][] { { null } };

                // Containers are selected by pairing each host with its type from cdTypes.
                manageCds[0] = UiUtils.findContainersToManage(trees, hosts,
                        (String[]) cdTypes.toArray(types));

                if (manageCds[0].length > 0) {

                    // Related containers are grouped as siblings, fss0 entries are hidden, and the
                    // groups are flattened back into a single array for one descriptor.
                    ContainerDescriptor[][] cds = CdUtils
                            .findSiblingCds(manageCds[0]);

                    // Remove fss0 CDs from the cds array

                    UiUtils.hideFSS0(cds);

                    createDiscoveredRdd(trees, CdUtils.combineCdArrays(cds),
                            System.out);
                }
            }

            // An empty rddVec after the loop means no tree yielded containers to manage.
            if (rddVec.size() == 0) {
                System.out.println(Utils.getMessageText(MessageKey.CLI_DISCO_NO_NESTED_CONTAINER,
                    null));
            }
        } else {
            // Flat mode goes through the types one at a time; each group of containers found for a
            // type becomes its own descriptor.
            iter = cdTypes.iterator();
            while ((iter != null) && iter.hasNext()) {
                String cdType = (String) iter.next();

                ContainerDescriptor[][] cds = UiUtils.getCommuneContainers(
                        discoTrees, cdType);

                if (cds.length > 0) {
                    // fss0 containers are hidden only for the fss type.
                    if (cdType.equals("fss")) {
                        // Remove fss0 CDs from the cds array

                        UiUtils.hideFSS0(cds);
                    }

                    for (int rdi = 0; rdi < cds.length; rdi++) {
                        createDiscoveredRdd(discoTrees, cds[rdi], System.out);
                    }
                } else {
                    // A type with no containers is reported only when the user named types
                    // explicitly, not when all five are tried by default.
                    if (typeFlag) {
                        System.out.println(Utils.getMessageText(MessageKey.CLI_DISCO_NO_CONTAINER_FOR_TYPE,
                            new Object[] { cdType }));
                    }
                }
            }
        }
        // The full tree is printed after the descriptor summaries.
        if (verboseFlag) {
            printDiscoveryTree(discoTrees, "  ", "   ", System.out);
        }

        if (managedWorkloadError) {
            System.err
                    .println(Utils.getMessageText(MessageKey.WARNING, null)
                            + ": "
                            + Utils.getMessageText(
                                    MessageKey.CLI_UNKNOWN_MANAGED_WKLD, null));
        }

        // The collected workloads and descriptors are copied into arrays; the XML holds exactly
        // what this run gathered.
        Workload[] wls = (Workload[]) wlVec.toArray(new Workload[wlVec.size()]);
        ResourceDomainDescriptor[] rdds = (ResourceDomainDescriptor[]) rddVec
                .toArray(new ResourceDomainDescriptor[rddVec.size()]);

        // XML is written only when --file was given. Any failure while building or writing it
        // exits through errExit with the save-error message.
        if (filename != null) {
            try {
                XMLConfigData defs = new XMLConfigData(
                        null, wls, rdds);
                XMLEncoder encoder = new XMLEncoder(filename);
                encoder.writeObject(defs);
            } catch (Exception e) {
                CliUtils.errExit(MessageKey.CLI_DISCO_SAVE_ERR, new Object[] { UiUtils
                        .getMessage(e) });
            }
        }
    }
}
