package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.dao.DAOApplication;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.utils.CompositeKey;
import com.hp.gwlm.storage.utils.DBApplication;
import com.hp.gwlm.storage.utils.DataObjectCache;

/**
 * Cache version of the Application DAO. The cache is static so that all
 * distinct application connections will use the same application cache.
 *
 */
public class CacheApplication extends CacheAbstractBase
    implements DAOApplication {
    private DAOApplication dao;

    // static cache items
    private static DataObjectCache globalCache = new DataObjectCache();
    private static CacheStatistics globalStats =
        new CacheStatistics(MessageKey.CACHE_NAME_APP);

    /**
     * Constructs a CacheApplication with a database connection that can be used
     * to modify the cache and lookup information into the application
     * descriptors.
     */
    public CacheApplication(DAOApplication dao1) {
        super(dao1, globalCache, globalStats);
        dao = dao1;
    }

    /**
     * Stores an application descriptor into the database. The application
     * descriptor will also be cached into the application cache.
     */
    public long store(Application descriptor) throws DAOException {
        long id= 0;
        synchronized(cache) {
            id = dao.store(descriptor);
            encache(new DBApplication(id, descriptor));
        }
        return id;
    }

    /**
     * Store the application descriptor into the database and cache
     */
    public long store(Application descriptor, long id) throws DAOException {
        synchronized(cache) {
            dao.store(descriptor, id);
            encache(new DBApplication(id, descriptor));
        }
        return id;
    }

    /**
     * Finds an Application object from the database or cache. If the object is
     * found in the cache, a copy of the cached object is returned.
     *
     * If the object is found in the database it will be fully loaded and cached.
     */
    public Application find(long appID) throws DAOException {
        Application cached = null;
        Application database = null;
        // synch for first step alone
        cached = lookup(appID);
        if (cached != null) {
            return cached;
        } else {
            database = dao.find(appID);
            synchronized(cache) {
                if (database != null) {
                    encache(new DBApplication(appID, database));
                } else {
                    encache(new DBApplication(appID));
                }
            }
        }
        return database;
    }

    /**
     * Purge a list of application objects. Truncates the cache for each of the
     * App Descriptors that were removed.
     */
    public void truncate(long[] appids) throws DAOException {
        dao.truncate(appids);
        Application app = null;
        CompositeKey[] keys = new CompositeKey[appids.length];
        try {
            app = new Application(null);
        } catch (GwlmException e) {
            // ignore
        }
        DBApplication dummy = new DBApplication(0L, app);
        for (int i=0; i < appids.length; i++) {
            keys[i] = new CompositeKey(appids[i], dummy.getTimeStamp());
        }
        synchronized (globalCache) {
            globalCache.truncate(keys);
        }
    }


    /***** Internal Factory Methods *****/

    /**
     * Looks up a value from the cache and returns a copy of it.
     */
    Application lookup(long appID) throws DAOException {
        DBApplication obj = (DBApplication)retrieve(appID, 0L);
        if (obj != null) {
            stats.cacheHit();
            if (obj.getDescriptor() != null) {
                return (Application)obj.getDescriptor().clone();
            }
        }
        stats.cacheMiss();
        return null;
    }
}
