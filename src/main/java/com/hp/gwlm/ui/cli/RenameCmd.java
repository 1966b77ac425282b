/*
 * Implements the rename CLI command. The constructor parses the arguments into exactly one
 * object-kind flag plus an old and a new name, and execute() either prints help or renames the
 * chosen SRD, workload or policy through ConfigMediator. execute() takes the configuration lock
 * and stores its session id in sid, then builds one of three inner subclasses. That subclass's
 * execute() looks the object up by its old name and calls ConfigMediator.rename with that id. The
 * inner subclasses read the flags, names and sid of the enclosing instance, so parsing must be
 * done and sid must be set before they run.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

class RenameCmd implements Cmd {

	// command options/arguments
	private boolean srdFlag = false;
	private boolean workloadFlag = false;
	private boolean policyFlag = false;
	private boolean helpFlag = false;
	private String oldName;
	private String newName;
	/**
	 * Session id returned by CliUtils.lockConfig; execute() sets it before any inner command runs,
	 * and it is passed both to ConfigMediator.rename and to unlockConfig.
	 */
	private long sid;

	// messages, etc.
	private static final String CMDNAME = "rename";
	private static final String SYNTAX = CMDNAME
			+ " {--policy | --workload | --srd} <oldName> <newName>";
	static final String USAGEMSG = Utils.getMessageText(
			MessageKey.CLI_USAGE, new Object[] { SYNTAX });
	private static final String HELPMSG = USAGEMSG
			+ Cmd.NL
			+ Cmd.NL
			+ "  --policy                      "
			+ Utils.getMessageText(MessageKey.CLI_HELP_RENAME_POL,
					null)
			+ Cmd.NL
			+ "  --workload                    "
			+ Utils.getMessageText(MessageKey.CLI_HELP_RENAME_WKLD,
					null)
			+ Cmd.NL
			+ "  --srd                         "
			+ Utils.getMessageText(MessageKey.CLI_HELP_RENAME_SRD,
					null)
			+ Cmd.NL
			+ "  <oldName>                     "
			+ Utils.getMessageText(MessageKey.CLI_HELP_RENAME_OLD,
					null) + Cmd.NL
			+ "  <newName>                     "
			+ Utils.getMessageText(MessageKey.CLI_HELP_RENAME_NEW,
					null);

	public RenameCmd(String[] argv) throws GwlmException {

		// command line option definitions
                final int optPOLICY = 1;
		final int optWORKLOAD = 2;
		final int optSRD = 3;

                // getopt() returns the codes 1 to 3 for the kind options and 'h' for --help; a
                // short -h is also accepted through the "h" option string.
                LongOpt[] longopts = new LongOpt[4];
                longopts[0] = new LongOpt("help",0,null,'h');
		longopts[1] = new LongOpt("policy", LongOpt.NO_ARGUMENT, null,
				optPOLICY);
		longopts[2] = new LongOpt("workload", LongOpt.NO_ARGUMENT, 
                null, optWORKLOAD);
		longopts[3] = new LongOpt("srd", LongOpt.NO_ARGUMENT, null,
				optSRD);
                
		Getopt getopt = new Getopt(CMDNAME, argv, "h", longopts);
		int c;
		boolean error = false;
		// Counts are kept, not just flags, so that a repeated kind option is caught: --policy
		// --policy gives a total of 2 and fails the exactly-one check, as do --policy --srd or no
		// kind option at all.
		int policyCnt = 0;
		int workloadCnt = 0;
		int srdCnt = 0;

		// scan options
		while ((c = getopt.getopt()) != -1) {
			switch (c) {

			case optPOLICY:
				policyFlag = true;
				policyCnt++;
				break;

			case optWORKLOAD:
				workloadFlag = true;
				workloadCnt++;
				break;

			case optSRD:
				srdFlag = true;
				srdCnt++;
				break;

			case 'h':
				helpFlag = true;
				break;

			default:
				error = true;
			}
		}

		// check for wrong number of options
		if (policyCnt + workloadCnt + srdCnt != 1)
			error = true;

		// examine command arguments
		int i = getopt.getOptind();
		// The first non-option word must be the command name itself; after skipping it, exactly
		// two words must remain. For example, with the name at index 1 of a four-word argv, i
		// becomes 2 == 4 - 2, and words 2 and 3 become the old and new name.
		assert (argv[i].equals(CMDNAME));
		i++;
		if (i == argv.length - 2) {
			oldName = argv[i++];
			newName = argv[i];
		} else
			error = true;

		// With --help present, parse errors are ignored and the object is still built so execute()
		// can print the help; oldName and newName may then be null.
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

	// dispatch depending on which option was selected
	public void execute() {

		// short-circuit if -h
		if (helpFlag) {
			System.out.println(HELPMSG);
			return;
		}

		// The lock is taken before the subclass is built, so sid already holds the session id when
		// the inner execute() passes it on.
		this.sid = CliUtils.lockConfig("CLI rename");

		RenameCmd cmd = null;
		// The constructor rejects any total other than one kind option, so exactly one of these
		// branches runs.
		if (srdFlag)
			cmd = new RenameSRDCmd();
		else if (workloadFlag)
			cmd = new RenameWorkloadCmd();
		else if (policyFlag)
			cmd = new RenamePolicyCmd();

		assert (cmd != null);
		// Failures inside the inner execute() are caught and printed there, so control normally
		// reaches the unlock below.
		cmd.execute();

		CliUtils.unlockConfig(sid);
	}

	// stubbed constructor to support inner classes
	private RenameCmd() {
	}

	// handle renaming SRDs
	private class RenameSRDCmd extends RenameCmd {

		/**
		 * srdFlag, oldName, newName and sid here are the enclosing instance's fields: they are
		 * private, so this subclass does not inherit them, and the names resolve to the outer
		 * object that parsed the arguments. A null lookup prints a not-found message instead of
		 * calling rename.
		 */
		public void execute() {
			assert (srdFlag);
			ResourceDomainDescriptor rdd = CliUtils
					.getRDD(oldName);
			if (rdd != null) {
				try {
					ConfigMediator.rename(rdd, newName, sid);
				} catch (Exception e) {
					// %MSG[config exception]
					System.err.println(UiUtils
							.getMessage(e));
				}
			} else {
				// %MSG[srd not found]
				System.err
						.println(Utils.getMessageText(
								MessageKey.CLI_SRD_NOT_FOUND,
								new Object[] { oldName }));
			}
		}
	}

	// handle renaming workloads
	private class RenameWorkloadCmd extends RenameCmd {

		/**
		 * Same flow as the SRD case, using the workload lookup and the workload not-found message.
		 */
		public void execute() {
			assert (workloadFlag);
			Workload wl = CliUtils.getWL(oldName);
			if (wl != null) {
				try {
					ConfigMediator.rename(wl, newName, sid);
				} catch (Exception e) {
					// %MSG[config exception]
					System.err.println(UiUtils
							.getMessage(e));
				}
			} else {
				// %MSG[wkld not found]
				System.err.println(Utils.getMessageText(
						MessageKey.CLI_WKLD_NOT_FOUND,
						new Object[] { oldName }));
			}
		}
	}

	// handle renaming policies
	private class RenamePolicyCmd extends RenameCmd {

		/**
		 * Same flow as the SRD case, using the policy lookup and the policy not-found message.
		 */
		public void execute() {
			assert (policyFlag);
			PolicyDescriptor pd = CliUtils.getPD(oldName);
			if (pd != null) {
				try {
					ConfigMediator.rename(pd, newName, sid);
				} catch (Exception e) {
					// %MSG[config exception]
					System.err.println(UiUtils
							.getMessage(e));
				}
			} else {
				// %MSG[pol not found]
				System.err.println(Utils.getMessageText(
						MessageKey.CLI_POL_NOT_FOUND,
						new Object[] { oldName }));
			}
		}
	}

}
