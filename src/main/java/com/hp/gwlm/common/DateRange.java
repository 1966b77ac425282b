package com.hp.gwlm.common;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * A range of dates. The Java Collections API has no common class
 * for defining this. The goal is to have a single object which
 * represents the combined start and stop dates for a range.
 * </p> 
 */
public class DateRange
    implements Serializable
{
    private Date start = null;
    private Date stop = null;

    private static final long serialVersionUID = -1422747464264658127L;

    public DateRange(final Date sta, final Date stp) throws IllegalArgumentException
    {
        if (stp.before(sta)) {
            throw new IllegalArgumentException("Invalid date range.");
        }
        start = sta;
        stop = stp;
    }

    /**
     * Creates a date range from millisecond timestamps.
     * @param sta
     * @param stp
     */
    public DateRange(long sta, long stp)
    {
        this(new Date(sta), new Date(stp));
    }

    /**
     * start date for this date range
     */
    public Date getStartDate()
    {
        return this.start;
    }

    /**
     * start date for this date range
     */
    public void setStartDate(final Date sta)
    {
        this.start = sta;
    }
    
    /**
     * stop date for this date range
     */
    public Date getStopDate()
    {
        return this.stop;
    }

    /**
     * stop date for this date range
     */
    public void setStopDate(final Date stp)
    {
        this.stop = stp;
    }

    /**
     * Check if the checkThisDate is between this DateRange's 
     * start and stop dates. 
     * @param checkThisDate The date to check.
     */
    public boolean inRange(final Date checkThisDate)
    {
        if ((checkThisDate.equals(this.start) ||
                    checkThisDate.after(this.start)) &&
                (checkThisDate.equals(this.stop) ||
                        checkThisDate.before(this.stop))) {
            return true;
        }
        return false;
    }

    /**
     * The length of time between this date range
     * in milliseconds.
     */
    public long length()
    {
    	return this.stop.getTime() - this.start.getTime();
    }

    /**
     * This hash combines the two hashes together to 
     * provide a fairly usable hashing for checking equality.
     */
    public int hashCode()
    {
        return this.start.hashCode() +
               (1123) * stop.hashCode();
    }

    public boolean equals(final Object obj)
    {
        if (obj instanceof DateRange) {
            DateRange dr = (DateRange) obj;
            if (this.start.equals(dr.getStartDate()
                    ) && 
                    this.stop.equals(dr.getStopDate())
                    ) {
                return true;
            }
        }
        return false;
    }

    public String toString(){
        return "[" + this.start + ", " + this.stop + "]";
    }
}
