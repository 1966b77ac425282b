/*
 * Implements the delete subcommand. The constructor parses repeatable --policy, --workload and
 * --srd options into three name lists and rejects a command line with no targets or with stray
 * arguments, unless help was asked for. execute() locks the configuration once and resolves every
 * name first. If any name is unknown it reports that none were deleted. Otherwise it removes
 * resource domains, then workloads, then policies in that one session and unlocks. Each kind is
 * checked as a batch before any of its items is removed.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements the gwlmcmd delete command.
 */
class DeleteCmd implements Cmd {

  /**
   * Policy names from repeated --policy options, in command-line order; duplicates are kept, so a
   * name given twice is looked up and removed twice.
   */
  private Vector policyVec = new Vector();
  /**
   * Workload names from --workload, kept the same way as policyVec.
   */
  private Vector workloadVec = new Vector();
  /**
   * Resource domain names from --srd, kept the same way as policyVec.
   */
  private Vector srdVec = new Vector();
  
  /**
   * Set by -h or --help; it cancels the constructor's usage error and makes execute print help and
   * touch nothing else.
   */
  private boolean helpFlag = false;

  /**
   * Constructor - parses the command line.
   *
   * @param argv Command line argument vector.
   * @throws GwlmException If error parsing the command line.
   */
  public DeleteCmd(String[] argv) throws GwlmException {
    // Long-option codes 1 to 3 cannot collide with 'h' (104) or '?' (63), which getopt returns for
    // the short option and for errors.
    final int optPOLICY = 1;
    final int optWORKLOAD = 2;
    final int optSRD = 3;

    LongOpt[] longopts = new LongOpt[] {
      new LongOpt("help",       LongOpt.NO_ARGUMENT, null, 'h'),
      new LongOpt("policy",     LongOpt.REQUIRED_ARGUMENT, null, optPOLICY),
      new LongOpt("workload",   LongOpt.REQUIRED_ARGUMENT, null, optWORKLOAD),
      new LongOpt("srd",        LongOpt.REQUIRED_ARGUMENT, null, optSRD),
    };

    Getopt g = new Getopt(CMDNAME, argv, "h", longopts);
    int c;
    String arg;
    boolean error = false;
    while ((c = g.getopt()) != -1) {
      switch (c) {

        case optSRD:
          arg = g.getOptarg();
          if (arg != null)
            srdVec.add(arg);
          break;

        case optWORKLOAD:
          arg = g.getOptarg();
          if (arg != null)
            workloadVec.add(arg);
          break;

        case optPOLICY:
          arg = g.getOptarg();
          if (arg != null)
            policyVec.add(arg);
          break;

        case 'h':
          helpFlag = true;
          break;

        // An unknown option or a missing argument only marks the error; parsing continues and the
        // usage exception is thrown after the loop.
        case '?':
        default:
          error = true;
          break;
      }
    }

    // At least one target of any kind is required, so "delete" on its own is a usage error.
    if (policyVec.size() <= 0 && workloadVec.size() <= 0 && srdVec.size() <= 0) {
      error = true;
    }

    /* normal usage sanity check */
    assert argv[g.getOptind()].equals("delete");
    // Getopt moves non-option arguments to the end, and getOptind points at the first of them, so
    // only the command word may remain. For example, {"--srd=a","delete"} gives 2-(1+1)=0, while
    // an extra "x" gives 1 and an error.
    if (0 != argv.length - (g.getOptind() + 1)) {
      error = true;
    }

    // Help overrides every parse error, so "delete --help" succeeds without any target.
    if (error && ! helpFlag) {
      System.err.println(USAGEMSG);
      throw new GwlmException(MessageKey.CLI_USAGE,
       new Object[] {"delete {--policy=<name> | --workload=<name> | --srd=<name>} [...]"});
    }
  }

  /** {@inheritDoc} */
  public String setup() {
    return null;
  }

  /** {@inheritDoc} */
  public void execute()  {

    // The help path returns before the configuration lock is taken.
    if (helpFlag) {
      System.out.println(HELPMSG);
      return;
    }

    // One list is reused for all three kinds and cleared before each pass; toArray copies it into
    // a new typed array, so clearing it does not empty earlier arrays.
    ArrayList list = new ArrayList();
    ResourceDomainDescriptor[] rdds;
    PolicyDescriptor[] pds;
    Workload[] wls;
    boolean notFound = false;

    // Lock and read the config.
    long sid = CliUtils.lockConfig("CLI delete");
    
    /* get all the resource domains slated to be deleted */
    list.clear();
    // Names are resolved under the lock before anything is removed. A missing name is reported and
    // the loop continues, so every missing name of every kind gets listed.
    for (Iterator iter = srdVec.iterator(); iter.hasNext(); ) {
      String name = (String)iter.next();

      ResourceDomainDescriptor rdd = CliUtils.getRDD(name);
      if (rdd != null) {
        list.add(rdd);
      } else {
        notFound = true;
        System.err.println(Utils.getMessageText(MessageKey.CLI_SRD_NOT_FOUND, new Object[] {name}));
      }
    }
    rdds = (ResourceDomainDescriptor[])list.toArray(new ResourceDomainDescriptor[list.size()]);

    /* get all the workloads slated to be deleted */
    list.clear();
    for (Iterator iter = workloadVec.iterator(); iter.hasNext(); ) {
      String name = (String)iter.next();

      Workload wl = CliUtils.getWL(name);
      if (wl != null) {
        list.add(wl);
      } else {
        notFound = true;
        System.err.println(Utils.getMessageText(MessageKey.CLI_WKLD_NOT_FOUND, new Object[] {name}));
      }
    }
    wls = (Workload[])list.toArray(new Workload[list.size()]);

    /* get all the policies slated to be deleted */
    list.clear();
    for (Iterator iter = policyVec.iterator(); iter.hasNext(); ) {
      String name = (String)iter.next();

      PolicyDescriptor pd = CliUtils.getPD(name);
      if (pd != null) {
        list.add(pd);
      } else {
        notFound = true;
        System.err.println(Utils.getMessageText(MessageKey.CLI_POL_NOT_FOUND, new Object[] {name}));
      }
    }
    pds = (PolicyDescriptor[])list.toArray(new PolicyDescriptor[list.size()]);

    // One unresolved name of any kind sends CLI_NONE_DELETED through errExit with the session id
    // before any removal is attempted.
    if (notFound) {
      CliUtils.errExit(MessageKey.CLI_NONE_DELETED, null, sid);
    }

    // Do the actual removal.
    delete(rdds, sid);
    delete(wls, sid);
    delete(pds, sid);

    CliUtils.unlockConfig(sid);
  }

  /**
   * Returns 0 with no output on an empty array. If validateRDDDelete reports errors, it prints
   * them and a zero count and returns -1 without removing anything. Otherwise it returns how many
   * removals succeeded: with 3 domains and one failing removal it prints 2 of 3 and returns 2.
   */
  private int delete(ResourceDomainDescriptor[] rdds, long sid) {
    String errPrefix;
    String[] errs;
    int cnt = 0;

    int len = rdds.length;
    if (len == 0) {
      return 0;
    }

    // The localized ERROR text plus ": " is built once and starts every error line.
    errPrefix = Utils.getMessageText(MessageKey.ERROR, null)+": ";

    // Make sure all the RDDs slated for removal are valid.
    errs = UiUtils.validateRDDDelete(rdds);
    // A null result and an empty result both mean the batch is valid.
    if (errs != null && errs.length > 0) {
      for (int i = 0; i < errs.length; i++) {
        System.err.println(errPrefix+errs[i]);
      }
      System.out.println(Utils.getMessageText(MessageKey.CLI_NUM_SRD_DELETED, new Object[] {new Integer(0)}));
      return -1;
    }

    // Remove all the RDDs.
    for (int i = 0; i < len; i++) {
      // Each removal is caught on its own, so one failure is printed and the remaining items are
      // still tried.
      try {
        ConfigMediator.remove(rdds[i], sid);
        cnt++;
      } catch (Exception e) {
        System.err.println(errPrefix+UiUtils.getMessage(e));
      }
    }

    System.out.println(Utils.getMessageText(MessageKey.CLI_X_N_SRD_DELETED, new Object[] {new Integer(cnt), new Integer(len)}));
    return cnt;
  }

  /**
   * Same scheme as the domain overload, using workload validation and workload count messages.
   */
  private int delete(Workload[] wls, long sid) {
    String errPrefix;
    String[] errs;
    int cnt = 0;

    int len = wls.length;
    if (len == 0) {
      return 0;
    }

    errPrefix = Utils.getMessageText(MessageKey.ERROR, null)+": ";

    // Make sure all the Workloads slated for removal are valid.
    errs = UiUtils.validateWorkloadDelete(wls);
    if (errs != null && errs.length > 0) {
      for (int i = 0; i < errs.length; i++) {
        System.err.println(errPrefix + errs[i]);
      }
      System.out.println(Utils.getMessageText(MessageKey.CLI_NUM_WKLD_DELETED, new Object[] {new Integer(0)}));
      return -1;
    }

    // Remove all workloads.
    for (int i = 0; i < len; i++) {
      try {
        ConfigMediator.remove(wls[i], sid);
        cnt++;
      } catch (Exception e) {
        System.err.println(errPrefix+UiUtils.getMessage(e));
      }
    }

    System.out.println(Utils.getMessageText(MessageKey.CLI_X_N_WKLD_DELETED, new Object[] {new Integer(cnt), new Integer(len)}));
    return cnt;
  }

  /**
   * Same scheme as the domain overload, using policy validation and policy count messages.
   */
  private int delete(PolicyDescriptor[] pds, long sid) {
    String errPrefix;
    String[] errs;
    int cnt = 0;

    int len = pds.length;
    if (len == 0) {
      return 0;
    }

    errPrefix = Utils.getMessageText(MessageKey.ERROR, null)+": ";

    // Make sure all the policies slated for removal are valid.
    errs = UiUtils.validatePolicyDelete(pds);
    if (errs != null && errs.length > 0) {
      for (int i = 0; i < errs.length; i++) {
        System.err.println(errPrefix + errs[i]);
      }
      System.out.println(Utils.getMessageText(MessageKey.CLI_NUM_POL_DELETED, new Object[] {new Integer(0)}));
      return -1;
    }

    // Remove all policies.
    for (int i = 0; i < len; i++) {
      try {
        ConfigMediator.remove(pds[i], sid);
        cnt++;
      } catch (Exception e) {
        System.err.println(errPrefix+UiUtils.getMessage(e));
      }
    }

    System.out.println(Utils.getMessageText(MessageKey.CLI_X_N_POL_DELETED, new Object[] {new Integer(cnt), new Integer(len)}));
    return cnt;
  }

  ///////////////////////////////////////////////////////////////////
  // Static data
  ///////////////////////////////////////////////////////////////////
  private static final String CMDNAME = "delete";
  private static final String SYNTAX = "delete {--policy=<name> | --workload=<name> | --srd=<name>} [...]";
  static final String USAGEMSG =
    Utils.getMessageText(MessageKey.CLI_USAGE, new Object[] {SYNTAX});
  /**
   * Built once at class load from localized texts: the usage line, then one line per option.
   */
  private static final String HELPMSG = USAGEMSG
    + NL + NL
    + "  --policy=<name>               " + Utils.getMessageText(MessageKey.CLI_HELP_DELETE_POL, null)
    + NL
    + "  --workload=<name>             " + Utils.getMessageText(MessageKey.CLI_HELP_DELETE_WKLD, null)
    + NL
    + "  --srd=<name>                  " + Utils.getMessageText(MessageKey.CLI_HELP_DELETE_SRD, null);

}
