package com.hp.gwlm.conditions;

import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.ProcUtil;

/**
 * Class which either runs cmviewcl which gives information about packages 
 * or cmviewconf which gives information about which node is primary for 
 * a package, etc.
 */
public class SgCommand {
    
    /** The cmview* command */
    private ProcUtil cmd;
    
    /** Last time the command was run. */
    private long lastSampleTime;
    
    /** Minimum time since last check for 2nd check */
    private long minTimeBetweenChecks;
    
    
    /**
     * Package private constructor
     */
    SgCommand() {
        // no-op
    }


    /**
     * Executes the command if the minimum time since the last run has passed 
     * and passes its output to the callback.
     */
    void execute(CommandCallback cb) {
        long time = System.currentTimeMillis();
        
        // check if we must sample again    
        if (time - lastSampleTime >= minTimeBetweenChecks) {
            String output = executeCmd();
            lastSampleTime = System.currentTimeMillis();
            if (output != null) {
                cb.parseOutput(output, this);
            }
        }
    }
    
    
    /**
     * Runs the command and returns its standard output, or null if the 
     * command failed.
     */
    private String executeCmd() {

        int[] exitStatus = new int[1];
        
        // Run the cmviewcl
        String stdout = cmd.run(exitStatus);
        if (null == stdout || 0 != exitStatus[0]) {
            Log.fine("Unable to query status of Serviceguard: "  + exitStatus[0]);
            Log.fine(stdout);
            Log.fine(cmd.getStderr());
            return null;
        }
        return stdout;
    }
    
    
    /**
     * Initializes the cmview* command.
     * @param args Path and arguments of the command to execute
     * @param timeBetweenChecks Minimum time between checks of the given command
     */
    void initCmd(String[] args, long timeBetweenChecks) {
        cmd = new ProcUtil(args);
        minTimeBetweenChecks = timeBetweenChecks;
    }
    
    
    /**
     * Initializes the cmview* command.
     * @param args Path and arguments of the command to execute
     */
    void initCmd(String[] args) {
        initCmd(args, 5 * 1000);
    }
    
    
    /**
     * Set the command.
     * @param newCmd The new command.
     */
    void setCmd(ProcUtil newCmd) {
        cmd = newCmd;
    }
    
    
    /**
     * Set min time between checks.
     * @param time The new min time between checks
     */
    void setMinTimeBetweenChecks(long time) {
        minTimeBetweenChecks = time;
    }
    
    
    /**
     * {@code SgCommand.CommandCallback} implementations provide a method to parse
     * the output of this command.
     */
    interface CommandCallback {
        
        /**
         * Parse the output of the command.
         * @param stdout Standard output of command
         * @param command Command obj which has output for callback
         */
        void parseOutput(String stdout, SgCommand command);
    }
}
