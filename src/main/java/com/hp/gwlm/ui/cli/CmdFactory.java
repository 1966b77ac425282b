/*
 * Maps the command name in the first argument to a new instance of the matching Cmd
 * implementation. Each command object is built from the full argument array, so argument parsing
 * and usage errors happen inside the chosen constructor. A name that matches no command yields
 * null, and the caller has to check for it.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.GwlmException;

/**
  * Provides the command class corresponding to a given command name.
  */
class CmdFactory {

    /**
     * Names are compared with case-sensitive equals, so a value such as "List" matches nothing and
     * newCmd returns null.
     */
    private static final String LIST     = "list";
    private static final String DISCOVER = "discover";
    private static final String IMPORT   = "import";
    private static final String EXPORT   = "export";
    private static final String DEPLOY   = "deploy";
    private static final String UNDEPLOY = "undeploy";
    private static final String MANAGE   = "manage";
    private static final String UNMANAGE = "unmanage";
    private static final String RENAME   = "rename";
    private static final String DELETE   = "delete";
    private static final String MONITOR  = "monitor";
    private static final String HISTORY  = "history";
    private static final String LICENSE  = "license";
    private static final String LOG      = "log";
    private static final String AGENT    = "agentinfo";
    private static final String RESET    = "reset";
    private static final String CMSINFO  = "cmsinfo";

    /**
     * Creates a new command object.
     * @param args command line arguments.
     */
    Cmd newCmd(String args[]) throws GwlmException {

        // The array must hold at least one element; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        String cmdName = args[0];
        Cmd cmd = null;

        if (cmdName.equals(LIST)) {
            // Each constructor receives the whole array, including the name in args[0], and throws
            // GwlmException when its options are invalid; that exception passes straight to the
            // caller.
            cmd = new ListCmd(args);
        } else if (cmdName.equals(DISCOVER)) {
            cmd = new DiscoCmd(args);
        } else if (cmdName.equals(IMPORT)) {
            cmd = new ImportCmd(args);
        } else if (cmdName.equals(EXPORT)) {
            cmd = new ExportCmd(args);
        } else if (cmdName.equals(DEPLOY)) {
            cmd = new DeployCmd(args);
        } else if (cmdName.equals(UNDEPLOY)) {
            cmd = new UndeployCmd(args);
        } else if (cmdName.equals(MANAGE)) {
            cmd = new ManageCmd(args);
        } else if (cmdName.equals(UNMANAGE)) {
            cmd = new UnmanageCmd(args);
        } else if (cmdName.equals(RENAME)) {
            cmd = new RenameCmd(args);
        } else if (cmdName.equals(DELETE)) {
            cmd = new DeleteCmd(args);
        } else if (cmdName.equals(MONITOR)) {
            cmd = new MonitorCmd(args);
        } else if (cmdName.equals(HISTORY)) {
            cmd = new HistoryCmd(args);
        } else if (cmdName.equals(LICENSE)) {
            cmd = new LicenseCmd(args);
        } else if (cmdName.equals(LOG)) {
            cmd = new LogCmd(args);
        } else if (cmdName.equals(AGENT)) {
            cmd = new AgentInfoCmd(args);
        } else if (cmdName.equals(RESET)) {
            cmd = new ResetCmd(args);
        } else if (cmdName.equals(CMSINFO)) {
            cmd = new CmsInfoCmd(args);
        }

        // Stays null when no name matched, because cmd is only assigned inside the matching
        // branch.
        return cmd;
    }
}
