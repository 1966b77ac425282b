/*
 * Stores and reads the set of applications linked to each workload at each configuration time, one
 * row per (workload id, application id, time) in gwlm_config_wkld_app. Writes first store each
 * Application through a CacheApplication over PgsqlApplication on the same connection to get its
 * id, then batch-insert the link rows. Reads turn stored application ids back into Application
 * objects through that same DAO pairing. Multi-row reads group rows by a CompositeKey of (wkid,
 * time) into DBWorkloadApps. Table creation, removal, existence checks and clearing are delegated
 * to PgsqlAbstractBase through the SQL given to its constructor.
 */
package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.storage.dao.DAOApplication;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOWorkloadApp;
import com.hp.gwlm.storage.dao.cache.CacheApplication;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.CompositeKey;
import com.hp.gwlm.storage.utils.DBUtils;
import com.hp.gwlm.storage.utils.DBWorkloadApps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO for workload application list
 */
public class PgsqlWorkloadApp extends PgsqlAbstractBase implements
        DAOWorkloadApp
{

    /**
     * ************ TABLE MAP * 1 - WKID (long) * 2 - APPID (long)
     * * 3 - CONFIG_TIME TIMESTAMP
     */
    private static final int FIELD_WKID = 1;

    /**
     * The FIELD_* positions serve two purposes: they are the parameter indexes of SQL_INSERT and
     * the column indexes read back in parseWorkloadApp. They must stay in the table's column order
     * of wkid, appid, config_update.
     */
    private static final int FIELD_APPID = 2;

    private static final int FIELD_CONFIG_TIME = 3;

    /**
     * config_update is part of the primary key, so the same workload/application pair can appear
     * once per configuration time. Each store with a new time adds a fresh snapshot instead of
     * overwriting the old one.
     */
    private static final String SQL_CREATE = "CREATE TABLE gwlm_config_wkld_app ("
            + "\t\t\t\t   wkid              BIGINT                  NOT NULL,"
            + "          appid             BIGINT\t\t\tNOT NULL,"
            + "          config_update     TIMESTAMP \t        NOT NULL,"
            + "              PRIMARY KEY (wkid, appid, config_update));            ";

    private static final String SQL_DESTROY = "DROP TABLE gwlm_config_wkld_app;                               ";

    private static final String SQL_CLEAR = "DELETE FROM gwlm_config_wkld_app;                              ";

    private static final String SQL_EXIST = "SELECT * FROM gwlm_config_wkld_app LIMIT 0;\t\t\t";

    private static final String SQL_INSERT = "INSERT INTO gwlm_config_wkld_app VALUES (?, ?, ?);             ";

    private static final String SQL_DELETE =
            "DELETE FROM gwlm_config_wkld_app WHERE config_update < ?;      ";

    private static final String SQL_QUERY = "SELECT * FROM gwlm_config_wkld_app;                            ";

    private static final String SQL_QUERY_APPID = "SELECT appid FROM gwlm_config_wkld_app \t\t\tWHERE config_update < ?\t\t\t\t\t";

    /**
     * The subquery takes MAX(config_update) over the whole table, not only the given wkid's rows.
     * So a match happens only at the newest time stored for any workload, and a workload with no
     * rows at that time returns an empty array.
     */
    private static final String SQL_QUERY_WKLD = "SELECT appid FROM gwlm_config_wkld_app                         WHERE wkid = ? AND config_update ="
            + "                                (SELECT MAX(config_update) FROM gwlm_config_wkld_app);      ";

    private static final String SQL_QUERY_WKLD_TIME = "SELECT appid FROM gwlm_config_wkld_app\t\t                WHERE wkid = ? AND config_update = ?;\t\t\t\t";

    /**
     * The columns are listed explicitly in wkid, appid, config_update order so the FIELD_* indexes
     * used by parseWorkloadApp line up with the bulk result set.
     */
    private static final String SQL_BULK_QUERY_WKID_TIME = "SELECT wkid,appid,config_update"
            + "                                 FROM gwlm_config_wkld_app"
            + "                                      WHERE wkid IN (?) AND config_update = ?;\t\t\t";

    /**
     * ******************************
     * 
     * Constructor ************************** Creates the DAO object and
     * associates it to the provided transaction.
     * 
     * @param trans
     *            A PgsqlTransaction object.
     */
    public PgsqlWorkloadApp(PgsqlTransaction trans)
    {

        this(trans.getConnection());
    }

    /**
     * Constructor
     * 
     * @param conn
     */
    public PgsqlWorkloadApp(Connection conn)
    {

        // Only the four table-level statements go to the base class; every row-level query stays
        // in this class.
        super(conn, SQL_CREATE, SQL_DESTROY, SQL_EXIST, SQL_CLEAR);
    }

    /**
     * ******************************************
     * 
     * findBulk ******************************************
     * 
     * Returns an array of DBWorkloadApps that contains the application list for
     * each of the wkids.
     * 
     * @param wkids
     * @param time
     * @return DBWorkloadApps[] the set of workloads and their applications
     * @throws DAOException
     */
    public DBWorkloadApps[] findBulk(long[] wkids, long time)
            throws DAOException
    {

        // The map and the application DAO live inside this parser instance, so each findBulk call
        // groups only its own rows. Rows are merged by (wkid, time) exactly as in findAll.
        PgsqlResultSetParser parser = new PgsqlResultSetParser() {
            private Map resultMap = new HashMap();

            private DAOApplication daoApp = new CacheApplication(
                    new PgsqlApplication(PgsqlWorkloadApp.this.conn));

            /**
             * Override Bulk query row processing abstract method.
             * 
             * @param rset
             */
            void parse(ResultSet rset) throws SQLException, DAOException
            {

                parseWorkloadApp(rset, resultMap, daoApp);
            }

            /**
             * Override - return the DBWorkloadApps objects in
             * resultMap.values().
             * 
             * @return Collection
             */
            Collection getResults()
            {

                return resultMap.values();
            }
        };

        // An empty id list returns an empty array without touching the database. The parser built
        // above goes unused in that case.
        if (wkids.length == 0)
        {
            return new DBWorkloadApps[] {};
        }

        try
        {
            // Any GwlmException from the bulk query is rewrapped as a DAOException that keeps only
            // its message.
            return DBWorkloadApps.toArray(executeBulkQuery(
                    SQL_BULK_QUERY_WKID_TIME, wkids, time, parser));
        }
        catch (GwlmException e)
        {
            throw new DAOException(e.getMessage());
        }
    }

    /**
     * ************************** store *
     * **************************
     * 
     * Inserts the values to the store
     * 
     * @param wkid
     * @param apps
     * @param configTime
     * @throws DAOException
     */
    public void store(long wkid, Application[] apps, long configTime)
            throws DAOException
    {

        try
        {

            PreparedStatement statement = this.conn
                    .prepareStatement(SQL_INSERT);

            // Each application is stored first so its generated or existing id can go in the link
            // row. That means application rows are written before any link row.
            DAOApplication daoAppImpl= new CacheApplication(new PgsqlApplication(this.conn));

            for (int i = 0; i < apps.length; i++)
            {
            	long id = daoAppImpl.store(apps[i]);

                // The check runs only when assertions are enabled. Otherwise an id of -1 would be
                // inserted as is.
                assert (id != -1);

                statement.setLong(FIELD_WKID, wkid);
                statement.setLong(FIELD_APPID, id);
                statement.setTimestamp(FIELD_CONFIG_TIME, new Timestamp(
                        configTime));

                statement.addBatch();
            }

            // All rows share one configTime, so two applications that resolve to the same id hit
            // the (wkid, appid, config_update) primary key. The batch then fails with a
            // DAOException.
            statement.executeBatch();
            statement.close();
        }
        catch (SQLException e)
        {

            throw new DAOException(e.getMessage());
        }
    }

    /**
     * *************************************************************
     * 
     * truncate *************************************************************
     * 
     * Delete all entries that occurred before the specified date.
     * 
     * @param date
     * @throws DAOException
     */
    public void truncate(Date date) throws DAOException
    {

        PreparedStatement stmt;
        ResultSet rset = null;
        // Collects the application ids referenced by rows older than the cutoff. The same id can
        // be collected more than once when several workloads or times share an application.
        List rval = new ArrayList();
        DAOApplication daoApp= new CacheApplication(new PgsqlApplication(this.conn));

        try
        {

            // Get the list of application ids to be deleted.

            stmt = this.conn.prepareStatement(SQL_QUERY_APPID);
            stmt.setTimestamp(1, new Timestamp(date.getTime()));
            rset = stmt.executeQuery();

            // Each row supplies only its appid in column 1, boxed into a Long for the list.
            while (rset.next())
            {

                rval.add(new Long(rset.getLong(1)));
            }
            stmt.close();

            // Truncate the corresponding application entries.

            daoApp.truncate(DBUtils.createArrayLong(rval));

            // Truncate the corresponding application entries in
            // gwlm_config_wkld_app.

            stmt = this.conn.prepareStatement(SQL_DELETE);
            // The link rows are deleted only after their application ids have been read and passed
            // to the application DAO's truncate. Deleting first would leave no ids to pass on. The
            // cutoff is strict, so rows stamped exactly at date are kept.
            stmt.setTimestamp(1, new Timestamp(date.getTime()));
            stmt.executeUpdate();
            stmt.close();
        }
        catch (SQLException e)
        {

            throw new DAOException(e.getMessage());
        }
    }

    /**
     * *********************************************
     * 
     * find
     * 
     * ************************************************
     * 
     * Returns the array of Applications for the specified workload for latest
     * configuration.
     * 
     * @param wkid
     * @return Application[] - the application list
     * @throws DAOException
     */
    public Application[] find(long wkid) throws DAOException
    {

        try
        {
            // The workload id is the only parameter; the time comes from the MAX subquery in
            // SQL_QUERY_WKLD.
            PreparedStatement stmt = this.conn.prepareStatement(SQL_QUERY_WKLD);
            stmt.setLong(1, wkid);

            return executeQuery(stmt);
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }
    }

    /**
     * *********************************************
     * 
     * find
     * 
     * ************************************************
     * 
     * Returns the array of Applications for the specified workload for input
     * configurations
     * 
     * 
     * @param wkid
     * @param configTime
     * @return Application[] - the application list
     * @throws DAOException
     */
    public Application[] find(long wkid, long configTime) throws DAOException
    {

        try
        {
            PreparedStatement stmt = this.conn
                    .prepareStatement(SQL_QUERY_WKLD_TIME);
            stmt.setLong(1, wkid);
            // The match is on exact equality. configTime must be the same millisecond value passed
            // to store, for example 1000 matches only a row stored with 1000, not 999 or 1001.
            stmt.setTimestamp(2, new Timestamp(configTime));

            return executeQuery(stmt);
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }
    }

    /**
     * *********************************************
     * 
     * findAll
     * 
     * ************************************************
     * 
     * @return Cacheable[] - the set of DBWorkloadApps objects.
     * @throws DAOException
     */
    public Cacheable[] findAll() throws DAOException
    {

        try
        {

            PreparedStatement stmt = this.conn.prepareStatement(SQL_QUERY);
            // Reads every row of every workload and time. executeQueryArray groups the rows so
            // that each (wkid, time) pair becomes one DBWorkloadApps.
            return executeQueryArray(stmt);
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }
    }

    /**
     * Takes ownership of stmt. Column 1 of each row is read as an application id and looked up
     * through the application DAO. Both the result set and the statement are closed in finally,
     * even if a lookup throws. No ORDER BY is used, so the array follows the database's row order.
     */
    private Application[] executeQuery(PreparedStatement stmt)
            throws DAOException, SQLException
    {

        List rval = new ArrayList();

        ResultSet rset = stmt.executeQuery();

        Application app;
        DAOApplication daoApp= new CacheApplication(new PgsqlApplication(this.conn));
        try
        {
            while (rset.next())
            {
                app = daoApp.find(rset.getLong(1));
                rval.add(app);
            }
        }
        finally
        {
            rset.close();
            stmt.close();
        }

        return (Application[]) Application.toArray(rval);
    }

    /**
     * Groups through a HashMap, so the returned array has no defined order by workload or time.
     * The statement is closed here just as in executeQuery.
     */
    private DBWorkloadApps[] executeQueryArray(PreparedStatement stmt)
            throws DAOException, SQLException
    {

        Map rval = new HashMap();

        ResultSet rset = stmt.executeQuery();

        DAOApplication daoApp= new CacheApplication(new PgsqlApplication(this.conn));
        
        try
        {
            while (rset.next())
            {
                parseWorkloadApp(rset, rval, daoApp);
            }
        }
        finally
        {
            rset.close();
            stmt.close();
        }

        return DBWorkloadApps.toArray(rval.values());
    }

    /**
     * *************************************************************
     * 
     * parseWorkloadApp *************************************************************
     * 
     * Parses the WorkloadApp results from the specified ResultSet into
     * DBWorkloadApps objects.
     * 
     * @param rset
     * @param resultsMap
     * @param daoApp
     * @throws SQLException
     * @throws DAOException
     */
    private void parseWorkloadApp(ResultSet rset, Map resultsMap,
            DAOApplication daoApp) throws SQLException, DAOException
    {

        DBWorkloadApps wkldApp;
        // Each row is folded into the entry for its (wkid, time). For example, rows (7, 11, t1),
        // (7, 12, t1) and (7, 11, t2) produce two entries: (7, t1) holding the applications for
        // ids 11 and 12, and (7, t2) holding the one for id 11.
        long wkid = rset.getLong(FIELD_WKID);
        long time = rset.getTimestamp(FIELD_CONFIG_TIME).getTime();
        Application app = daoApp.find(rset.getLong(FIELD_APPID));

        // The time is converted to epoch milliseconds before building the key, so rows with the
        // same timestamp always land in the same group.
        CompositeKey key = new CompositeKey(wkid, time);
        wkldApp = (DBWorkloadApps) resultsMap.get(key);

        if (wkldApp != null)
        {
            wkldApp.addApp(app);
        }
        else
        {
            wkldApp = new DBWorkloadApps(wkid, time);
            wkldApp.addApp(app);
            resultsMap.put(key, wkldApp);
        }
    }

}
