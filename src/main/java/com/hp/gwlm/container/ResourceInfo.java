/*
 * Describes one managed container resource: its name, native id, whether it is local, its minimum,
 * maximum, size and utilization, and whether it is stopped. The no-argument constructor gives
 * every field a default: empty strings, new BasicResource objects, local true and stopped false.
 * The other constructors start from those defaults and replace a field only when its argument is
 * non-null. The BasicResource getters return the result of clone() rather than the stored object.
 */
package com.hp.gwlm.container;

import com.hp.gwlm.common.BasicResource;

/**
 * contains info about a managed container resource
 */
public class ResourceInfo {

    private String name;
    private String nativeId;
    private boolean local;
    private BasicResource minimum;
    private BasicResource maximum;
    private BasicResource size;
    private BasicResource utilization;
    private boolean stopped;

    public ResourceInfo() {
        name = "";
        nativeId = "";
        size = new BasicResource();
        utilization = new BasicResource();
        minimum = new BasicResource();
        maximum = new BasicResource();
        stopped = false;
        local = true;
    }

    /**
     * @param size
     * @param utilization
     * @param stopped
     */
    public ResourceInfo(BasicResource size,
                        BasicResource utilization,
                        boolean stopped) {
        // Passes null for name, native id, minimum and maximum, so those keep their defaults, and
        // fixes local to true.
        this(null, null, true, null, null, size, utilization, stopped);
    }


    public ResourceInfo(String name,
                        String nativeId,
                        boolean local,
                        BasicResource min,
                        BasicResource max,
                        BasicResource size,
                        BasicResource utilization,
                        boolean stopped) {
        // Runs first so that every field left unset by a null argument already holds a non-null
        // default.
        this();
        if (name != null) {
            this.name = name;
        }
        if (nativeId != null) {
            this.nativeId = nativeId;
        }
        // Primitive flags cannot be null, so they always come straight from the arguments.
        this.stopped = stopped;
        this.local = local;

        if (min != null) {
            this.minimum = min;
        }
        if (max != null) {
            this.maximum = max;
        }
        if (size != null) {
            this.size = size;
        }
        if (utilization != null) {
            this.utilization = utilization;
        }
    }

    public BasicResource getMinimum() {
        // clone() is declared to return Object, hence the cast.
        return (BasicResource) minimum.clone();
    }

    public BasicResource getMaximum() {
        return (BasicResource) maximum.clone();
    }

    public BasicResource getSize() {
        return (BasicResource) size.clone();
    }

    public BasicResource getUtilization() {
        return (BasicResource) utilization.clone();
    }

    public boolean isStopped() {
        return stopped;
    }

    public String getName() {
        return name;
    }

    public String getNativeId() {
        return nativeId;
    }

    public boolean isLocal() {
        return local;
    }
}
