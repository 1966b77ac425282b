package com.hp.gwlm.storage.dao;

import com.hp.gwlm.storage.utils.DBPolicyConditions;

public interface DAOPolicyCondition extends DAOAbstractBase {
    /**
     * Adds a Policy Condition details to the Policy Table
     * 
     * @param DBPolicyConditions the boolean expressions/conditions
     * @throws DAOException
     *             in the event of an error
     */
    void store(DBPolicyConditions pcDetails) throws DAOException;

    /**
     * Removes Policy Condition details to the Policy Table
     * 
     * @param DBPolicyConditions the boolean expressions/conditions
     * @throws DAOException
     *             in the event of an error
     */
    void remove(DBPolicyConditions pcDetails) throws DAOException;

    /**
     * Finds all Policy Conditions set for a specified workload Identifier or
     * all the policy conditions.
     * 
     * @param pIDs the policy identifiers
     * @param aID the uniq identifier of the managed node that hosts the policy
     * @param globalLevel the policy level. 0 = RD level; 1 = Global level
     * @return array a list of Policy Condition details
     * @throws DAOException
     *             in the event of an error
     */
    DBPolicyConditions[] findBulk(long[] pIDs, long aID, boolean globalLevel)
            throws DAOException;
}
