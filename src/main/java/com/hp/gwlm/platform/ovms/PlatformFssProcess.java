package com.hp.gwlm.platform.ovms;

/**
 * Maintains all the required state for each separate process object in an Fss group.
 */
public class PlatformFssProcess {

    /** The process ID in this platforms process ID format. */
    private final long processId;

    /** The number of CPU ticks acquired by the process to date. */
    private long cpuTicks;

    /**
     * Construct this object with zero cpuTicks.
     */
    public PlatformFssProcess(long processId) {
        this.processId = processId;
        cpuTicks = 0L;
    }

    /**
     * Get the number of cpu ticks associated with this process.
     */
    public long getCpuTicks() {
        return cpuTicks;
    }

    /**
     * Set the number of cpu ticks acquired by the process to ticks.
     */
    public void setCpuTicks(long ticks) {
        cpuTicks = ticks;
    }

    /**
     * Get the process ID for this object in this platforms process ID format.
     */
    public long getProcessId() {
        return processId;
    }

}
/* vi:set ts=4 sw=4 nowrap: */
