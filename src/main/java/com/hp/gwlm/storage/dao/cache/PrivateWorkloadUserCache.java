/*
 * Builds a workload-user cache that holds exactly the supplied records, marked valid once all are
 * added. A null-object proxy of the user DAO interface is passed up, and its Class is looked up
 * once and kept statically.
 */
package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.storage.dao.DAOWorkloadUser;
import com.hp.gwlm.storage.utils.DBWorkloadUsers;
import com.hp.gwlm.storage.utils.DataObjectCache;
import com.hp.gwlm.util.NullObjectProxy;

public class PrivateWorkloadUserCache extends CacheWorkloadUser
{
	/**
	 * Null until the first constructor call loads it, then shared by every instance.
	 */
	static Class daoWorkloadUserClass;

    /* backed by a null DAO; the cache holds only the values given here */
    public PrivateWorkloadUserCache(DBWorkloadUsers[] dbWorkloadUsers)
    {
		super((DAOWorkloadUser)NullObjectProxy
		.create(daoWorkloadUserClass == null
		  ? (daoWorkloadUserClass = loadClass("com.hp.gwlm.storage.dao.DAOWorkloadUser"))
		  : daoWorkloadUserClass),
			   new DataObjectCache(dbWorkloadUsers.length),
			   new CacheStatistics("Private Cache"));

        synchronized (cache)
        {
            for (int i = 0; i < dbWorkloadUsers.length; i++)
            {
                encache(dbWorkloadUsers[i]);
            }
        }
        cache.setValid();
    }

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // A missing interface class surfaces as NoClassDefFoundError, and the original
            // exception is kept as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
