package com.hp.gwlm.node;

import com.hp.gwlm.platform.Platform;

import java.io.Serializable;

/**
 * ProcessID represents a unique system handle to a process. This is not
 * guaranteed to be unique over system reboots, or over the lifetime of a
 * given handle. The format is system specific.
 */
public class ProcessID implements Serializable {
    private final long idLong;

    /**
     * ProcessID's are rep'd to the user according to the underlying platform.
     */
    public ProcessID(String newID) {
        idLong = Platform.os().parseProcessId(newID);
    }

    public ProcessID(long newID) {
        idLong = newID;
    }

    public long getPid() {
        return idLong;
    }

    public String toString() {
        return Platform.os().renderProcessId(idLong);
    }
}
