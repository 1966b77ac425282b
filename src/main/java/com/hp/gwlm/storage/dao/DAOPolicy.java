package com.hp.gwlm.storage.dao;

import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.common.PolicyDescriptor;

import java.util.Date;

public interface DAOPolicy extends DAOAbstractBase {
    /**
     * This method is not used at this moment but could be useful if we need to
     * generate a new policy identifier without inserting the policy entry in
     * the database
     * 
     * @return a new policy identifier that is unique within the policy table
     * @throws DAOException
     *             in the event of an error
     */
    long findNextID() throws DAOException;

    /**
     * Fetches all NonDeleted policies records for a given workload. If the
     * specified workloadID is specified as -1 then the data for all the
     * workloads are fetched.
     * 
     * @param wkldID
     *            -
     *            respresents the workloadID to fetch the data for
     * @return long[] - array of policyIDs
     * @throws DAOException
     *             for any exception
     */
    long[] findNonDeletedIDs(long wkldID) throws DAOException;

    /**
     * Finds an array of policy IDs (LONG) that have a policyName like the
     * specified policyName (String)
     * 
     * @param policyName
     *            -
     *            search for the policyName
     * @param dateRange -
     *            date range
     * @return the array of PolicyID correponding to the specified policyName
     * @throws DAOException
     * 		      in the event of a dataStore error
     */
    long[] findIDs(String policyName, DateRange dateRange)
            throws DAOException;

    /**
     * Removes (sets a slot as empty) a policy definition in the Policy table
     * for the given identifier
     * 
     * @param pdDesc
     *            - the policy definition to remove frm the database
     * @param endDate -
     *            date that the user deleted the policy
     * @throws DAOException -
     *             in the event of an error
     */
    void remove(PolicyDescriptor pdDesc, long endDate) throws DAOException;

    /**
     * Stores a policy definition in the database
     * 
     * @param pdDesc
     *            - a policy definition to be stored
     * @param pID -
     *            the policyID to be stored
     * @param collectionDate the date when the data was collected from the HPCM agent
     * @throws DAOException
     *             if an error 
     */
    void store(PolicyDescriptor pdDesc, long pID, Date collectionDate) throws DAOException;

    /**
     * Finds the benchmark definition of a specific policy identifier.  The
     * benchmark definition contains the polcyID and polcyName attributes.
     * 
     * @param pID
     *            represents the policy benchmark identifier
     * @param aID
     *            the uniq identifier of the managed node that hosts the policy
     * @param globalLevel
     *            the policy level. 0 = RD level; 1 = Global level
     * @return the policy definition benchmark identifier or null if not found
     * @throws DAOException
     *             in the event of a dataStore error
     */
    PolicyDescriptor find(long pID, long aID, boolean globalLevel) throws DAOException;

    /**
     * Finds the benchmark definition of additional policy identifiers.  This
     * function is used when the policyID in the workload definition and policy
     * definition table are different and to find all policies that are not
     * associated to any workload IDs.  The benchmark definition contains the 
     * polcyID and polcyName attributes.
     * 
     * @param pIDs
     *            LONG[] an array of policy identifiers
     * @param aID
     *            the uniq identifier of the managed node that hosts the policy
     * @param globalLevel
     *            the policy level. 0 = RD level; 1 = Global level 
     * @return the set of policy definitions for the list of policy identifiers 
     *         or null if not found
     * @throws DAOException 
     *             in the event of a dataStore error
     */
    PolicyDescriptor[] findBulk(long[] pIDs, long aID, boolean globalLevel)
            throws DAOException;

    /**
     * copies the default policyDescriptors from change_agent DB
     * 
     * @param aID
     *            - the uniq identifier of the managed node that hosts the
     *            workload
     * @throws DAOException
     *             in the event of an error
     */
    void storeNewDefaultPDs(long aID) throws DAOException;
}
