package com.hp.gwlm.storage.dao;

public interface DAODataStore extends DAOAbstractBase {
    /**
     * Checks if the table with the specified name exists or not.
     * 
     * @param name
     *            -
     *            name of the table
     * @return boolean
     */
    public boolean exists(String name);

    /**
     * Creates the table in a database server.
     *
     * @param LIST -
     *            the table name to be created
     * @param bLockYear -
     *            the the flag to choose if table name have year or not
     * @param bPartitionFlg-
     *            the flag to indicate the table to be partitioned or not
     * @throws DAOException
     *             if the table cannot be created.
     * @return none
     */
    public void create(String LIST, String bLockYear, String bPartitionFlg)
            throws DAOException;

    /**
     * Drop the table.
     *
     * @param name
     *            -
     *            name of the table
     * @param type
     *            -
     *            sample type of the table (raw, hrly, daily)
     * @throws DAOException -
     *             if the destroy cannot be performed on the table.
     * @return none
     */
    public void destroy(String name, String type) throws DAOException;

    /**
     * Clear all the rows from a table.
     *
     * @param name -
     *            name of the table
     * @param azID -
     *            azID
     * @param rdID -
     *            rdID
     * @throws DAOException -
     *             if the destroy cannot be performed on the table.
     * @return none
     */
    public void clear(String name, String azID, String rdID) throws DAOException;

    /**
     * Returns the number of rows of type in a specified table for a given
     * source or target id.
     * 
     * @param name -
     *            table naem
     * @return long - the number of rows of run in the table (can be zero)
     */
    public long getTableCount(String name);
}
