/*
 * Stores and reads container descriptors in the PostgreSQL table gwlm_config_cd, with one row per
 * container ID and configuration-change time. The constructors pass the table's DDL strings to the
 * base class. store writes a row by binding the FIELD_ indexes, and the finders rebuild
 * descriptors through createDescriptor, which reads the same indexes. Those indexes therefore have
 * to match the column order of SQL_CREATE. findNextID derives a new ID from the largest stored
 * one, truncate removes rows older than a date, and upgrade2dot0to3dot0 adds the timestamp column
 * to older tables. SQL errors are rethrown as DAOException carrying only the message text.
 */
package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.storage.dao.DAOContainer;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.DBContainer;
import com.hp.gwlm.storage.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * - The container descriptors are keyed by container ID and configuration
 *   change date.
 */
public class PgsqlContainer extends PgsqlAbstractBase 
    implements DAOContainer {
    
    // column indexes
    private static final int FIELD_CDID = 1;
    /**
     * These are 1-based JDBC positions, used both for the INSERT parameters and for the columns of
     * SELECT * results, so they follow the column order in SQL_CREATE. For example, 8 is
     * config_update and 9 is cpu_size.
     */
    private static final int FIELD_NAME = 2;
    private static final int FIELD_TYPE = 3;
    private static final int FIELD_HOST = 4;
    private static final int FIELD_NATIVE_ID = 5;
    private static final int FIELD_PARENT_ID = 6;
    private static final int FIELD_IS_MANAGED = 7;
    private static final int FIELD_CFG_TIME = 8;
    private static final int FIELD_CPU_SIZ = 9;
    private static final int FIELD_MEM_SIZ = 10;
    private static final int FIELD_CPU_MIN = 11;
    private static final int FIELD_MEM_MIN = 12;
    private static final int FIELD_CPU_MAX = 13;
    private static final int FIELD_MEM_MAX = 14;
    /**
     * timestamp is the last column both in SQL_CREATE and on upgraded tables, because PostgreSQL's
     * ADD COLUMN appends at the end. Position 15 therefore holds on both kinds of table.
     */
    private static final int FIELD_TIMESTAMP = 15;

    // general statements
    private static final String SQL_CREATE =
        "CREATE TABLE gwlm_config_cd (                                     " +
        "cdid              BIGINT                    NOT NULL,          " +
        "name              TEXT                      NOT NULL,          " +
        "type              TEXT                      NOT NULL,          " +
        "hostname          TEXT                      NOT NULL,          " +
        "native_id         TEXT                      NOT NULL,          " +
        "parent_id         TEXT                      NOT NULL,          " +
        "is_managed        BOOLEAN                   NOT NULL,          " +
        "config_update     TIMESTAMP                 NOT NULL,          " +
        "cpu_size          DOUBLE PRECISION          NOT NULL,          " +
        "mem_size          DOUBLE PRECISION          NOT NULL,          " +
        "cpu_minimum       DOUBLE PRECISION          NOT NULL,          " +
        "mem_minimum       DOUBLE PRECISION          NOT NULL,          " +
        "cpu_maximum       DOUBLE PRECISION          NOT NULL,          " +
        "mem_maximum       DOUBLE PRECISION          NOT NULL,          " +
        "timestamp         TIMESTAMP\t\t\tNOT NULL,\t     " +
        "PRIMARY KEY (cdid, config_update));                       ";
    
    private static final String SQL_DESTROY =
        "DROP TABLE gwlm_config_cd;                                     ";

    private static final String SQL_CLEAR =
        "DELETE FROM gwlm_config_cd;                                    ";

    /**
     * LIMIT 0 returns no rows but still fails when the table is missing, so the query can probe
     * whether the table exists without reading any data.
     */
    private static final String SQL_EXIST =
        "SELECT * FROM gwlm_config_cd LIMIT 0;                          ";

    /**
     * There is no column list, so the 15 placeholders bind in table column order, which is why
     * store can use the FIELD_ constants as parameter indexes.
     */
    private static final String SQL_INSERT =
        "INSERT INTO gwlm_config_cd                                        " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);      \t";

    /**
     * On an empty table MAX yields a single row holding NULL.
     */
    private static final String SQL_NEXT_ID =
        "SELECT MAX(cdid) FROM gwlm_config_cd;                          ";

    /**
     * The comparison is strict, so rows whose config_update equals the cutoff are kept.
     */
    private static final String SQL_DELETE =
        "DELETE FROM gwlm_config_cd WHERE config_update < ?;            ";

    private static final String SQL_QUERY =
        "SELECT * FROM gwlm_config_cd                                      " +
        "ORDER BY cdid, config_update ASC;                           ";

    /**
     * The primary key (cdid, config_update) allows at most one match, so find only reads the first
     * row.
     */
    private static final String SQL_QUERY_CDID_TIME =
        "SELECT * FROM gwlm_config_cd WHERE                                " +
        "cdid = ? AND config_update = ?;                             ";

    private static final String SQL_BULK_QUERY_CDID_TIME =
        "SELECT * FROM gwlm_config_cd WHERE                                " +
        "cdid IN (?) AND config_update = ?                           ";

    /**
     * Only IDs recorded at exactly this configuration time are returned, sorted in ascending
     * order.
     */
    private static final String SQL_QUERY_ALL_IDS =
        "SELECT cdid FROM gwlm_config_cd WHERE config_update = ?            " +
        "ORDER BY cdid;                                               ";
        
        
    // 3.0 upgrade
    private static final String SQL_UPGRADE_CD_ADD_COL_TIMESTAMP = "ALTER TABLE gwlm_config_cd ADD COLUMN timestamp TIMESTAMP;";

    /**
     * Copies config_update into the new column so that every existing row is non-null before the
     * NOT NULL constraint is applied.
     */
    private static final String SQL_UPDATE_CD_TIMESTAMP =
                "UPDATE gwlm_config_cd set timestamp = config_update;\t\t";
    
    
    private static final String SQL_CONSTRAINT_CD_TIMESTAMP =
    	"ALTER TABLE gwlm_config_cd                                     " +
        "ALTER COLUMN timestamp SET NOT NULL;                           ";
    
    
    ///////////////////////////////////////////////////////////////////////////
    // INTERFACE PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////
    
    public PgsqlContainer(PgsqlTransaction trans) {
        // Uses the transaction's connection, so this DAO's statements run inside that transaction.
        this(trans.getConnection());
    }
    
    public PgsqlContainer(Connection conn) {
        // Hands the create, drop, existence-probe and clear statements to the base class, which
        // owns the table lifecycle.
        super(conn, SQL_CREATE, SQL_DESTROY, SQL_EXIST, SQL_CLEAR);
    }

    /**
     * The result is the largest stored cdid plus one. For example, if the stored IDs are 3 and 7,
     * the result is 8. On an empty table MAX returns NULL, getLong reads NULL as 0, and the result
     * is 1.
     */
    public long findNextID()
        throws DAOException {
        ResultSet rset = null;
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(SQL_NEXT_ID);
            rset = stmt.executeQuery();
            if (rset.next()) {
                return rset.getLong(1) + 1;
            }
            else {
                return 0;
            }
        }
        catch (SQLException e) {
            throw new DAOException(e.getMessage());
        }
        finally {
            try {
                if (rset != null) rset.close();
                if (stmt != null) stmt.close();
            }
            catch (SQLException e) {}   // shouldn't append
        }
    }

    /**
     * The time in milliseconds must equal a stored config_update exactly, or the method returns
     * null.
     */
    public ContainerDescriptor find(long cdid, long time)
        throws DAOException {
        ResultSet rset = null;
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(SQL_QUERY_CDID_TIME);
            stmt.setLong(1, cdid);
            stmt.setTimestamp(2, new Timestamp(time));
            rset = stmt.executeQuery();
            if (rset.next()) {
                return createDescriptor(rset);
            }
            else {
                return null;
            }
        }
        catch (SQLException e) {
            throw new DAOException(e.getMessage());
        }
        finally {
            try {
                if (rset != null) rset.close();
                if (stmt != null) stmt.close();
            }
            catch (SQLException e) {}   // shouldn't append
        }
    }

    /**
     * Collects boxed Longs first because the row count is not known ahead of time, then converts
     * them to a primitive array.
     */
    public long[] findIDs(long cfgDate)
        throws DAOException {
        ResultSet rset = null;
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(SQL_QUERY_ALL_IDS);
            stmt.setTimestamp(1, new Timestamp(cfgDate));
            List rval = new ArrayList();
            rset = stmt.executeQuery();
            while (rset.next()) {
                rval.add(new Long(rset.getLong(1)));
            }
            return DBUtils.createArrayLong(rval);
        }
        catch (SQLException e) {
            throw new DAOException(e.getMessage());
        }
        finally {
            try {
                if (rset != null) rset.close();
                if (stmt != null) stmt.close();
            }
            catch (SQLException e) {}   // shouldn't append
        }
    }

    /**
     * The anonymous parser appends one descriptor per row to its results list. The list starts
     * empty, so a query that matches nothing produces an empty array.
     */
    public ContainerDescriptor[] findBulk(long[] cdids, long time)
        throws DAOException {
        PgsqlResultSetParser parser = new PgsqlResultSetParser() {
            { results = new ArrayList(0); }

            void parse(ResultSet row) throws SQLException {
                results.add(createDescriptor(row));
            }
        };
        try {
            // An empty ID array returns at once, so no query with an empty IN list is ever sent.
            if (cdids.length == 0) {
                return new ContainerDescriptor[0];
            }
            // executeBulkQuery receives the statement, the IDs, the time and the parser, and
            // returns the parser's collected results.
            Collection queryResults = executeBulkQuery(SQL_BULK_QUERY_CDID_TIME, cdids, time, parser);
            return ContainerDescriptor.toArray(queryResults);
        }
        catch (GwlmException e) {
            throw new DAOException(e.getMessage());
        }
    }

    /**
     * Rows come back ordered by cdid and then by configuration time. Each row is wrapped together
     * with its configuration time, so a caller can tell apart several versions of the same
     * container.
     */
    public Cacheable[] findAll()
        throws DAOException {
        ResultSet rset = null;
        PreparedStatement stmt = null;
        try {
            List rval = new ArrayList();
            stmt = conn.prepareStatement(SQL_QUERY);
            rset = stmt.executeQuery();
            while (rset.next()) {
                rval.add(createWrapper(rset));
            }
            return DBContainer.toArray(rval);
        }
        catch (SQLException e) {
            throw new DAOException(e.getMessage());
        }
        finally {
            try {
                if (rset != null) rset.close();
                if (stmt != null) stmt.close();
            }
            catch (SQLException e) {}   // shouldn't append
        }
    }

    /**
     * Inserts a new row and never updates an existing one. Storing the same cd ID with the same
     * time again breaks the primary key and surfaces as a DAOException. The lastCfgTime parameter
     * is not read here.
     */
    public void store(ContainerDescriptor cd, long time, Date lastCfgTime) 
        throws DAOException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(SQL_INSERT);
            stmt.setLong(FIELD_CDID, cd.getID());
            stmt.setString(FIELD_TYPE, cd.getType());
            stmt.setString(FIELD_NAME, cd.getName());
            stmt.setString(FIELD_HOST, cd.getHostName());
            stmt.setBoolean(FIELD_IS_MANAGED, cd.isManaged());
            stmt.setTimestamp(FIELD_CFG_TIME, new Timestamp(time));
            stmt.setTimestamp(FIELD_TIMESTAMP, new Timestamp(cd.getTimeStamp()));
            // native_id is NOT NULL, so a missing native ID is stored as an empty string. Reading
            // the row back then yields "" rather than null.
            if (cd.getNativeId() == null) {
                stmt.setString(FIELD_NATIVE_ID, "");
            }
            else {
                stmt.setString(FIELD_NATIVE_ID, cd.getNativeId());
            }
            // parent_id follows the same rule: a null value is stored as an empty string.
            if (cd.getParentId() == null) {
                stmt.setString(FIELD_PARENT_ID, "");
            }
            else {
                stmt.setString(FIELD_PARENT_ID, cd.getParentId());
            }
            // Each resource is split into its "CPU" and "Memory" entries, and each value passes
            // through round before it is written.
            stmt.setDouble(FIELD_CPU_SIZ, round(cd.getSize().get("CPU")));
            stmt.setDouble(FIELD_MEM_SIZ, round(cd.getSize().get("Memory")));
            stmt.setDouble(FIELD_CPU_MIN, round(cd.getMinimum().get("CPU")));
            stmt.setDouble(FIELD_MEM_MIN, round(cd.getMinimum().get("Memory")));
            stmt.setDouble(FIELD_CPU_MAX, round(cd.getMaximum().get("CPU")));
            stmt.setDouble(FIELD_MEM_MAX, round(cd.getMaximum().get("Memory")));
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            throw new DAOException(e.getMessage());
        }
        finally {
            try {
                if (stmt != null) stmt.close();
            }
            catch (SQLException e) {}
        }
    }

    /**
     * Deletes every version whose configuration time is before the date, across all container IDs.
     */
    public void truncate(Date date)
        throws DAOException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(SQL_DELETE);
            stmt.setTimestamp(1, new Timestamp(date.getTime()));
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new DAOException(e.getMessage());
        } finally {
            try { if (stmt != null) stmt.close(); }
            catch (SQLException e) { }
        }
    }
    
    /////////////////////////////////////////////////
    // INTERNAL METHODS
    /////////////////////////////////////////////////
    
    private DBContainer createWrapper(ResultSet rset)
        throws SQLException {
        // Pairs the row's configuration time in milliseconds with the rebuilt descriptor.
        return new DBContainer(rset.getTimestamp(FIELD_CFG_TIME).getTime(),
                               createDescriptor(rset));
    }

    /**
     * Rebuilds each resource from one CPU column and one memory column. The fourth resource has no
     * column and always comes back as 0.0 and 0.0, and the last argument is always null. The
     * descriptor's timestamp is read from the timestamp column, not from config_update.
     */
    private ContainerDescriptor createDescriptor(ResultSet rset)
        throws SQLException {
        return new ContainerDescriptor(createBR(rset, FIELD_CPU_MIN, FIELD_MEM_MIN),
                                       createBR(rset, FIELD_CPU_MAX, FIELD_MEM_MAX),
                                       createBR(rset, FIELD_CPU_SIZ, FIELD_MEM_SIZ),
                                       new BasicResource(0.0, 0.0),
                                       rset.getLong(FIELD_CDID),
                                       rset.getString(FIELD_NAME),
                                       rset.getString(FIELD_HOST),
                                       rset.getString(FIELD_TYPE),
                                       rset.getString(FIELD_NATIVE_ID),
                                       rset.getTimestamp(FIELD_TIMESTAMP).getTime(),
                                       rset.getString(FIELD_PARENT_ID),
                                       rset.getBoolean(FIELD_IS_MANAGED),
                                       null);
    }
    
    
    // Adds the timestamp column, fills it from config_update and makes it NOT NULL
    public void upgrade2dot0to3dot0() throws DAOException {
        
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
        
            // The order matters. The column has to exist before it can be filled, and NOT NULL can
            // only be set once every row has a value; setting the constraint first would fail on
            // existing rows. The batch runs these statements in the order they are added.
            stmt.addBatch(SQL_UPGRADE_CD_ADD_COL_TIMESTAMP);
            stmt.addBatch(SQL_UPDATE_CD_TIMESTAMP);
            stmt.addBatch(SQL_CONSTRAINT_CD_TIMESTAMP);
            stmt.executeBatch();
        } catch (Exception e) {
            // Any exception, including failures of the batch, is turned into a DAOException that
            // carries only the message.
            throw new DAOException(e.getMessage());
        } finally {
            try { if (stmt != null) stmt.close(); }
            catch (SQLException e) { }
        }
    }

}
