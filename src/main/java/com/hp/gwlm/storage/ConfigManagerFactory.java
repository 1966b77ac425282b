/*
 * Hands out one cached ConfigManager found through Security.lookup on a CmsPort, looking it up
 * again only when none is cached or a caller forces it. When the performance-logging property is
 * on, the instance is wrapped by ElapsedTimeLogger before caching.
 */
package com.hp.gwlm.storage;

import com.hp.gwlm.cms.CmsPort;
import com.hp.gwlm.common.GwlmOnOffProperty;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.util.ElapsedTimeLogger;

public class ConfigManagerFactory {
    private ConfigManagerFactory() {}
    private static ConfigManager config = null;

    private static final GwlmOnOffProperty PERF_LOGGING_PROP =
        new GwlmOnOffProperty("CMS", "com.hp.gwlm.storage.configmgr_perf_logging", false){};

    public static ConfigManager create() throws StorageException {
        return create(false);
    }
    
    public static ConfigManager create(boolean force)
            throws StorageException {
        try {
            // A forced call replaces the instance all later callers get; a lookup that throws
            // leaves the old one cached.
            if (force || config == null) {
                config = (ConfigManager) Security.lookup(ConfigManager.NAME, new CmsPort());
                if (perfLoggingEnabled()) {
                        config = wrapWithPerfLogger(config);
                }
            }
            return config;
        }
        catch (Exception ex) {
            // Any lookup, cast or wrap failure becomes this single storage error.
            throw new StorageException(MessageKey.STORAGE_CFGMGR_ERROR);
        }
    }

    private static boolean perfLoggingEnabled() {
        return PERF_LOGGING_PROP.getValue();
    }
    private static ConfigManager wrapWithPerfLogger(ConfigManager cm) {
        // The interface's Class is resolved once and kept for later wraps.
        return (ConfigManager) ElapsedTimeLogger.create(configManagerClass == null?
            (configManagerClass = classForName("com.hp.gwlm.storage.ConfigManager")):
                configManagerClass, cm);
    }
    static Class configManagerClass;

    static Class classForName(String cName) {
        try {
            return Class.forName(cName);
        } catch (ClassNotFoundException ex) {
            // Rethrows as an Error whose cause is the ClassNotFoundException, so callers need no
            // checked handling.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
