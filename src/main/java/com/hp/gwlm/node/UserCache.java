package com.hp.gwlm.node;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * The workload load definition has a list of users. Each user will have a
 * corresponding uid which does not change. The proc manager will be managing
 * each process. It need to match the process with a workload.
 * <p>
 * In addition, there can be situations where a workload name does not have a
 * corresponding workload id. In that case, the work name needs to be looked up
 * in the workload table. The name needs to = workload name.
 * <p>
 * Each uid can correspond to only one workload name.
 * <p>
 * The value is a tree map where: <uid,w> <p> w contains the userNames
 */
class UserCache {
    private static UserCache instance;

    private TreeMap cache = new TreeMap();

    private ArrayList warnings = new ArrayList();

    /**
     * Private constructor to disallow instantiation.
     */
    private UserCache() {
    }

    /** Return the errors. */
    static synchronized List getWarnings() {
        return getInstance().warnings;
    }

    /** Add warning. */
    private static void addWarning(String s) {
        getInstance().warnings.add(s);
    }

    /** Maps the uid of each user to the workload, recording warnings. */
    private void insert(Workload w, String[] users) {
        long key;
        Workload old;

        for (int i = 0; i < users.length; ++i) {
            try {
                key = Platform.os().getUid(users[i]);

                if (key == -1) {
                    addWarning(Utils.getMessageText(MessageKey.USER_NOT_FOUND,
                            new Object[] { users[i], w.getName() }));
                } else {
                    old = (Workload) cache.put(new Long(key), w);

                    if (old != null && (w != null && old.getID() != w.getID())) {
                        addWarning(Utils.getMessageText(MessageKey.USER_REMAPPED,
                                new Object[] { new Long(key), w.getName(), old.getName() }));
                    }
                }
            } catch (PlatformException e) {
                Log.log(Level.WARNING, e);
            }

        }
    }

    /** Gets the unique instance of this class. */
    private static synchronized UserCache getInstance() {
        if (instance == null) {
            instance = new UserCache();
        }

        return instance;
    }

    /** Allows thread-safe clearing of the cache. */
    private static synchronized void clear() {
        instance = null;
    }

    /** Allows thread-safe access to the cache. */
    static synchronized Workload lookup(long key) {
        return (Workload) getInstance().cache.get(new Long(key));
    }

    static synchronized void refresh(Workload[] wklds) {
        clear();
        getInstance();

        for (int i = 0; i < wklds.length; ++i) {
            getInstance().insert(wklds[i], wklds[i].getUsers());
        }
    }
}
