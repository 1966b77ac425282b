package com.hp.gwlm.storage;

import com.hp.gwlm.cms.CmsPort;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.security.Security;

public class StatisticsManagerFactory {

    // prevent instantiation
    private StatisticsManagerFactory() {
    }

    /**
     * Create an instance of StatisticsManager.
     *
     * @return an instance of GWLMStatisticsManager
     * @exception StorageException
     */
    public static StatisticsManager create() throws StorageException {
        try {
            // lookup the interface that provides statistics services
            StatisticsManager stats = (StatisticsManager) Security.lookup(
                StatisticsManager.NAME, new CmsPort());

            return stats;
        } catch (Exception e) { 
            throw new StorageException(MessageKey.STORAGE_HSTMGR_ERROR); 
        }
    }

}
