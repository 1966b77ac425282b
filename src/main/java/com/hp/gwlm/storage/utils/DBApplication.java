package com.hp.gwlm.storage.utils;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.util.Utils;

import java.util.Collection;

/**
 * This class wraps the database application value object.
 */
public class DBApplication implements Cacheable {
    
    /** The object's ID. */
    private long          id;
    
    /** Descriptor that represents the application. */
    private Application   app;
    

    // Constructor.

    /**
     * Constructor.
     *
     * @param id The object's ID should match the descriptor's ID. This is here because
     *           the descriptor may not be available for every application being cached.
     * @param app The application instance.
     *
     */
    public DBApplication(long id, Application app) {
        this.id            = id;
        this.app           = app;
    }
   

    /**
     * Constructor.
     *
     * @param id The object's ID should match the descriptor's ID.
     *
     */
    public DBApplication(long id) {
        this.id  = id;
    }


    // Methods of Cacheable interface

    /**
     * Retrieves an application instance.
     *
     * @return An application instance.
     */
    public Application getDescriptor() {
        return app;
    }
    
    /**
     * Retrieves the application's ID.
     *
     * @return The application's ID.
     */
    public long getID() {
        return id;
    }

    /**
     * Overrides default implementation.
     * Applications are assumed not to be modified, so 0 is used instead of a time stamp.
     *
     * @return Always 0.
     */
    public long getTimeStamp() {
        return 0L;
    }
   
    
    // Overrides of Object methods

    /**
     * Overrides default implementation.
     *
     * @return Hash code.
     */
    public int hashCode() {
        return Utils.hashLong(id);
    }

    
    /**
     * Overrides default implementation.
     *
     * @param obj The other application.
     * @return True if both applications have the same ID and equal descriptors.
     */
    public boolean equals(Object obj) {
		if (!(obj instanceof DBApplication))
			return false;
		
        DBApplication lhsDB = (DBApplication) this;
        DBApplication rhsDB = (DBApplication) obj;
		
		Application lhs = (Application) this.getDescriptor();
		Application rhs = (Application) ((DBApplication) obj).getDescriptor();
        
		if(lhsDB.getID() == rhsDB.getID()) {
			return lhs == null ? rhs == null : lhs.equals(rhs);
		}
		else {
			return false;
		}
		
    }
    
    
    /**
     * Overrides default implementation.
     *
     * @return This object as a string.
     */
    public String toString() {
        return new StringBuffer().append("[").append(id).append("]").toString();
    }
    
    
    // Utilities.
    
    /**
     * Utility for getting an array of application values.
     *
     * @param coll The collection of values.
     * @return An array of values.
     */
    public static DBApplication[] toArray(Collection coll) {
        return (DBApplication[]) coll.toArray(new DBApplication[coll.size()]);
    }

}
