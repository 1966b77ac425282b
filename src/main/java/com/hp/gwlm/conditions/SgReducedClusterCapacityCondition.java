package com.hp.gwlm.conditions;

import com.hp.gwlm.common.Condition;
import com.hp.gwlm.util.ProcUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serviceguard reduced cluster capacity (at least one node in the cluster is 
 * down or starting) condition.
 * <br><strong>Note:</strong>
 * The condition is met if at least one cluster node is not up as reported 
 * by cmviewcl.
 */
public class SgReducedClusterCapacityCondition implements Condition, SgCommand.CommandCallback {    
    private static SgCommand cmd;
    private static boolean isReduced;
    private static String regexp = "^\\s+(\\S+)\\s+(\\S+)\\s*.*$";
    private static Pattern patt = Pattern.compile(regexp, Pattern.MULTILINE);

   
    /** Class object used as lock for the shared static state */
    static Class lockClass;

    
    /** Package private constructor which is only called by ConditionFactory */
    SgReducedClusterCapacityCondition(SgReducedClusterCapacityClause cc) {
        // no-op
    }
    
    
    /** Package private no-argument constructor */
    SgReducedClusterCapacityCondition() {
        // no-op
    }
    
    
    /**
     * Returns true when at least one cluster node is not up. 
     * @return result isReduced true if the cluster capacity is reduced, 
     *                          otherwise false
     */
    public boolean isMet() {
        return isReducedCapacity();
    }
    
    
    /**
     * Returns true if at least one node of the cluster is not up.
     * <br>This implementation executes the cmviewcl command to retrieve information 
     * about the state of the cluster nodes.
     * @return result true if the cluster capacity is reduced, otherwise 
     *                false
     */
    private boolean isReducedCapacity() {
        synchronized ((lockClass != null) ? lockClass : (lockClass = loadClass("com.hp.gwlm.conditions.SgReducedClusterCapacityCondition"))) {
            if (null == cmd) {
                initCmd();
            }
            if (null != cmd) {
                cmd.execute(this);
            }
        }
        return isReduced;
    }

    
    /**
     * Parses the output of the command execution (to retrive state of nodes) and 
     * sets isReduced.
     * @param stdout Standard output of the cmviewcl command
     * @param command The command which produced the output
     */
    public void parseOutput(String stdout, SgCommand command) {        
        // Match each node
        Matcher m = patt.matcher(stdout);
        
        boolean nodeSeenOnce = false;
        isReduced = false;
        while (m.find()) {
            String pkgName = m.group(1);
            if ("NODE".equals(pkgName) && !nodeSeenOnce) {
                nodeSeenOnce = true;
                continue;
            }
            
            String status = m.group(2);
            if (status != null && !"up".equals(status)) {
                isReduced = true;
            } 
        }
    }
    
    
    /**
     * Initializes the cmviewcl command to run periodically. Run time is 
     * specified to once every 5 seconds by default. A simple caching is 
     * implemented to avoid running multiple instances of the same command once 
     * any is executed.
     */
    static void initCmd() {
        
        String[] args = new String[] {"/usr/sbin/cmviewcl", "-l", "node"};
        cmd = new SgCommand();
        cmd.initCmd(args);
    }
    
    
    /**
     * Set the cmviewcl command (used in test).
     */
    static void setCmd(ProcUtil newCmd) {
        if (cmd == null) {
            cmd = new SgCommand();
        }
        cmd.setCmd(newCmd);
    }
    
    
    /**
     * Set min time between command checks
     */
    static void setMinTimeBetweenChecks(long time) {
        cmd.setMinTimeBetweenChecks(time);
    }
    
    
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
