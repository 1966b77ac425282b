package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.util.Iterator;
import java.util.Vector;

/**
 *
 *	Provides a handler for the 'list' command.
 */
class ListCmd implements Cmd {

	private boolean		policyFlag;
	private Vector		policyVec;
	private boolean		workloadFlag;
	private Vector		workloadVec;
	private boolean		srdFlag;
	private Vector		srdVec;
	private boolean		helpFlag;

	private final static String CMDNAME 	= "list";
	private final static String SYNTAX	= CMDNAME +
		" [--policy[=<name>]] [--workload[=<name>]] [--srd[=<name>]]";

	final static String USAGEMSG 		= Utils.getMessageText(
		MessageKey.CLI_USAGE, new Object[]{SYNTAX});

	// Doing a concatenate of String objects is cheap since the
	// Java Compiler turns it into a StringBuffer and appends.
	private final static String HELPMSG			=
		USAGEMSG + NL + NL +
		"  --policy                      " + Utils.getMessageText(MessageKey.CLI_HELP_LIST_POL, null) + NL +
		"  --policy=<name>               " + Utils.getMessageText(MessageKey.CLI_HELP_LIST_POL_NAME, null) + NL +
		"  --workload                    " + Utils.getMessageText(MessageKey.CLI_HELP_LIST_WKLD, null) + NL +
		"  --workload=<name>             " + Utils.getMessageText(MessageKey.CLI_HELP_LIST_WKLD_NAME, null) + NL +
		"  --srd                         " + Utils.getMessageText(MessageKey.CLI_HELP_LIST_SRD, null) + NL +
		"  --srd=<name>                  " + Utils.getMessageText(MessageKey.CLI_HELP_LIST_SRD_NAME, null);

	/**
	 * Creates an instance of the ListCmd class and parses the command text
	 * for the list command.
	 *
	 * @param	argv	command text
	 */
	public ListCmd(String argv[])
		throws GwlmException {

		policyFlag = false;
		policyVec = new Vector();
		workloadFlag = false;
		workloadVec = new Vector();
		srdFlag = false;
		srdVec = new Vector();
		helpFlag = false;
		// Command flags
		final int optPOLICY		= 1;
		final int optWORKLOAD	= 2;
		final int optSRD		= 3;
	
		LongOpt[] longopts = new LongOpt[4];
		longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');
		longopts[1] = new LongOpt("policy", LongOpt.OPTIONAL_ARGUMENT,
								  null, optPOLICY);
		longopts[2] = new LongOpt("workload", LongOpt.OPTIONAL_ARGUMENT,
								  null, optWORKLOAD);
		longopts[3] = new LongOpt("srd", LongOpt.OPTIONAL_ARGUMENT,
								  null, optSRD);
	
		Getopt g = new Getopt(CMDNAME, argv, "h", longopts);
		int c;
		boolean error = false;

		/* Process the options */
		while ((c = g.getopt()) != -1) {
		    switch (c) {
			case optPOLICY:
			    policyFlag = true;
				String opt = g.getOptarg();
				if (opt != null) policyVec.add(opt);
			    break;

			case optWORKLOAD:
			    workloadFlag = true;
				opt = g.getOptarg();
				if (opt != null) workloadVec.add(opt);
			    break;

			case optSRD:
			    srdFlag = true;
				opt = g.getOptarg();
				if (opt != null) srdVec.add(opt);
			    break;

			case 'h':
				helpFlag = true;
				break;

			default:
				error = true;
				break;
		    }
		}
	
		// Should have consumed the whole list
		assert argv[g.getOptind()].equals(CMDNAME);

		if (0 != argv.length - (g.getOptind() + 1)) {
			// Not the whole list of options was consumed
			error = true;
		}

		if (error && !helpFlag) {
			System.err.println(USAGEMSG);
			throw new GwlmException(MessageKey.CLI_USAGE, new Object[]{SYNTAX});
		}

		if (!srdFlag && !workloadFlag && !policyFlag) {
			// Default is to list all three types
			policyFlag = true;
			workloadFlag = true;
			srdFlag = true;
		}
	}

	/**
	 * 
	 *   Returns null - no prevalidation needed
	 */
	public String setup() {
		// Don't validate anything
		return null;
	}
	
	/**
	 * 
	 *  Executes the list command.
	 */
	public void execute() {

		if (helpFlag) {
			System.out.println(HELPMSG);
			return;
		}

		if (policyFlag) {	
			if (policyVec.size() > 0) {
				Iterator iter = policyVec.iterator();
				while (iter.hasNext()) {
					String name = (String) iter.next();
					PolicyDescriptor pd = CliUtils.getPD(name);
					if (null == pd) {
						System.err.println(Utils.getMessageText(
										MessageKey.CLI_POL_NOT_FOUND, new Object[]{name}));
					} else {
						listPolicy(pd);
					}
				}
			} else {
				try {
					listPolicies(ConfigMediator.listPDs());
				} catch (ConfigException e) {
					CliUtils.errExit(MessageKey.CLI_CFG_READ_ERR,
										 new Object[]{UiUtils.getMessage(e)});
				}
			}
		}

		if (workloadFlag) {
			if (workloadVec.size() > 0) {
				Iterator iter = workloadVec.iterator();
				while (iter.hasNext()) {
					String name = (String) iter.next();
					Workload wl = CliUtils.getWL(name);
					if (null == wl) {
						System.err.println(Utils.getMessageText(
										MessageKey.CLI_WKLD_NOT_FOUND, new Object[]{name}));
					} else {
						listWorkload(wl);
					}
				}
			} else {
				try {
					listWorkloads(ConfigMediator.listWklds());
				} catch (ConfigException e) {
					CliUtils.errExit(MessageKey.CLI_CFG_READ_ERR,
										 new Object[]{UiUtils.getMessage(e)});
				}
			}
		}

		if (srdFlag) {
			if (srdVec.size() > 0) {
				Iterator iter = srdVec.iterator();
				while (iter.hasNext()) {
					String name = (String) iter.next();
					ResourceDomainDescriptor rdd = CliUtils.getRDD(name);
					if (null == rdd) {
						System.err.println(Utils.getMessageText(
									MessageKey.CLI_SRD_NOT_FOUND, new Object[]{name}));
					} else {
						listRD(rdd);
					}
				}
			} else {
				try {
					listRDs(ConfigMediator.listRDDs());
				} catch (ConfigException e) {
					CliUtils.errExit(MessageKey.CLI_CFG_READ_ERR,
										 new Object[]{UiUtils.getMessage(e)});
				}
			}
		}
	}
	
	/**
	 * 
	 *  List the policies.
	 *
	 * @param pds	list of policies
	 */
	private static void listPolicies(PolicyDescriptor[] pds) {
		if (null == pds) {
			return;
		}

		for (int i=0; i<pds.length; i++) {
			listPolicy(pds[i]);
		}
	}
	
	/**
	 * 
	 *  List the workloads.
	 *
	 * @param wls	list of workloads
	 */
	private static void listWorkloads(Workload[] wls) {
		if (null == wls) {
			return;
		}

		for (int i=0; i<wls.length; i++) {
			listWorkload(wls[i]);
		}
	}
	
	/**
	 * 
	 *  List the resource domains.
	 *
	 * @param rdds	list of resource domains
	 */
	private static void listRDs(ResourceDomainDescriptor[] rdds) {
		if (null == rdds) {
			return;
		}

		for (int i=0; i<rdds.length; i++) {
			listRD(rdds[i]);
		}
	}

	/**
	 * 
	 *  List the specified policy.
	 *
	 * @param pd	Policy description
	 */
	private static void listPolicy(PolicyDescriptor pd) {
		System.out.println("Policy: name=" + pd.getName() +
			" type=" + pd.getType());
	}

	/**
	 * 
	 *  List the specified workload.
	 *
	 * @param wl	Workload description
	 */
	private static void listWorkload(Workload wl) {
		System.out.println("Workload: name=" + wl.getName());
	}

	/**
	 * 
	 *  List the specified Resource Domain
	 *
	 * @param rdd	Resource Domain description
	 */
	private static void listRD(ResourceDomainDescriptor rdd) {
		System.out.println("SRD: name=" + rdd.getName() +
							" deployed=" + rdd.isDeployed());
	}

}
