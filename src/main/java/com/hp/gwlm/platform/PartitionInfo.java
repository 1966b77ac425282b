/*
 * Describes the partition the platform code runs in: its name, type, native id, minimum, maximum
 * and size, and whether it is local. The constructor sets every value and getters expose them,
 * with no setters.
 */
package com.hp.gwlm.platform;

/**
 * PartitionInfo represents information describing the partition in
 * which the platform code is currently executing.
 */
public class PartitionInfo implements PartitionInfoInf
{
    /**
     * This private constructor stops callers from building an instance with unset fields.
     */
    private PartitionInfo() {}

    public PartitionInfo(String name,
                         String type,
                         String id,
                         double min,
                         double max,
                         double size,
                         boolean local)
    {
        this.name = name;
        this.type = type;
        this.nativeId = id;
        this.min = min;
        this.max = max;
        this.size = size;
        this.local = local;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String getNativeId()
    {
        return nativeId;
    }

    public double getMinimum()
    {
        return min;
    }

    public double getMaximum()
    {
        return max;
    }

    public double getSize()
    {
        return size;
    }

    public boolean getLocal()
    {
        return local;
    }

    private String name;
    private String type;
    private String nativeId;
    private double min;
    private double max;
    private double size;
    /**
     * The default of true only matters for the private constructor. The public one always
     * overwrites it with its argument.
     */
    private boolean local = true;
}
