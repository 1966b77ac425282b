/*
 * Stores resource domain configurations in a versioned PostgreSQL table where each row is keyed by
 * domain id and configuration time, so every save adds a row instead of changing one. Deletion
 * also writes a row, with the deleted flag set, and truncate drops rows older than a cutoff. The
 * query methods select rows by id and time, by deployment at one exact time, or all rows, and turn
 * each result row into a ResourceDomainDescriptor through the shared createDescriptor step. The
 * table statements and the upgrade batch manage the schema.
 */
package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOResourceDomain;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.DBResourceDomain;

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

public class PgsqlResourceDomain
    extends PgsqlAbstractBase
    implements DAOResourceDomain
{
    /**
     * One-based JDBC column positions used by createDescriptor with SELECT *; they follow the
     * column order in SQL_CREATE, and the upgrade appends description then ticap_mode, which keeps
     * them at positions 9 and 10.
     */
    private static final int FIELD_RDID = 1;
    private static final int FIELD_NAME = 2;
    private static final int FIELD_MODE = 3;
    private static final int FIELD_INTERVAL = 4;
    private static final int FIELD_DEPLOYED = 5;
    private static final int FIELD_DELETED = 6;
    private static final int FIELD_TIMESTAMP = 7;
    private static final int FIELD_CFG_TIME = 8;
    private static final int FIELD_DESC = 9;
    private static final int FIELD_TICAP_MODE = 10;

    private static final String SQL_CREATE =
        "CREATE TABLE gwlm_config_rd (                                     rdid              BIGINT                  NOT NULL,            name              TEXT                    NOT NULL,            mode              TEXT                    NOT NULL,            interval          BIGINT                  NOT NULL,            is_deployed       BOOLEAN                 NOT NULL,            is_deleted        BOOLEAN                 NOT NULL,            timestamp         TIMESTAMP               NOT NULL,            config_update     TIMESTAMP               NOT NULL,            description       TEXT                    NOT NULL,            ticap_mode        TEXT                    NOT NULL,              PRIMARY KEY (rdid, config_update));                       ";

    private static final String SQL_DESTROY =
        "DROP TABLE gwlm_config_rd;                                     ";

    private static final String SQL_CLEAR =
        "DELETE FROM gwlm_config_rd;                                    ";

    /**
     * Reads no rows, so it succeeds only when the table exists.
     */
    private static final String SQL_EXIST =
        "SELECT * FROM gwlm_config_rd LIMIT 0;                          ";

    private static final String SQL_INSERT =
        "INSERT INTO gwlm_config_rd (rdid, name, mode, interval,            is_deployed, is_deleted, timestamp, config_update,             description, ticap_mode)                                       VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);                      ";

    private static final String SQL_NEXT_ID =
        "SELECT MAX(rdid) FROM gwlm_config_rd;                          ";

    private static final String SQL_DELETE =
        "DELETE FROM gwlm_config_rd WHERE config_update < ?;            ";

    /**
     * Orders by id, then oldest configuration first, so each domain's history comes out in time
     * order.
     */
    private static final String SQL_QUERY =
        "SELECT * FROM gwlm_config_rd                                      ORDER BY rdid, config_update ASC;                           ";

    /**
     * Matches config_update exactly, so the time must equal a stored configuration time to the
     * millisecond.
     */
    private static final String SQL_QUERY_DEPLOYED =
        "SELECT * FROM gwlm_config_rd                                   WHERE is_deleted = false AND is_deployed = true AND\t\tconfig_update = ?\t\t\t\t\t\t   ORDER BY rdid ASC;\t\t\t\t\t\t";

    private static final String SQL_BULK_QUERY_RD_TIME =
        "SELECT * FROM gwlm_config_rd WHERE                                rdid IN (?) AND is_deleted = false AND config_update = ?;   ";

    private static final String SQL_BULK_QUERY_RD_TIME_DEL =
    "SELECT * FROM gwlm_config_rd WHERE                                rdid IN (?) AND config_update = ?;                          ";

    private static final String SQL_UPGRADE_RD_ADD_COL_DESC =
    "ALTER TABLE gwlm_config_rd ADD COLUMN description TEXT;\t";

    private static final String SQL_UPDATE_RD_DESC =
    "UPDATE gwlm_config_rd set description = '';\t\t\t";

    private static final String SQL_CONSTRAINT_RD_DESC =
    "ALTER TABLE gwlm_config_rd\t                                ALTER COLUMN description SET NOT NULL;                         ";

        private static final String SQL_UPGRADE_RD_ADD_COL_TICAP =
    "ALTER TABLE gwlm_config_rd ADD COLUMN ticap_mode TEXT;\t\t";

    private static final String SQL_UPDATE_RD_TICAP =
    "UPDATE gwlm_config_rd set ticap_mode = '';\t\t\t";

    private static final String SQL_CONSTRAINT_RD_TICAP =
    "ALTER TABLE gwlm_config_rd\t                                ALTER COLUMN ticap_mode SET NOT NULL;                          ";

    /**
     * Constructs this DAO object.
     *
     * @param trans a <code>PgsqlTransaction</code>
     */
    public PgsqlResourceDomain(PgsqlTransaction trans)
    {
        // Uses the transaction's connection, so all work here joins that transaction and is
        // committed or rolled back with it.
        this(trans.getConnection());
    }

    /**
     * Constructs this DAO object.
     *
     * @param conn a <code>Connection</code>
     */
    public PgsqlResourceDomain(Connection conn)
    {
        // Hands the create, drop, exists and clear statements to the base class.
        super(conn,
              SQL_CREATE,
              SQL_DESTROY,
              SQL_EXIST,
              SQL_CLEAR);
    }

    /**
     * @see com.hp.gwlm.storage.dao.DAOResourceDomain#findNextID()
     */
    public long findNextID()
        throws DAOException
    {
        // Returned when the query yields no row.
        long rval = 0;

        try
        {
            PreparedStatement stmt = conn.prepareStatement(SQL_NEXT_ID);

            try
            {
                ResultSet rset = stmt.executeQuery();

                try
                {
                    if (rset.next() == false)
                    {
                        return rval;
                    }

                    // MAX on an empty table is NULL, which getLong reads as 0, so the first id
                    // becomes 1; with ids 3 and 7 stored the next id is 8.
                    rval = rset.getLong(1);
                    ++rval;
                }
                finally
                {
                    rset.close();
                }
            }
            finally
            {
                stmt.close();
            }
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }

        return rval;
    }

    /**
     * @see com.hp.gwlm.storage.dao.DAOResourceDomain#find(long, long, boolean)
     */
    public ResourceDomainDescriptor find(long rdid, long time, boolean deleted)
        throws DAOException
    {
        // A single-id bulk lookup; the primary key (rdid, config_update) allows at most one row
        // per id and time.
        ResourceDomainDescriptor[] result =
            findBulk(new long[]{rdid}, time, deleted);

        assert(result.length <= 1):
            "find returned " + result.length + " resource domains " +
            "expected 0 or 1";

        if (result.length == 0)
        {
            return null;
        }
        return result[0];
    }

    public ResourceDomainDescriptor[] findBulk(long[] rdids,
                                               long time,
                                               boolean deleted)
        throws DAOException
    {
        // Collects one descriptor per result row; the collection is set up in an instance
        // initializer so it is ready before any row is parsed.
        PgsqlResultSetParser parser = new PgsqlResultSetParser()
        {
            {
                results = new ArrayList();
            }

            void parse(ResultSet rset)
                throws SQLException
            {
                results.add(createDescriptor(rset));
            }
        };

        // Returns early so no query with an empty id list is built.
        if (rdids.length == 0)
        {
            return new ResourceDomainDescriptor[0];
        }

        Collection queryResults = null;

        try
        {
            // When deleted is true the template drops the is_deleted filter, so rows marked
            // deleted are returned as well.
            String queryTemplate = deleted
                                   ? SQL_BULK_QUERY_RD_TIME_DEL
                                   : SQL_BULK_QUERY_RD_TIME;

            // The inherited executeBulkQuery receives the id list, the time and the parser; its
            // GwlmException is rethrown as a DAOException with the same message.
            queryResults =
                executeBulkQuery(queryTemplate,
                                 rdids,
                                 time,
                                 parser);
        }
        catch (GwlmException e)
        {
            throw new DAOException(e.getMessage());
        }

        return ResourceDomainDescriptor.toArray(queryResults);
    }

    public Cacheable[] findAll()
        throws DAOException
    {
        try
        {
            // executeQueryArray closes this statement once the rows are read.
            PreparedStatement stmt = conn.prepareStatement(SQL_QUERY);
            return executeQueryArray(stmt);
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }
    }

    /**
     * @see com.hp.gwlm.storage.dao.DAOResourceDomain#findAllDeployed(long)
     */
    public DBResourceDomain[] findAllDeployed(long time)
        throws DAOException
    {
        try
        {
            PreparedStatement stmt = conn.prepareStatement(SQL_QUERY_DEPLOYED);
            // The time is in epoch milliseconds, turned into a SQL timestamp for the exact
            // config_update match.
            stmt.setTimestamp(1, new  Timestamp(time));
            return executeQueryArray(stmt);
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }
    }

    public void remove(ResourceDomainDescriptor rd, long time)
        throws DAOException
    {
        try
        {
            // Removal inserts a new row with is_deleted true at the given time and leaves older
            // rows in place, so queries at earlier times still see the domain.
            executeStore(rd, time, true);
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }
    }

    /**
     * @see com.hp.gwlm.storage.dao.DAOResourceDomain#store(ResourceDomainDescriptor, long, Date)
     */
    public void store(ResourceDomainDescriptor rd, long time, Date lastCfgTime)
        throws DAOException
    {
        try
        {
            // Inserts a new version with is_deleted false; storing the same id twice at the same
            // time breaks the primary key and fails as a DAOException.
            executeStore(rd, time, false);
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }
    }

    /**
     * @see DAOResourceDomain#truncate(Date)
     */
    public void truncate(Date date)
        throws DAOException
    {
        PreparedStatement stmt;
        try
        {
            // Deletes only rows strictly older than the date; a row whose config_update equals it
            // is kept.
            stmt = conn.prepareStatement(SQL_DELETE);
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
     * @see DAOResourceDomain#upgrade1dot0to2dot0()
     */
    public void upgrade1dot0to2dot0() throws DAOException
    {

        try
        {
            // The three steps per column must run in this order: adding the column leaves existing
            // rows NULL, the update fills them with an empty string, and only then can NOT NULL be
            // set without failing.
            Statement stmt = conn.createStatement();
            stmt.addBatch(SQL_UPGRADE_RD_ADD_COL_DESC);
            stmt.addBatch(SQL_UPDATE_RD_DESC);
            stmt.addBatch(SQL_CONSTRAINT_RD_DESC);
            stmt.addBatch(SQL_UPGRADE_RD_ADD_COL_TICAP);
            stmt.addBatch(SQL_UPDATE_RD_TICAP);
            stmt.addBatch(SQL_CONSTRAINT_RD_TICAP);
            stmt.executeBatch();
            stmt.close();
        }
        catch (Exception e)
        {
            // Any failure, not only SQLException, is rethrown as a DAOException with the original
            // message.
            throw new DAOException(e.getMessage());
        }
    }

    /**
     * Writes one row per call; deleted sets is_deleted and timeStamp becomes config_update, while
     * the timestamp column takes the descriptor's own time.
     */
    private void executeStore(ResourceDomainDescriptor rd,
                              long timeStamp,
                              boolean deleted)
        throws SQLException
    {
        PreparedStatement stmt = conn.prepareStatement(SQL_INSERT);

        try
        {
            // Parameter positions follow the column list in SQL_INSERT, not the FIELD_ constants,
            // though both orders agree.
            stmt.setLong(1, rd.getID());
            stmt.setString(2, rd.getName());
            stmt.setString(3, rd.getMode());
            stmt.setLong(4, rd.getInterval());
            stmt.setBoolean(5, rd.isDeployed());
            stmt.setBoolean(6, deleted);
            stmt.setTimestamp(7, new Timestamp(rd.getTimeStamp()));
            stmt.setTimestamp(8, new Timestamp(timeStamp));
            stmt.setString(9, rd.getDescription());
            stmt.setString(10, rd.getTicapMode());
            stmt.executeUpdate();
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * Takes ownership of the statement and closes it together with the result set, even when
     * reading fails.
     */
    private DBResourceDomain[] executeQueryArray(PreparedStatement stmt)
        throws SQLException
    {
        List rval = new ArrayList();
        ResultSet rset = stmt.executeQuery();

        try
        {
            while (rset.next())
            {
                // Each row is paired with its configuration time read from config_update, next to
                // the descriptor built from the rest of the row.
                rval.add(new DBResourceDomain(
                    createTime(rset, FIELD_CFG_TIME),
                    createDescriptor(rset)));
            }
        }
        finally
        {
            rset.close();
            stmt.close();
        }

        return DBResourceDomain.toArray(rval);
    }

    private ResourceDomainDescriptor createDescriptor(ResultSet rset)
        throws SQLException
    {
        // The timestamp column is NOT NULL, so getTimestamp here returns a value for every row,
        // which is converted to epoch milliseconds.
        ResourceDomainDescriptor rdd = new ResourceDomainDescriptor(
                rset.getLong(FIELD_RDID),
                rset.getString(FIELD_NAME),
                rset.getString(FIELD_MODE),
                rset.getString(FIELD_TICAP_MODE),
                rset.getBoolean(FIELD_DEPLOYED),
                rset.getTimestamp(FIELD_TIMESTAMP).getTime());

        // Interval and description are not constructor arguments and are set after construction.
        rdd.setInterval(rset.getLong(FIELD_INTERVAL));
        rdd.setDescription(rset.getString(FIELD_DESC));

        return rdd;
    }
}
