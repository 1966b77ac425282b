package com.hp.gwlm.storage.dao;

import com.hp.gwlm.storage.utils.DBWorkloadUsers;

public interface DAOWorkloadUser extends DAOAbstractBase {
    /**
     * Pushes a set of userIDs to workload_user table. This method is also used
     * to update the user list. Hence, we need to specify the wkldEndDate.
     * 
     * @param wkldID
     *            - the workload name
     * @param usernames
     *            - set of usernames
     * @param wkldEndDate
     *            - the endDate used by the workload. This is required since the
     *            timestamp might have different resolution with that in the
     *            workload table and will not match for the update. Hence, we
     *            need to specify this explicitly.
     * @throws DAOException
     *             in the event of an error
     */
    void store(long wkldID, String[] usernames, long wkldEndDate)
            throws DAOException;

    /**
     * Retrieves the set of usernames associated to an existing workload
     * 
     * @param wkldID
     *            - the configured workload identifier
     * @return An array of usernames
     * @throws DAOException
     *             in the event of an error
     */
    String[] find(long wkldID) throws DAOException;

    /**
     * Retrieves the set of usernames associated to an existing workload
     * 
     * @param wkldID
     *            - the configured workload identifier
     * @param wkldEndDate
     *            - the endDate used by the workload. This is required since the
     *            timestamp might have different resolution with that in the
     *            workload table and will not match for the update. Hence, we
     *            need to specify this explicitly.
     * @return An array of usernames
     * @throws DAOException
     *             in the event of an error
     */
    String[] find(long wkldID, long wkldEndDate) throws DAOException;

    /**
     * Retrieves the set of usernames associated to an array of existing
     * workload IDs
     * 
     * @param wkldIDs
     *            - an array of workload identifiers
     * @param wkldEndDate
     *            - the endDate used by the workload. This is required since the
     *            timestamp might have different resolution with that in the
     *            workload table and will not match for the update. Hence, we
     *            need to specify this explicitly.
     * @return An array of DBWorkloadUsers
     * @throws DAOException
     *             in the event of an error
     */
    DBWorkloadUsers[] findBulk(long[] wkldIDs, long wkldEndDate)
            throws DAOException;
}
