package com.hp.gwlm.ui.cli;

import com.hp.gwlm.cms.Discovery;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

/**
 * UnmanageCmd provides implementation of the "unmanage" command which is invoked from gwlm 
 * command line interface. 
 * 
 */
class UnmanageCmd implements Cmd {

	/////////////////////////////////
	// fields
	
	private String wkldname = null;
	private boolean muteWarn = false;
	private boolean helpFlag = false;
	
	/////////////////////////////////
	// static members 

	final static private String CMDNAME = "unmanage";
	final static private String SYNTAX = CMDNAME + " --workload=<name> [--mute]";
	final static String USAGEMSG = Utils.getMessageText(MessageKey.CLI_USAGE, new Object[] {SYNTAX});
	final static private String HELPMSG = USAGEMSG + NL + NL +
		"  --workload=<name>             " + Utils.getMessageText(MessageKey.CLI_HELP_UNMANAGE_WKLD,null) + NL +
		"  --mute                        " + Utils.getMessageText(MessageKey.CLI_HELP_IMPORT_MUTE,null);
	
    /////////////////////////////////
    // constructor & invocation
    
	public UnmanageCmd(String[] argv) throws GwlmException {
		// initialize argument number definitions
		final int optWKLD = 1;
		final int optMUTE = 2;
		
		final LongOpt [] longopts = {
				new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
				
			    /* def workload to unmanage. */
			    new LongOpt("workload", LongOpt.REQUIRED_ARGUMENT, null, optWKLD),
			    
			    /* Silence warnings during unmanaging */
			    new LongOpt("mute", LongOpt.NO_ARGUMENT, null, optMUTE ),
			};
		
		boolean error = false;
		
		// parse arguments
		Getopt g = new Getopt(CMDNAME, argv, "h", longopts);		
		
		int c;
		while ((c=g.getopt()) != -1) {
			switch (c) {
				case optWKLD:
					if (wkldname != null) {
						// error: workload option already specified
						error = true;		
					} else {
						wkldname = g.getOptarg();
					}
					break;
				
				case optMUTE:
					muteWarn = true;
					break;
				
				case 'h':
					helpFlag = true;
					break;

				default:
					// error: invalid argument				
					error = true;
					break;
			}
		}
		
		// check required arguments
		
		if (null == wkldname) {
			// missing workload name
			error = true;
		}
		
		// check other error conditions

		// no more arguments expected
		assert argv[g.getOptind()].equals(CMDNAME);
		if (0 != argv.length - (g.getOptind()+1)) {
			// unexpected arguments
			error = true;
		}
		
		if (error && !helpFlag) {
			System.err.println(USAGEMSG);			
			throw new GwlmException(MessageKey.CLI_USAGE, new Object[] {SYNTAX});
		}
	}	
	
	/**
	 * No common setup is needed for this command.
	 * @return null
	 */
	public String setup() {
		// no common setup for this command
		return null;
	}
	
	/**
	 * checkFixedPolicy
	 * 
	 * <p>
	 * For vpar and npar containers, returns true only if all policies associated
	 * with wkld use "Fixed" type of allocation policy. Other container types
	 * always pass.
	 * 
	 * @param wkld
	 * @param cd
	 * @return boolean
	 */
	static boolean checkFixedPolicy(Workload wkld, ContainerDescriptor cd){

		if("vpar".equals(cd.getType())||"npar".equals(cd.getType())){
			PolicyDescriptor[] pds = wkld.getPolicyDescriptors();
			for(int i = 0; i < pds.length; i++){
				if(!"Fixed".equals(pds[i].getType())){
					return false;
				}
			}
		} 
		return true;
	}
	
	/**
	 * checkStoppedVM
	 * 
	 * <p>
	 * For an hpvm container, checks that the virtual machine was discovered and is stopped.
	 * 
	 * @param wkld
	 * @param cd
	 * @param discoTrees
	 * @return error message structure, or null if the check passes
	 */
	static CliErrMsg checkStoppedVM(Workload wkld, ContainerDescriptor cd, MultiwayTree[] discoTrees) {
		final String cdtype = cd.getType();
		if (cdtype.equals("hpvm") && discoTrees != null) {
			ContainerDescriptor dcd = UiUtils.designateContainer(discoTrees[0], cdtype, cd.getNativeId(), wkld.getUUID());
			if (null == dcd) {
				return new CliErrMsg (MessageKey.VALIDATE_VM_TO_UNMANAGE_NOT_FOUND, new Object[] { wkld.getName(), cd.getNativeId(), cd.getHostName() } );
			} else if (!dcd.isStopped()) {
				return new CliErrMsg (MessageKey.VALIDATE_VM_TO_UNMANAGE_NOT_OFF, new Object[] { wkld.getName(), cd.getNativeId(), cd.getHostName() } );
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * validateRDD
	 * 
	 * <p>
	 * Validates the resource domain (srd) before removeContainer method is invoked. 
	 * 
	 * @param wkld 
	 * @param rdd 
	 * @param cds
	 * @param discoTrees
	 * @return validation message structure
	 */
	static CliErrMsg validateRDD(Workload wkld, ResourceDomainDescriptor rdd, ContainerDescriptor[] cds, MultiwayTree[] discoTrees) {

		// check if the wkld is actually managed before the removal
		if (!rdd.isDeployed()) {
			return new CliErrMsg(MessageKey.CLI_WKLD_NOT_MANAGED, null);
		}

		if(!checkFixedPolicy(wkld, cds[0])){
			return new CliErrMsg(MessageKey.CLI_REQD_POL,  new Object[] {cds[0].getType(), "Fixed"});
		}
		
		return checkStoppedVM(wkld, cds[0], discoTrees);
	}
	
	/**
	 * removeContainer
	 * 
	 * <p>
	 * Removes the workload's containers from the resource domain.
	 * 
	 * @param wkld 
	 * @param rdd
	 * @param cds
	 * @param discoTrees
	 * @return resources removal error message structure
	 */
	static CliErrMsg removeContainer(Workload wkld, ResourceDomainDescriptor rdd, ContainerDescriptor[] cds, MultiwayTree[] discoTrees) {

		CliErrMsg err = validateRDD(wkld, rdd, cds, discoTrees);
		if (err != null) {
			return err;
		}
		
		System.out.println(Utils.getMessageText(MessageKey.CLI_UNMANAGE_INFO, 
				new Object[]{wkld.getName(), rdd.getName()})
		);
		
		// validation passed -> remove the containers
		try {	
			rdd.removeContainers(cds);
		} catch (Exception e) {
			return new CliErrMsg(MessageKey.CLI_UNMANAGE_MOD_ERR, new Object[] {UiUtils.getMessage(e)});
		}

		return null;
	}
	
	/**
	 * execute
	 * 
	 * <p>
	 * Executes the "unmanage" command.
	 */
	public void execute() {

		if (helpFlag) {
			// show help and finish execution
			System.out.println(HELPMSG);
			return;
		}			
		
		// access repository
		long sid = CliUtils.lockConfig("CLI " + CMDNAME + " " + wkldname);

		Workload workload = CliUtils.getWL(wkldname);
		if (null==workload) {
			CliUtils.errExit(MessageKey.CLI_LOOKUP_ERR, 
					new Object[] { "workload", wkldname}, sid );
		}
		ResourceDomainDescriptor rdd = CliUtils.findRDD(workload);
		if (null == rdd) {
			CliUtils.errExit(MessageKey.CLI_WKLD_NO_SRD, null, sid );
		}
	     
		ContainerDescriptor[] cds = rdd.getCDs(workload);
		assert cds.length == 1;

		MultiwayTree[] discoTrees = null;
		if(cds[0].getType().equals("hpvm")){
			final String hostname = cds[0].getHostName();
			try {
				discoTrees = (new Discovery(new String[] {hostname})).get();
			} catch (Exception e) {
				CliUtils.errExit(MessageKey.CLI_VM_DISCO_ERR,
						new Object[]{workload.getName(),hostname,
						UiUtils.getMessage(e)}, sid );
			}	
		}
		
		CliErrMsg err = removeContainer(workload, rdd, cds, discoTrees);
		if (err != null) {
			CliUtils.errExit(err.getKey(), err.getArgs(), sid);
		}
	    
		// Save changes by using config mediator
		try {
			ConfigMediator.save(rdd, sid);
		} catch (Exception e) {
			String reason;
			if (e instanceof ValidationException) {				
				reason = Utils.getMessageText(MessageKey.VALIDATION_ERRORS, null);
				CliUtils.dumpValidationMessages(
					((ValidationException)e).getErrors(), 
					((ValidationException)e).getWarnings() );
			} else {
				reason = UiUtils.getMessage(e);
			}
			CliUtils.errExit(MessageKey.CLI_UNMANAGE_SAVE_ERR, new Object[] { reason }, sid );
		}
		
		// Unlock the repository
		String [] warnings = CliUtils.unlockConfig(sid);
	    
		// Show any update warnings
		if (!muteWarn) {
			CliUtils.dumpValidationMessages(null, warnings );
		}
	}

	/** 
	 * Holder of error message key and arguments for an error condition during  
	 * "unmanage" command processing in removeContainer method.
	 */
	static final class CliErrMsg {
		private MessageKey key = null;
		private Object[] args = null;
		private long sid = -1;
		
		MessageKey getKey () {
			return key;
		}
		Object[] getArgs () {
			return args;
		}
		long getSid () {
			return sid;
		}
		
		CliErrMsg (MessageKey key, Object[] args, long sid) {
			this.key = key;
			this.args = args;
			this.sid = sid;
		}
		CliErrMsg (MessageKey key, Object[] args) {
			this(key, args, -1L);
		}
	}
	
}
