package com.hp.gwlm.storage.dao;

import com.hp.gwlm.storage.utils.Cacheable;

import java.util.Date;

public interface DAOAbstractBase {

    /**
     * Creates the table in a database server.
     * 
     * @param none
     * @throws DAOException
     *             if the table cannot be created.
     * @return none
     */
    public void create() throws DAOException;

    /**
     * Drop the table.
     *
     * @param none
     * @throws DAOException -
     *             if the destroy cannot be performed on the table.
     * @return none
     */
    public void destroy() throws DAOException;

    /**
     * clear the table. Remove all rows only.
     *
     * @param none
     * @throws DAOException -
     *             if the destroy cannot be performed on the table.
     * @return none
     */
    public void clear() throws DAOException;

    /**
     * Checks if the table exists or not.
     * 
     * @param none
     * @return boolean
     */
    public boolean exists();

    /**
     * Checks if the table with the specified version exists or not.
     * 
     * @param version
     *            version of the schema to check for.
     * @return boolean
     */
    public boolean exists(int version);

    /**
     * Closes the dataStore table.
     *
     * @param none
     * @throws DAOException
     *             if the data store close fails.
     * @return none
     */
    public void close() throws DAOException;

    /**
     * Remove all records before and equal to the specified date.
     *
     * @param truncateBeforeDate -
     *             all records that have END_DATE date before this date has to be removed.
     * @throws DAOException -
     *             if the truncate operation failed.
     * @return none
     */
    public void truncate(Date truncateBeforeDate) throws DAOException;

    /**
     * gets all recrods
     *
     * @param none
     * @return array of type Cacheable
     * @throws DAOException
     *             if the open operation fails.
     */
    public Cacheable[] findAll() throws DAOException;

    /**
     * Performs upgrade of schema from version 1.0 to 2.0.
     * 
     * @param none
     * @throws DAOException in the event of error
     * @return none
     */
    public void upgrade1dot0to2dot0() throws DAOException;

    /**
     * Performs upgrade of schema from version 2.0 to 3.0.
     * 
     * @param none
     * @throws DAOException in the event of error
     * @return none
     */
    public void upgrade2dot0to3dot0() throws DAOException;
}
