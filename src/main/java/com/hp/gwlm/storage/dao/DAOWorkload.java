package com.hp.gwlm.storage.dao;

import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.common.Workload;

import java.util.Date;

public interface DAOWorkload extends DAOAbstractBase {

    /**
     * This method is not used at this moment but could be useful if we need to
     * generate a new Workload identifier without inserting the Workload entry
     * in the database
     * 
     * @return a new Workload identifier that is unique within the Workload
     *         table
     * @throws DAOException
     *             in the event of an error
     */
    long findNextID() throws DAOException;

    /**
     * Fetches all Non state=Deleted records for all workloads if the
     * specified workloadID is set to -1 else for the specified entry. 
     * @param wkldID
     * 				-
     * 				respresents the workloadID to fetch the data for
     * @return long[] - array of wkldIDs
     * @throws DAOException
     */
    public long[] findNonDeletedIDs(long wkldID) throws DAOException;

    /**
     * Finds an array of workload IDs (LONG) that have a workload Name (String)
     * like the specified workload Name over the period specified. The search
     * should be as if the regular expression type of string is specified in the
     * name using the toString operator.
     * 
     * @param name
     *            the name we're looking for in identifiers
     * @param dateRange
     * 				- the dateRange for the query
     * @return Array of Workloads that have corresponding name
     * @throws DAOException
     *             in the event of a dataStore error
     */
    public long[] findIDs(String name, DateRange dateRange)
            throws DAOException;

    /**
     * Removes (sets as empty) a workload definition in the Workload table for
     * the given identifier
     * 
     * @param workload
     *            the workload benchmark definition to be inserted in the
     *            database
     * @param wkldID
     * 			  -the workloadID for which we need to perform the deleted operation
     * @throws DAOException
     *             if an error 
     */
    public void remove(Workload workload, long wkldID) throws DAOException;

    /**
     * Stores a workload benchmark definition in the database
     * 
     * @param workload
     *            - a workload benchmark definition to be updated
     * @param wkldID
     *            - the wkldID to be updated
     * @param collectionDate
     *            - the date when the data was collected from the HPCM agent
     * @throws DAOException
     *             if an error 
     */
    void store(Workload workload, long wkldID, Date collectionDate) throws DAOException;

    /**
     * Finds a workload benchmark definition set for a specific workload
     * identifier
     * 
     * @param wkldID the workload identifier
     * @param admin DaoUser true if the user is an admin, false otherwise
     * @return a Workload or null if not found 
     * @throws DAOException in the event of an error.
     */
    Workload find(long wkldID, boolean admin) throws DAOException;

    /**
     * Finds a workload benchmark definition set for a specific workload
     * identifier for a specific azID node
     * 
     * @param wkldID  wkldID - the uniq identifier of the workload
     * @param aID - the uniq identifier of the managed node that hosts the workload
     * @param admin
     *            DaoUser true if the user is an admin, false otherwise
     * @return a Workload or null if not found
     * @throws DAOException
     *             if an error 
     */
    Workload find(long wkldID, long aID, boolean admin) throws DAOException;

    /**
     * Finds the list of workload benchmark definitions for a specific list of
     * workload identifiers on a specific managed node
     * 
     * @param wkldIDs
     *            LONG[] an array of workload identifiers
     * @param aID
     *            the uniq identifier of the managed node that hosts the workload
     * @param admin
     *            true if the user is an admin, false otherwise
     * @return Workload[] - array of workloads that match the input criteria
     * @throws DAOException in the event of an error. 
     */
    Workload[] findBulk(long[] wkldIDs, long aID, boolean admin)
            throws DAOException;

    /**
     * Updates the benchmark for the specified workloadID. This method is used
     * as part of the DAO APIs for forceRemove(). The wkldID passed in this is
     * the updated (changed wkldName) wkldID and hence the old workload needs
     * to be removed prior to adding this in as a new workload. 
     * 
     * This Works only for workloads that are marked 'FORCE REMOVE STAGE 1' in  
     * the DSM layer.
     * 
     * @param workload
     * 			- the workload for which we need to perform the update operation
     * @param wkldID
     * 			- workloadID for which we need to perform the update operation
     * @throws DAOException
     *             if an error
     */
    public void update(Workload workload, long wkldID) throws DAOException;

}
