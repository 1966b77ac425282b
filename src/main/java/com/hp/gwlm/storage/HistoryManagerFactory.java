package com.hp.gwlm.storage;

import com.hp.gwlm.cms.CmsPort;
import com.hp.gwlm.common.GwlmOnOffProperty;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.util.ElapsedTimeLogger;

public class HistoryManagerFactory {

    // prevent instantiation
    private HistoryManagerFactory() {
    }

    private final static GwlmOnOffProperty PERF_LOGGING_PROP =
        new GwlmOnOffProperty("CMS", "com.hp.gwlm.storage.historymgr_perf_logging", false) { };

    static Class historyManagerClass;

    /**
     * Create an instance of HistoryManager.
     *
     * @return an instance of GWLMHistoryManager
     * @exception StorageException
     */
    public static HistoryManager create() throws StorageException {
        try {
            // lookup the interface that provides history services
            HistoryManager history = (HistoryManager) Security.lookup(
                HistoryManager.NAME, new CmsPort());

            // if perf logging is enabled, then wrap the object with a proxy
            // that logs the start and end of each call
            if (perfLoggingEnabled()) history = wrapWithPerfLogger(history);

            return history;

        } catch (Exception e) { 
            throw new StorageException(MessageKey.STORAGE_HSTMGR_ERROR); 
        }
    }
    
     /**
     * Create an instance of HistoryManager.
     *
     * @param host the name of the host running the CMS
     * @param port the port the CMS is listening on
     * @return an instance of GWLMHistoryManager
     * @exception StorageException
     */
    public static HistoryManager create(String host, CmsPort port) throws StorageException {
        try {
            // lookup the interface that provides history services
            HistoryManager history = (HistoryManager) Security.lookup(
                host, HistoryManager.NAME, port);

            // if perf logging is enabled, then wrap the object with a proxy
            // that logs the start and end of each call
            if (perfLoggingEnabled()) history = wrapWithPerfLogger(history);

            return history;

        } catch (Exception e) { 
            throw new StorageException(MessageKey.STORAGE_HSTMGR_ERROR); 
        }
    }

    private static boolean perfLoggingEnabled() {
        return PERF_LOGGING_PROP.getValue();
    }

    private static HistoryManager wrapWithPerfLogger(HistoryManager hm) {
        return (HistoryManager) ElapsedTimeLogger.create(
            historyManagerClass != null ? historyManagerClass
            : (historyManagerClass = class$("com.hp.gwlm.storage.HistoryManager")), hm);
    }

    static Class class$(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException cnfe) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

	@SuppressWarnings("unchecked")
	private static <T extends Throwable > RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
}
