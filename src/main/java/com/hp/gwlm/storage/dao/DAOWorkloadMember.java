package com.hp.gwlm.storage.dao;

import com.hp.gwlm.storage.utils.DBWorkloadMember;

public interface DAOWorkloadMember extends DAOAbstractBase {
    /**
     * Pushes a set of MemberIDs to workload_membership table. This method is
     * also used to update the membership list. Hence, we need to specify the
     * wkldEndDate.
     * 
     * @param wkldID
     *            - the workload name
     * @param members
     *            - set of membership definitions
     * @param wkldEndDate
     *            - the endDate used by the workload. This is required since the
     *            timestamp might have different resolution with that in the
     *            workload table and will not match for the update. Hence, we
     *            need to specify this explicitly.
     * @throws DAOException
     *             in the event of an error
     */
    void store(long wkldID, String[] members, long wkldEndDate)
            throws DAOException;

    /**
     * Retrieves the membership entries associated to an existing workload
     * 
     * @param wkldID
     *            - the configured workload identifier
     * @return An array of member entries
     * @throws DAOException
     *             in the event of an error
     */
    String[] find(long wkldID) throws DAOException;

    /**
     * Retrieves the membership entries associated to an existing workload
     * 
     * @param wkldID
     *            - the configured workload identifier
     * @param wkldEndDate
     *            - the endDate used by the workload. This is required since the
     *            timestamp might have different resolution with that in the
     *            workload table and will not match for the update. Hence, we
     *            need to specify this explicitly.
     * @return An array of member entries
     * @throws DAOException
     *             in the event of an error
     */
    String[] find(long wkldID, long wkldEndDate) throws DAOException;

    /**
     * Retrieves the membership entries associated to an array of existing
     * workloads
     * 
     * @param wkldIDs
     *            - an array of workload identifiers
     * @param wkldEndDate
     *            - the endDate used by the workload. This is required since the
     *            timestamp might have different resolution with that in the
     *            workload table and will not match for the update. Hence, we
     *            need to specify this explicitly.
     * @return the set of the membership entries or null if not found
     * @throws DAOException
     *             in the event of an error
     */
    DBWorkloadMember[] findBulk(long[] wkldIDs, long wkldEndDate)
            throws DAOException;
}
