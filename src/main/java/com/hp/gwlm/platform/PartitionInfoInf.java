package com.hp.gwlm.platform;

/**
 * PartitionInfoInf represents information describing the partition in
 * which the platform code is currently executing.
 */
public interface PartitionInfoInf
{
    String getName();
    String getType();
    String getNativeId();
    double getMinimum();
    double getMaximum();
    double getSize();
    boolean getLocal();
}
