/*
 * Carries one sample record between storage layers: four numeric IDs, an optional apid, a
 * DateRange and six BasicResource values, all set in the constructor and only read afterwards.
 * equals compares every field, while hashCode hashes only wkid, so equal samples always share a
 * hash. toString prints a compact bracketed ID list followed by the date range, and toArray
 * converts a raw collection into a typed array.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.util.Utils;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Collection;

public class SampleTransport implements Serializable {
    
    private long wkid;
    private long rdid;
    private long cdid;
    private long pdid;
    /**
     * Only the constructor assigns it, boxing a primitive, so it is not null on instances built
     * through that constructor.
     */
    private Long apid; //falls back to getPDID() when null
    private DateRange date;
    private BasicResource ent;
    private BasicResource utl;
    private BasicResource size;
    private BasicResource target;
    private BasicResource reading;
    private BasicResource request;
    
    /**
     * Pinned so serialized instances stay readable across compatible changes to the class.
     */
    private static final long serialVersionUID = 9126060896538510335L;
    
    public SampleTransport(long wkid, long rdid, long cdid, long pdid,
                           long apid, DateRange date,
                           BasicResource ent, BasicResource utl, BasicResource size,
                           BasicResource target, BasicResource reading, BasicResource request) {
        this.wkid   = wkid;
        this.rdid   = rdid;
        this.cdid   = cdid;
        this.pdid   = pdid;
        this.apid   = new Long(apid);
        this.date   = date;
        this.ent    = ent;
        this.utl    = utl;
        this.size   = size;
        this.target = target;
        this.reading = reading;
        this.request = request;
    }
    
    public long getWkldID() {
        return wkid;
    }

    public long getRDID() {
        return rdid;
    }

    public long getCDID() {
        return cdid;
    }
    
    public long getPDID() {
        return pdid;
    }
    
    public long getAPID() {
        if (apid == null) return getPDID();
        return apid.longValue();
    }

    public DateRange getDateRange() {
        return date;
    }

    public BasicResource getEntitlement() {
        return ent;
    }

    public BasicResource getUtilization() {
        return utl;
    }

    public BasicResource getSize() {
        return size;
    }

    public BasicResource getTarget() {
        return target;
    }

    public BasicResource getReading() {
        return reading;
    }

    public BasicResource getRequest() {
        return request;
    }

    /**
     * Hashing only wkid stays consistent with equals because equal samples always have equal wkid;
     * samples that differ only in other fields share a bucket.
     */
    public int hashCode() {
        return Utils.hashLong(wkid);
    }

    /**
     * IDs compare by value, with apid compared through getAPID's fallback, and the date and
     * resources through their own equals. A null date or resource on this object throws
     * NullPointerException, and a null or non-SampleTransport argument returns false.
     */
    public boolean equals(Object obj) {
        if (obj instanceof SampleTransport) {
            SampleTransport sample = (SampleTransport)obj;
            if (getWkldID() == sample.getWkldID() &&
                getRDID() == sample.getRDID() &&
                getCDID() == sample.getCDID() &&
                getPDID() == sample.getPDID() &&
                getAPID() == sample.getAPID() && 
                date.equals(sample.getDateRange()) &&
                ent.equals(sample.getEntitlement()) &&
                utl.equals(sample.getUtilization()) &&
                size.equals(sample.getSize()) &&
                target.equals(sample.getTarget()) && 
                reading.equals(sample.getReading()) && 
                request.equals(sample.getRequest())) return true;
        }
        return false;
    }
    
    /**
     * Uses the default locale's NumberFormat without grouping and zero-padded to three digits, so
     * wkid 7, pdid 12, apid 12, rdid 1500 and cdid 0 give "[007 012 012 1500 000]", then a space
     * and the date range.
     */
    public String toString() {
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setGroupingUsed(false);
        formatter.setMinimumIntegerDigits(3);
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer().append("[").append(formatter.format(wkid)).toString());
        sb.append(new StringBuffer().append(" ").append(formatter.format(pdid)).toString());
        sb.append(new StringBuffer().append(" ").append(formatter.format(apid)).toString());        
        sb.append(new StringBuffer().append(" ").append(formatter.format(rdid)).toString());
        sb.append(new StringBuffer().append(" ").append(formatter.format(cdid)).append("]").toString());
        sb.append(new StringBuffer().append(" ").append(date).toString());
        return sb.toString();
    }
   
    /**
     * Any element that is not a SampleTransport makes toArray throw ArrayStoreException.
     */
    public static SampleTransport[] toArray(Collection coll) {
        return (SampleTransport[])coll.toArray(new SampleTransport[coll.size()]); 
    }
}
