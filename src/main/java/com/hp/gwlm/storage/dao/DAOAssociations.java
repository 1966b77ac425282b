package com.hp.gwlm.storage.dao;

import com.hp.gwlm.storage.utils.DBAssociations;

import java.util.Date;

public interface DAOAssociations extends DAOAbstractBase {
    void store(long wkldID, long rdID, long configTime, long saID, long daID)
            throws DAOException;

    /**
     * Finds the most recent configTime in the dB that is smaller than the
     * configTime set in the data store. This value is used to setup the range
     * for fetching the Workloads, their associations and other dependant data
     * from the DB.
     * 
     * @param none
     * @throws DAOException
     *             in the event of exception
     * @return long that represents the previousConfigTime or -1 of this is not
     *             set.
     */
    long findCurrentConfigTime() throws DAOException;

    /**
     * Finds all the configTimes available in the database which can be used
     * against the selected workloads. An array is returned which contains all
     * the configTimes available in the database.
     * 
     * @param none
     * @throws DAOException
     *             in the event of exception
     * @return long[] an array that represents the available configTimes.
     */
    long[] findAllConfigTimes() throws DAOException;

    /**
     * Finds all the configTimes available in the database for the selected
     * workload's ID. This call is made for getting the config times that are
     * available to the specified workload. An array is returned which contains
     * all the configTimes available in the database for the workload.
     * 
     * @param long representing the workload ID.
     * @throws DAOException
     *             in the event of exception
     * @return long[] an array that represents the available configTimes.
     */
    long[] findAllConfigTimes(long wkldID) throws DAOException;

    /**
     * Checks if the config Time passed in is a valid config Time or not.
     * 
     * @param long
     *            representing the configTime to check for.
     * @throws DAOException
     *             in the event of exception
     * @return boolean representing whether config Time exists in the database.
     */
    boolean isValidConfigTime(long configTime) throws DAOException;

    /**
     *  Finds the right config time based on the time. Look for the slot in DB that 
     *  is same or would best represent the time passed-in.
     * 
     * @param Date representing the config time that is in use at this point.
     * @throws DAOException
     *             in the event of exception
     * @return Date that represents the matching configTime.
     */
    public Date findAdjacentConfigTime(Date date) throws DAOException;

    /**
     * Provides all the workload IDs that have associations in the DB. This is
     * returned if the association call returns with a flat set of workloads
     * selected to run to a domain.
     * 
     * @param none
     * @return long[] array containing the same..
     * @throws DAOException
     *             in the event of exception
     */
    public long[] findAllWkldIDs() throws DAOException;

    /**
     * Provides all the resource domain IDs that the workloads are
     * selected to run on.
     * 
     * @param none
     * @return long[] array containing the same..
     * @throws DAOException
     *             in the event of exception
     */
    public long[] findRDIDs(long wkldID) throws DAOException;

    /**
     * Checks if the specified workloadID exists on the specified resource domain
     * or not. 
     * 
     * @param long - workloadID
     * @return boolean - true if exists
     * @throws DAOException
     *             in the event of exception
     */
    boolean existsWkld(long wkldID, long rdID) throws DAOException;

    /**
     * Finds the Apps and domain IDs for the specified List of workloadIDs and the configTime. 
     * It returns all  the configTime IDs for which the workload runs on a resource domain. 
     * The specified workloadID should be known to exist in the associations table. That is the 
     * getApplicableWorkloads() is used to wrap this method and is the UIServer call that.
     *
     * @param long[] array of workloadIDs for which to find the config times.
     * @param long representing the configTime at which this is being called.
     * @throws DAOException
     *             in the event of exception
     * @return Array of DBAssociations
     */
    DBAssociations[] findBulk(long[] wkldIDs, long configTime)
            throws DAOException;

    /**
     * Finds the Apps and domain IDs for all the the workloads and the specified configTime. It returns all 
     * the configTime IDs for which the workload runs on a resource domain.
     * The specified workloadIDs should be known to exist in the associations table. Hence, the calling method
     * should use getApplicableWorkloads() to get an smart setup of this global set of configTimes.
     * 
     * @param long representing the config time for which all associations need to be returned. 
     * @throws DAOException
     *             in the event of exception
     * @return Array of DBAssociations
     */
    DBAssociations[] findAll(long configTime) throws DAOException;
}
