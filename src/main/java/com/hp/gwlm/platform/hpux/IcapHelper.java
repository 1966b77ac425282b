/*
 * Runs icod_stat -M and parses its global, vpar and npar records into cached CPU counts, then
 * cross-checks support against the iCAP CIM profile. The cache stays valid until
 * invalidateIcapStatus clears it, and every getter passes through isIcapStatusValid, so a query on
 * an invalid cache triggers a rescan. When support is absent or the status can't be made valid,
 * most getters return 0. The TiCAP balance, the current npar size and the version are read live
 * from CIM instead of from the cache. icodModify builds and runs an icod_modify command, and two
 * static loggers track peak command times across all instances.
 */
package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.Diagnostic;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.PartitionInfo;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.ProcUtil;
import com.hp.gwlm.util.StopWatch;
import com.hp.gwlm.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snia.wbem.cim.CIMException;

class IcapHelper {
    /**
     * Set true only when a scan finds a local npar; it then stays true until invalidateIcapStatus,
     * so later queries reuse the cached values without rerunning icod_stat.
     */
    protected boolean icapStatusValid;
    /**
     * icapSupported comes from the global record's flag being "y", and ticapSupported from a
     * positive iCAP CPU count; a failed CIM check forces both false.
     */
    protected boolean icapSupported, ticapSupported;
    protected PlatformSession session;
    protected int totalCpus, icapCpus, inactiveCpus;
    protected int activeTiCpus;
    /**
     * Holds the number of the npar containing the local vpar, or -1 when no vpar record matched;
     * it is reset on each scan.
     */
    protected int localVparPartition;
    /**
     * Starts at -1 and is set only when a local npar is found; getNparCurCpus passes it to CIM.
     */
    protected int nparId = -1;
    protected int nparMaxCpus, nparMinCpus;
    private static final String HPUX_ICOD_STAT_PATH = "/usr/sbin/icod_stat";
    private static final String HPUX_ICOD_MODIFY_PATH = "/usr/sbin/icod_modify";
    /**
     * Static, so peaks accumulate over every IcapHelper and every run, including retries.
     */
    private static ElapsedTimeLogger icodStatTimes =
        new ElapsedTimeLogger("icod_stat");
    private static ElapsedTimeLogger icodModifyTimes =
        new ElapsedTimeLogger("icod_modify");
    /**
     * Protected and non-final, so the command paths can differ per instance; they default to the
     * system paths above.
     */
    protected String icodstatusPath = HPUX_ICOD_STAT_PATH;
    protected String icodmodifyPath = HPUX_ICOD_MODIFY_PATH;
    /**
     * Read once in the constructor; when it is false, isIcapStatusValid returns before running
     * icod_stat.
     */
    private boolean icapEnabledProperty;
    private static final String ICAP_ENABLED = 
        "com.hp.gwlm.platform.icap.manageWithIcap";
    
    static String getIcapEnabledPropertyName() {
        return ICAP_ENABLED;
    }
    
    boolean getIcapEnabledProperty() {
        return icapEnabledProperty;
    }
    
    void initIcapEnabledProperty() {
        boolean prop = false; // true iff enabled and parsed
        try {
            // Only the value "on", in any case, enables management; a missing property (null) or
            // text such as "yes" or "true" leaves it off.
            String icapEnabledPropertyString = Utils.getGwlmProperty("agent", ICAP_ENABLED);
            if (icapEnabledPropertyString != null) {
                prop = icapEnabledPropertyString.equalsIgnoreCase("on");
            }
        } catch (IllegalArgumentException e) { /* bad file format - disabled */
            prop = false;
        } catch (IOException e) { /* property file unreadable - disabled */
            prop = false;
        }

        icapEnabledProperty = prop;
    }
    
    IcapHelper() {
        this(null);
    }
    
    /**
     * The session may be null; in that case the retryer logs its give-up warning instead of adding
     * a session diagnostic.
     */
    IcapHelper(PlatformSession session) {
        initIcapEnabledProperty();
        this.session = session;
    }

    /**
     * If not already set valid, scan icod_stat output and set iCAP data.
     * 
     * @return boolean icapStatusValid
     */
    public synchronized boolean isIcapStatusValid () {

        // A one-element array used as an out parameter for the command's exit status.
        int[] exitstatus = new int[1];
        String stdout = null;
        
        // A valid cache is returned without rerunning the command; when the property is off, this
        // check prevents any run of icod_stat.
        if (icapStatusValid || !icapEnabledProperty) {
            return icapStatusValid;
        } 
        
        // Both flags are cleared before parsing, so each early return below leaves them false,
        // while the counts keep their previous values.
        icapSupported = false;
        ticapSupported = false;
        
        IcodStatRetryer icodStat = 
            new IcodStatRetryer(new String[] {"-M"});
        stdout = icodStat.run(exitstatus);
        // Null output or a nonzero exit, including 2, which the retryer treats as final, returns
        // false, since icapStatusValid is known to be false here.
        if (stdout == null || exitstatus[0] != 0) {
            return icapStatusValid;
        }
        
        /* Set up and use pattern matcher */
        String regexp = "^global:(.*):(\\d+):(\\d+):(\\d+):.*:.*:.*:.*:(\\d+):(-?\\d+):.*:$";
        // MULTILINE lets ^ and $ match at each line of the output. For example,
        // global:y:8:2:2:a:b:c:d:1:-30:e: gives support "y", total 8, iCAP 2, inactive 2, active
        // TiCAP 1 and -30 seconds; the four fields after the inactive count are skipped.
        Pattern p = Pattern.compile(regexp, Pattern.MULTILINE);
        Matcher m = p.matcher(stdout);
        
        // Without a global record, the status stays invalid with both flags false, and the raw
        // output goes into the warning.
        if (!m.find()) {
                Log.warning(
                        MessageKey.ICOD_STAT_NO_GLOBAL_INFO,
                        new Object[] { stdout });
                return icapStatusValid;
        }

        String supported = m.group(1);
        icapSupported = supported.equals("y"); 
        Log.finest("icapStatus icapSupported: " + icapSupported);
        // Each group matched digits, so parsing fails only when a digit run overflows an int,
        // which throws NumberFormatException out of this method.
        totalCpus = Integer.parseInt(m.group(2));
        Log.finest("icapStatus totalCpus: " + totalCpus);
        icapCpus = Integer.parseInt(m.group(3));
        Log.finest("icapStatus icapCpus: " + icapCpus);
        inactiveCpus = Integer.parseInt(m.group(4));
        Log.finest("icapStatus inactiveCpus: " + inactiveCpus);
        activeTiCpus = Integer.parseInt(m.group(5));
        Log.finest("icapStatus activeTiCpus: " + activeTiCpus);
        long ticapSeconds = Long.parseLong(m.group(6));
        Log.finest("icapStatus ticapSeconds: " + ticapSeconds);
        // TiCAP support is inferred from a positive iCAP CPU count alone, independent of the
        // support flag in group 1.
        ticapSupported = (icapCpus > 0);
        
        // Reset before the scan, so a vpar record that has disappeared no longer links the system
        // to an npar.
        localVparPartition = -1;
        /* Set up and use pattern matcher */
        regexp = "^vpar:(.*):(\\d+):y:.*:.*:.*:.*:.*:.*:.*:.*:.*:.*:.*:.*:$";
        // Finds the first vpar record whose third field is "y"; group 2 is the containing npar's
        // number, so vpar:v1:3:y:... gives 3.
        p = Pattern.compile(regexp, Pattern.MULTILINE);
        m = p.matcher(stdout);
        
        if (m.find()) {
            localVparPartition = Integer.parseInt(m.group(2));
            Log.finest(
                "Local vpar " + m.group(1) +
                " is contained in npar #" + localVparPartition);
        }
        
        /* 
         * pick the first npar that is local or contains the local vpar
         * Set up and use pattern matcher
         */
        String localNparName = null;
        // Groups are name, partition number, local flag, max, current and min CPUs, followed by
        // nine ignored fields.
        regexp = "^npar:(.*):(\\d+):(.*):(\\d+):(\\d+):(\\d+):.*:.*:.*:.*:.*:.*:.*:.*:.*:$";
        p = Pattern.compile(regexp, Pattern.MULTILINE);
        m = p.matcher(stdout);
        
        // Takes the first npar that is flagged local or whose number equals the vpar's containing
        // partition; with no vpar, the -1 never equals a digit-only number, so only the flag
        // counts.
        while (m.find()) {
            int thisPartition = Integer.parseInt(m.group(2));
            String thisLocalFlag = m.group(3);
            if (!(thisLocalFlag.equals("y") || thisPartition == localVparPartition)) {
                continue;
            }
            localNparName = m.group(1);
            nparId = thisPartition;
            nparMaxCpus = Integer.parseInt(m.group(4));
            // The current size is only logged here; getNparCurCpus reads the live value from CIM.
            int nparCurCpus = Integer.parseInt(m.group(5));
            // The reported minimum may drop to the vpars' combined minimum; for example, an npar
            // minimum of 4 with vpar minimums 1 and 2 becomes 3.
            nparMinCpus = adjustNparMinCpus(Integer.parseInt(m.group(6)));
       
            Log.finest(
                "Local npar " + localNparName +
                " in partition " + thisPartition +
                " Max: " + nparMaxCpus + 
                " Cur: " + nparCurCpus +
                " Min: " + nparMinCpus);
            break;
        }

        // Can't trust icod_stat unless CIM icap is available & consistent
        if (!isCimIcapSupported()) {
            // The CIM check runs after parsing, so the counts are still stored and the status can
            // become valid, but the support-gated getters then return 0.
            icapSupported = false;
            ticapSupported = false;
        }
        
        // Validity depends only on finding a local npar; without one, the next query rescans.
        if (localNparName == null) {
            Log.warning(
                MessageKey.ICOD_STAT_NO_LOCAL_NPAR,
                new Object[] { stdout });
        }
        else {
            icapStatusValid = true;
        }
        
        return icapStatusValid;
    }

    /**
     * Reads the iCAP CIM profile and checks its data format version.
     * @return true iff reading the data, and it was the expected format
     */
    protected boolean isCimIcapSupported() {
        // A new CIM reader is built on each call, and only an exact version match passes; a
        // mismatch or a CIMException is logged as severe and yields false.
        try {
            CimIcapStat icap = new CimIcapStat();
            if (icap.getDataFormatVersion() == CimIcapStat.REQUIRED_DATA_FORMAT_VERSION) {
                return true;
            }
            Log.severe(
                MessageKey.CIM_DATA_FORMAT_MISMATCH,
                new Object[] { icap.getIcapVersion(),
                               new Integer(CimIcapStat.REQUIRED_DATA_FORMAT_VERSION),
                               new Integer(icap.getDataFormatVersion()) });
        } catch (CIMException e) {
            Log.severe(MessageKey.CIM_UNABLE_TO_ACCESS, new Object[] { e });
        }
        return false;
    }

    /**
     * Runs icod_stat without arguments to update the local status.
     */
    void syncIcapStatus () {
        // The output and exit status are discarded, though failures still get the retryer's three
        // attempts and its diagnostic or warning.
        int[] dummy = new int[1];
        IcodStatRetryer icodStat =
            new IcodStatRetryer(new String[] { });
        icodStat.run(dummy);
    }

    /**
     * Invalidates cached iCAP status to force a reload on next request.
     * @sideeffects invalidates cached iCAP status
     */
    synchronized void invalidateIcapStatus() {
        // Only the flag is cleared; the cached counts remain until the next scan overwrites them.
        icapStatusValid = false;
    }
    
    synchronized boolean isIcapSupported() {
        // These queries can run icod_stat and the CIM check, because isIcapStatusValid rescans
        // whenever the cache is invalid.
        return isIcapStatusValid() && icapSupported;
    }
    
    synchronized boolean isTicapSupported() {
        return isIcapStatusValid() && ticapSupported;
    }
    
    /* true if the local system is a vpar contained in an npar */
    synchronized boolean inVparInNpar() {
        // True only when the current status is valid and its scan matched a vpar record.
        return isIcapStatusValid() && localVparPartition >= 0;
    }
    
    /** Return number of credit seconds.
     */
    long getTicapSeconds() throws PlatformException {
        long ticapSeconds = 0;

        // Returns 0 without touching CIM when iCAP is unsupported or the status can't be made
        // valid; a CIM failure becomes a PlatformException naming CimIcapStat.
        if (isIcapSupported()) {
            try {
                CimIcapStat icapStat = new CimIcapStat();
                ticapSeconds = icapStat.getTiCapBalance();
                Log.finest("CimIcapStat says TiCAP balance is "
                            + ticapSeconds + " seconds.");
            } catch (CIMException e) {
                throw new PlatformException(MessageKey.PLATFORM_COMMAND_FAILED, new Object[] {
                    "CimIcapStat", e.toString() });
            }
        }
        
        return ticapSeconds;
    }
    
    int getIcapCpus() {
        // This getter and the similar ones below return the cached count from the last scan, or 0
        // without support, so 0 can mean either no CPUs or no data.
        int iCpus = 0;

        if (isIcapSupported()) {
            iCpus = icapCpus;
        }
        
        return iCpus;
    }
    
    int getInactiveCpus() {
        int iCpus = 0;

        if (isIcapSupported()) {
            iCpus = inactiveCpus;
        }
        
        return iCpus;
    }
    
    int getActiveTiCpus() {
        int iCpus = 0;

        if (isIcapSupported()) {
            iCpus = activeTiCpus;
        }
        
        return iCpus;
    }
    
    int getTotalCpus() {
        int iCpus = 0;

        if (isIcapSupported()) {
            iCpus = totalCpus;
        }
        
        return iCpus;
    }
    
    int getNparMaxCpus() {
        int iCpus = 0;

        if (isIcapSupported()) {
            iCpus = nparMaxCpus;
        }
        
        return iCpus;
    }
    
    // Lower the npar min size to the sum of the minimums of the discovered vpars
    int adjustNparMinCpus(int minCpus) {
        // Uses the vpar singleton without a session; if vpars are unavailable or discovery throws,
        // the minimum passes through unchanged and the exception is logged at fine level.
        if (PlatformVpar.getInstance().isAvailable()) {
            try {
                Collection info = PlatformVpar.getInstance().discover();
                Iterator iter = info.iterator();
                int min = 0;
                while (iter.hasNext()) {
                    PartitionInfo parInfo = (PartitionInfo)iter.next();
                    min += parInfo.getMinimum();
                }

                // Only adjust if vpar minimum is smaller than npar
                if (min > 0 && min < minCpus) {
                    // A sum of 0 leaves the minimum as is, and so does a sum not below it; for
                    // example, a sum of 3 against 4 gives 3, while 5 against 4 stays 4.
                    minCpus = min;
                }
            } catch (PlatformException e) {
                Log.fine(e.getLocalizedMessage());
            }
        }
        return minCpus;
    }
    
    int getNparMinCpus() {
        int iCpus = 0;

        if (isIcapSupported()) {
            iCpus = nparMinCpus;
        }
        
        return iCpus;
    }
    
    int getNparCurCpus() throws PlatformException {
        int iCpus = 0;

        if (isIcapSupported()) {
            try {
                CimIcapStat icapStat = new CimIcapStat();
                // nparId is valid here, because the status is marked valid only after the same
                // scan set it from a local npar.
                iCpus = icapStat.getPartitionIntendedActive(nparId);
                Log.finest("CimIcapStat says nPar " + nparId +
                        " size is " + iCpus);
            } catch (CIMException e) {
                throw new PlatformException(MessageKey.PLATFORM_COMMAND_FAILED, new Object[] {
                    "CimIcapStat", e.toString() });
            }
        }
        
        return iCpus;
    }
    
    void icodModify(String option, int ncpu) throws PlatformException {
        // Without support, the request is only logged as a warning: no command runs and no
        // exception is thrown.
        if (!isIcapSupported()) {
            Log.warning(
                MessageKey.PLATFORMNPAR_ICAP_MODIFY_WO_ICOD, new Object[] { new Integer(ncpu) });
        }
        else {
            // Builds the path, option, CPU count, "-t" when TiCAP is supported, and the fixed
            // description; for example, option opt with 2 CPUs under TiCAP gives
            // /usr/sbin/icod_modify opt 2 -t gWLM:gWLM.
            ArrayList cmdList = new ArrayList();
            cmdList.add(icodmodifyPath);
            cmdList.add(option);
            cmdList.add(Integer.toString(ncpu));
            if (ticapSupported) {
                cmdList.add("-t");
            }
            String description = "gWLM:gWLM";
            cmdList.add(description);

            String[] cmdArray = new String[cmdList.size()];
            cmdArray = (String[]) cmdList.toArray(cmdArray);

            StopWatch timer = new StopWatch();
            timer.start();

            String output = Util.runCmd(cmdArray);

            // The timer covers only the command run; the joined command and its output are logged
            // at finest level before the time is recorded.
            timer.stop();
            Log.finest(Util.stringJoin(cmdArray, " ") + "; output: " + output);

            icodModifyTimes.logElapsedTime(timer.getElapsedTime());
        }
    }
    
    int getVersionMajor() {
        // Returns 0 when there is no support, when CIM fails (logged at fine level), or when the
        // version lacks a letter.number.number part; "B.10.5" gives 10.
        int major = 0;
        if (isIcapSupported()) {
            try {
                CimIcapStat icapStat = new CimIcapStat();
                String vers = icapStat.getIcapVersion();
                Log.finest("CimIcapStat says version is " + vers);

                /* Set up and use pattern matcher */
                String regexp = "[A-Z]\\.(\\d+)\\.(\\d+)";
                Pattern p = Pattern.compile(regexp);
                Matcher m = p.matcher(vers);

                if (m.find() && m.group(1) != null) {
                    major = Integer.valueOf(m.group(1)).intValue();
                }
            } catch (CIMException e) {
                Log.fine(e.getLocalizedMessage());
            }
        }
        
        return major;
    }
    
    /**
     * Runs icod_stat with the given arguments up to three times, pausing a second after each
     * retryable exit; as an inner class, it uses the outer instance's path and session.
     */
    private class IcodStatRetryer {
        private String[] args;
        
        IcodStatRetryer(String[] args) {
            this.args = args;
        }
        
        private boolean shouldRetry(int exitstatus) {
            /* exit status 0 and 2 are final; retry on any other value */
            return exitstatus != 0 && exitstatus != 2;
        }
        
        private String run(int[] exitstatus) {
            
            String stdout = null;
            // The icod_stat path comes first, followed by the caller's arguments; empty arguments
            // leave just the path.
            String[] cmd = new String[args.length + 1];
            
            cmd[0] = icodstatusPath;
            System.arraycopy(args, 0, cmd, 1, args.length);
            
            ProcUtil icodCmd = new ProcUtil(cmd);         
            StopWatch timer = new StopWatch();
            PlatformException icodStatException = null;
            int retries;
            // retries ends at 0 only if all three runs asked for a retry; any break leaves it
            // between 1 and 3.
            for (retries = 3; retries > 0; --retries) {
                timer.start();

                stdout = icodCmd.run(exitstatus);

                timer.stop();
                icodStatTimes.logElapsedTime(timer.getElapsedTime());

                // Null output stops at once, and so do exits 0 and 2, so output with status 2
                // reaches the caller.
                if (stdout == null || !shouldRetry(exitstatus[0])) {
                    icodStatException = null;
                    break;
                }
                
                // Each retryable attempt replaces the exception, so only the last attempt's stderr
                // and status are reported.
                icodStatException = new PlatformException(
                    MessageKey.PLATFORM_COMMAND_NONZERO_STATUS,
                    new Object[] { Util.stringJoin(cmd, " "),
                        icodCmd.getStderr(), exitstatus[0] + "" }
                );
                Log.fine(icodStatException.getLocalizedMessage());
                try {
                    // An interrupt ends the pause early and is swallowed, clearing the thread's
                    // interrupt status before the next attempt.
                    Thread.sleep(1000);
                } catch (InterruptedException f) {
                    //ignore
                }
            }
            
            // Reached only through the break, so null output returns null without any diagnostic
            // or warning from this method.
            if (stdout == null) {
                return null;
            }
            
            // For example, statuses 1, 1, 1 mean three runs and three pauses, then this branch
            // reports the last failure to the session or the log and returns null, discarding the
            // output.
            if (retries <= 0) {
                assert icodStatException != null;
                if (session != null) {
                    session.addDiagnostic(new Diagnostic(Level.WARNING,
                            MessageKey.ICOD_STAT_DIAG, 
                            null, 
                            icodStatException));
                }
                else {
                    Log.warning(
                        new GwlmException(MessageKey.ICOD_STAT_GIVE_UP,
                            null, icodStatException));
                }
                return null;
            }
            
            return stdout;
        }        
    }
}
