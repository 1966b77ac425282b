/*
 * Stores and reads the member names of each workload at each configuration time, one row per
 * (workload id, member name, time) in gwlm_config_wkld_member. store batch-inserts every name
 * under one shared timestamp. The find methods return the names for one workload, either at the
 * newest stored time or at an exact time. findAll and findBulk both pass rows through
 * parseWorkloadMember, which groups them by a CompositeKey of (wkid, time) into DBWorkloadMember
 * objects. Each method prepares its own statement on the connection held by PgsqlAbstractBase and
 * closes it in a finally block, ignoring close errors.
 */
package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOWorkloadMember;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.CompositeKey;
import com.hp.gwlm.storage.utils.DBWorkloadMember;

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

public class PgsqlWorkloadMember extends PgsqlAbstractBase implements
        DAOWorkloadMember
{

    /**
     * These positions are both the SQL_INSERT parameter indexes and the result columns read by
     * parseWorkloadMember. SQL_BULK_QUERY_WKLD_TIME uses SELECT *, so they must match the column
     * order declared in SQL_CREATE.
     */
    private static final int FIELD_WKID = 1;

    private static final int FIELD_NAME = 2;

    private static final int FIELD_CFG_TIME = 3;

    /**
     * config_update is in the primary key, so one name can be stored for a workload once per
     * configuration time.
     */
    private static final String SQL_CREATE = "CREATE TABLE gwlm_config_wkld_member ("
            + "                          wkid              BIGINT                  NOT NULL,"
            + "          member          \tTEXT                    NOT NULL,"
            + "          config_update     TIMESTAMP               NOT NULL,"
            + "              PRIMARY KEY (wkid, member, config_update));         \t";

    private static final String SQL_DESTROY = "DROP TABLE gwlm_config_wkld_member;                           \t";

    private static final String SQL_CLEAR = "DELETE FROM gwlm_config_wkld_member;                         \t";

    private static final String SQL_EXIST = "SELECT * FROM gwlm_config_wkld_member LIMIT 0;\t                ";

    private static final String SQL_INSERT = "INSERT INTO gwlm_config_wkld_member VALUES(?, ?, ?);          \t";

    private static final String SQL_DELETE =
            "DELETE FROM gwlm_config_wkld_member WHERE config_update < ?;   ";

    /**
     * Rows are grouped into a HashMap afterwards, so the array findAll returns does not follow
     * this ORDER BY. Within one (wkid, time) group the member order is not fixed either.
     */
    private static final String SQL_QUERY_ALL = "SELECT wkid, member, config_update"
            + "\t\t\t\t    FROM gwlm_config_wkld_member"
            + "\t\t\t\t    ORDER BY wkid, config_update ASC;\t\t\t\t";

    /**
     * MAX(config_update) is computed over the whole table, so only rows at the newest time stored
     * for any workload match. A workload missing at that time yields an empty array.
     */
    private static final String SQL_QUERY_WKLD = "SELECT member FROM gwlm_config_wkld_member"
            + "                    \tWHERE wkid = ? AND config_update =\t"
            + "                           (SELECT MAX(config_update) FROM gwlm_config_wkld_member);   ";

    private static final String SQL_QUERY_WKLD_TIME = "SELECT member FROM gwlm_config_wkld_member"
            + "                    \tWHERE wkid = ? AND config_update = ?;\t\t\t\t";

    /**
     * SELECT * relies on the table's column order of wkid, member, config_update to match the
     * FIELD_* indexes.
     */
    private static final String SQL_BULK_QUERY_WKLD_TIME = "SELECT * FROM gwlm_config_wkld_member"
            + "                    \tWHERE wkid IN (?) AND config_update = ?;\t\t\t";

    /**
     * ******************************
     * 
     * Constructor ************************** Creates the DAO object and
     * associates it to the provided transaction.
     * 
     * @param trans
     *            A PgsqlTransaction object.
     */
    public PgsqlWorkloadMember(PgsqlTransaction trans)
    {
        this(trans.getConnection());
    }

    /**
     * Constructor
     * 
     * @param conn
     */
    public PgsqlWorkloadMember(Connection conn)
    {
        // The table-level SQL goes to the base class, which also holds the connection used by
        // every method here.
        super(conn, SQL_CREATE, SQL_DESTROY, SQL_EXIST, SQL_CLEAR);
    }

    /**
     * ****************************************
     * 
     * store ****************************************
     * 
     * Insert the members into the store.
     * 
     * @param wkid
     * @param member
     * @param time
     * @throws DAOException
     */
    public void store(long wkid, String[] member, long time) throws DAOException
    {

        // Starts as null so the finally block can tell whether a statement was ever prepared.
        PreparedStatement stmt = null;

        try
        {

            stmt = this.conn.prepareStatement(SQL_INSERT);

            for (int i = 0; i < member.length; i++)
            {
                stmt.setLong(FIELD_WKID, wkid);
                stmt.setString(FIELD_NAME, member[i]);
                // Every name gets the same timestamp, so a name repeated in the array breaks the
                // primary key and the batch ends in a DAOException. An empty array adds no rows.
                stmt.setTimestamp(FIELD_CFG_TIME, new Timestamp(time));
                stmt.addBatch();
            }

            stmt.executeBatch();
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }
        finally
        {
            try
            {
                // A failure while closing is ignored so it cannot hide the DAOException thrown
                // from the catch block.
                if (stmt != null) stmt.close();
            }
            catch (SQLException e)
            {
            }
        }
    }

    /**
     * ********************************************************
     * 
     * truncate ********************************************************
     * 
     * Delete all entries prior to the specified date.
     * 
     * @param date
     * @throws DAOException
     */
    public void truncate(Date date) throws DAOException
    {

        PreparedStatement stmt = null;
        try
        {
            stmt = this.conn.prepareStatement(SQL_DELETE);
            // Only this table's rows older than the cutoff are deleted; rows stamped exactly at
            // date are kept. No other DAO is called.
            stmt.setTimestamp(1, new Timestamp(date.getTime()));
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }
        finally
        {
            try
            {
                if (stmt != null) stmt.close();
            }
            catch (SQLException e)
            {
            }
        }
    }

    /**
     * *********************************************
     * 
     * find
     * 
     * ************************************************
     * 
     * Returns the array of members for the specified workload.
     * 
     * @param wkid
     * @return String[], the array of memberApp names.
     * @throws DAOException
     */
    public String[] find(long wkid) throws DAOException
    {
        ResultSet rset = null;
        PreparedStatement stmt = null;

        try
        {
            // Only the workload id is bound; the time comes from the MAX subquery.
            stmt = this.conn.prepareStatement(SQL_QUERY_WKLD);
            stmt.setLong(1, wkid);
            List rval = new ArrayList();

            rset = stmt.executeQuery();
            while (rset.next())
            {
                rval.add(rset.getString(1));
            }

            // No matching rows gives a zero-length array, not null.
            return (String[]) rval.toArray(new String[rval.size()]);
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }
        finally
        {
            try
            {

                if (rset != null) rset.close();
                if (stmt != null) stmt.close();
            }
            catch (SQLException e)
            {
            }
        }
    }

    /**
     * *********************************************
     * 
     * find
     * 
     * ************************************************
     * 
     * Returns the array of members for the specified workload for input
     * configurations.
     * 
     * @param wkid
     *            long
     * @param time
     *            long
     * @return String[], the array of memberApp names.
     * @throws DAOException
     */
    public String[] find(long wkid, long time) throws DAOException
    {
        ResultSet rset = null;
        PreparedStatement stmt = null;

        try
        {
            stmt = this.conn.prepareStatement(SQL_QUERY_WKLD_TIME);
            stmt.setLong(1, wkid);
            // The time must equal the stored millisecond value exactly for rows to match.
            stmt.setTimestamp(2, new Timestamp(time));
            List rval = new ArrayList();

            rset = stmt.executeQuery();
            while (rset.next())
            {
                rval.add(rset.getString(1));
            }

            return (String[]) rval.toArray(new String[rval.size()]);
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }
        finally
        {
            try
            {

                if (rset != null) rset.close();
                if (stmt != null) stmt.close();
            }
            catch (SQLException e)
            {
            }
        }
    }

    /**
     * *********************************************
     * 
     * findAll
     * 
     * ************************************************
     * 
     * @return Cacheable[] - the set of WorkloadMember objects.
     * @throws DAOException
     */
    public Cacheable[] findAll() throws DAOException
    {
        ResultSet rset = null;
        PreparedStatement stmt = null;

        try
        {
            stmt = this.conn.prepareStatement(SQL_QUERY_ALL);
            HashMap resultMap = new HashMap();

            rset = stmt.executeQuery();
            while (rset.next())
            {
                // Each row is folded into the DBWorkloadMember for its (wkid, time). This is the
                // same grouping that findBulk performs through its parser.
                parseWorkloadMember(rset, resultMap);
            }

            return DBWorkloadMember.toArray(resultMap.values());
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }
        finally
        {
            try
            {
                if (rset != null) rset.close();
                if (stmt != null) stmt.close();
            }
            catch (SQLException e)
            {
            }
        }
    }

    // ******************************************
    // findBulk
    // ******************************************

    /**
     * Returns an array of WorkloadMember objects, each of which contains a list
     * of members' names for workload with the specified ID and at the given
     * time.
     */
    public DBWorkloadMember[] findBulk(long[] wkids, long time)
            throws DAOException
    {

        // The result map belongs to this parser instance, so one findBulk call never sees groups
        // from another.
        PgsqlResultSetParser parser = new PgsqlResultSetParser() {
            private Map resultMap = new HashMap();

            /**
             * Override -- parses the Bulk query's ResultSet row.
             * 
             * @param rset
             * @throws SQLException
             */
            void parse(ResultSet rset) throws SQLException
            {
                parseWorkloadMember(rset, resultMap);
            }

            /**
             * Override -- return the Collection of (parsed) WorkloadMember
             * results.
             * 
             * @return Collection
             */
            Collection getResults()
            {
                return resultMap.values();
            }
        };

        // An empty id list returns an empty array without running a query.
        if (wkids.length == 0)
        {
            return new DBWorkloadMember[] {};
        }

        try
        {
            // Any GwlmException from the bulk query is rewrapped as a DAOException that keeps only
            // its message.
            return DBWorkloadMember.toArray(executeBulkQuery(
                    SQL_BULK_QUERY_WKLD_TIME, wkids, time, parser));
        }
        catch (GwlmException e)
        {
            throw new DAOException(e.getMessage());
        }
    }

    public void upgrade2dot0to3dot0() throws DAOException
    {
        // Calls the inherited create(), which the constructor set up with SQL_CREATE for this
        // table.
        super.create();
    }

    /**
     * ******************************************
     * 
     * parseWorkloadMember ******************************************
     * 
     * Parses the WorkloadMember ResultSet into the specified Map of
     * WorkloadMember objects.
     * 
     * @param rset
     * @param resultMap
     * @throws SQLException
     */
    private void parseWorkloadMember(ResultSet rset, Map resultMap)
            throws SQLException
    {
        DBWorkloadMember mem = null;
        // Example: rows (3, "a", t) and (3, "b", t) build a single DBWorkloadMember for (3, t)
        // holding "a" and "b". A later row (3, "a", t2) starts a second entry.
        long clientId = rset.getLong(FIELD_WKID);
        long time = rset.getTimestamp(FIELD_CFG_TIME).getTime();

        CompositeKey key = new CompositeKey(clientId, time);
        mem = (DBWorkloadMember) resultMap.get(key);

        // The first row for a key creates and registers the entry. Later rows with the same key
        // only add their name to it.
        if (mem == null)
        {
            mem = new DBWorkloadMember(clientId, time);
            mem.addClusterMember(rset.getString(FIELD_NAME));
            resultMap.put(key, mem);
        }
        else
        {
            mem.addClusterMember(rset.getString(FIELD_NAME));
        }
    }
}
