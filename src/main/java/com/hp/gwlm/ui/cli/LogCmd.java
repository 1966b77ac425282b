/*
 * Parses the log command's options into a list of hosts, an SRD name and a level, then pushes that
 * level to node managers. The constructor fills the fields with Getopt and throws a usage error on
 * bad input. execute then takes exactly one path: help text, the hosts of the named SRD, the
 * listed hosts, or the hosts of every configured SRD. The SRD paths look up hosts in the
 * repository and then call the host-array setLevel. That method skips nodes older than the minimum
 * version and reports success or failure for each host.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodeMgrs;
import com.hp.gwlm.node.Version;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.rmi.RemoteException;
import java.util.LinkedList;

/**
 *
 *	The <code>LogCmd</code> class provides support for setting the
 * logging level on the nodes of an srd or on specific hosts.
 */
class LogCmd implements Cmd {

    private boolean			flagHelp;
    /**
     * Hosts from repeated --host options, kept in the order given; duplicates are not removed.
     */
    private LinkedList		targetHosts;
    /**
     * Stays null unless --srd is given; a later --srd replaces an earlier one.
     */
    private String        	targetSrd;
	private String			targetLevel;
	
	private final static String CMDNAME = "log";
	private final static String SYNTAX =
		CMDNAME + " [--level[=<level>]] " + NL + "OR" + NL + 
		 "--host=<name> [--level[=<level>]]" + NL + "OR" + NL + 
		 "--srd=<name> [--level[=<level>]]";

	final static String USAGEMSG = Utils.getMessageText(MessageKey.CLI_USAGE,
		new Object[]{SYNTAX});
	private final static String HELPMSG =
		USAGEMSG + NL + NL + 
		"  --host=<name>                 " + Utils.getMessageText(MessageKey.CLI_HELP_LOG_HOST, null) + NL +
		"  --srd=name                    " + Utils.getMessageText(MessageKey.CLI_HELP_LOG_SRD, null) + NL +
		"  --level=<level>               " + Utils.getMessageText(MessageKey.CLI_HELP_LOG_LEVEL, null);


	/**
	 * Creates an instance of the LogCmd class and parses the command text
	 * for the log command.
	 *
	 * @param	argv	command text
	 */
	public LogCmd(String argv[]) 
			throws GwlmException {

		boolean error = false;

		// Command flags
		final int optHOST	= 1;
		final int optSRD	= 2;
		final int optLEVEL	= 3;

		LongOpt[] longopts = new LongOpt[4];
		longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');
		longopts[1] = new LongOpt("host", LongOpt.REQUIRED_ARGUMENT, 
								 null, optHOST);
		longopts[2] = new LongOpt("srd", LongOpt.REQUIRED_ARGUMENT, 
								 null, optSRD);
		longopts[3] = new LongOpt("level", LongOpt.OPTIONAL_ARGUMENT,
								 null, optLEVEL);

        flagHelp		= false;
        targetHosts		= new LinkedList();
		// The level defaults to Log.FINEST when --level is absent or given without a value.
		targetLevel		= Log.FINEST;

        Getopt getopt = new Getopt(CMDNAME, argv, "h", longopts);

		int c;
        while ((c = getopt.getopt()) != -1) {
            switch(c) {
            case optHOST:
				String host = getopt.getOptarg();
				// A form such as "--host=" gives an empty argument, which is rejected along with
				// null.
				if (null == host || 0 == host.length()) {
					error = true;
				} else {
					targetHosts.add(host);
				}
                break;

			case optSRD:
                targetSrd = getopt.getOptarg();
				if (null == targetSrd || 0 == targetSrd.length()) {
					error = true;
                }
                break;

			case optLEVEL:
				String level = getopt.getOptarg();
				if (null != level) {
					targetLevel = level;
				}
				break;

            case 'h':
                flagHelp = true;
                break;

            default:
                error = true;
            }
        }
    
		// Should have consumed the whole list
		if (0 != argv.length - (getopt.getOptind() + 1)) {
			// Not the whole list of options was consumed
			error = true;
		}

		// --srd and --host cannot be combined, so execute never sees both set.
		if (null != targetSrd && 0 != targetHosts.size()) {
            error = true;
        }

		// --help hides every parse error, so "log --help --bogus" still prints the help text
		// instead of throwing.
		if (error && !flagHelp) {
			System.err.println(USAGEMSG);
			throw new GwlmException(MessageKey.CLI_USAGE, new Object[]{SYNTAX});
		}
	}
	
	/**
	 *  Implement the setup interface method.
	 */
	public String setup() {
		// Don't validate anything
		return null;
	}
	
	/**
	 *
	 * Set the logging level on the requested targets.
	 */
	public void execute() {
		if (flagHelp) {
			System.out.println(HELPMSG);
		}
		else if (null != targetSrd) {
			// Help is checked first, so the other options are ignored when --help is present.
			setLevel(targetSrd, targetLevel);
		} else if (0 != targetHosts.size()) {
			String[] hosts = (String[]) targetHosts.toArray(
										new String[targetHosts.size()]);
			setLevel(hosts, targetLevel);
        } else {
			setAll();
		}

	}

	/**
	 *
	 * Set the log level for all known SRDs.
	 */
	private void setAll() {
		try {
			ResourceDomainDescriptor[] rdds = ConfigMediator.listRDDs();
			// Each SRD is handled by its own setLevel call, which looks up the SRD by name again
			// and collects all of its hosts.
			for (int i=0; i<rdds.length; ++i) {
				setLevel(rdds[i].getName(), targetLevel);
			}
		} catch (ConfigException e) {
			CliUtils.errExit(MessageKey.CLI_CFG_READ_ERR, 
							   new Object[]{UiUtils.getMessage(e)});
		}
	}
	
	/**
	 *
	 * Set the logging level for the specified SRD.
     *
     * @param	srdName		Name of the SRD
     * @param	level		New logging level
	 */
	private void setLevel(String srdName, String level) {

		try {
			ResourceDomainDescriptor rdd = ConfigMediator.getRDD(srdName);
			if (null == rdd) {
				CliUtils.errExit(MessageKey.CLI_SRD_NOT_FOUND, new Object[]{srdName});
				// If errExit returns, this return stops the null descriptor from being used.
				return;
			}

			String[] hosts = rdd.getAllHosts();
			setLevel(hosts, level);

		} catch (Exception e) {
			// Any failure in the lookup or host listing is reported together with the SRD name.
			CliUtils.errExit(MessageKey.CLI_LOG_LEVEL_ERR1,
							   new Object[]{srdName, UiUtils.getMessage(e)});
		}
	}

	/**
     * Set the logging levels for the specified hosts.
     *
     * @param	hosts	Names of the hosts
     * @param	level	New logging level
	 */
	private void setLevel(String[] hosts, String level) {

		try {
			NodeMgrs nms = null; 
			try {
				// If connecting to the whole host list fails, the error is printed and
				// construction is retried with the extra true argument.
				nms = new NodeMgrs(hosts);
			} catch (Exception e) {
				System.err.println(Utils.getMessageText(
                                        MessageKey.CLI_LOG_LEVEL_ERR3,
                                        new Object[]{UiUtils.getMessage(e)}));
				nms = new NodeMgrs(hosts, true);
			}
			if (null == nms) {
				return;
			}

			NodeMgr[] mgrs = nms.getNodeMgrs();

			// The NodeMgr.setLoggingLevel() method was added in 2.0.0
			Version minVer = NodeMgr.VERSION_02_00_00;

			for (int i = 0; i < mgrs.length; ++i) {
				// A positive compareTo means the node's version is below 2.0.0, for example 1.x
				// against 2.0.0. Such a node is reported and skipped instead of being called.
				if (minVer.compareTo(nms.getVersion(mgrs[i])) > 0) {
					System.out.println(Utils.getMessageText(
                                            MessageKey.CLI_LOG_LEVEL_VER,
                                            new Object[]{nms.getHostname(mgrs[i]), 
                                            nms.getVersion(mgrs[i]), 
                                            minVer}));
				} else {
					try {
						mgrs[i].setLoggingLevel(level);
						System.out.println(Utils.getMessageText(
                                            MessageKey.CLI_LOG_LEVEL_OK,
                                            new Object[]{nms.getHostname(mgrs[i])}));
					} catch (RemoteException e) {
						// A RemoteException affects only this host; the loop goes on to the
						// remaining managers.
						String host = nms.getHostname(mgrs[i]);
						System.err.println(Utils.getMessageText(
                                            MessageKey.CLI_LOG_LEVEL_ERR2,
                                            new Object[]{host, host}));
					}
				}
			}
		} catch (Exception e) {
			// Other failures, including a failed retry of the NodeMgrs constructor, abandon the
			// remaining hosts and report through errExit.
			CliUtils.errExit(MessageKey.CLI_LOG_LEVEL_ERR3, new Object[]{UiUtils.getMessage(e)});
		}
	}
}
