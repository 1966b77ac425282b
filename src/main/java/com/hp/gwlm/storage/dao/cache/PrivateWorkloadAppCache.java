/*
 * Pre-fills a workload-app cache with a fixed array of records and then marks it valid. The DAO it
 * passes up is a null-object proxy for the DAO interface, whose Class is found once by reflection
 * and kept in a static field.
 */
package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.storage.dao.DAOWorkloadApp;
import com.hp.gwlm.storage.utils.DBWorkloadApps;
import com.hp.gwlm.storage.utils.DataObjectCache;
import com.hp.gwlm.util.NullObjectProxy;

public class PrivateWorkloadAppCache extends CacheWorkloadApp
{
	/**
	 * Set on the first construction and then reused, so later constructions skip the reflective
	 * lookup.
	 */
	static Class daoWorkloadAppClass;

    /* backed by a null DAO; the cache holds only the values given here */
    public PrivateWorkloadAppCache(DBWorkloadApps[] dbWorkloadApps)
    {
		super((DAOWorkloadApp)NullObjectProxy
		.create(daoWorkloadAppClass == null
		  ? (daoWorkloadAppClass = loadClass("com.hp.gwlm.storage.dao.DAOWorkloadApp"))
		  : daoWorkloadAppClass),
			   new DataObjectCache(dbWorkloadApps.length),
			   new CacheStatistics("Private Cache"));

        synchronized (cache)
        {
            for (int i = 0; i < dbWorkloadApps.length; i++)
            {
                encache(dbWorkloadApps[i]);
            }
        }
        // Runs after the loop, so the cache is marked valid only once every given record has been
        // added.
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
