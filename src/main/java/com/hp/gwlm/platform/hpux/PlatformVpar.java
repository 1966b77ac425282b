package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PartitionInfo;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.PlatformVparInf;
import com.hp.gwlm.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Virtual partition (vPar) operations on HP-UX, through the vPar commands:
 * <code>vparstatus -w</code> names the local vPar, <code>vparstatus -M</code>
 * lists all vPars of the hardware partition, <code>vparmodify</code> sets the
 * CPU count, and <code>swlist</code> gives the vPar software release.
 * Utilization and the local size come from the HP-UX OS, which sees only the
 * CPUs of its vPar. This class must be public so agent code in other
 * packages can call it.
 *
 * @see PlatformVparInf
 */
public class PlatformVpar extends AbstractPlatform implements PlatformVparInf {
    private static PlatformVpar instance = null;

    private static final String VPARSTATUS = "/usr/sbin/vparstatus";
    private static final String VPARMODIFY = "/usr/sbin/vparmodify";
    private static final String SWLIST = "/usr/sbin/swlist";

    /** First major release of the vPar software that is not "old" (A.04). */
    private static final int FIRST_CURRENT_RELEASE = 4;

    /** vparstatus -w: "The current virtual partition is vpar1." */
    private static final Pattern LOCAL_VPAR =
        Pattern.compile("The current virtual partition is (\\S+?)\\.?\\s*$", Pattern.MULTILINE);

    /**
     * vparstatus -M, one line per vPar, fields separated by colons:
     * name:state:attributes:kernel path:boot options:CPU min/max:bound CPUs:unbound CPUs:...
     */
    private static final Pattern VPAR_LINE = Pattern.compile(
        "^([^:\\s]+):[^:]*:[^:]*:[^:]*:[^:]*:(\\d+)/(\\d+):(\\d+):(\\d+)(:.*)?$",
        Pattern.MULTILINE);

    /** swlist -l product VirtualPartition: "  VirtualPartition  A.04.01  HP-UX Virtual Partitions" */
    private static final Pattern RELEASE = Pattern.compile("VirtualPartition\\s+[A-Z]\\.(\\d+)\\.");

    private Boolean supported = null;
    private String localName = null;
    private int releaseMajor = -1;
    private Collection partitions = null;

    public static synchronized PlatformVpar getInstance() {
        if (instance == null) {
            instance = new PlatformVpar(null);
        }
        return instance;
    }

    public static PlatformVpar getInstance(PlatformSession session) {
        if (session == null) {
            return getInstance();
        } else {
            return new PlatformVpar(session);
        }
    }

    private PlatformVpar(PlatformSession session) {
        super(session);
    }

    /**
     * @return true if this host is a vPar: vparstatus names the local vPar.
     */
    public synchronized boolean isSupported() {
        if (supported == null) {
            try {
                String out = Util.runCmd(new String[] { VPARSTATUS, "-w" });
                Matcher m = LOCAL_VPAR.matcher(out);
                if (m.find()) {
                    localName = m.group(1);
                }
            } catch (PlatformException e) {
                Log.finest("vparstatus -w: " + e.getLocalizedMessage());
            }
            supported = Boolean.valueOf(localName != null);
        }
        return supported.booleanValue();
    }

    /** Same as {@link #isSupported()}. */
    public boolean isAvailable() {
        return isSupported();
    }

    /** Utilization of the OS of this vPar. */
    public void computeUtilization(long[] usefulTime, long[] availableTime)
        throws PlatformException {
        PlatformOs.getInstance().computeUtilization(usefulTime, availableTime);
    }

    /** @return the number of CPUs the OS of this vPar has. */
    public long computeSize() throws PlatformException {
        return PlatformOs.getInstance().computeSize();
    }

    public int getUtilizationSize() throws PlatformException {
        return PlatformOs.getInstance().getUtilizationSize();
    }

    /**
     * Sets the total (bound and unbound) CPU count of this vPar.
     */
    public void setCpu(int cpus) throws PlatformException {
        String[] cmd = { VPARMODIFY, "-p", discoverName(), "-m", "cpu::" + cpus };
        try {
            Util.runCmd(cmd);
        } finally {
            clearState();
        }
    }

    /** @return the name of this vPar. */
    public synchronized String discoverName() throws PlatformException {
        if (!isSupported()) {
            throw new PlatformException(MessageKey.UNSUPP_CONTAINER, new Object[] { "vpar" });
        }
        return localName;
    }

    /**
     * @return the native ID of the enclosing nPar (or complex) followed by
     *         "_V" and the vPar name.
     */
    public String discoverNativeId() throws PlatformException {
        return nativeId(discoverName());
    }

    /** Minimum, maximum and current CPU counts of this vPar. */
    public void discoverCpu(long[] min, long[] max, long[] cur) throws PlatformException {
        String name = discoverName();
        Iterator iter = discover().iterator();
        while (iter.hasNext()) {
            PartitionInfo par = (PartitionInfo) iter.next();
            if (par.getName().equals(name)) {
                min[0] = (long) par.getMinimum();
                max[0] = (long) par.getMaximum();
                cur[0] = (long) par.getSize();
                return;
            }
        }
        throw new PlatformException(MessageKey.PLATFORM_NO_LOCAL_PARTITION_DATA, new Object[] { "vpar" });
    }

    /**
     * @return the vPars of this hardware partition (PartitionInfo, type
     *         "vpar"; the local one is marked local), from vparstatus -M.
     */
    public synchronized Collection discover() throws PlatformException {
        if (partitions == null) {
            String name = discoverName();
            String[] cmd = { VPARSTATUS, "-M" };
            String out = Util.runCmd(cmd);
            Collection found = new ArrayList();
            Matcher m = VPAR_LINE.matcher(out);
            while (m.find()) {
                String vpar = m.group(1);
                double cpus = Integer.parseInt(m.group(4)) + Integer.parseInt(m.group(5));
                found.add(new PartitionInfo(vpar, "vpar", nativeId(vpar),
                    Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                    cpus, vpar.equals(name)));
            }
            if (found.isEmpty()) {
                // ran, but printed no vPar line that can be read
                throw new PlatformException(MessageKey.PLATFORM_COMMAND_FAILED,
                    new Object[] { Util.stringJoin(cmd, " "), out });
            }
            partitions = found;
        }
        return new ArrayList(partitions);
    }

    /**
     * @return the CPUs of all vPars of this hardware partition.
     */
    public long getTotalCpus() throws PlatformException {
        long total = 0;
        Iterator iter = discover().iterator();
        while (iter.hasNext()) {
            total += (long) ((PartitionInfo) iter.next()).getSize();
        }
        return total;
    }

    /** Forgets the vPar list, so the next query runs vparstatus again. */
    public synchronized void clearState() {
        partitions = null;
    }

    /**
     * @return true if the vPar software is older than release A.04; false
     *         also when the release cannot be read.
     */
    public synchronized boolean isOldVparSoftware() {
        if (releaseMajor < 0) {
            releaseMajor = 0;
            try {
                String out = Util.runCmd(new String[] { SWLIST, "-l", "product", "VirtualPartition" });
                Matcher m = RELEASE.matcher(out);
                if (m.find()) {
                    releaseMajor = Integer.parseInt(m.group(1));
                }
            } catch (PlatformException e) {
                Log.fine(e.getLocalizedMessage());
            }
        }
        return releaseMajor > 0 && releaseMajor < FIRST_CURRENT_RELEASE;
    }

    /** Psets can be nested in a vPar unless its software is old. */
    public boolean isNestedPsetsSupported() {
        return !isOldVparSoftware();
    }

    private static String nativeId(String vparName) throws PlatformException {
        PlatformNpar npar = PlatformNpar.getInstance();
        String parent = npar.isSupported() ? npar.discoverNativeId()
                                           : PlatformComplex.getInstance().discoverNativeId();
        return parent + "_V" + vparName;
    }
}
