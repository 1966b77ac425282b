package com.hp.gwlm.storage.dao;

import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.storage.utils.SampleTransport;

import java.util.Date;

public interface DAODataSample extends DAOAbstractBase {
    /**
     * Stores a TransportSample to DataStore.
     *
     * @param tp - TransportSample which needs to be stored in DataStore.
     * @return void
     * @throws DAOException
     *             - if exception occurs
     */
    void store(SampleTransport tp) throws DAOException;

    /**
     * Gets samples for particular sourceID specified by resource.
     *
     * @param resource
     *            - resourceID (i.e. remote SourceID)
     * @param dateRange -
     *            the date range for which you want sample data
     * @return Sample[] - a set of samples
     * @throws DAOException
     *             the data store exception
     */
    SampleTransport[] find(long resource, DateRange dateRange)
            throws DAOException;

    /**
     * Gets samples for particular target ID specified by resource.
     *
     * @param resouce
     *            - rdID (i.e. targetID)
     * @param azID
     *            - azID (i.e. sourceID)
     * @param dateRange -
     *            the date range for which you want sample data
     * @return Sample[] - a set of samples
     * @throws DAOException
     *             the data store exception
     */
    SampleTransport[] find(long resouce, long azID, DateRange dateRange)
            throws DAOException;

    /**
     * Gets the last timestamp when sample collection has been performed for a
     * given rdID and azID
     * 
     * @param rdID
     *            long
     * @param azID
     *            long
     * @param begin -
     *            date range begin date
     * @param end -
     *            date range end date
     * @return Date
     * @throws DAOException -
     *             thrown when error occurs
     */
    Date getLastSampleEnd(long rdID, long azID, Date begin, Date end)
            throws DAOException;
}
