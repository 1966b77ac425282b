/*
 * Implements the undeploy CLI command: the constructor collects one SRD name per --srd option plus
 * an optional --force, and execute() undeploys each named SRD while holding the configuration
 * lock. Each name is looked up and checked for being deployed; any problem is printed and the loop
 * goes on to the next name. After the lock is released, any failure ends the command through
 * CliUtils.errExit.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.util.Iterator;
import java.util.Vector;

class UndeployCmd implements Cmd {

	// command options/arguments
	private boolean forceFlag = false;
	private boolean srdFlag = false;
	private Vector srdVec = new Vector();
	private boolean helpFlag = false;

	// messages, etc.
	private static final String CMDNAME = "undeploy";
	private static final String SYNTAX = CMDNAME
			+ " --srd=<name> [...] [--force]";
	static final String USAGEMSG = Utils.getMessageText(
			MessageKey.CLI_USAGE, new Object[] { SYNTAX });
	private static final String HELPMSG = USAGEMSG
			+ Cmd.NL
			+ Cmd.NL
			+ "  --srd=<name>                  "
			+ Utils.getMessageText(
					MessageKey.CLI_HELP_UNDEPLOY_SRD,
					null)
			+ Cmd.NL
			+ "  --force                       "
			+ Utils.getMessageText(
					MessageKey.CLI_HELP_UNDEPLOY_FORCE, null);

	public UndeployCmd(String[] argv) throws GwlmException {

		// command line option definitions
                final int optSRD = 1;
                final int optForce = 2;

                LongOpt[] longopts = new LongOpt[3];
                longopts[0] = new LongOpt("force",0,null,optForce);
                longopts[1] = new LongOpt("help",0,null,'h');
                // --srd takes a required value and may repeat; the values are kept in srdVec in
                // the order given.
                longopts[2] = new LongOpt("srd",1,null,optSRD);
                
		Getopt getopt = new Getopt(CMDNAME, argv, "h", longopts);
		int c;
		boolean error = false;

		// scan over options
		while ((c = getopt.getopt()) != -1) {
			switch (c) {

			case optSRD:
				// srdFlag records that --srd appeared at all, since at least one is required
				// below.
				srdFlag = true;
				String arg = getopt.getOptarg();
				if (arg != null)
					srdVec.add(arg);
				break;

			case optForce:
				forceFlag = true;
				break;

			case 'h':
				helpFlag = true;
				break;

			default:
				error = true;
			}
		}

		// cross-check options
		if (!srdFlag)
			error = true;

		// command arguments
		assert (argv[getopt.getOptind()].equals(CMDNAME));
		// Nothing but the command name may follow the options; any extra word is a usage error.
		if (0 != argv.length - (getopt.getOptind() + 1)) {
			error = true;
		}

		// With --help, parse errors are not raised so that execute() can print the help text.
		if (error && !helpFlag) {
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
		if (helpFlag) {
			// short-circuit if -h
			System.out.println(HELPMSG);
			return;
		}

		boolean error = false;

		// acquire lock
		long sid = CliUtils.lockConfig("CLI undeploy");

		// undeploy each rdd
		Iterator iter = srdVec.iterator();
		// Every name is processed even after a failure; error only records that at least one name
		// was missing, not deployed, or failed to undeploy.
		while (iter.hasNext()) {
			String name = (String) iter.next();
			ResourceDomainDescriptor rdd = CliUtils.getRDD(name);
			if (null == rdd) {
				error = true;
				// %MSG[srd not found]
				System.err.println(Utils.getMessageText(
						MessageKey.CLI_SRD_NOT_FOUND,
						new Object[] { name }));
			} else if (!rdd.isDeployed()) {
				error = true;
				// %MSG[srd not deployed]
				System.err.println(Utils.getMessageText(
						MessageKey.CLI_SRD_NOT_DEPLOYED,
						new Object[] { name }));
			} else {
				if (!undeploySRD(rdd, sid))
					error = true;
			}
		}

		// release lock
		CliUtils.unlockConfig(sid);

		// The lock is already released here, so the release does not depend on what errExit does;
		// errExit gets no message because each problem was printed above.
		if (error)
			CliUtils.errExit(null, null);
	}

	// helper
	private boolean undeploySRD(ResourceDomainDescriptor rdd, long sid) {
		try {
			// --force selects ConfigMediator.forceUndeploy instead of undeploy, with the same
			// session id from the lock; any exception is printed with the SRD name and reported as
			// false.
			if (forceFlag)
				ConfigMediator.forceUndeploy(rdd, sid);
			else
				ConfigMediator.undeploy(rdd, sid);
			return true;
		} catch (Exception e) {
			// %MSG[undeploy errors]
			System.err.println(Utils.getMessageText(
					MessageKey.CLI_UNDEPLOY_ERR, new Object[] {
							rdd.getName(),
							UiUtils.getMessage(e) }));
			return false;
		}
	}
}
