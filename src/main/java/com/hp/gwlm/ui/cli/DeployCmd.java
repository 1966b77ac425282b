/*
 * Implements the deploy subcommand. The constructor requires one or more --srd names and accepts
 * --force and --mute. execute() deploys each named resource domain through deploySRD, which takes
 * and releases its own configuration lock each time. Unknown or already deployed domains are
 * rejected before anything changes. Validation errors and lock-release warnings are printed. Any
 * failure leads to errExit after all names have been tried.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.util.Iterator;
import java.util.Vector;

/**
 * Implements the gwlmcmd deploy command.
 */
class DeployCmd implements Cmd {

  /**
   * Asks for forceDeploy, but deploySRD honours it only when attaching ancestor descriptors
   * reports no hierarchy conflict.
   */
  private boolean forceFlag = false;
  /**
   * True once any --srd was seen; the constructor raises a usage error without it.
   */
  private boolean srdFlag = false;
  private Vector srdVec = new Vector();
  /**
   * Hides only warnings; validation errors are printed even when this is set.
   */
  private boolean muteWarn = false;
  private boolean helpFlag = false;

  /**
   * Constructor - parses the command line.
   *
   * @param argv Command line argument vector.
   * @throws GwlmException If error parsing the command line.
   */
  public DeployCmd(String[] argv) throws GwlmException {
    final int optSRD = 1;
    final int optFORCE = 2;
    final int optMUTE = 3;

    LongOpt[] longopts = new LongOpt[] {
      new LongOpt("help",       LongOpt.NO_ARGUMENT, null, 'h'),
      new LongOpt("srd",        LongOpt.REQUIRED_ARGUMENT, null, optSRD),
      new LongOpt("force",      LongOpt.NO_ARGUMENT, null, optFORCE),
      new LongOpt("mute",       LongOpt.NO_ARGUMENT, null, optMUTE),
    };

    Getopt g = new Getopt(CMDNAME, argv, "h", longopts);
    int c;
    String arg;
    boolean error = false;
    while ((c = g.getopt()) != -1) {
      switch (c) {

        case optSRD:
          srdFlag = true;
          arg = g.getOptarg();
          if (arg != null)
            srdVec.add(arg);
          break;

        case optFORCE:
          forceFlag = true;
          break;

        case optMUTE:
          muteWarn = true;
          break;

        case 'h':
          helpFlag = true;
          break;

        case '?':
        default:
          error = true;
          break;
      }
    }

    if (! srdFlag) {
      error = true;
    }

    /* normal usage sanity check */
    assert argv[g.getOptind()].equals("deploy");
    // Same rule as for delete: the command word must be the only non-option argument left after
    // parsing.
    if (0 != argv.length - (g.getOptind() + 1)) {
      error = true;
    }

    if (error && ! helpFlag) {
      System.err.println(USAGEMSG);
      throw new GwlmException(MessageKey.CLI_USAGE,
        new Object[] {"deploy --srd=<name> [...] [--force] [--mute]"});
    }
  }

  /** {@inheritDoc} */
  public String setup() {
    return null;
  }

  /** {@inheritDoc} */
  public void execute()  {

    if (helpFlag) {
      System.out.println(HELPMSG);
      return;
    }

    boolean error = false;
    // Every name is tried even after one fails, each in its own lock session.
    for (Iterator iter = srdVec.iterator(); iter.hasNext(); ) {
      String name = (String)iter.next();
      if (! deploySRD(name)) {
        error = true;
      }
    }

    if (error) {
      CliUtils.errExit(null, null);
    }
  }

  /**
   * Returns false if the name is unknown, the domain is already deployed, or deploying throws; on
   * the last case it still unlocks the configuration and prints the messages.
   */
  private boolean deploySRD(String name) {

    boolean ok = true;
    String reason = null;
    String[] errors = null;

    // Obtain the configuration lock, load the configuration
    // and find the RDD.
    long sid = CliUtils.lockConfig("CLI deploy");
    ResourceDomainDescriptor rdd = CliUtils.getRDD(name);
    if (null == rdd) {
      ok = false;
      reason = Utils.getMessageText(MessageKey.CLI_SRD_NOT_FOUND, new Object[] {name});
    } else if (rdd.isDeployed()) {
     ok = false;
     reason = Utils.getMessageText(MessageKey.CLI_SRD_ALREADY_DEPLOYED, new Object[] {name});
    }

    // An early rejection discards the session rather than unlocking it, since nothing was changed.
    if (!ok) {
      System.err.println(reason);
      CliUtils.discardConfig(sid);
      return false;
    }

    try {
      /* Attach ancestor descriptors as necessary */
      Workload[] wklds = ConfigMediator.getWklds(rdd);
      // A true result means a hierarchy conflict, and then --force is ignored and the plain deploy
      // runs.
      boolean hierachyConflict = UiUtils.attachAncestorDescriptors(null, rdd, wklds);
      /* --force, without hierachical conflicts */
      if (forceFlag && !hierachyConflict)  {
        ConfigMediator.forceDeploy(rdd, sid);
      } else {
        ConfigMediator.deploy(rdd, sid);
      }
    } catch (Exception e) {
      ok = false;
      // A ValidationException carries a list of errors for dumpValidationMessages; any other
      // exception becomes a single reason line.
      if (e instanceof ValidationException) {
        reason =  Utils.getMessageText(MessageKey.VALIDATION_ERRORS,null);
        errors = ((ValidationException) e).getErrors();
      } else {
        reason = UiUtils.getMessage(e);
      }
    }

    // Reached on both success and exception paths, so the lock is released either way; it returns
    // warnings.
    String[] warnings = CliUtils.unlockConfig(sid);

    // Errors are dumped whenever present. Warnings alone are dumped only without --mute, so --mute
    // with warnings and no errors prints nothing here.
    if (null != errors || (null != warnings && ! muteWarn)) {
      CliUtils.dumpValidationMessages(errors, warnings);
    }

    if (!ok) {
      // rdd is non-null here because unknown names returned earlier.
      System.err.println(Utils.getMessageText(MessageKey.CLI_DEPLOY_ERR,
         new Object[] {rdd.getName(), reason}));
    }

    return ok;
  }

  ///////////////////////////////////////////////////////////////////
  // Static data
  ///////////////////////////////////////////////////////////////////
  private static final String CMDNAME = "deploy";
  private static final String SYNTAX = "deploy --srd=<name> [...] [--force] [--mute]";
  static final String USAGEMSG =
    Utils.getMessageText(MessageKey.CLI_USAGE, new Object[] {SYNTAX});
  private static final String HELPMSG = USAGEMSG
    + NL + NL
    + "  --srd=<name>                  " + Utils.getMessageText(MessageKey.CLI_HELP_DEPLOY_SRD, null)
    + NL
    + "  --force                       " + Utils.getMessageText(MessageKey.CLI_HELP_DEPLOY_FORCE, null)
    + NL
    + "  --mute                        " + Utils.getMessageText(MessageKey.CLI_HELP_IMPORT_MUTE, null);

}
