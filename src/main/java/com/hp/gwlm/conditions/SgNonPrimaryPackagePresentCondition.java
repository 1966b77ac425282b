package com.hp.gwlm.conditions;

import com.hp.gwlm.common.Condition;
import com.hp.gwlm.util.ProcUtil;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serviceguard package non primary node condition
 * <br><strong>Note:</strong>
 * This condition is met if a serviceguard package is present on the current node 
 * where the serviceguard package is not the primary node for this package.
 * <br>For example a condition "SgNonPrimaryPackagePresent" may be used to 
 * prevent applications from starting on the same server a database is 
 * currently running.
 * <br>This class implements a simple caching algorithm: the commands are only 
 * run again once the cached data is older than the minimum time between checks 
 * of the respective command.
 */
public class SgNonPrimaryPackagePresentCondition implements Condition, SgCommand.CommandCallback {
    private static boolean hasNonPrimaryNodePkg;
    private static HashSet primaryPkgs = new HashSet();
    private static String hostname;
    private static SgCommand cmd;
    private static SgCommand cmViewConfCmd;
    private static String regexp = "^\\s+(\\S+)\\s+(\\S+)\\s+.*$";
    private static Pattern patt = Pattern.compile(regexp, Pattern.MULTILINE);
    private static String confPkgRegexp = "^\\s+package name:\\s+(\\S+)\\s+.*?\\s+package primary node:\\s+(\\S+)\\s+.*?$";
    private static Pattern confPkgPatt = Pattern.compile(confPkgRegexp, Pattern.MULTILINE | Pattern.DOTALL);
    
   
    /** Class object used as lock for the shared static state */
    static Class lockClass;

    
    /** Package private constructor which is only called by the ConditionFactory */
    SgNonPrimaryPackagePresentCondition(SgNonPrimaryPackagePresentClause cc) {
        // no-op
    }
    
    
    /** Package private no-argument constructor */
    SgNonPrimaryPackagePresentCondition() {
        // no-op
    }
    
    
    /**
     * Returns true when a non primary node package is up on local server. 
     * @return result hasNonPrimaryNodePkg true if a non primary node package is 
     *                                     present, otherwise false
     */
    public boolean isMet() {
        return isNonPrimaryPresent();
    }
    
    
    /**
     * Returns true if there is a serviceguard package on the local node which is not 
     * the primary node for the package.
     * <br>This implementation executes the cmviewcl command to retrieve information 
     * about the non primary packages running on this server. Additionally the cmviewconf
     * command is executed to retrieve information about the primary node of each package.
     * @return result true if a non primary package is on this server, otherwise 
     *                false
     */
    private boolean isNonPrimaryPresent() {
        synchronized ((lockClass != null) ? lockClass : (lockClass = loadClass("com.hp.gwlm.conditions.SgNonPrimaryPackagePresentCondition"))) {
            if (null == cmd) {
                initCmd();
            }
            if (null != cmViewConfCmd) {
                cmViewConfCmd.execute(this);
            }
            if (null != cmd) {
                cmd.execute(this);
            }
        }
        return hasNonPrimaryNodePkg;
    }
    
    
    /**
     * Parses the output of the cmviewconf command to retrieve the packages which have
     * primary on the hostname()'s node.
     * @param stdout Standard output of the cmviewconf command
     */
    private void parseCmViewConf(String stdout) {
        synchronized ((lockClass != null) ? lockClass : (lockClass = loadClass("com.hp.gwlm.conditions.SgNonPrimaryPackagePresentCondition"))) {
            primaryPkgs = new HashSet();
	}
        
        // Match each package
        Matcher m = confPkgPatt.matcher(stdout);
        
        while (m.find()) {
            String pkgName = m.group(1);
            String primaryNode = m.group(2);
            
            if (null == pkgName || null == primaryNode) {
                continue;
            }
                
            // Remember packages whose primary node is this host
            if (primaryNode.equalsIgnoreCase(hostname)) {
                synchronized ((lockClass != null) ? lockClass : (lockClass = loadClass("com.hp.gwlm.conditions.SgNonPrimaryPackagePresentCondition"))) {
                    primaryPkgs.add(pkgName);
                }
            }
        }
    }

    
    /**
     * Parses the output of the command execution (to retrive state of packages) and 
     * hasNonPrimaryNodePkg.
     * @param stdout Standard output of the cmviewcl command
     */
    private void parse(String stdout) {
        hasNonPrimaryNodePkg = false;
        
        // Match each package
        Matcher m = patt.matcher(stdout);
        
        boolean packageSeenOnce = false;
        while (m.find()) {
            String pkgName = m.group(1);
            if ("PACKAGE".equals(pkgName) && !packageSeenOnce) {
                packageSeenOnce = true;
                continue;
            }
            
            String status = m.group(2);

            synchronized ((lockClass != null) ? lockClass : (lockClass = loadClass("com.hp.gwlm.conditions.SgNonPrimaryPackagePresentCondition"))) {
                if (status != null && ("up".equals(status) || 
                        "starting".equals(status) || 
                        "halting".equals(status) )) {
                    if (!primaryPkgs.contains(pkgName)) {
                        hasNonPrimaryNodePkg = true;
                        break;
                    }
                }
            }
        }
    }
    
    
    /**
     * Parses the output of the command execution (to retrive state of packages) and 
     * hasNonPrimaryNodePkg. The command is only passed for verification that this 
     * command should be parsed for by the given callback.
     * @param stdout Standard output of the command (cmviewconf or cmviewcl)
     * @param command The command which produced the output
     */
    public void parseOutput(String stdout, SgCommand command) {
        if (cmViewConfCmd == command) {
            parseCmViewConf(stdout);
        } else {
            parse(stdout);
        }
    }
    
    
     /**
     * Initializes the cmviewconf and cmviewcl commands to run periodically. Run 
     * time is once each 300 seconds for cmviewconf. For cmviewcl run time is 
     * specified to run once every 5 seconds by default. A simple caching is 
     * implemented to avoid running multiple instances of the same command once 
     * any is executed.
     */
    static void initCmd() {
        hostname = SgPkgActiveCondition.getSgHostname();
        if (hostname == null) {
            return;
        }
        
        // Set cmviewconf command and initialize with default minTimeBetweenChecks
        String[] args = new String[] {"/usr/sbin/cmviewconf"};
        cmViewConfCmd = new SgCommand();
        cmViewConfCmd.initCmd(args, 5 * 60 * 1000);
        
        // Set cmviewcl command and initialize with default minTimeBetweenChecks
        String[] args2 = new String[] {"/usr/sbin/cmviewcl", "-l", "package",
            "-n", hostname};
        cmd = new SgCommand();
        cmd.initCmd(args2);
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
     * Set the cmviewconf command (used in test).
     */
    static void setCmViewConfCmd(ProcUtil newCmd, String host) {
        if (cmViewConfCmd == null) {
            cmViewConfCmd = new SgCommand();
        }
        cmViewConfCmd.setCmd(newCmd);
        hostname = host;
    }
    
    
    /**
     * Set the min time between command checks for cmviewcl and 
     * cmviewconf.
     * @param pkgTime Time in milliseconds for cmviewcl
     * @param confTime Time in milliseconds for cmviewconf
     */
    static void setMinTimeBetweenChecks(long pkgTime, long confTime) {
        cmd.setMinTimeBetweenChecks(pkgTime);
        cmViewConfCmd.setMinTimeBetweenChecks(confTime);
    }
    
    
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
