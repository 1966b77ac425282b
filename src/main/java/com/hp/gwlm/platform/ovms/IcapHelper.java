/*
 * Caches the iCAP status of the local nPar. It runs a helper program with -M, parses the
 * colon-separated global, vpar and npar lines, and then checks the data format version reported by
 * the CIM iCAP provider. isIcapStatusValid refreshes the cached fields only while the cache is
 * invalid and the agent property enables iCAP. Each accessor calls it first and returns 0 or false
 * unless iCAP is supported. invalidateIcapStatus forces a re-query on the next call,
 * getNparCurCpus asks CIM for the live size, and icodModify runs the helper to change the number
 * of active CPUs.
 */
package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.NoSuchCommandPlatformException;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snia.wbem.cim.CIMException;

/**
 * IcapHelper queries and modifies the iCAP status of the local nPar
 * through the iCAP helper program and the CIM iCAP provider.
 */

class IcapHelper {

    /**
     * Becomes true after a query that found a local nPar, or when the helper is absent or exits
     * with status 2; it stays true until invalidateIcapStatus.
     */
    private boolean icapStatusValid;
    private boolean icapSupported;
    private boolean ticapSupported;
    private int totalCpus;
    private int icapCpus;
    private int inactiveCpus;
    private int activeTiCpus;
    private long ticapSeconds;
    private int localVparPartition;
    /**
     * Stays -1 until an npar line is matched as local; getNparCurCpus passes it to CIM.
     */
    private int nparId = -1;
    private int nparMaxCpus;
    private int nparMinCpus;

    /**
     * Longest successful helper run seen so far; it only grows and is used only for logging.
     */
    private long maxIcodStatTime;

    private long maxIcodModifyTime;

    // iCAP based resource allocation control
    private static final String OVMS_ICOD_STAT_PATH = 
        "/sys$sysroot/gwlm/bin/icap_helper.exe";
    private static final String OVMS_ICOD_MODIFY_PATH =
        "/sys$sysroot/gwlm/bin/icap_helper.exe";

    /**
     * Protected so that a subclass can point the query and modify steps at another program.
     */
    protected String icodstatusPath = OVMS_ICOD_STAT_PATH;
    protected String icodmodifyPath = OVMS_ICOD_MODIFY_PATH;

    private boolean icapEnabledProperty;

    private static final String ICAP_ENABLED = "com.hp.gwlm.platform.icap.manageWithIcap";

    static String getIcapEnabledPropertyName() {
        return ICAP_ENABLED;
    }

    boolean getIcapEnabledProperty() {
        return icapEnabledProperty;
    }

    /**
     * Only the value "on", in any letter case, enables iCAP. A missing property, an IOException or
     * an IllegalArgumentException leaves it off. The value is read once, from the constructor.
     */
    void initIcapEnabledProperty() {
        boolean prop = false;
        try {
            String icapEnabledPropertyString = Utils.getGwlmProperty(
                          "agent",
                          IcapHelper.getIcapEnabledPropertyName());

            if (icapEnabledPropertyString != null) {
                prop = icapEnabledPropertyString.equalsIgnoreCase("on");
            }
        } catch (IllegalArgumentException ignored) {
            prop = false;
        } catch (IOException ignored) {
            prop = false;
        }
        icapEnabledProperty = prop;
    }

    IcapHelper() {
        initIcapEnabledProperty();
    }

    /**
     * Gets the current iCAP status.
     * If the cached status is not valid, it is queried again from the
     * iCAP helper program.
     */
    public boolean isIcapStatusValid() {
        String[] cmd;
        String stdout = null;
        String regexp;
        Pattern p;
        Matcher m;

        // With the property off, nothing runs and the method keeps returning false, because
        // icapStatusValid starts out false.
        if (!icapStatusValid
            && icapEnabledProperty) {

            // Both flags are cleared before querying, so a failed query cannot leave true values
            // from an earlier status.
            icapSupported = false;
            ticapSupported = false;

            cmd = new String[] { icodstatusPath, "-M" };

            // retry starts at 3 and drops after each failed run. Trace: failures at retry 3, 2 and
            // 1 each sleep one second, and a failure at 0 logs and gives up. That makes at most
            // four runs, after which the status stays invalid.
            for (int retry = 3; ; retry--) {

                long time0;
                long time1;

                try {
                    time0 = System.currentTimeMillis();
                    stdout = Util.runCmd(cmd);
                    time1 = System.currentTimeMillis();
                } catch (NoSuchCommandPlatformException e) {
                    icapStatusValid = true;
                    return icapStatusValid;
                } catch (PlatformException pe) {
                    // Exit status 2 is treated the same way as a missing helper: the status is
                    // valid but iCAP is unsupported.
                    if (pe.getExitStatus() == 2) {
                        // exit status 2 is accepted as a valid status
                        icapStatusValid = true;
                        return icapStatusValid;
                    }
                    if (retry <= 0) {
                        Log.warning(new GwlmException(MessageKey.ICOD_STAT_GIVE_UP,
                                null, pe));
                        return icapStatusValid;
                    }
                    Log.fine(pe.getLocalizedMessage());

                    try {
                         Thread.sleep(1000);
                    } catch (InterruptedException ignored) {}
                    if (retry <= 0) {
                        Log.warning(MessageKey.ICOD_STAT_GIVE_UP);
                        return icapStatusValid;
                    }
                    continue;
                }
                // Only successful runs are timed, because failures continue or return before this
                // point.
                long icodStatTime = time1 - time0;
                Log.finest("IcodStatTime time: " + icodStatTime +
                           " milliseconds");
                if (icodStatTime > maxIcodStatTime) {
                    maxIcodStatTime = icodStatTime;
                    Log.finer("New max icod_stat time: " +
                              maxIcodStatTime + " milliseconds");
                }
                break;
            }

            // global line groups:
            // 1 iCAP supported (y/n)
            // 2 total CPUs
            // 3 iCAP CPUs
            // 4 inactive CPUs
            // 5 active TiCAP CPUs
            // 6 TiCAP seconds remaining
            regexp = 
            "^global:(.*):(\\d+):(\\d+):(\\d+):.*:.*:.*:.*:(\\d+):(-?\\d+):.*:$";

            // Example: a global line whose fields after the tag are y, 8, 4, 2, four other fields,
            // 1, 3600 and one more gives supported true, 8 total CPUs, 4 iCAP, 2 inactive, 1
            // active TiCAP and 3600 seconds.
            p = Pattern.compile(regexp, Pattern.MULTILINE);
            m = p.matcher(stdout);
            if (!m.find()) {
                Log.warning(MessageKey.ICOD_STAT_NO_GLOBAL_INFO, new Object[] { stdout });
                return icapStatusValid;
            }
            String supported = m.group(1);
            icapSupported = supported.equals("y");
            Log.finest("icapStatus icapSupported: " + icapSupported);

            totalCpus = Integer.parseInt(m.group(2));
            Log.finest("icapStatus totalCpus: " + totalCpus);

            icapCpus = Integer.parseInt(m.group(3));
            Log.finest("icapStatus icapCpus: " + icapCpus);

            inactiveCpus = Integer.parseInt(m.group(4));
            Log.finest("icapStatus inactiveCpus: " + inactiveCpus);

            activeTiCpus = Integer.parseInt(m.group(5));
            Log.finest("icapStatus activeTiCpus: " + activeTiCpus);

            ticapSeconds = Long.parseLong(m.group(6));
            Log.finest("icapStatus ticapSeconds: " + ticapSeconds);

            // TiCAP is only usable with iCAP CPUs and time left on the account
            ticapSupported = ((icapCpus > 0) && (ticapSeconds > 0));
            Log.finest("icapStatus ticapSupported: " + ticapSupported);

            // Reset on every query so that a vPar found earlier is not reused when the new output
            // has no matching vpar line.
            localVparPartition = -1;

            // The third field y marks the local vPar; group 2 is the number of the nPar that
            // contains it.
            regexp = "^vpar:(.*):(\\d+):y:.*:.*:.*:.*:.*:.*:.*:.*:.*:.*:.*:.*:$";
            p = Pattern.compile(regexp, Pattern.MULTILINE);
            m = p.matcher(stdout);
            if (m.find()) {
                localVparPartition = Integer.parseInt(m.group(2));
                Log.finest("Local vpar " + m.group(1) +
                           " is contained in npar #" + localVparPartition);
            }

            String localNparName = null;

            regexp = "^npar:(.*):(\\d+):(.*):(\\d+):(\\d+):(\\d+):.*:.*:.*:.*:.*:.*:.*:.*:.*:$";
            p = Pattern.compile(regexp, Pattern.MULTILINE);
            m = p.matcher(stdout);
            // Fields are name, partition number, local flag, max, current and min CPUs. The first
            // line flagged y, or whose partition equals the local vPar's nPar, is taken. The
            // current count is only logged.
            while (m.find()) {
                int thisPartition = Integer.parseInt(m.group(2));
                String thisLocalFlag = m.group(3);
                if (thisLocalFlag.equals("y")
                    || (thisPartition == localVparPartition)) {
                    localNparName = m.group(1);
                    nparId = thisPartition;
                    nparMaxCpus = Integer.parseInt(m.group(4));
                    int nparCurCpus = Integer.parseInt(m.group(5));
                    nparMinCpus = Integer.parseInt(m.group(6));
                    Log.finest("Local npar " + localNparName +
                            " in partition " + thisPartition +
                            " Max: " + nparMaxCpus +
                            " Cur: " + nparCurCpus +
                            " Min: " + nparMinCpus);
                    break;
                }
            }

            // Even with good helper output, a CIM version mismatch or access failure disables iCAP
            // and TiCAP, although the status can still become valid, so the accessors then return
            // 0.
            if (!isCimIcapSupported()) {
                icapSupported = false;
                ticapSupported = false;
            }

            // Without a local npar line the status stays invalid, so every later accessor runs the
            // helper again.
            if (localNparName == null) {
                Log.warning(MessageKey.ICOD_STAT_NO_LOCAL_NPAR, new Object[] { stdout });
            } else {
                icapStatusValid = true;
            }
        }
        return icapStatusValid;
    }

    /**
     * Returns true if the CIM iCAP provider reports the required data
     * format version. Otherwise an error message is logged.
     */
    protected boolean isCimIcapSupported()  {
        try {
            // A new CimIcapStat is created on each call; any CIMException is logged as severe and
            // yields false.
            CimIcapStat icap = new CimIcapStat();
            if (icap.getDataFormatVersion()
                == CimIcapStat.REQUIRED_DATA_FORMAT_VERSION) {
                return true;
            } else {
                Log.severe(MessageKey.CIM_DATA_FORMAT_MISMATCH,
                        new Object[] {
                           icap.getIcapVersion(),
                           new Integer(
                               CimIcapStat.REQUIRED_DATA_FORMAT_VERSION),
                           new Integer(icap.getDataFormatVersion()) });
                return false;
            }
        } catch (CIMException e) {
            Log.severe(MessageKey.CIM_UNABLE_TO_ACCESS,
                    new Object[] { e });
            return false;
        }
    }

    /**
     * The next accessor call re-runs the helper and re-checks the CIM version.
     */
    void invalidateIcapStatus() {
        icapStatusValid = false;
    }

    /**
     * Returns true if iCAP is supported.
     */
    boolean isIcapSupported() {
        return (isIcapStatusValid() && icapSupported);
    }

    /**
     * Returns true if temporary iCAP is supported and there are remaining
     * seconds in the account.
     */
    boolean isTicapSupported() {
        return (isIcapStatusValid() && ticapSupported);
    }

    /**
     * Returns true if the local vPar is contained in an nPar.
     */
    boolean inVparInNpar() {
        // localVparPartition is non-negative only when the last query matched a vpar line.
        return (isIcapStatusValid() && (localVparPartition >= 0));
    }

    /**
     * Returns the number of seconds remaining on the TiCAP account.
     */
    long getTicapSeconds() {
        // Like the getters below, this can trigger a helper run through isIcapSupported and
        // returns 0 when iCAP is not supported.
        if (isIcapSupported()) {
            return ticapSeconds;
        } else {
            return 0;
        }
    }

    /**
     * Returns the number of iCAP CPUs.
     */
    int getIcapCpus() {
        if (isIcapSupported()) {
            return icapCpus;
        } else {
            return 0;
        }
    }

    /**
     * Returns the number of inactive CPUs.
     */
    int getInactiveCpus() {
        if (isIcapSupported()) {
            return inactiveCpus;
        } else {
            return 0;
        }
    }

    /**
     * Returns the total number of active TiCAP cpus.
     */
    int getActiveTiCpus() {
        if (isIcapSupported()) {
            return activeTiCpus;
        } else {
            return 0;
        }
    }

    /**
     * Returns the total number of CPUs managed by iCAP.
     */
    int getTotalCpus() {
        if (isIcapSupported()) {
            return totalCpus;
        } else {
            return 0;
        }
    }

    /**
     * Returns the maximum number of CPUs of the local nPar.
     */
    int getNparMaxCpus() {
        if (isIcapSupported()) {
            return nparMaxCpus;
        } else {
            return 0;
        }
    }

    /**
     * Returns the minimum number of CPUs of the local nPar.
     */
    int getNparMinCpus() {
        if (isIcapSupported()) {
            return nparMinCpus;
        } else {
            return 0;
        }
    }

    /**
     * Returns the current number of CPUs already allocated to this nPar.
     * Calls the Cimom to query the state of the nPar's iCAP manager.
     */
    int getNparCurCpus() throws PlatformException {
        // Unlike the other getters, this one is never cached: each call queries CIM with the
        // nparId from the last parse and wraps a CIMException in a PlatformException.
        if (isIcapSupported()) {
            try {
                CimIcapStat icapStat= new CimIcapStat();
                int ncpu = icapStat.getPartitionIntendedActive(nparId);
                Log.finest("CimIcapStat says nPar " + nparId +
                    " size is " + ncpu);
                return ncpu;
            } catch (CIMException e) {
                throw new PlatformException(
                    MessageKey.PLATFORM_COMMAND_FAILED, new Object[] 
                {"CimIcapStat", e.toString()});
            }
        } else {
            return 0;
        }
    }

    /**
     * Runs the iCAP modify helper to increase or decrease the number of
     * active CPUs in this nPar.
     */
    void icodModify(String option, int ncpu)
            throws PlatformException {
        String[] cmd;
        // Without iCAP support, the request is only logged as a warning and nothing is thrown.
        if (!isIcapSupported()) {
            Log.warning(MessageKey.PLATFORMNPAR_ICAP_MODIFY_WO_ICOD,
                        new Object[] { new Integer(ncpu) });
        } else {
            String description = "gWLM:gWLM";
            // ticapSupported reflects the status just refreshed by isIcapSupported; when true, -t
            // is inserted before the description.
            if (ticapSupported) {
                cmd = new String[] 
                          { icodmodifyPath, option, Integer.toString(ncpu), 
                            "-t", description };
            } else {
                cmd = new String[] 
                          { icodmodifyPath, option, Integer.toString(ncpu), 
                            description };
            }

            long time0 = System.currentTimeMillis();
            // A PlatformException from the helper reaches the caller, and the timing is not
            // recorded.
            String output = Util.runCmd(cmd);
            long time1 = System.currentTimeMillis();
            // Only the first four command elements are logged, so in the TiCAP case the
            // description is left out.
            Log.finest(cmd[0] + " " + cmd[1] + " " + cmd[2] + " " + cmd[3] +
                       "; output: " + output);
            long icodModifyTime = time1 - time0;
            Log.finest("Icod_modify time: " + icodModifyTime + " milliseconds");
            if (icodModifyTime > maxIcodModifyTime) {
                maxIcodModifyTime = icodModifyTime;
                Log.finer("New max icod_modify time: " +
                          maxIcodModifyTime + " milliseconds");
            }
        }
    }
}
