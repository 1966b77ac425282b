package com.hp.gwlm.storage.utils;

import com.hp.gwlm.util.Utils;

import java.util.Collection;

/**
 * Wrapper for the workload, resource domain, container and policy association.
 */
public class DBAssociations implements Cacheable {

    /**
     * The associated IDs and the time stamp.
     */
    private long cdid;
    private long wkid;
    private long rdid;
    private long pdid;
    private long time;

    /**
     * DBAssociations constructor.
     *
     * @param wkid Workload ID.
     * @param rdid Resource Domain ID.
     * @param cdid Container ID.
     * @param pdid Policy ID.
     * @param time Time stamp.
     */
    public DBAssociations(long wkid, long rdid, long cdid, long pdid, long time) {
	this.wkid       = wkid;
	this.rdid       = rdid;
	this.cdid       = cdid;
	this.pdid       = pdid;
	this.time       = time;
    }

   
    // Methods of the Cacheable interface
    
    /**
     * Retrieves the workload ID.
     *
     * @return The workload ID.
     */
    public long getWDID() {
	return wkid;
    }

    /**
     * retrieves the resource domain ID.
     *
     * @return The resource domain ID.
     */
    public long getRDID() {
	return rdid;
    }

    /**
     * retrieves the container ID.
     *
     * @return The container ID.
     */
    public long getCDID() {
	return cdid;
    }

    /**
     * retrieves the policy ID.
     *
     * @return The policy ID.
     */
    public long getPDID() {
	return pdid;
    }

    /**
     * retrieves the ID.
     *
     * @return The ID.
     */
    public long getID() {
	return getWDID();
    }

    public long getTimeStamp() {
       return time;
    }
    
    // Overrides of Object methods

    /**
     * Overrides default implementation.
     *
     * @return Hash code.
     */
    public int hashCode() {
	return Utils.hashLong(wkid);
    }
    
    /**
     * Overrides default implementation.
     *
     * @param obj The other object.
     * @return True if all IDs and the time stamp are the same.
     */
    public boolean equals(Object obj) {
	
	if (obj instanceof DBAssociations) {

	    DBAssociations assoc = (DBAssociations) obj;
	    
	    return ((assoc.wkid == wkid) && 
		    (assoc.rdid == rdid) &&
		    (assoc.cdid == cdid) &&
		    (assoc.pdid == pdid) &&
		    (assoc.time == time)
		    );
	    
	}
	
	return false;
	
    }
    
    /**
     * Overrides default implementation.
     *
     * @return This object as a string.
     */
    public String toString() {
	
	StringBuffer sb = new StringBuffer();

	sb.append("[");
	sb.append(wkid);
	sb.append(", ");
	sb.append(time);
	sb.append("]");
	
	return sb.toString();
	
    }
    
    
    // Utilities.
    
    /**
     * Utility for getting an array of values.
     *
     * @param coll The collection of values.
     * @return An array of values.
     */
    public static DBAssociations[] toArray(Collection coll) {
	return (DBAssociations[]) coll.toArray(new DBAssociations[coll.size()]);
    }
    
}
