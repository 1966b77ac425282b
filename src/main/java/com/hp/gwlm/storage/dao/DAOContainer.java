package com.hp.gwlm.storage.dao;

import com.hp.gwlm.common.ContainerDescriptor;

import java.util.Date;

public interface DAOContainer extends DAOAbstractBase {
    /**
     * This method is not used at this moment but could be useful if we need to
     * generate a new Container identifier without inserting the Container entry
     * in the database
     * 
     * @return a new Container identifier that is unique within the Container
     *         table
     * @throws DAOException
     *             in the event of an error
     */
    long findNextID() throws DAOException;

    /**
     * Stores a Container definition in the database
     * 
     * @param containerDescriptor
     *            a Container definition to be stored
     * @param id -
     *            ID of the container to be stored
     * @param collectionDate the date when the data was collected from the HPCM agent
     * @throws DAOException
     *             in case of an error
     */
    void store(ContainerDescriptor containerDescriptor, long id, Date collectionDate)
            throws DAOException;

    /**
     * Finds the benchmark set of basic workload (global/RD) attributes for a
     * specific resource container identifier
     * 
     * @param cID
     *            resource container identifier
     * @param aID
     *            azID the uniq identifier of the managed node that hosts the
     *            workload
     * @return Container definition or null if not found
     * @throws DAOException
     *             in case of an error
     */
    ContainerDescriptor find(long cID, long aID) throws DAOException;

    /**
     * Finds the list of resource container identifiers associated to a specific
     * workload identifier on a specific managed node
     * 
     * @param aID
     *            azID the uniq identifier of the managed node that hosts the
     *            workload
     * @return long[] an array of container identifiers
     * @throws DAOException
     *             in the event of an error
     */
    long[] findIDs(long aID) throws DAOException;

    /**
     * Finds the set of resource containers and their definitions for a list of
     * resource container identifiers associated to a specific workload
     * identifier on a specific managed node.
     * 
     * @param cIDs
     *            long[] a list of container identifiers
     * @param aID
     *            azID the uniq identifier of the managed node that hosts the
     *            workload
     * @return ContainerDescriptor[] an array of container definition set
     * @throws DAOException
     *             in the event of an error
     */
    ContainerDescriptor[] findBulk(long[] cIDs, long aID) throws DAOException;
}
