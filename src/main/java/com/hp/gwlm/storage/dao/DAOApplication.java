package com.hp.gwlm.storage.dao;

import com.hp.gwlm.common.Application;

public interface DAOApplication extends DAOAbstractBase {
    /**
     * Store the application into the data store
     *
     * @param app -
     *            an application set to be stored in the data store
     * @throws DAOException
     *             if the store fails
     * @return long - returns the application ID.
     */
    long store(Application app) throws DAOException;

    /**
     * Store the application into the data store
     *
     * @param app -
     *            an application set to be stored in the data store
     * @param appID -
     *            appID
     * @throws DAOException
     *             if the store fails
     * @return long - returns the application ID.
     */
    long store(Application app, long appID) throws DAOException;

    /**
     * Find method that returns an application based on application ID.
     *
     * @param appID -
     *            app ID of the application.
     * @throws DAOException
     *             if the get application call fails.
     * @return Application - returns an application.
     */
    Application find(long appID) throws DAOException;

    /**
     * <NOTE>This method is only for use with deleteSupportData </NOTE>
     * <P>
     * Remove all applications from table with the given list of saIDs only.
     * </P>
     * 
     * @param saIDsNotToDelete -
     *            array of SAIDs not to be deleted
     * @throws DAOException
     *             if the open operation fails.
     * @return none
     */
    void truncate(long[] saIDsNotToDelete) throws DAOException;
}
