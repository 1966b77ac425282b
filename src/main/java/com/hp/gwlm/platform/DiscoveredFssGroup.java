/*
 * Holds one group's id and its minimum, maximum and current CPU values as found by discovery.
 * Equality and hashing use the id alone, so two groups with the same id match in hashed
 * collections even when their CPU values differ.
 */
package com.hp.gwlm.platform;

import com.hp.gwlm.util.Utils;

/**
 * DiscoveredFssGroup is utilized to store the result from the FSS
 * discover native call.
 */
public class DiscoveredFssGroup
{
    public DiscoveredFssGroup(long groupId,
                              long min,
                              long max,
                              long cur)
    {
        this.groupId = groupId;
        this.minCpu = min;
        this.maxCpu = max;
        this.curCpu = cur;
    }

    public long getId()
    {
        return groupId;
    }
    
    public long getMin()
    {
        return minCpu;
    }
    
    public long getMax()
    {
        return maxCpu;
    }
    
    public long getCur()
    {
        return curCpu;
    }
    
    /**
     * Two groups are equal whenever their ids match, whatever their min, max or cur values. A null
     * or any other type gives false.
     */
    public boolean equals(Object o)
    {
        if (o instanceof DiscoveredFssGroup)
        {
            DiscoveredFssGroup g = (DiscoveredFssGroup)o;
            
            if (g.getId() == getId())
            {
                return true;
            }
            
            return false;
        }
        
        return false;
    }
    
    /**
     * Hashes the id alone, so groups that are equal share a hash code.
     */
    public int hashCode()
    {
        return Utils.hashLong(getId());
    }
    
    private long groupId;
    private long minCpu;
    private long maxCpu;
    private long curCpu;
}
