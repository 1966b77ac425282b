/*
 * Maintains the stored history through three mutually exclusive actions: truncating by calendar
 * date, purging by age in days, or flushing the cached data on the hosts of one or all shared
 * resource domains. The constructor records which action was chosen and its argument. execute()
 * sends date and age requests to truncate(), which deletes history and configs older than the
 * cutoff, and sends flush requests through doFlush(), which reaches each host's node manager with
 * a remote lookup. Failures are reported through CliUtils.errExit.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodePort;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.storage.HistoryManager;
import com.hp.gwlm.storage.HistoryManagerFactory;
import com.hp.gwlm.storage.StorageException;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class HistoryCmd implements Cmd {
  
  private boolean flagHelp;
  
  private boolean flagFlush;
  /**
   * Null after --flush without a value, which execute() treats as a request to flush every
   * resource domain.
   */
  private String srdFlush;
  
  private boolean flagTrunc;
  private String dateTrunc;
  
  private boolean flagPurge;
  private String datePurge;
  
  private final static String CMDNAME = "history";
  /**
   * Inclusive bounds on the --purge day count, checked in truncateByAge().
   */
  private final static int PURGE_MIN = 1;
  private final static int PURGE_MAX = 10000;
  private final static DateFormat DATEFMT = new SimpleDateFormat("yyyy/MM/dd");
  static {
    // Strict parsing rejects out-of-range fields, such as a month of 13 or a day past the month's
    // end, instead of rolling them into a later date.
    DATEFMT.setLenient(false);
  }
  
  private final static String SYNTAX = CMDNAME + 
    " {--truncate=<CCYY/MM/DD> | --purge=<days> | --flush[=<srd>]}";
  final static String USAGEMSG = 
    Utils.getMessageText(MessageKey.CLI_USAGE, new Object[]{SYNTAX});
  private final static String HELPMSG = USAGEMSG + NL + NL +
    "  --truncate=<CCYY/MM/DD>       " + 
      Utils.getMessageText(MessageKey.CLI_HELP_HIST_TRUNC) + NL + 
    "  --purge=<days>                " + 
      Utils.getMessageText(MessageKey.CLI_HELP_HIST_PURGE) + NL +
    "  --flush[=<srd>]               " + 
      Utils.getMessageText(MessageKey.CLI_HELP_HIST_FLUSH);
  
  public HistoryCmd(String argv[]) throws GwlmException {
    boolean error = false;
    int c;
    final int optTrunc = 1;
    final int optFlush = 2;
    final int optPurge = 3;
    LongOpt longopts[] = {
      new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
      new LongOpt("flush", LongOpt.OPTIONAL_ARGUMENT, null, optFlush),
      new LongOpt("purge", LongOpt.REQUIRED_ARGUMENT, null, optPurge),
      new LongOpt("truncate", LongOpt.REQUIRED_ARGUMENT, null, optTrunc)
    };
    Getopt getopt = new Getopt(CMDNAME, argv, "h", longopts);
    
    while((c = getopt.getopt()) != -1) {
      switch (c) {
        case optTrunc:
          flagTrunc = true;
          dateTrunc = getopt.getOptarg();
          break;
        case optPurge:
          flagPurge = true;
          datePurge = getopt.getOptarg();
          break;
        case optFlush:
          flagFlush = true;
          srdFlush = getopt.getOptarg();
          break;
        case 'h':
          flagHelp = true;
          break;
        default:
          error = true;
          break;
      }
    }
    
    // These pairwise checks and the one below require exactly one of truncate, purge or flush;
    // giving --truncate and --purge together is a usage error.
    if(flagTrunc && flagFlush)
      error = true;

    if(flagPurge && flagFlush)
      error = true;

    if(flagTrunc && flagPurge)
      error = true;
    
    if(!flagTrunc && !flagFlush && !flagPurge)
      error = true;

    // The only operand allowed is the command name itself, so optind + 1 must equal argv.length.
    if((argv.length - (getopt.getOptind() + 1)) != 0)
      error = true;
    
    if(error && !flagHelp) {
      System.err.println(USAGEMSG);
      throw new GwlmException(MessageKey.CLI_USAGE, new Object[]{SYNTAX});
    }
  }
  
  /**
   * This command needs no output file or other preparation, so there is no message to return.
   */
  public String setup() {
    return null;
  }
  
  public void execute() {
    if(flagHelp) {
      System.out.println(HELPMSG);
      return;
    }
    
    if(flagTrunc)
      truncateByDate(dateTrunc);
    
    if(flagPurge)
      truncateByAge(datePurge);

    if(flagFlush) {
      if(srdFlush != null) {
        flush(srdFlush);
      }
      else {
        flushAll();
      }
    }
  }
  
  /**
   * Attempts every domain before failing, so one unreachable domain does not stop the rest, then
   * calls errExit once if any attempt failed.
   */
  private void flushAll() {
    boolean error = false;
    
    try {
      ResourceDomainDescriptor[] rdds = ConfigMediator.listRDDs();
      for(int i = 0; i < rdds.length; i++) {
        if(doFlush(rdds[i].getName()))
          error = true;
      }
    }
    catch(ConfigException e) {
      CliUtils.errExit(MessageKey.CLI_CFG_READ_ERR, new Object[]{UiUtils.getMessage(e)});
    }
    
    if(error)
      CliUtils.errExit(null, null);
  }
  
  private void flush(String srdString) {
    if(doFlush(srdString))
      CliUtils.errExit(null, null);
  }
  
  /**
   * Returns true if anything failed. An undeployed domain is skipped and counts as success. A
   * RemoteException from one host is logged and the loop goes on to the next host, but any other
   * exception, including one from lookup(), goes to the outer catch.
   */
  private boolean doFlush(String srdString) {
    boolean error = false;
    
    try {
      ResourceDomainDescriptor rdd = ConfigMediator.getRDD(srdString);
      if(rdd == null) {
        error = true;
        System.err.println(Utils.getMessageText(MessageKey.CLI_SRD_NOT_FOUND, 
          new Object[]{srdString}));
      }
      else if(rdd.isDeployed()) {
        String[] hosts = rdd.getAllHosts();
        for(int i = 0; i < hosts.length; i++) {
          try {
            lookup(hosts[i]).flushLocalDataCache();
            System.out.println(Utils.getMessageText(MessageKey.CLI_HIST_FLUSH_OK, new Object[]{hosts[i]}));
          }
          catch(RemoteException e) {
            error = true;
            System.err.println(Utils.getMessageText(MessageKey.CLI_HIST_FLUSH_ERR2, new Object[]{srdString, hosts[i]}));
          }
        }
      }
    }
    catch(Exception e) {
      error = true;
      CliUtils.errExit(MessageKey.CLI_HIST_FLUSH_ERR1, new Object[]{srdString, UiUtils.getMessage(e)});
    }
    
    return error;
  }
  
  private void truncateByAge(String ageString) {
    try {
      // A non-numeric value such as "ten" raises NumberFormatException and is reported with the
      // day-format message.
      int days = Integer.parseInt(ageString);
      
      if(days < PURGE_MIN || days > PURGE_MAX)
        CliUtils.errExit(MessageKey.CLI_HIST_TRUNC_OLD, new Object[]{ageString});
      
      // The cutoff keeps the current time of day; with --purge=30 it is exactly 30 calendar days
      // before now.
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DAY_OF_MONTH, -days);
      truncate(cal.getTime());
    }
    catch(NumberFormatException e) {
      CliUtils.errExit(MessageKey.CLI_HIST_TRUNC_DAY, new Object[]{ageString});
    }
  }
  
  private void truncateByDate(String dateString) {
    try {
      truncate(DATEFMT.parse(dateString));
    }
    catch(ParseException e) {
      CliUtils.errExit(MessageKey.CLI_HIST_TRUNC_DATE, new Object[]{dateString});
    }
  }
  
  /**
   * Deletes history older than the cutoff first, then deletes stored configs older than the same
   * cutoff, after echoing the cutoff date in yyyy/MM/dd form.
   */
  private void truncate(Date date) {
    HistoryManager history = null;
    
    try {
      System.out.println(Utils.getMessageText(MessageKey.CLI_HIST_TRUNC_MSG, new Object[]{DATEFMT.format(date)}));
      history = HistoryManagerFactory.create();
      history.truncateHistory(date);
      history.truncateConfigs(date);
    }
    catch(StorageException e) {
      CliUtils.errExit(MessageKey.CLI_HIST_TRUNC_CMSD, new Object[]{UiUtils.getMessage(e)});
    }
    catch(RemoteException e) {
      CliUtils.errExit(MessageKey.CLI_HIST_TRUNC_CMSD, new Object[]{UiUtils.getMessage(e)});
    }
  }
  
  /**
   * Resolves the remote node manager registered as "GWLMNodeManager" on the given host, using a
   * fresh NodePort for the lookup.
   */
  private NodeMgr lookup(String node) throws Exception {
    NodePort port = new NodePort();
    NodeMgr nodeMgr;
    
    nodeMgr = (NodeMgr)Security.lookup(node, "GWLMNodeManager", port);
    
    return nodeMgr;
  }
}
