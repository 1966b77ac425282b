/*
 * Debugging command that reads its options into three action flags and then runs the chosen
 * actions. parseArgs must run first: it sets the flags and returns an error string or null. main
 * then reports any error with the usage text and exits with INVALID_ARG_CODE. Otherwise it runs,
 * in a fixed order, the workload listing, the manual database lock and the iCap dump, and exits
 * with status 0.
 */
package com.hp.gwlm.util;

import com.hp.gwlm.common.Workload;
import com.hp.gwlm.platform.hpux.CimIcapStat;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.IOException;

import org.snia.wbem.cim.CIMException;

public class DebugCmd  {
	/**
	 * Printed for --help, and again after the error line whenever parsing fails.
	 */
	private static final String USAGEMSG = "Usage: gwlmdebug [options] \n"+
		"    --help     This message\n" +
		"    --workload Dump of workload properties (default action)\n" +
		"    --icap     Dump iCap data\n" +
		"    --lock     Manually lock the DB temporarily\n";
	/**
	 * Exit status main uses when parseArgs returns an error message.
	 */
	static final int INVALID_ARG_CODE = 22;
	
	/**
	 * Listing workloads is on by default. --icap and --lock turn it off, and --workload turns it
	 * back on only if it comes after them on the command line.
	 */
	private boolean actionDumpWorkloads = true;
	private boolean actionDumpIcap      = false;
	private boolean actionLockDB        = false;
	   

	/**
	 * Put before every error line and before the lock prompt, so all of the tool's messages start
	 * the same way.
	 */
	String getErrorPrefix() {
		return "gwlmdebug: ";
	}

	boolean dumpWorkloads() {
		return this.actionDumpWorkloads;
	}
	   
	boolean doDumpIcap() {
		return this.actionDumpIcap;
	}
	
	boolean lockDB() {
		return this.actionLockDB;
	}
	
	/**
	 * Take a command-line and set various fields in the object based on what
	 * was put into argv.
	 * 
	 * @param argv
	 * @return if there was a syntax error, a String message, otherwise Null
	 */
	
	String parseArgs(String [] argv) {
		
		LongOpt [] longopts = {
		   new LongOpt("help",     LongOpt.NO_ARGUMENT, null, 'h'),
		   new LongOpt("workload", LongOpt.NO_ARGUMENT, null, 'w'),
		   new LongOpt("lock",     LongOpt.NO_ARGUMENT, null, 'l'),
		   new LongOpt("icap",     LongOpt.NO_ARGUMENT, null, 'i') };
		   
		// The leading ':' makes getopt report a missing mandatory argument as ':' rather than '?'.
		// The letters match the values the long options return, so each long option lands in the
		// same case as its short form.
		Getopt g = new Getopt("debug", argv, ":hilw", longopts);
		// getopt prints nothing itself; each problem comes back as a string for main to print.
		g.setOpterr(false);  // Don't print error messages
		int c;
		String errormsg = null;
		while ((c = g.getopt()) != -1) {
			switch(c)
			{
			case 'h':
				System.err.println( USAGEMSG );
				// --help ends the program at once with status 0, so no option after it is
				// examined.
				System.exit(0);
				break;
				
			case ':':
				// for options that require a mandatory argument
				char goodflag = (char)g.getOptopt();
				errormsg = "Internal error, unhandled option on command line:"+goodflag;
				return errormsg;

			case 'i':
				this.actionDumpWorkloads = false;
				this.actionDumpIcap = true;
				break;

			case 'l':
				// Example: "--workload --lock" leaves only the lock action on, while "--lock
				// --workload" does both the listing and the lock.
				this.actionDumpWorkloads = false;
				this.actionLockDB   = true;
				break;
				
			case 'w':
				this.actionDumpWorkloads = true;
				break;

			case '?':
				// for any unrecognized short or long option
				char badflag = (char)g.getOptopt();
				errormsg = "Illegal option on command line:"+badflag;
				return errormsg;

			default:
				// unknown return code from getopt()
				char unhandflag = (char)g.getOptopt();
				errormsg = "Internal error, unhandled option on command line:"+unhandflag;
				return errormsg;
			}
		}
		
		// After processing options, make sure nothing was left over.
		int numUnknownArgs =  argv.length - g.getOptind();
		if ( 0 != numUnknownArgs ) {
			errormsg = "Extra arguments after last legal flag.";
		}
		return errormsg;
	}
	  

	private void printWorkloads() {
		try {
			Workload [] wklds = ConfigMediator.listWklds();
			for (int i = 0; i < wklds.length; i++) {
				Workload w = wklds[i];
				// Each workload prints as one line: its toString, followed by an optional
				// bracketed attribute list.
				String info = w.toString();
				String attrs = "";
				// Matching flags are appended one after another. If none matches, a non-empty
				// hostname is used on its own, and if attrs is still empty no bracket is added.
				if (w.isWholeOS()) 
					attrs += "isWholeOS(" + w.getHostname() + ")";
				if (w.isOther()) 
					attrs += "isOther(" + w.getHostname() + ")";
				if (w.isVMGuest())
					attrs += "isVmGuest(" + w.getHostname() + "," + w.getUUID()+ ")";
				if (attrs.length() == 0 && ! w.getHostname().equals(""))
					attrs = w.getHostname();
				if (attrs.length() != 0)
					info += " [" + attrs +"]";
				System.out.println(info);
			}
		} catch (ConfigException e) {
			System.err.println(getErrorPrefix() + e.getMessage());
		}
	}

	private void doLockDB() {
		try {
			// The edit session holds the lock until it is discarded below.
			long sid = ConfigMediator.createEditSession("<<Manually set gwlmdebug lock>>");
			System.out.println(getErrorPrefix() + "DB Locked.  Press RETURN to unlock.");
			// Blocks until at least one byte arrives on standard input, which keeps the lock held
			// for as long as the user waits.
			System.in.read();
			ConfigMediator.discardEditSession(sid);
		} catch (ConfigException e) {
			System.err.println(getErrorPrefix() + e.getMessage());
			e.printStackTrace();
		} catch (RuntimeException e) {
			System.err.println(getErrorPrefix() + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println(getErrorPrefix() + e.toString());
		}
	}

	private void doPrintIcap() {
		try {
			CimIcapStat ic = new CimIcapStat();
			System.out.println("Data format version:"+ic.getDataFormatVersion());
			System.out.println("Number of unlicensed CPUs:"+ic.getUnlicensedCPUs());
			System.out.println("Number of unlicensed Cells:"+ic.getUnlicensedCells());
			System.out.println("Number of unlicensed Memory:"+ic.getUnlicensedMemory());
			System.out.println("currentTemporaryCapacity:"+ic.getTiCapBalance());
			System.out.println("iCap Version: "+ic.getIcapVersion());
			System.out.println("appliedTemporaryCapacity:"+ic.getAppliedTiCapBalance());

			// Reports partitions 0 through 15, one line each.
			for (int par = 0; par < 16; par++) {
				System.out.println("Partition "+par+": flags="+ic.getPartitionFlags(par)+
					" intendedActive="+ic.getPartitionIntendedActive(par)+" actualActive="+
					ic.getParitionActualActive(par));
			}
			
		} catch (CIMException e) {
			System.err.println(getErrorPrefix() + e.getMessage());
			e.printStackTrace();
		}
	}
	
	public static void main(String [] argv) {
		DebugCmd dbg = new DebugCmd();
		String errMsg = dbg.parseArgs(argv);
		if (null != errMsg) {
			System.err.println( dbg.getErrorPrefix() + errMsg );
			System.err.println( USAGEMSG );
			System.exit(dbg.INVALID_ARG_CODE);
		}

		// Each selected action runs at most once, in this order, whatever the order of the
		// options.
		if (dbg.dumpWorkloads()) dbg.printWorkloads();
		if (dbg.lockDB()) dbg.doLockDB();
		if (dbg.doDumpIcap()) dbg.doPrintIcap();
		// Failures inside an action are reported only on stderr; the exit status stays 0.
		System.exit(0);
	}
}
