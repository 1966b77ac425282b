/*
 * Command-line entry point: main builds a GwlmCli, asks a CmdFactory to turn the arguments into a
 * Cmd, then calls that Cmd's setup and execute in that order, waits for event delivery and exits
 * with status 0. The three int constants carry parseCmd's outcome back to main. On a missing or
 * unknown command main prints usage and exits 1. On an argument error it exits 1 without usage.
 * The cmd field is set only in parseCmd, so setup and execute rely on parseCmd having returned
 * CMD_OK first.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

public class GwlmCli {
  
  private String[] args;
  private Cmd cmd = null;
  
  static final int CMD_OK = 1;
  static final int CMD_ERR = -1;
  static final int ARG_ERR = -2;
  
  /** Stores the cmd line args and selects the CLI logger.
   */
  GwlmCli(String[] args) {
    this.args = args;
    Log.setLogger(Log.LOG_CLI);
  }
  
  /** Sets up CmdFactory to create the Cmd.
   */
  int parseCmd() {
    // With no arguments there is no command name to look up, so this returns CMD_ERR and main
    // prints the usage list.
    if(args.length == 0)
      return CMD_ERR;
    
    CmdFactory cmdFactory = new CmdFactory();
    
    try {
      cmd = cmdFactory.newCmd(args);
    }
    catch(GwlmException e) {
      // The exception is not reported here; main maps ARG_ERR to exit status 1 without printing
      // usage.
      return ARG_ERR;
    }
    
    // A null Cmd from the factory means args[0] named no known command; args[0] exists because the
    // empty case returned earlier.
    if(null == cmd) {
      System.err.println(Utils.getMessageText(MessageKey.CLI_BAD_CMD, new Object[]{args[0]}));
      return CMD_ERR;
    }
    else {
      return CMD_OK;
    }
  }
  
  /** Prepares the Cmd; returns an error message, or null on success.
   */
  String setup() {
    return cmd.setup();
  }
  
  void execute() {
    cmd.execute();
  }
  
  private void usage() {
    System.err.println(Utils.getMessageText(MessageKey.CLI_USAGE, new Object[]{
        "gwlm <command> [--options]"}));
    System.err.println("");
    System.err.println(Utils.getMessageText(MessageKey.CLI_AVAIL_CMDS, null));
    System.err.println("  list        - " + Utils.getMessageText(MessageKey.CLI_USE_LIST, null));
    System.err.println("  discover    - " + Utils.getMessageText(MessageKey.CLI_USE_DISCOVER, null));
    System.err.println("  import      - " + Utils.getMessageText(MessageKey.CLI_USE_IMPORT, null));
    System.err.println("  export      - " + Utils.getMessageText(MessageKey.CLI_USE_EXPORT, null));
    System.err.println("  deploy      - " + Utils.getMessageText(MessageKey.CLI_USE_DEPLOY, null));
    System.err.println("  undeploy    - " + Utils.getMessageText(MessageKey.CLI_USE_UNDEPLOY, null));
    System.err.println("  manage      - " + Utils.getMessageText(MessageKey.CLI_USE_MANAGE, null));
    System.err.println("  unmanage    - " + Utils.getMessageText(MessageKey.CLI_USE_UNMANAGE, null));
    System.err.println("  delete      - " + Utils.getMessageText(MessageKey.CLI_USE_DELETE, null));
    System.err.println("  rename      - " + Utils.getMessageText(MessageKey.CLI_USE_RENAME, null));
    System.err.println("  monitor     - " + Utils.getMessageText(MessageKey.CLI_USE_MONITOR, null));
    System.err.println("  history     - " + Utils.getMessageText(MessageKey.CLI_USE_HISTORY, null));
    System.err.println("  license     - " + Utils.getMessageText(MessageKey.CLI_USE_LICENSE, null));
    System.err.println("  agentinfo   - " + Utils.getMessageText(MessageKey.CLI_USE_AGENT, null));
    System.err.println("  reset       - " + Utils.getMessageText(MessageKey.CLI_USE_RESET, null));
    System.err.println("");
    System.err.println(Utils.getMessageText(MessageKey.CLI_USE_HELP, new Object[]{
        "gwlm <command> --help"}));
    // Exiting here means usage never returns, so main's CMD_ERR branch never goes on to call setup
    // with a null cmd.
    System.exit(1);
  }
  
  public static void main(String[] args) {
    GwlmCli cli = new GwlmCli(args);
    
    switch(cli.parseCmd()) {
      case CMD_OK:
        break;
      case CMD_ERR:
        cli.usage();
        break;
      case ARG_ERR:
        System.exit(1);
        break;
      default:
        // parseCmd returns only the three constants, so this branch is not reached; the assert
        // only fires when assertions are enabled.
        assert(false);
        break;
    }
    
    String msg = cli.setup();
    if(msg != null) {
      // A non-null string from setup means the Cmd could not be prepared, and it is handed to
      // CliUtils.errExit as the message argument.
      CliUtils.errExit(MessageKey.CLI_SETUP_MSG, new Object[]{msg});
    }
    
    cli.execute();
    
    // Wait for any outstanding events to be delivered before exiting.
    CliUtils.waitForEventDelivery();
    
    System.exit(0);
  }
}
