package com.hp.gwlm.conditions;

import com.hp.gwlm.common.Condition;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.ProcUtil;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serviceguard package status condition
 * <br><strong>Note:</strong>
 * For an example a condition "SgPkgActive MyCustomerDB" may be used.
 * <br>This class implements a simple caching algorithm: cmviewcl is only run 
 * again once the cached package states are older than the minimum time 
 * between checks; until then the cached states are used.
 */
public class SgPkgActiveCondition implements Condition, SgCommand.CommandCallback {
    private static HashMap pkgStatus = new HashMap();
    private static SgCommand cmd;  
    private static String hostname;
    private static String regexp = "^\\s+(\\S+)\\s+(\\S+)\\s+.*$";
    private static Pattern patt = Pattern.compile(regexp, Pattern.MULTILINE);

   
    /** Class object used as lock for the shared static state */
    static Class lockClass;

    /** The serviceguard package to test for activity */
    private String pkg;


    /** Package private constructor which is only called by the ConditionFactory */
    SgPkgActiveCondition(SgPkgActiveClause cc) {
        pkg = cc.getPackage();
    }
    
    
    /** Package private constructor taking the package name directly */
    SgPkgActiveCondition(String pkg) {
        this.pkg = pkg;
    }
    
    
    /**
     * Returns true when the serviceguard package is present on local server.
     * The status is retrieved by running cmviewcl as an external process.
     * @return result true if the serviceguard package is on this server
     */
    public boolean isMet() {
        return isPkgActive(pkg);
    }
    
    
    /**
     * Returns true if the package is active on the local node.
     * @param pkg Name of the package
     * @return result true if the package is on this server
     */
    private boolean isPkgActive(String pkg) {
    	String status;
        synchronized ((lockClass != null) ? lockClass : (lockClass = loadClass("com.hp.gwlm.conditions.SgPkgActiveCondition"))) {
            if (null == cmd) {
                initCmd();
            }
            if (null != cmd) {
                cmd.execute(this);
            }
            status = (String) pkgStatus.get(pkg);
        }
        if (status != null && ("up".equals(status) || 
                "starting".equals(status) || 
                "halting".equals(status) )) {
            return true;
        }
        return false;
    }   

    
    /**
     * Parses the output of the command execution and stores the state of 
     * each package.
     * @param stdout Standard output of the command
     * @param command The command which produced the output
     */
    public void parseOutput(String stdout, SgCommand command) {        
        // Match each package
        Matcher m = patt.matcher(stdout);
        
        boolean packageSeenOnce = false;
        HashMap tmpPkgStatus = new HashMap();
        while (m.find()) {
            String pkgName = m.group(1);
            if ("PACKAGE".equals(pkgName) && !packageSeenOnce) {
                packageSeenOnce = true;
                continue;
            }
            
            String status = m.group(2);
            tmpPkgStatus.put(pkgName, status);
        }
        
        synchronized ((lockClass != null) ? lockClass : (lockClass = loadClass("com.hp.gwlm.conditions.SgPkgActiveCondition"))) {
	    pkgStatus = tmpPkgStatus;
        }
    }
    
    
    /**
     * Returns the hostname of the Serviceguard node. If the command fails a 
     * severe error message is logged and null is returned; an empty hostname 
     * also yields null.
     * <br>This implementation executes the hostname command. 
     * @return hostname The name of the serviceguard node
     */
    static String getSgHostname() {

        int[] exitStatus = new int[1];
        
        String[] args = new String[] {"/bin/hostname"};
        ProcUtil cmd = new ProcUtil(args);
        
        // Run the command
        String stdout = cmd.run(exitStatus);
        if (null == stdout || 0 != exitStatus[0]) {
            Log.severe(MessageKey.CONDITION_SG_NO_HOSTNAME);
            Log.fine(stdout);
            Log.fine(cmd.getStderr());
            return null;
        }
        hostname = stdout.trim();
        
        if (hostname.length() < 1) {
            hostname = null;
        }
        return hostname;
    }
    
    
    /**
     * Initializes the cmviewcl command to run periodically. Run time is 
     * specified to once every 5 seconds by default. A simple caching is 
     * implemented to avoid running multiple instances of the same command once 
     * any is executed.
     */
    static void initCmd() {      
        hostname = getSgHostname();
        if (hostname == null) {
            return;
        }
        
        // Set cmviewcl command and initialize with default minTimeBetweenChecks
        String[] args = new String[] {"/usr/sbin/cmviewcl", "-l", "package",
            "-n", hostname};
        cmd = new SgCommand();
        cmd.initCmd(args);
    }
    
    
    /**
     * Set the command (only used in test).
     */
    static void setCmd(ProcUtil newCmd) {
        if (cmd == null) {
            cmd = new SgCommand();
        }
        cmd.setCmd(newCmd);
    }
    
    
    /**
     * Set min time between command checks
     * @param minTimeMillis Time in milliseconds
     */
    static void setMinTimeBetweenChecks(long minTimeMillis) {
        cmd.setMinTimeBetweenChecks(minTimeMillis);
    }
    
    
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
