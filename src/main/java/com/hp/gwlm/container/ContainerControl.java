package com.hp.gwlm.container;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.PlatformException;

/** The public interface to be implemented by platform-specific
    container control classes.  */
public interface ContainerControl {

    /** Reset the container utilization data, if appropriate */
    void resetUtilization() throws PlatformException;

    /** Releases resources until at or below new resource size.
     *
     * @param newSize the new resource size
     */ 
    void releaseResources(BasicResource newSize) throws PlatformException;

    /** Acquire resources until at or above the new resource size.
     *
     * @param newSize the new resource size
     */ 
    void acquireResources(BasicResource newSize) throws PlatformException;

    /**
     * @return an array of ResourceInfo instances. every array member corresponds to a platform
     * resource.
     */
    public ResourceInfo[] getResourceInfo() throws PlatformException;

    /**
     * @return locally computed proxy data.
     */
    public ResourceInfo[] updateProxyData() throws PlatformException;

    /** Tell the ContainerControl that a particular pid is now part of the container
        @param pid the PID to adopt
     */
    void adopt(long pid) throws PlatformException;

    /** Release any resources held by the ContainerControl.
     */
    void destruct() throws PlatformException;

    /** @return true if this container is the default container
    */
    boolean isDefault();
}
