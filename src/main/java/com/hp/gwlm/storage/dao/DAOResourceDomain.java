package com.hp.gwlm.storage.dao;

import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.storage.utils.DBResourceDomain;

import java.util.Date;

public interface DAOResourceDomain extends DAOAbstractBase {
    /**
     * This method is not used at this moment but could be useful if we need to
     * generate a new ResourceDomain identifier without inserting the
     * ResourceDomain entry in the database
     * 
     * @return a new ResourceDomain identifier that is unique within the
     *         ResourceDomain table
     * @throws DAOException
     *             in the event of an error
     */
    long findNextID() throws DAOException;

    /**
     * Removes (sets as empty) a resource domain benchmark definition in the
     * ResourceDomain table for the given identifier
     * 
     * @param rdDesc
     *            the resource domain benchmark definition to be inserted in the
     *            database
     * @param rdID
     * 			  -the rdID for which we need to perform the deleted operation
     * @throws DAOException
     *             in the event of an error
     */
    public void remove(ResourceDomainDescriptor rdDesc, long rdID)
            throws DAOException;

    /**
     * Stores a resource domain benchmark definition in the database
     * 
     * @param rdDesc
     *            the resource domain definition to be inserted in the database
     * @param rdID
     * 			  -the rdID for which we need to perform the insert operation
     * @param collectionDate the date when the data was collected from the HPCM agent
     * @throws DAOException
     *             in the event of an error
     */
    void store(ResourceDomainDescriptor rdDesc, long rdID, Date collectionDate)
            throws DAOException;

    /**
     * Finds a resource domain benchmark definition for the given identifier
     * 
     * @param rdID
     *            -the rdID for which we need to perform the find operation
     * @param aID
     *            the uniq identifier of the managed node that hosts the rue
     * @return the resource domain definition or null if not found.
     * @param globalLevel
     *            the policy level. 0 = RD level; 1 = Global level
     * @throws DAOException
     *             in the event of an error
     */
    public ResourceDomainDescriptor find(long rdID, long aID, boolean globalLevel)
            throws DAOException;

    /**
     * Finds a set of resource domain benchmark definitions for a given
     * workload ID
     * 
     * @param rdIDs
     *            the resource domain identifiers
     * @param aID
     *            the uniq identifier of the managed node that hosts the rue
     * @param globalLevel
     *            the policy level. 0 = RD level; 1 = Global level
     * @return the set of resource domain benchmark definitions or null if not found
     * @throws DAOException
     *             in the event of an error
     */
    public ResourceDomainDescriptor[] findBulk(long[] rdIDs, long aID, boolean globalLevel)
            throws DAOException;
            
    /**
     * Finds all deployed Resource domains for a given workloadID.
     * 
     * @param wkldID
     *            the workload identifier
     * @return array of Resource Domains
     * @throws DAOException
     *             in the event of an error
     */
    DBResourceDomain[] findAllDeployed(long wkldID) throws DAOException;
}
