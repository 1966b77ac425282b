/*
 * Exports policy, workload and shared resource domain definitions as XML, either the named ones
 * or, with --all, every one in the configuration. The constructor parses and validates the
 * arguments into the name vectors and flags. setup() then picks the output stream. execute() runs
 * under a config lock, looks up each name, encodes the found objects as one XMLConfigData, and
 * releases the lock with discardConfig. setup() must run before execute(), since only setup()
 * wraps the stream in a buffer.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.repository.XMLConfigData;
import com.hp.gwlm.repository.XMLEncoder;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;
import com.hp.gwlm.util.WritableFile;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

class ExportCmd implements Cmd {
  
  /**
   * Stays null when --file is absent, which makes setup() write to standard output.
   */
  private String filename = null;
  private OutputStream os = System.out;
  /**
   * Names are collected in command-line order and repeated names are kept, so the same policy can
   * be looked up and exported twice.
   */
  private Vector policyNameVec = new Vector();
  private Vector workloadNameVec = new Vector();
  private Vector srdNameVec = new Vector();
  private boolean helpFlag = false;
  private boolean allFlag = false;
  
  private final static String CMDNAME = "export";
  private final static String SYNTAX = CMDNAME + " {--all | --policy=<name> | --workload=<name> | --srd=<name>} [...]" + 
    NL + "       [--file=<name>]";
  final static String USAGEMSG = 
    Utils.getMessageText(MessageKey.CLI_USAGE, new Object[]{SYNTAX});
  private final static String HELPMSG = USAGEMSG + NL + NL +
    "  --all                         " + Utils.getMessageText(MessageKey.CLI_HELP_EXPORT_ALL, null) + NL +
    "  --policy=<name>               " + Utils.getMessageText(MessageKey.CLI_HELP_EXPORT_POL, null) + NL +
    "  --workload=<name>             " + Utils.getMessageText(MessageKey.CLI_HELP_EXPORT_WKLD, null) + NL +
    "  --srd=<name>                  " + Utils.getMessageText(MessageKey.CLI_HELP_EXPORT_SRD, null) + NL +
    "  --file=<name>                 " + Utils.getMessageText(MessageKey.CLI_HELP_EXPORT_FILE, null);
  
  /**
   * Parses argv with GNU getopt and throws the usage exception on a bad option, on a missing
   * selector or on extra operands, unless --help was also given.
   */
  public ExportCmd(String[] argv) throws GwlmException {
    boolean error = false;
    // Long options map to small integer codes rather than characters, so they cannot clash with
    // the short 'h' option in the switch below.
    final int optPOLICY = 1;
    final int optWORKLOAD = 2;
    final int optSRD = 3;
    final int optFILE = 4;
    final int optALL = 5;
    LongOpt longopts[] = {
      new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
      new LongOpt("policy", LongOpt.REQUIRED_ARGUMENT, null, optPOLICY), 
      new LongOpt("workload", LongOpt.REQUIRED_ARGUMENT, null, optWORKLOAD),
      new LongOpt("srd", LongOpt.REQUIRED_ARGUMENT, null, optSRD),
      new LongOpt("file", LongOpt.REQUIRED_ARGUMENT, null, optFILE),
      new LongOpt("all", LongOpt.NO_ARGUMENT, null, optALL)
    };
    Getopt getopt = new Getopt(CMDNAME, argv, "h", longopts);
    int c;
    String arg;
    
    while((c = getopt.getopt()) != -1) {
      switch (c) {
        case optPOLICY:
          arg = getopt.getOptarg();
          if(arg != null)
            policyNameVec.add(arg);
          break;
        case optWORKLOAD:
          arg = getopt.getOptarg();
          if(arg != null)
            workloadNameVec.add(arg);
          break;
        case optSRD:
          arg = getopt.getOptarg();
          if(arg != null)
            srdNameVec.add(arg);
          break;
        case optFILE:
          filename = getopt.getOptarg();
          break;
        case optALL:
          allFlag = true;
          break;
        case 'h':
          helpFlag = true;
          break;
        default:
          error = true;
          break;
      }
    }
    
    // At least one --policy, --workload or --srd name, or --all, is required; "export --file=x"
    // alone is a usage error.
    if(policyNameVec.size() <= 0 && workloadNameVec.size() <= 0 &&
        srdNameVec.size() <= 0 && !allFlag)
      error = true;
    
    // After parsing, the only operand left must be the command name, placed last; for {"export",
    // "--all"} optind ends at 1 and argv.length - 1 is 1, so no error is flagged.
    assert(argv[getopt.getOptind()].equals(CMDNAME));
    if((argv.length - 1) != getopt.getOptind())
      error = true;
    
    // Help takes priority over every usage error, so "export --help --bogus" still reaches
    // execute() and prints the help text.
    if(error && !helpFlag) {
      System.err.println(USAGEMSG);
      throw new GwlmException(MessageKey.CLI_USAGE, new Object[]{SYNTAX});
    }
  }
  
  /**
   * Returns a message explaining why the file cannot be written, or null on success, and stores
   * the buffered output stream for execute().
   */
  public String setup() {
    if(filename != null) {
      WritableFile writable = new WritableFile(filename);
      
      if(!writable.isWritable())
        return writable.getMessage();
      
      os = new BufferedOutputStream(writable.releaseOwnership());
    }
    else {
      os = new BufferedOutputStream(System.out);
    }
    return null;
  }
  
  public void execute() {
    if(helpFlag) {
      System.out.println(HELPMSG);
      return;
    }
    
    Workload[] wls = null;
    PolicyDescriptor[] pds = null;
    ResourceDomainDescriptor[] rdds = null;
    Vector pdVec = new Vector();
    Vector wlVec = new Vector();
    Vector rddVec = new Vector();
    String name;
    PolicyDescriptor pd;
    Workload wl;
    ResourceDomainDescriptor rdd;
    Iterator iter;
    
    // The lock id is passed to every errExit call and released by discardConfig at the end, so
    // each exit path hands the lock back.
    long sid = CliUtils.lockConfig("CLI export (read-only)");
    
    iter = policyNameVec.iterator();
    // The loop test checks !allFlag, so with --all the given names are never looked up, and the
    // full lists fetched below are used instead.
    while(iter.hasNext() && !allFlag) {
      name = (String)iter.next();
      pd = CliUtils.getPD(name);
      
      if(pd != null) {
        pdVec.add(pd);
      }
      else {
        // A missing name is reported but does not stop the export; the other names are still
        // processed.
        System.err.println(Utils.getMessageText(MessageKey.CLI_POL_NOT_FOUND, new Object[]{name}));
      }
    }
    
    iter = workloadNameVec.iterator();
    while(iter.hasNext() && !allFlag) {
      name = (String)iter.next();
      wl = CliUtils.getWL(name);
      
      if(wl != null) {
        wlVec.add(wl);
      }
      else {
        System.err.println(Utils.getMessageText(MessageKey.CLI_WKLD_NOT_FOUND, new Object[]{name}));
      }
    }
    
    iter = srdNameVec.iterator();
    while(iter.hasNext() && !allFlag) {
      name = (String)iter.next();
      rdd = CliUtils.getRDD(name);
      
      if(rdd != null) {
        rddVec.add(rdd);
      }
      else {
        System.err.println(Utils.getMessageText(MessageKey.CLI_SRD_NOT_FOUND, new Object[]{name}));
      }
    }
    
    // Only when every named object was missing does the command fail; for example, one valid and
    // one unknown policy still export the valid one.
    if(pdVec.size() == 0 && wlVec.size() == 0 && rddVec.size() == 0 && !allFlag) {
      CliUtils.errExit(MessageKey.CLI_EXPORT_NOTHING, null, sid);
    }
    
    if(allFlag) {
      try {
        pds = ConfigMediator.listPDs();
        wls = ConfigMediator.listWklds();
        rdds = ConfigMediator.listRDDs();
      }
      catch(ConfigException e) {
        CliUtils.errExit(MessageKey.CLI_CFG_READ_ERR, new Object[]{UiUtils.getMessage(e)}, sid);
      }
    }
    else {
      // These arrays come from the found objects only, so the empty categories go out as empty
      // arrays.
      wls = Workload.toArray(wlVec);
      pds = PolicyDescriptor.toArray(pdVec);
      rdds = ResourceDomainDescriptor.toArray(rddVec);
    }
    
    try {
      XMLConfigData defs = new XMLConfigData(pds, wls, rdds);
      XMLEncoder encoder = new XMLEncoder(os);
      
      encoder.writeObject(defs);
    }
    catch(Exception e) {
      CliUtils.errExit(MessageKey.CLI_EXPORT_WRITE_ERR, 
          new Object[]{UiUtils.getMessage(e)}, sid);
    }
    
    CliUtils.discardConfig(sid);
  }
}
