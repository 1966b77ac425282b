package com.hp.gwlm.storage.dao;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.storage.utils.DBWorkloadApps;

public interface DAOWorkloadApp extends DAOAbstractBase {
    /**
     * Adds new applications associated to the specified workload. At the same
     * time, all active the old apps that should be marked as deleted
     * 
     * @param wkldID
     *            - workload identifier
     * @param apps
     *            - new applications script names and command lines associated
     *            with the workload.
     * @param wkldEndDate
     *            - the endDate used by the workload. This is required since the
     *            timestamp might have different resolution with that in the
     *            workload table and will not match for the update. Hence, we
     *            need to specify this explicitly.
     * @throws DAOException
     *             as fallout of errors
     */
    void store(long wkldID, Application[] apps, long wkldEndDate)
            throws DAOException;

    /**
     * Finds the set of applications associated to an existing workload
     * 
     * @param wkldID
     *            - workload identifier
     * @return the set of Applications associated to a workload
     * @throws DAOException
     *             as fallout of errors
     */
    Application[] find(long wkldID) throws DAOException;

    /**
     * Finds the set of applications associated to an existing workload
     * 
     * @param wkldID
     *            - workload identifier
     * @param wkldEndDate
     *            - the endDate used by the workload. This is required since the
     *            timestamp might have different resolution with that in the
     *            workload table and will not match for the update. Hence, we
     *            need to specify this explicitly.
     * @return the set of Applications associated to a workload
     * @throws DAOException
     *             as fallout of errors
     */
    Application[] find(long wkldID, long wkldEndDate) throws DAOException;

    /**
     * Finds the set of applications associated to an array of existing
     * workloads
     * 
     * @param wkldIDs
     *            - an array of workload identifiers
     * @param wkldEndDate
     *            - the endDate used by the workload. This is required since the
     *            timestamp might have different resolution with that in the
     *            workload table and will not match for the update. Hence, we
     *            need to specify this explicitly.
     * @return the set of Applications associated to an array of workloads
     * @throws DAOException
     *             as fallout of errors
     */
    DBWorkloadApps[] findBulk(long[] wkldIDs, long wkldEndDate)
            throws DAOException;
}
