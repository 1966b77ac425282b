/*
 * Reports and changes the CPU count of a hardware partition. It asks IcapHelper when that helper
 * reports iCAP support, and otherwise asks the PlatformOs singleton or a native call. computeSize
 * keeps a static intended CPU count, which setCpu sets after a successful change; when it differs
 * from the active count the OS reports, computeSize re-reads it from the helper.
 * computeUtilization forwards to PlatformOs, then refreshes a marker file at most once per period
 * and logs utilization against the previous call's totals. Every field is static, so per-session
 * instances and the singleton share all of this state.
 */
package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PlatformNparInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.util.Log;

import java.io.File;
import java.io.IOException;

public class PlatformNpar
        extends AbstractPlatform
        implements PlatformNparInf {
    /**
     * Created lazily by the no-argument getInstance; instances made for a session are never stored
     * here.
     */
    private static PlatformNpar instance = null;
    /**
     * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
     */
    private static final long MARKER_CHECK_PERIOD = (long) (15 * 60 * 1000);
    /**
     * Starting at zero makes the first updateMarker call check the file, because the current time
     * minus zero exceeds the period.
     */
    private static long lastMarkerCheck = 0L;

    public static synchronized PlatformNpar getInstance() {
        if (instance == null) {
            instance = new PlatformNpar(null);
        }
        return instance;
    }

    /**
     * A null session returns the shared singleton; a non-null session gets a new instance on every
     * call.
     */
    public static PlatformNpar getInstance(PlatformSession session) {
        if (session == null) {
            return getInstance();
        } else {
            return new PlatformNpar(session);
        }
    }

    private PlatformNpar(PlatformSession session) {
        super(session);
    }

    private static File marker = new File("/sys$sysroot/gwlm/npar.dat");
    /**
     * Holds the CPU count last requested through setCpu or last read back from IcapHelper in
     * computeSize.
     */
    private static int intendedActiveCount = 0;
    private static final String ICOD_SIZE = "-s";
    /**
     * Longest setCpu duration seen so far, in milliseconds; a new maximum is logged at finer
     * level.
     */
    private static long maxSetCpuTime = 0L;
    private static IcapHelper icapUtils = new IcapHelper();

    static {
        System.loadLibrary("gwlmos");
    }

    /**
     * Package-private; replaces the helper used by every instance, because the field is static.
     */
    static void setIcapHelper(IcapHelper newIcapHelper) {
        icapUtils = newIcapHelper;
    }

    public native boolean isSupported();

    public boolean isIcapSupported() {
        boolean result = icapUtils.isIcapSupported();
        Log.config("PlatformNpar.isIcapSupported: " + result);
        return result;
    }

    private native String discoverNameN()
      throws PlatformException;

    /**
     * Throws UNSUPP_CONTAINER with the argument "npar" when the native isSupported check returns
     * false.
     */
    public String discoverName()
      throws PlatformException {
        String out = null;
        if (isSupported()) {
            out = discoverNameN();
        } else {
            throw new PlatformException(MessageKey.UNSUPP_CONTAINER,
              new Object[]{"npar"});
        }
        return out;
    }

    /*
     * Creates the marker file if it is missing, checking at most
     * once per MARKER_CHECK_PERIOD.
     */
    private static void updateMarker() {
        long timeNow = System.currentTimeMillis();
        if (timeNow - lastMarkerCheck > MARKER_CHECK_PERIOD) {
            if (!marker.exists()) {
                try {
                    marker.createNewFile();
                } catch (IOException e) {
                    Log.warning(MessageKey.PLATFORMNPAR_MARKER_CREATE_FAILED,
                      new Object []{marker.getPath(), e});
                }
            }
            // The timestamp advances even when file creation fails, so a failed creation is next
            // attempted only after another full period.
            lastMarkerCheck = timeNow;
        }
    }
    /**
     * Sums from the previous logUtilization call, used as the baseline for the next percentage.
     */
    private static long lastTotal = 0L, lastUseful = 0L;

    private static void logUtilization(long []useful, long [] total) {
        long usefulCount = 0L, totalCount = 0L, util = 0L; 
        // Sums every element of both arrays, so total must have at least as many elements as
        // useful.
        for (int i = 0; i < useful.length; i++) {
            usefulCount += useful[i];
            totalCount += total[i];
        }
        // Percentage of the useful delta over the total delta since the last call, truncated by
        // long division. For example, lastUseful 100, lastTotal 200, new sums 150 and 300 give (50
        // * 100) / 100 = 50.
        util = ((usefulCount - lastUseful) * 100)/(totalCount - lastTotal);
        Log.finest("PlatformNpar.computeU: " + usefulCount + ", "
                + totalCount + ", " + util + "%");
        lastTotal = totalCount;
        lastUseful = usefulCount;
    }

    public void computeUtilization(long [] useful, long [] total)
        throws PlatformException
    {
        // The native call fills the arrays first, so the logging below sums the fresh values.
        PlatformOs.getInstance().computeUtilization(useful, total);
        updateMarker();
        logUtilization(useful, total);
    }
    private native long getNparCpuCount()
        throws PlatformException;

    public long computeSize()
        throws PlatformException {
            if (icapUtils.isIcapSupported()) {
                long actualActiveCount = PlatformOs.getInstance().computeSize();
                // If the OS count disagrees with the intended count, the intended count is
                // refreshed from the helper, and a warning follows only if they still differ. For
                // example, intended 4 and OS 6: a helper value of 6 logs the reconcile with no
                // warning, while a helper value of 4 also warns.
                if (intendedActiveCount != actualActiveCount) {
                    long oldIntended = intendedActiveCount;
                    intendedActiveCount = icapUtils.getNparCurCpus();
                    Log.fine("Reconcile, intended was: " + oldIntended +
                        ", now: " + intendedActiveCount + ", actual active: " +
                        actualActiveCount);
                }
                if (intendedActiveCount != actualActiveCount) {
                    Log.warning(MessageKey.PLATFORMNPAR_INTENDED_ACTIVE, new Object []
                        {new Integer(intendedActiveCount), new Long(actualActiveCount)});
                }
                // Returns the intended count, not the OS count, even when the two disagree.
                long result = intendedActiveCount;
	            Log.finest("PlatformNpar.computeSize: " + result);
                return result;
            } else {
            	// Without iCAP, the native partition CPU count is used when vPars are available;
            	// otherwise the OS count is used.
            	if(PlatformVpar.getInstance().isAvailable()) {
            		return getNparCpuCount();
            	} else {
            		long result = PlatformOs.getInstance().computeSize();
	            	Log.finest("PlatformNpar.computeSize: " + result);
            		return result;
            	}
            }
    }

    public void setCpu(int ncpu)
        throws PlatformException
    {
        long time0 = System.currentTimeMillis();

        nparSetCpu(ICOD_SIZE, ncpu, ncpu);
        // Reached only when nparSetCpu returns without throwing, so a failed change leaves the
        // previous intended count.
        intendedActiveCount = ncpu;
        long time1 = System.currentTimeMillis();
        long setCpuTime = time1 - time0;
        Log.finest("Npar SetCpu time: " + setCpuTime + " milliseconds, " +
            "intended: " + intendedActiveCount);
        if (setCpuTime > maxSetCpuTime) {
            maxSetCpuTime = setCpuTime;
            Log.finer("New max npar SetCpu time: " + maxSetCpuTime +
                " milliseconds");
        }
    }

    private static void nparSetCpu(String option, int numCpu, int expected)
            throws PlatformException {
        // Makes at most three attempts, with retry at 2, 1 and 0. On success, retry is set to 0
        // and the decrement ends the loop. Each failure with retry above 0 sleeps one second and
        // tries again.
        for (int retry = 2; retry >= 0;--retry) {
            try {
                icapUtils.icodModify(option, numCpu);
                retry = 0; //No need to retry
            } catch (PlatformException e) {
                Log.finer(e.getMessage());
                if (retry > 0) { //Retry after a short pause
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException f) {}
                    Log.finer("Retrying icodmodify");
                } else { //Throw it back at the caller
                    // After the last failed attempt, the helper's iCAP status is marked invalid
                    // and the last exception is rethrown.
                    icapUtils.invalidateIcapStatus();
                    throw e;
                }
            }
        }
    }

    /**
     * Resetting the timestamp makes the next updateMarker call check the new file at once.
     */
    public static void setMarker(File newMarker) {
        marker = newMarker;
        lastMarkerCheck = 0L;
    }

    public int getUtilizationSize()
        throws PlatformException {
        return PlatformOs.getInstance().getUtilizationSize();
    }

    public void invalidateCache() { }

    private native int getPartitionID()
        throws PlatformException;

    public String discoverNativeId()
        throws PlatformException {
        String out = null;
        if (isSupported()) {
            // Joins the complex's native ID, "_P" and the partition number; for example, complex
            // ID "C" and partition 2 give "C_P2".
            out = PlatformComplex.getInstance().discoverNativeId()
                + "_P" + getPartitionID();
        } else {
            throw new PlatformException(MessageKey.UNSUPP_CONTAINER,
                new Object[]{"npar"});
        }
        return out;
    }

    /**
     * Each array receives its value in element 0.
     */
    public void discoverCpu (long [] min, long[] max, long [] cur)
        throws PlatformException
    {
        if (icapUtils.isIcapSupported()) {
            min[0] = icapUtils.getNparMinCpus();
            max[0] = icapUtils.getNparMaxCpus();
            cur[0] = icapUtils.getNparCurCpus();
        } else {
            PlatformOs.getInstance().discoverCpu(min, max, cur);
        }
    }

    public boolean updateIcapStatus() {
        // Invalidates the cached status first, then reports whether the helper now holds a valid
        // one.
        icapUtils.invalidateIcapStatus();
        return icapUtils.isIcapStatusValid();
    }

    public int discoverIcapCpus() {
        return icapUtils.getIcapCpus();
    }

    public int discoverInactiveCpus() {
        return icapUtils.getInactiveCpus();
    }

    public int discoverTotalCpus() {
        return icapUtils.getTotalCpus();
    }

    public boolean isTicapSupported() {
        boolean result = icapUtils.isTicapSupported();
        Log.config("PlatformNpar.isTicapSupported: " + result);
        return result;
    }

    public long discoverTicapSeconds() {
        return icapUtils.getTicapSeconds();
    }

    /** Check if nested psets supported.
     */
    public boolean isNestedPsetsSupported() {
        return true;
    }
}
