/*
 * Builds a workload-member cache holding only the given records, then marks it valid. Its DAO is a
 * null-object proxy whose interface Class is loaded on first use and shared through a static field
 * by every later instance.
 */
package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.storage.dao.DAOWorkloadMember;
import com.hp.gwlm.storage.utils.DBWorkloadMember;
import com.hp.gwlm.storage.utils.DataObjectCache;
import com.hp.gwlm.util.NullObjectProxy;

public class PrivateWorkloadMemberCache extends CacheWorkloadMember
{
	static Class daoWorkloadMemberClass;

    /* backed by a null DAO; the cache holds only the values given here */
    public PrivateWorkloadMemberCache(DBWorkloadMember[] dbWorkloadMembers)
    {
		super((DAOWorkloadMember)NullObjectProxy
		.create(daoWorkloadMemberClass == null
		  ? (daoWorkloadMemberClass = loadClass("com.hp.gwlm.storage.dao.DAOWorkloadMember"))
		  : daoWorkloadMemberClass),
			   new DataObjectCache(dbWorkloadMembers.length),
			   new CacheStatistics("Private Cache"));

        synchronized (cache)
        {
            for (int i = 0; i < dbWorkloadMembers.length; i++)
            {
                // One record per array slot; an empty array gives an empty cache that is still
                // marked valid below.
                encache(dbWorkloadMembers[i]);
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
            // Rethrown as an unchecked error with the ClassNotFoundException as its cause, so the
            // helper can be called inside the super argument list.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
