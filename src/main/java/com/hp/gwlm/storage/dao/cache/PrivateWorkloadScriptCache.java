/*
 * Fills a workload-script cache from the supplied records and marks it valid. Its DAO is a
 * null-object proxy for the script DAO interface, whose Class is resolved once by name and cached
 * in a static field.
 */
package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.storage.dao.DAOWorkloadScript;
import com.hp.gwlm.storage.utils.DBWorkloadScripts;
import com.hp.gwlm.storage.utils.DataObjectCache;
import com.hp.gwlm.util.NullObjectProxy;

public class PrivateWorkloadScriptCache extends CacheWorkloadScript
{
	static Class daoWorkloadScriptClass;

    /* backed by a null DAO; the cache holds only the values given here */
    public PrivateWorkloadScriptCache(DBWorkloadScripts[] dbWorkloadScripts)
    {
		super((DAOWorkloadScript)NullObjectProxy
		.create(daoWorkloadScriptClass == null
		  ? (daoWorkloadScriptClass = loadClass("com.hp.gwlm.storage.dao.DAOWorkloadScript"))
		  : daoWorkloadScriptClass),
			   new DataObjectCache(dbWorkloadScripts.length),
			   new CacheStatistics("Private Cache"));

        // Records are added while holding the cache's lock, and the lock is released before the
        // cache is marked valid.
        synchronized (cache)
        {
            for (int i = 0; i < dbWorkloadScripts.length; i++)
            {
                encache(dbWorkloadScripts[i]);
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
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
