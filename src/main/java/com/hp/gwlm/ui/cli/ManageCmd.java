/*
 * Implements the CLI command that puts a workload under management by tying it to a discovered
 * container on a host. The constructor parses and checks argv with Getopt, stores the host,
 * container type, workload name, optional id and flags in fields, and throws a usage exception
 * when the input is invalid, unless help was asked for. execute takes a config lock, looks up the
 * workload, discovers containers on the host, chooses one, and checks it against the workload and
 * its resource domain. It then links the workload to the container, saves the workload and the
 * domain with the lock id, and finally unlocks. setup does nothing and returns null.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.cms.Discovery;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

/**
 Command to designate a ResourceContainer to be managed.
 **/

class ManageCmd implements Cmd {
    /**
     * The option fields are set only by the constructor; null means the option was not given, and
     * execute reads them afterwards.
     */
    private String hostname = null;
    private String cdtype = null;
    private String wkldname = null;
    private String hpvmid = null;
    /**
     * When set, the warnings returned on unlock at the end of execute are not printed.
     */
    private boolean muteWarn = false;
    /**
     * Makes the constructor skip the usage exception and makes execute print the help text and do
     * nothing else.
     */
    private boolean helpFlag = false;

    private static final String CMDNAME = "manage";
    protected static final String ID_OPT = "id";
    private static final String SYNTAX1 = CMDNAME
        + " --host=<host> --type={fss|pset|vpar|npar}" + NL
        + "       --workload=<name> [--mute]";
    private static final String SYNTAX2 = CMDNAME
        + " --host=<host> --type=hpvm" + NL
        + "       --workload=<name> [--mute]" + NL
        + "       [--" + ID_OPT + "=<name or guid>]";
    private static final String SYNTAX = SYNTAX1 + NL + "OR"
        + NL + SYNTAX2;
    static final String USAGEMSG =
        Utils.getMessageText(MessageKey.CLI_USAGE, new Object[] {SYNTAX});

    private static final String HELPMSG = USAGEMSG
        + NL + NL
        + "  --host=<host>                 "
	+ Utils.getMessageText(MessageKey.CLI_HELP_MANAGE_HOST, null)
	+ NL
        + "  --type=fss                    "
	+ Utils.getMessageText(MessageKey.CLI_HELP_MANAGE_TYPE,
			       new Object[]{"fss group"}) + NL
        + "  --type=pset                   "
	+ Utils.getMessageText(MessageKey.CLI_HELP_MANAGE_TYPE,
			       new Object[]{"pset"}) + NL
        + "  --type=vpar                   "
	+ Utils.getMessageText(MessageKey.CLI_HELP_MANAGE_TYPE,
			       new Object[]{"vpar"}) + NL
        + "  --type=npar                   "
	+ Utils.getMessageText(MessageKey.CLI_HELP_MANAGE_TYPE,
			       new Object[]{"npar"}) + NL
        + "  --type=hpvm                   "
	+ Utils.getMessageText(MessageKey.CLI_HELP_MANAGE_TYPE,
			       new Object[]{"hpvm"}) + NL
        + "  --workload=<name>             "
	+ Utils.getMessageText(MessageKey.CLI_HELP_MANAGE_WKLD, null)
	+ NL
        + "  --mute                        "
	+ Utils.getMessageText(MessageKey.CLI_HELP_IMPORT_MUTE, null)
	+ NL
        + "  --id=<name or guid>           "
	+ Utils.getMessageText(MessageKey.CLI_HELP_MANAGE_HPVM, null);

    /**
       @throws GwlmException if any of the required options
       (<code>host</code>, <code>type</code> and <code>workload</code>)
       is null, both the HPVM-specific options and non-HPVM options exist,
       invalid type parameter has been passed, or any unrecognized option
       has been found.
    **/
    public ManageCmd(String[] argv) throws GwlmException {
	// Getopt returns these values when the long option matches; they are distinct from 'h' and
	// from the value returned for unknown options, which falls to the default case.
	final int optHOST = 1;
	final int optTYPE = 2;
	final int optWKLD = 3;
	final int optMUTE = 4;
	final int optID   = 5;

	LongOpt[] longopts = {
	    new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
	    new LongOpt("host", LongOpt.REQUIRED_ARGUMENT, null, optHOST),
	    new LongOpt("type", LongOpt.REQUIRED_ARGUMENT, null, optTYPE),
	    new LongOpt("workload", LongOpt.REQUIRED_ARGUMENT, null, optWKLD),
	    new LongOpt("mute", LongOpt.NO_ARGUMENT, null, optMUTE),
	    new LongOpt(ID_OPT, LongOpt.REQUIRED_ARGUMENT, null, optID)
        };

	Getopt g = new Getopt(CMDNAME, argv, "h", longopts);
          
	int c;
	boolean error = false;

	while ((c = g.getopt()) != -1) {
	    switch (c) {
	    case optHOST:
		// A repeated option is an error rather than replacing the earlier value; the same holds
		// for type, workload and id.
		if (hostname != null)
		    error = true;
		else
		    hostname = g.getOptarg();
		break;
	    case optTYPE:
		if (cdtype != null)
		    error = true;
		else {
		    // A null result means the type word was not recognised; getLongind indexes longopts at
		    // the option just matched, so the message names --type.
		    cdtype = CliUtils.argToContainerType(g.getOptarg());
		    if (cdtype == null) {
			String opt = longopts[g.getLongind()].getName();
			System.err.println(CMDNAME + ": "
					   + Utils.getMessageText(MessageKey.CLI_OPT_EXPECTS_OR,
								  new Object[] {"--" + opt,
								  "'fss', 'pset', 'vpar', 'npar'",
								  "'hpvm'"}));
			error = true;
		    }
		}
		break;
	    case optWKLD:
		if (wkldname != null)
		    error = true;
		else
		    wkldname = g.getOptarg();
		break;
	    case optMUTE:
		muteWarn = true;
		break;
	    case optID:
		if (hpvmid != null)
		    error = true;
		else
		    hpvmid = g.getOptarg();
		break;
	    case 'h':
		helpFlag = true;
		break;
	    default:
		error = true;
	    }
	}

	// The required options are checked only after all options are read; --id is accepted only when
	// the type is hpvm.
	if (null == hostname || null == cdtype || null == wkldname)
	    error = true;
	else {
	    if (!cdtype.equals("hpvm")) {
		// non-HPVM scenario, make sure the guid hasn't been specified
		if (null != hpvmid)
		    error = true;
	    }
	}

	assert argv[g.getOptind()].equals(CMDNAME);
	// Exactly one non-option argument, the command name, may remain; with four arguments and
	// optind 3 the count is 4 - (3 + 1) = 0, and any extra word makes it positive.
	if (0 != (argv.length - (g.getOptind() + 1)))
	    error = true;

	// --help suppresses every parse error, so the command can be built even with required options
	// missing.
	if (error && !helpFlag) {
	    System.err.println(USAGEMSG);
	    throw new GwlmException(MessageKey.CLI_USAGE,
				    new Object[] {SYNTAX});
	}

	// The host name is resolved only after validation, and execute uses the resolved value
	// throughout.
	hostname = CliUtils.lookupHost(hostname);
    }

    public String setup() {
	return null;
    }

    public void execute() {
	if (helpFlag) {
	    System.out.println(HELPMSG);
	    return;
	}

	// The returned lock id is passed to every errExit and save call and is released by
	// unlockConfig at the end.
	long sid = CliUtils.lockConfig("CLI manage " + wkldname);

	Workload workload = CliUtils.getWL(wkldname);
	if (null == workload) {
	    failMsg();
	    CliUtils.errExit(MessageKey.CLI_LOOKUP_ERR,
			     new Object[] {"workload", wkldname}, sid);
	}
        
	// A domain found for the workload means it is already managed, so the command refuses it.
	ResourceDomainDescriptor rdd = CliUtils.findRDD(workload);
	if (rdd != null) {
	    failMsg();
	    CliUtils.errExit(MessageKey.CLI_WKLD_ALREADY_MANAGED,
			     new Object[] {wkldname, rdd.getName()}, sid);
	}

	MultiwayTree[] discoTrees = null;
	try {
	    // Get the discovered containers
	    discoTrees = (new Discovery(new String[] {hostname})).get();
	} catch (Exception e) {
	    failMsg();
	    CliUtils.errExit(MessageKey.CLI_DISCO_ERR,
			     new Object[] {UiUtils.getMessage(e)},
			     sid);
	}

	// Discovery was given a single host, so a single tree is expected.
	assert discoTrees.length == 1;
        
	String wklduuid = workload.getUUID();
	// Receives the discovered tree, the type, the optional id and the workload UUID; a null result
	// is reported in one of three ways below.
	ContainerDescriptor cd = UiUtils.designateContainer(
                discoTrees[0], cdtype, hpvmid, wklduuid);

	if (null == cd) {
	    failMsg();
	    // If an id was given, the id error is reported; an hpvm search without an id reports the
	    // workload id error; other types report that no container exists.
	    if (hpvmid == null) {
		if (!cdtype.equals("hpvm")) {
		    CliUtils.errExit(MessageKey.CLI_NO_CONTAINER,
				     new Object[] {hostname, cdtype},
				     sid);
		}
		else {
		    CliUtils.errExit(MessageKey.CLI_MANAGE_WKLDID_ERR,
				     new Object[] {workload.getName()}, sid);
		}
	    }
	    else {
		CliUtils.errExit(MessageKey.CLI_MANAGE_ID_ERR,
				 new Object[] {hpvmid, workload.getName(),
					       wklduuid},
				 sid);
	    }
	}
	else if (cd.isManaged()) {
	    failMsg();
	    CliUtils.errExit(MessageKey.CLI_CONTAINER_ALREADY_MANAGED,
			     new Object[] {cdtype, hostname}, sid);
	}
	else if ("npar".equals(cd.getType())
		 && !cd.isIcapSupported()) {
	    failMsg();
	    CliUtils.errExit(MessageKey.CLI_NO_ICAP,
			     new Object[] {hostname}, sid);
	}

	String wHost = workload.getHostname();
	// An empty workload host name places no constraint; otherwise it must match the container's
	// host, ignoring case.
	if (!wHost.equals("")
	        && !cd.getHostName().equalsIgnoreCase(wHost)) {
	    failMsg();
	    CliUtils.errExit(MessageKey.CLI_WKLD_HOSTNAME,
			     new Object[] {workload.getName(),
					   workload.getHostname(),
					   cd.getHostName()}, sid);
	}

	// The container must belong to exactly one family domain; zero and several are reported as
	// different errors.
	ResourceDomainDescriptor[] rdds =
	    ConfigMediator.findFamilyRDD(cd);

	if (rdds.length == 0) {
	    failMsg();
	    CliUtils.errExit(MessageKey.CLI_NO_SRD,
			     new Object[] {cdtype}, sid);
	}

	if (rdds.length > 1) {
	    failMsg();
	    CliUtils.errExit(MessageKey.CLI_TOO_MANY_SRD,
			     new Object[] {wkldname}, sid);
	}

	rdd = rdds[0];

	// Link the workload with the container.
	// ConfigMediator.save() below will update the workload in the CMS.
	cd.link(workload);

        System.out.println(
            Utils.getMessageText(MessageKey.CLI_MANAGE_INFO,
                                 new Object[] {wkldname, rdd.getName()}));
	try {
	    // The workload is saved first, then the domain's existing workloads are read so that
	    // usesTicap covers both the new workload and those already present.
	    ConfigMediator.save(workload, sid);
	    Workload[] wklds = ConfigMediator.getWklds(rdd);
	    // Only turn ticap on if supported by 
	    // the policies of the workload being managed
	    // or by the policies of one of the existing workloads.
	    boolean usesTicap =
                Workload.isTicapUsedByPolicy(workload) ||
                Workload.isTicapUsedByPolicy(wklds);
	    // Ancestor descriptors are attached with the ticap decision before the container is added
	    // to the domain.
	    UiUtils.attachAncestorDescriptors(null, rdd, usesTicap);
	    rdd.addContainers(new ContainerDescriptor[] {cd});
	}
	catch (Exception e) {
	    CliUtils.errExit(MessageKey.CLI_MANAGE_MOD_ERR,
			     new Object[] {UiUtils.getMessage(e)}, sid);
	}

	try {
	    // For a ValidationException, its errors and warnings are printed and the reason becomes
	    // the generic validation text; any other exception supplies its own message.
	    ConfigMediator.save(rdd, sid);
	}
	catch (Exception e) {
	    String reason;
	    if (e instanceof ValidationException) {
		reason =
		    Utils.getMessageText(MessageKey.VALIDATION_ERRORS,
					 null);
		CliUtils.dumpValidationMessages(((ValidationException)e)
						.getErrors(),
						((ValidationException)e)
						.getWarnings());
	    }
	    else {
		reason = UiUtils.getMessage(e);
	    }
	    CliUtils.errExit(MessageKey.CLI_MANAGE_SAVE_ERR,
			     new Object[] {reason}, sid);
	}

	// Releasing the lock returns warnings, which are shown unless --mute was given.
	String[] warnings = CliUtils.unlockConfig(sid);

	if (!muteWarn) {
	    CliUtils.dumpValidationMessages(null, warnings);
	}
    }

    /**
     * Prints a general failure line on stderr naming the type, workload and host, ahead of the
     * specific error.
     */
    private void failMsg() {
	System.err.println(Utils.getMessageText(MessageKey.CLI_MANAGE_FAIL,
		   new Object[] {cdtype, wkldname, hostname}));
    }

} // class ManageCmd
