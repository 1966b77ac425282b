package com.hp.gwlm.storage.dao;

import com.hp.gwlm.common.Script;
import com.hp.gwlm.storage.utils.DBWorkloadScripts;

public interface DAOWorkloadScript extends DAOAbstractBase {
    /**
     * Adds new scripts associated to the specified workload. At the same time,
     * all active the old scripts that should be marked as deleted
     * 
     * @param wkldID
     *            - workload identifier
     * @param scripts
     *            - new application script names and command lines associated
     *            with the workload.
     * @param wkldEndDate
     *            - the endDate used by the workload. This is required since the
     *            timestamp might have different resolution with that in the
     *            workload table and will not match for the update. Hence, we
     *            need to specify this explicitly.
     * @throws DAOException
     *             as fallout of errors
     */
    void store(long wkldID, Script[] scripts, long wkldEndDate)
            throws DAOException;

    /**
     * Finds the set of scripts associated to an existing workload
     * 
     * @param wkldID
     *            - workload identifier
     * @return the set of Scripts associated to a workload
     * @throws DAOException
     *             as fallout of errors
     */
    Script[] find(long wkldID) throws DAOException;

    /**
     * Finds the set of scripts associated to an existing workload
     * 
     * @param wkldID
     *            - workload identifier
     * @param wkldEndDate
     *            - the endDate used by the workload. This is required since the
     *            timestamp might have different resolution with that in the
     *            workload table and will not match for the update. Hence, we
     *            need to specify this explicitly.
     * @return the set of Scripts associated to a workload
     * @throws DAOException
     *             as fallout of errors
     */
    Script[] find(long wkldID, long wkldEndDate) throws DAOException;

    /**
     * Finds the set of scripts associated to an array of existing workloads
     * 
     * @param wkldIDs
     *            - an array of workload identifiers
     * @param wkldEndDate
     *            - the endDate used by the workload. This is required since the
     *            timestamp might have different resolution with that in the
     *            workload table and will not match for the update. Hence, we
     *            need to specify this explicitly.
     * @return the set of Scripts associated to an array of workloads
     * @throws DAOException
     *             as fallout of errors
     */
    DBWorkloadScripts[] findBulk(long[] wkldIDs, long wkldEndDate)
            throws DAOException;
}
