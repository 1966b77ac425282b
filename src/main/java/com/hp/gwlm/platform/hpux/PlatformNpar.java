package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PlatformNparInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.StopWatch;

/**
 * Platform access for HP-UX Npars. This class must be public so agent code in
 * other packages can call it.
 */
public class PlatformNpar extends AbstractPlatform implements PlatformNparInf {
    private static PlatformNpar instance = null;
    private static boolean supported;

    public static synchronized PlatformNpar getInstance() {
        if (instance == null) {
            instance = new PlatformNpar(null);
        }
        return instance;
    }

    public static PlatformNpar getInstance(PlatformSession session) {
        if (session == null)
            return getInstance();
        else
            return new PlatformNpar(session);
    }

    private PlatformNpar(PlatformSession session) {
        super(session);
        icapUtils = new IcapHelper(session);
    }

    /** True when the cached supported status is current. */
    private static boolean supportedValid = false;

    private static final String ICOD_SIZE = "-s";
    private static final String ICOD_MORE = "-a";
    private static final String ICOD_LESS = "-d";

    /**
     * Set when an increase requested in setCpu() is left to the Vpar level;
     * read and cleared by deferredToVpar().
     */
    private boolean deferToVpar;

    /**
     * ElapsedTimeLogger for each setCpu type in Npar
     */
    private static ElapsedTimeLogger setCpuTimes = new ElapsedTimeLogger("npar setcpu");

    private static PlatformNparHelper nparUtils = new PlatformNparHelper();
    private IcapHelper icapUtils;

    // Allows for unit testing by substituting a helper for "parstatus"
    PlatformNparHelper setHelper(PlatformNparHelper newHelper) {
        PlatformNparHelper orig = nparUtils;
        nparUtils = newHelper;
        // since a new helper may give different answers, supported status must be
        // refreshed
        PlatformNpar.supportedValid = false;

        return orig;
    }

    // Allows for unit testing by substituting the iCAP helper
    void setIcapHelper(IcapHelper newIcapHelper) {
        icapUtils = newIcapHelper;
    }

    public boolean isSupported() {
        return isAvailable();
    }

    boolean isAvailable() {
        if (!PlatformNpar.supportedValid) {
            PlatformNpar.supported = PlatformNpar.nparUtils.isSupported();
            PlatformNpar.supportedValid = true;
        }
        return PlatformNpar.supported;
    }

    public boolean isIcapSupported() {
        return icapUtils.isIcapSupported();
    }

    public String discoverName() throws PlatformException {
        // It would be better to throw an unsupported container exception
        // somewhere in the agent to make this unnecessary.
        if (!isSupported()) {
            throw new PlatformException(MessageKey.UNSUPP_CONTAINER, new Object[] { "npar" });
        }
        return nparUtils.getMyNparName();
    }

    public void computeUtilization(long[] useful, long[] total) throws PlatformException {
        PlatformOs.getInstance().computeUtilization(useful, total);
    }

    public long computeSize() throws PlatformException {
        if (icapUtils.isIcapSupported()) {
            return icapUtils.getNparCurCpus();
        } else if (PlatformVpar.getInstance().isAvailable()) {
            return PlatformVpar.getInstance().getTotalCpus();
        } else {
            return PlatformOs.getInstance().computeSize();
        }
    }

    private boolean skipNparHierStep() {
        if (icapUtils.inVparInNpar()) {
            if (PlatformVpar.getInstance().isOldVparSoftware()) {
                // the user pset tree will already reflect the new size if host
                // order active cpus was used. In this case we want to skip this
                // step in the hierarchy.
                return true;
            }
        }
        if (!isIcapSupported()) {
            // without iCAP we have no way to call icodmodify
            return true;
        }
        return false;
    }

    boolean deferredToVpar() {
        boolean answer = deferToVpar && isAvailable(); // npars may be nested
        deferToVpar = false; // the flag should be used once
        return answer;
    }

    public void setCpu(int ncpu) throws PlatformException {
        // Reset deferToVpar to false in case this instance is reused.
        deferToVpar = false;

        if (skipNparHierStep()) {
            Log.finest("Skipping Npar Hierarchy Step");

            // If ICAP is supported then we are sharing iCAP entitlement with
            // another container. If we are reducing our effective cpus, we may
            // want to release some iCAP to the parent container so the siblings
            // can increase.
            if (isIcapSupported()) {
                boolean release = (ncpu < computeSize());
                if (release) {
                    icapUtils.syncIcapStatus();
                }
            }
        } else {
            if (!icapUtils.inVparInNpar()) {
                setCpuOs(ncpu);
            } else {
                // In this case we are assuming there is an icod agent
                StopWatch timer = new StopWatch();
                timer.start();

                int deltaCpu = ncpu - icapUtils.getNparCurCpus();
                if (deltaCpu < 0) {
                    nparSetCpu(ICOD_LESS, -deltaCpu, ncpu); // throws exception
                } else if (deltaCpu > 0) {
                    deferToVpar = true;
                    Log.finer("Npar:setCpu(" + ncpu + ") deferred to Vpar");
                    return; // return w/out logging elapsed time
                }

                timer.stop();
                setCpuTimes.logElapsedTime(timer.getElapsedTime());
            }
        }
    }

    void setCpuOs(int ncpu) throws PlatformException {
        StopWatch timer = new StopWatch();
        timer.start();

        nparSetCpu(ICOD_SIZE, ncpu, ncpu); // throws exception
        timer.stop();
        setCpuTimes.logElapsedTime(timer.getElapsedTime());
    }

    private long computeModifiedSize(String option) throws PlatformException {
        long size;
        if (ICOD_SIZE.equals(option)) {
            size = PlatformOs.getInstance().computeSize();
        } else {
            size = icapUtils.getNparCurCpus();
        }
        return size;
    }

    private void nparSetCpu(String option, int numCpu, int expected) throws PlatformException {
        int retry = 2;
        // Retry a failed icodmodify a limited number of times.
        do {
            try {
                icapUtils.icodModify(option, numCpu);
                retry = 0; // success, no more attempts
            } catch (PlatformException e) {
                Log.finer(e.getMessage());
                if (computeModifiedSize(option) == expected) {
                    Log.finer("Ignoring icodmodify error");
                    return;
                }
                if (retry > 0) {
                    try {
                        Thread.sleep(1000); // sleep a second before retrying
                    } catch (InterruptedException ie) {
                        // Ignore
                    }
                    Log.finer("Retrying icodmodify");
                } else {
                    icapUtils.invalidateIcapStatus();
                    throw e;
                }
            }
        } while (retry-- > 0); // fall through to check actual size

        // verify that the specified number of CPUs were set
        long size = computeModifiedSize(option);
        if (size != expected) {
            icapUtils.invalidateIcapStatus();
            String context = ICOD_SIZE.equals(option) ? "local" : "global";
            throw new PlatformException(MessageKey.NPAR_UNREQUESTED_SIZE, new Object[] { new Long(size),
                    new Integer(expected), context });
        }
    }

    public int getUtilizationSize() throws PlatformException {
        return PlatformOs.getInstance().getUtilizationSize();
    }

    public String discoverNativeId() throws PlatformException {
        if (!isSupported()) {
            throw new PlatformException(MessageKey.UNSUPP_CONTAINER, new Object[] { "npar" });
        }
        return PlatformComplex.getInstance().discoverNativeId() + "_P" + nparUtils.getMyNparId();
    }

    public void discoverCpu(long[] min, long[] max, long[] cur) throws PlatformException {
        if (icapUtils.isIcapSupported()) {
            min[0] = icapUtils.getNparMinCpus();
            max[0] = icapUtils.getNparMaxCpus();
            cur[0] = icapUtils.getNparCurCpus();
        } else if (PlatformVpar.getInstance().isAvailable()) {
            // behavior is identical to Vpar
            long total = PlatformVpar.getInstance().getTotalCpus();
            cur[0] = total;
            max[0] = total;
            min[0] = total;
        } else {
            PlatformOs.getInstance().discoverCpu(min, max, cur);
        }
    }

    public boolean updateIcapStatus() {
        icapUtils.invalidateIcapStatus();
        // force the iCAP status to be queried again:
        return icapUtils.isIcapStatusValid();
    }

    public int discoverIcapCpus() {
        return icapUtils.getIcapCpus();
    }

    /**
     * Cpus not owned by any npar in this complex and/or inactive Cpus in this
     * npar
     */
    public int discoverInactiveCpus() {
        return icapUtils.getInactiveCpus();
    }

    public int discoverTotalCpus() {
        return icapUtils.getTotalCpus();
    }

    public boolean isTicapSupported() {
        return icapUtils.isTicapSupported();
    }

    public long discoverTicapSeconds() throws PlatformException {
        return icapUtils.getTicapSeconds();
    }

    public boolean isNestedPsetsSupported() {
        if (isIcapSupported()) {
            int nparVersion = icapUtils.getVersionMajor();
            return (nparVersion >= 7);
        }
        return true; // host order active nPars support nesting
    }

    public void invalidateCache() {
        PlatformNpar.supportedValid = false;
        icapUtils.invalidateIcapStatus();
    }

}
