package com.hp.gwlm.container;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.Workload;

import java.util.Collection;
import java.util.Map;

/** The generic interface used to detect container conditions and to
 * update container resource attributes.
 */
public interface ContainerMgr {

    /*
     * GLOBAL TIME -----------------------------------------------
     */

    /**
     * generate the first sample.
     */
    public ContainerDescriptor[] nextSamples();

    /**
     * generate the next sample given the current sample.
     *
     * @param c a list of ContainerDescriptor.
     */
    public void nextInterval(Collection c);

    // consistency: last sample guarantee

    /**
     * @see #nextSamples
     * @see #nextInterval
     */
    public ContainerDescriptor getLastContainerDescriptor();

    /*
     * LOCAL TIME ------------------------------------------------
     */

    public BasicResource getGranularity();

    /**
     * @return the container size
     */
    public BasicResource getSize();

    /**
     * reduce container resource sizes
     *
     * @param resources the new resource sizes
     * @return true if the container handled the request
     */
    public boolean reduceSize(Map resources) throws PlatformException;

    /**
     * increase container sizes
     *
     * @param resources the new resource sizes
     * @return true if the container handled the request
     */
    public boolean increaseSize(Map resources) throws PlatformException;

    /*
     * NON TIME CRITICAL --------------------------------------------------
     */

    /**
     * @return the utilization of the container
     */
    public BasicResource getUtilization();

    /**
     * computes the full workload name of the container given the unmanaged part
     * of the workload name
     *
     * @param wkldNamePart the unmanaged part of the workload name
     * @return the full wkld name
     */
    public String getWkldName(String wkldNamePart);

    /**
     * adds the process pid to the container; nativeId identifies the requester
     */
    public boolean adopt(long pid, String nativeId) throws PlatformException;

    /**
     * @return true if this container is the default container
     */
    public boolean isDefault();

    /**
     * @return true if the container runs in the given workload
     */
    public boolean runsIn(Workload w);

    public void destruct();

} // end of interface
