package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.repository.XMLConfigData;
import com.hp.gwlm.repository.XMLConfigException;
import com.hp.gwlm.repository.XMLDecoder;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.ReadableFile;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The implementation of the "import" command.
 * 
 * See {@link com.hp.gwlm.ui.cli.Cmd} for interface details.
 */
class ImportCmd implements Cmd {
	private BasicResource oldPSz[];
	private BasicResource newPSz[];
	private BasicResource oldWSz[];
	private BasicResource newWSz[];

	private String filename = null;
	private InputStream is = System.in;
	private boolean clobberFlag = false;
	private boolean muteWarn = false;
	private boolean helpFlag = false;

	private static final String CMDNAME = "import";
	private static final String SYNTAX 
	= "import [--file=<name>] [--clobber] [--mute]";
	static final String USAGEMSG 
	= Utils.getMessageText(MessageKey.CLI_USAGE, new Object []{SYNTAX});
	
	private static final String HELPMSG
	= USAGEMSG + NL + NL
	+ "  --file=<name>                 "
	+ Utils.getMessageText(MessageKey.CLI_HELP_IMPORT_FILE, null) + NL
	+ "  --clobber                     "
	+ Utils.getMessageText(MessageKey.CLI_HELP_IMPORT_CLOBBER, null) + NL
	+ "  --mute                        "
	+ Utils.getMessageText(MessageKey.CLI_HELP_IMPORT_MUTE, null);

	/**
	 * Creates an import command parser to handle the etc command line.
	 * Uses GNU option.  Throws an exception if the arguments are unrecognized.
	 * Sets variable values based on presence of flags.
	 * 
	 * @param argv The command line.
	 */
	public ImportCmd(String [] argv) throws GwlmException {
		boolean error = false;
		final int optFILE = 1;
		final int optCLOBBER = 2;
		final int optMUTE = 3;

		LongOpt [] longopts =
			new LongOpt []{
				new LongOpt("help",    LongOpt.NO_ARGUMENT,       null,  'h'),
				new LongOpt("file",    LongOpt.REQUIRED_ARGUMENT, null,  optFILE),
				new LongOpt("clobber", LongOpt.NO_ARGUMENT,       null,  optCLOBBER),
				new LongOpt("mute",    LongOpt.NO_ARGUMENT,       null,  optMUTE),
			};
		Getopt g = new Getopt(CMDNAME, argv, "h", longopts);
		for (int c; (c = g.getopt()) != -1; )
			switch (c) {
			case 'h' :
				helpFlag = true;
				break;
			case optFILE :
				if (filename != null) error = true;
				filename = g.getOptarg();
				break;
			case optCLOBBER :
				clobberFlag = true;
				break;
			case optMUTE :
				muteWarn = true;
				break;
			default :
				error = true;
				break;
			}
		
		// ensure command was removed from argV correctly
		assert argv[g.getOptind()].equals(CMDNAME);
		if (0 != argv.length - (g.getOptind() + 1)) // don't allow trailing args
			error = true;
		if (error && !helpFlag) {
			System.err.println(USAGEMSG);
			throw new GwlmException(MessageKey.CLI_USAGE, 
					new Object[]{SYNTAX});
		}
	}

	/**
	 * Sets up the input stream, either file or stdin.
	 * 
	 * @return null if readable, error string if error.
	 */
	public String setup() {
		if (filename != null) {
			ReadableFile rf = new ReadableFile(filename);
			if (!rf.isReadable()) {
				return rf.getMessage(); // bad result
			}
			is = new BufferedInputStream(rf.releaseOwnership());
		}
		else
			is = System.in; // belt & suspenders
		return null; // ok return
	}

	/**
	 * Does the actual work of the command.
	 *
	 * Formats and prints answer, or error message if error.
	 */
	public void execute() {
		if (helpFlag) {
			System.out.println(HELPMSG);
			return;
		}

		XMLDecoder decoder = null;
		// open file
		try {
			decoder = new XMLDecoder(is);
		} catch (Exception e) {
			CliUtils.errExit(MessageKey.CLI_IMPORT_READ_ERR,
					new Object [] {UiUtils.getMessage(e)});
		}

		long sid = CliUtils.lockConfig("CLI import"); // start session

		// de-serialize
		PolicyDescriptor[] usrPds = null;
		Workload[] usrWls = null;
		ResourceDomainDescriptor[] usrRdds = null;
		try {
			XMLConfigData defs = decoder.readObject();
			usrPds = defs.getPDs();
			usrWls = defs.getWLs();
			usrRdds = defs.getRDDs();
		} catch (XMLConfigException e) {
			Throwable cause = e.getCause();
			if (cause != null && cause instanceof ValidationException) {
				ValidationException ve = (ValidationException) cause;
				CliUtils.dumpValidationMessages(ve.getErrors(), ve.getWarnings());
			}
			CliUtils.errExit(MessageKey.CLI_IMPORT_PARSE_ERR, 
					new Object [] {UiUtils.getMessage(e)}, sid);
		}

		// compare definitions and check that clobber flag is set
		// if definition is from sources other than current
		// compare only names and time stamps, assuming objects are valid
		if (!clobberFlag) {
			String errMsg = checkConfigClobber(usrPds, usrRdds);
			if (errMsg != null) {
				System.err.print(errMsg);
				CliUtils.errExit(null, null, sid);
			}
		}

		// pre-validate WLs vs container each RDD
		if (!preValidate(usrWls, usrRdds))
			CliUtils.errExit(MessageKey.CLI_IMPORT_VALID_ERR, null, sid);

		// record fixed size owned only - needed for order of cfg updates
		recordSizes(usrPds, usrWls);
		
		long time = System.currentTimeMillis(); // same for all imported RDDs

		// first save decreasing PD size
		for (int pdi = 0; pdi < usrPds.length; ++pdi) {
			PolicyDescriptor pd = usrPds[pdi];
			if (oldPSz[pdi].hasResourceGreaterThan(newPSz[pdi]))
				save(pd, sid);
			usrPds[pdi] = pd;
		}
		
		// then save increasing PD size
		for (int pdi = 0; pdi < usrPds.length; ++pdi) {
			PolicyDescriptor pd = usrPds[pdi];
			if (!oldPSz[pdi].hasResourceGreaterThan(newPSz[pdi]))
				save(pd, sid);
			usrPds[pdi] = pd;
		}
		
		// then save decreasing WL size
		for (int wli = 0; wli < usrWls.length; ++wli) {
			Workload wl = usrWls[wli];
			
			// reset links to policy, recompute WL size from scratch and save
			PolicyDescriptor [] pds = wl.getPolicyDescriptors();
			wl.clearPolicy();
			wl.attachPolicy(pds);

			if (oldWSz[wli].hasResourceGreaterThan(newWSz[wli])) {
				save(wl, sid);
			}
			usrWls[wli] = wl;
		}

		// then save increasing WL size
		for (int wli = 0; wli < usrWls.length; ++wli) {
			Workload wl = usrWls[wli];
			if (!oldWSz[wli].hasResourceGreaterThan(newWSz[wli])) {
				save(wl, sid);
			}
			usrWls[wli] = wl;
		}

		for (int rddi = 0; rddi < usrRdds.length; ++rddi) {
			ResourceDomainDescriptor rdd = usrRdds[rddi];
			ContainerDescriptor[] cds = rdd.getContainerDescriptors();
			// relink all wklds before saving containers
			for (int cdi = 0; cdi < cds.length; ++cdi) {
				ContainerDescriptor cd = cds[cdi];
				// new object to _not_ trigger cd executable sync
				cd = new ContainerDescriptor(cd, time);
				long wkldID = cd.getWkldID();
				if (wkldID < -1) {
					Workload wl = usrWls[-2 - (int)wkldID];
					assert wl.getID() >= 0;
					cd.link(wl);
				}
				cds[cdi] = cd;
			}
			// new object so that containers can be replaced
			rdd = new ResourceDomainDescriptor(rdd, cds, time);
			save(rdd, sid);
			usrRdds[rddi] = rdd;
		}
		
		// unlock and save
		String [] warnings = CliUtils.unlockConfig(sid);
		if (!muteWarn && warnings != null && warnings.length > 0) {
			CliUtils.dumpValidationMessages(null, warnings);
		}
	}

	/**
	 * compares the definitions in new config with existing ones
	 * 	by timeStamp for both PDs and SRDs; every definition that differs
	 * 	from the current config is reported
	 * 
	 * @return errMsg if any PD or Rdd are different
	 * 	where errMsg lists each differing object
	 * @return null if no differences
	 */
	private String checkConfigClobber(PolicyDescriptor [] usrPds,
			ResourceDomainDescriptor [] usrRdds) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < usrPds.length; ++i) { // compare PDs
			PolicyDescriptor pdDef = usrPds[i];
			PolicyDescriptor pdCfg = CliUtils.getPD(pdDef.getName());
			if (pdCfg != null) {
				long tDef = pdDef.getTimeStamp();
				long tCfg = pdCfg.getTimeStamp();
				if (tDef != tCfg) { // different
					sb.append("Policy \"").append(pdDef.getName()).append("\" ");
					if (tDef > 0) {
						sb.append(Utils.getMessageText(MessageKey.CLI_OBJ_UPDATED,
								null));
					} else {
						sb.append(Utils.getMessageText(MessageKey.CLI_OBJ_EXISTS,
								null));
					}
					sb.append("; --clobber ").append(
							Utils.getMessageText(MessageKey.CLI_REQD, null)).append(NL);
				}
			}
		}

		for (int i = 0; i < usrRdds.length; ++i) { // compare RDDs
			ResourceDomainDescriptor rddDef = usrRdds[i];
			ResourceDomainDescriptor rddCfg = CliUtils.getRDD(rddDef.getName());
			if (rddCfg != null) {
				long tDef = rddDef.getTimeStamp();
				long tCfg = rddCfg.getTimeStamp();
				if (tDef != tCfg) { // different
					sb.append("Shared Resource Domain \"").append(rddDef.getName())
					.append("\" ");
					if (tDef > 0) {
						sb.append(Utils.getMessageText(MessageKey.CLI_OBJ_UPDATED,
								null));
					} else {
						sb.append(Utils.getMessageText(MessageKey.CLI_OBJ_EXISTS,
								null));
					}
					sb.append("; --clobber ").append(
							Utils.getMessageText(MessageKey.CLI_REQD, null)).append(NL);
				}
			}
		}
		return (sb.length() > 0 ? sb.toString() : null);
	}

	/**
	 * pre-validate WL resources vs container resources for all RDDs
	 * 
	 * @param usrWls all workloads defined in new cfg (incl linked to RDD)
	 * @param usrRdds all resource domains defined in new cfg
	 * @return true if no validation errors
	 * @return false if errors
	 */
	private boolean preValidate(Workload [] usrWls, 
			ResourceDomainDescriptor [] usrRdds) {
		boolean error = false;

		ArrayList wklds = new ArrayList();
		for (int rddi = 0; rddi < usrRdds.length; ++rddi) {
			wklds.clear(); // used by container validation as array

			ContainerDescriptor [] cds = usrRdds[rddi].getContainerDescriptors();
			ArrayList errList = new ArrayList();
			for (int cdi = 0; cdi < cds.length; ++cdi) {
				long wkldID = cds[cdi].getWkldID();
				Workload w = null;
				if (wkldID < -1) { // links to wkld in imported cfg
					w = usrWls[-2 - (int) wkldID];
					wklds.add(w);
				}
				else if (wkldID > -1) { // linked to wkld already in cfg
					w = CliUtils.getWL(cds[cdi]);
					wklds.add(w);
				}

				// now check if host name matches
				w = (w != null) ? CliUtils.getWL(w.getName()) : null; // get original & check host name
				if (w != null) {
					String wHost = w.getHostname();
					if (!wHost.equals("") 
							&& !cds[cdi].getHostName().equalsIgnoreCase(wHost)) {
						error = true; // conflict, keep going to get all WLs' errs
						errList.add(Utils.getMessageText(
								MessageKey.CLI_WKLD_HOSTNAME,
								new Object[] {
										w.getName(),
										w.getHostname(),
										cds[cdi].getHostName()}));
					}
				}
			} // end for each ctnr

			String [] errors = null;
			String [] warnings = null;
			try {
				Workload[] wkldArray = Workload.toArray(wklds);
				UiUtils.attachAncestorDescriptors(null, usrRdds[rddi],
						wkldArray);
				warnings = ConfigMediator.validate(usrRdds[rddi], 
						wkldArray);
			} catch (ValidationException ve) {
				error = true;
				errors = ve.getErrors();
				warnings = ve.getWarnings();
			} catch (Exception e) {
				error = true;
				errors = new String [1];
				errors[0] = UiUtils.getMessage(e);
			}
			// if errors, combine & dump all
			if (errors != null || errList.size() != 0) {
				if (errors != null) {
					errList.addAll(Arrays.asList(errors));
				}
				errors = (String [])errList.toArray(new String [errList.size()]);
				CliUtils.dumpValidationMessages(errors, warnings);
			}
		}

		return !error;
	}
	
	/**
	 * stores the size of policies and workloads in new cfg compared with current
	 */
	private void recordSizes (PolicyDescriptor [] usrPds, Workload[] usrWls) {
		BasicResource zeroBR = new BasicResource();

		oldPSz = new BasicResource[usrPds.length];
		newPSz = new BasicResource[usrPds.length];
		int i;
		for (i = 0; i < usrPds.length; ++i) {
			PolicyDescriptor pdDef = usrPds[i];
			PolicyDescriptor pdCfg = CliUtils.getPD(pdDef.getName());
			if (pdCfg != null)
				oldPSz[i] = UiUtils.getOwnedFixedSize(pdCfg);
			else
				oldPSz[i] = zeroBR;
			newPSz[i] = UiUtils.getOwnedFixedSize(pdDef);
			if (oldPSz[i] == null)
				oldPSz[i] = zeroBR;
			if (newPSz[i] == null)
				newPSz[i] = zeroBR;
		}

		oldWSz = new BasicResource[usrWls.length];
		newWSz = new BasicResource[usrWls.length];
		for (i = 0; i < usrWls.length; ++i) {
			Workload wlDef = usrWls[i];
			Workload wlCfg = CliUtils.getWL(wlDef.getName());
			if (wlCfg != null)
				oldWSz[i] = UiUtils.getOwnedFixedSize(wlCfg);
			else
				oldWSz[i] = zeroBR;
			newWSz[i] = UiUtils.getOwnedFixedSize(wlDef);
			if (oldWSz[i] == null)
				oldWSz[i] = zeroBR;
			if (newWSz[i] == null)
				newWSz[i] = zeroBR;
		}
	}

	/**
	 * saves a new policy into the config
	 */
	private void save(PolicyDescriptor pd, long sid) {
		try {
			assert pd.getID() < -1;
			ConfigMediator.saveCLI(pd, sid);
			assert pd.getID() >= 0;
		} catch (Exception e) {
			if (e instanceof ValidationException) {
				ValidationException ve = (ValidationException) e;
				CliUtils.dumpValidationMessages(ve.getErrors(), ve.getWarnings());
			}
			CliUtils.errExit(MessageKey.CLI_IMPORT_ERR, 
					new Object[] {"Policy "+pd.getName()}, sid);
		}
	}

	/**
	 * saves a new workload into the config
	 */
	private void save(Workload wl, long sid) {
		try {
			assert wl.getID() < -1;
			ConfigMediator.saveCLI(wl, sid);
			assert wl.getID() >= 0;
		} catch (Exception e) {
			if (e instanceof ValidationException) {
				ValidationException ve = (ValidationException) e;
				CliUtils.dumpValidationMessages(ve.getErrors(), ve.getWarnings());
			}
			if (e instanceof GwlmException) {
				String emsg;
				if (e.getLocalizedMessage() != null)
					emsg = e.getLocalizedMessage();
				else
					emsg = e.toString();
				CliUtils.errExit(MessageKey.CLI_IMPORT_WKLD_ERR, 
						new Object[] {"Workload "+wl.getName(), emsg}, sid);
			}	
			else
				CliUtils.errExit(MessageKey.CLI_IMPORT_ERR, 
						new Object[] {"Workload "+wl.getName()}, sid);
		}
	}

	private void save(ResourceDomainDescriptor rdd, long sid) {
		try {
			ConfigMediator.saveCLI(rdd, sid);
		} catch (Exception e) {
			if (e instanceof ValidationException) {
				ValidationException ve = (ValidationException) e;
				CliUtils.dumpValidationMessages(ve.getErrors(), ve.getWarnings());
			}
			CliUtils.errExit(MessageKey.CLI_IMPORT_ERR, 
					new Object[] {"Shared Resource Domain "+rdd.getName()}, 
					sid);
		}
	}
}
