package com.hp.gwlm.platform;

import com.hp.gwlm.common.PlatformException;

/**
 * Sets the virtual cpu and virtual cpu caps for a virtual machine.
 */
public interface PlatformHpvmInf
{
    /**
     * @return integer specifying the size of the long array
     *              used by computeUtilization().
     */
    int getUtilizationSize()
        throws PlatformException;

    /**
     * Sets the virtual cpus and virtual cpu cap of a VM.
     * @param name The name of the VM
     * @param cpu The number of Vcpus
     */
    void setCpu(String name, double cpu)
        throws PlatformException;

    /**
     * Checks if a VM exists on the system.
     * @param name
     */
    boolean exists(String name);

    /**
     * Get the utilization stats for a VM.
     */
    void computeUtilization(String name, long[] utilization, long[] timestamps)
        throws PlatformException;

    /**
     * Compute the VM size.
     */
    double computeSize(String name)
        throws PlatformException;

    /**
     * Sets if the specified VM may be started on the local platform.
     * @param name
     * @param startable
     * @throws PlatformException
     */
    void setStartable(String name, boolean startable)
        throws PlatformException;
}
