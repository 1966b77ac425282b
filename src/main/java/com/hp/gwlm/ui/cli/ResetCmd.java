/*
 * Implements the reset CLI command, which undeploys whatever shared resource domain each named
 * host's node manager reports. The constructor gathers one host name per --host option and rejects
 * empty names and extra arguments; execute() prints help or passes the collected names to
 * resetAgents. resetAgents reaches the hosts through NodeMgrs and reports, without changing them,
 * hosts below a minimum version. On the rest it undeploys, printing any per-host failure and
 * continuing with the next host.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.NodeInfo;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodeMgrs;
import com.hp.gwlm.node.Version;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.util.LinkedList;

class ResetCmd implements Cmd {

	// command options/arguments
	private boolean flagHelp;
	private LinkedList targetHosts = new LinkedList();

	// messages, etc.
	private static final String CMDNAME = "reset";
	private static final String SYNTAX = CMDNAME
			+ " --host=<name> [...]";
	static final String USAGEMSG = Utils.getMessageText(
			MessageKey.CLI_USAGE, new Object[] { SYNTAX });
	private static final String HELPMSG = USAGEMSG
			+ Cmd.NL
			+ Cmd.NL
			+ "  --host=<name>               "
			+ Utils.getMessageText(
					MessageKey.CLI_HELP_RESET_HOST, null);

	public ResetCmd(String[] argv) throws GwlmException {
		boolean error = false;

		// command line option definitions
                final int optHost = 1;
                
                LongOpt[] longopts = new LongOpt[2];
                longopts[0] = new LongOpt("help",0,null,'h');
                // --host requires a value (has_arg 1) and may be repeated; each value is appended
                // to targetHosts in the order given.
                longopts[1] = new LongOpt("host",1,null,optHost);
                
		Getopt getopt = new Getopt(CMDNAME, argv, "h", longopts);
		int c;

		// scan over options
		while ((c = getopt.getopt()) != -1) {
			String opt;
			switch (c) {

			case optHost:
				opt = getopt.getOptarg();
				// An empty value such as --host= marks a usage error instead of adding a blank
				// host name.
				if (opt == null || opt.length() == 0) {
					error = true;
					break;
				}
				targetHosts.add(opt);
				break;

			case 'h':
				flagHelp = true;
				break;

			default:
				error = true;
			}
		}

		// command arguments
		if (argv.length - (getopt.getOptind() + 1) != 0)
			error = true;

		// Only the command name may follow the options (argv.length must equal getOptind() + 1),
		// so extra words also set error; with --help, errors are ignored so help can be printed.
		if (error && !flagHelp) {
			System.err.println(USAGEMSG);
			throw new GwlmException(MessageKey.CLI_USAGE,
					new Object[] { SYNTAX });
		}
	}

	// setup() required by interface
	public String setup() {
		return null;
	}

	// execute command
	public void execute() {
		if (flagHelp) {
			// short-circuit if -h
			System.out.println(HELPMSG);
			return;
		}

		// The raw LinkedList is copied into a String array for NodeMgrs; with no --host option
		// this array is empty.
		resetAgents((String[]) targetHosts
				.toArray(new String[targetHosts.size()]));
	}

	// helper
	private void resetAgents(String[] hosts) {
		boolean error = false;
		NodeInfo[] info = new NodeInfo[hosts.length];
		// Exceptions outside the per-host try, such as from building NodeMgrs or reading its
		// managers, end the command through errExit with the exception's message.
		try {
			NodeMgrs nms = new NodeMgrs(hosts);
			NodeMgr[] mgrs = nms.getNodeMgrs();

			// undeploy each allocator in turn
			Version minVer = NodeMgr.VERSION_02_05_00;
			for (int i = 0; i < mgrs.length; i++) {
				// A result greater than zero means the host's version is below VERSION_02_05_00,
				// so that host is only reported and nothing is undeployed on it.
				if (minVer.compareTo(nms.getVersion(mgrs[i])) > 0) {
					// %MSG[bad reset version]
					System.err
							.println(Utils
									.getMessageText(
											MessageKey.CLI_RESET_VER,
											new Object[] {
													nms
															.getHostname(mgrs[i]),
													nms
															.getHostname(mgrs[i]),
													minVer
															.toString() }));
				} else {
					// Each host has its own try, so a failure on one host is printed with its
					// hostname and the loop moves on to the next.
					try {
						info[i] = mgrs[i].getNodeInfo();
						ResourceDomainDescriptor rdd = info[i]
												.getRdd();
						// A host whose node info carries no SRD has nothing to undeploy and is
						// left alone.
						if (rdd != null)
							mgrs[i].unDeploy(rdd, false);
					} catch (Exception e) {
						// %MSG[reset error 2]
						System.err
								.println(Utils
										.getMessageText(
												MessageKey.CLI_RESET_ERR2,
												new Object[] {
														nms
																.getHostname(mgrs[i]),
														nms
																.getHostname(mgrs[i]) }));
					}
				}
			}
		} catch (Exception e) {
			// %MSG[reset error 1]
			CliUtils.errExit(MessageKey.CLI_RESET_ERR1,
					new Object[] { UiUtils.getMessage(e) });
		}
	}
}
