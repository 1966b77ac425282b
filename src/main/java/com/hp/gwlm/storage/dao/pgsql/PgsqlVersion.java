/*
 * Keeps a history of version strings in the PostgreSQL table gwlm_version, each row stamped with
 * the time it was written. Writing appends a row with the current clock time, and reading returns
 * the version from the row with the newest timestamp. The table's create, drop, existence-check
 * and clear statements are passed to the base class.
 */
package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOVersion;
import com.hp.gwlm.storage.utils.Cacheable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class PgsqlVersion
    extends PgsqlAbstractBase
    implements DAOVersion
{
    private static final int FIELD_VERSION = 1;
    private static final int FIELD_CFG_TIME = 2;

    /**
     * The key is the version and timestamp pair, so the same version may be recorded again at a
     * later time.
     */
    private static final String SQL_CREATE =
        "CREATE TABLE gwlm_version (                                     version                   TEXT            NOT NULL,          config_update             TIMESTAMP       NOT NULL,              PRIMARY KEY (version, config_update));";

    private static final String SQL_DESTROY =
        "DROP TABLE gwlm_version;                                     ";

    private static final String SQL_CLEAR =
        "DELETE FROM gwlm_version;                                      ";

    /**
     * LIMIT 0 fetches no rows, so the statement only succeeds or fails depending on whether the
     * table exists.
     */
    private static final String SQL_EXIST =
        "SELECT * FROM gwlm_version LIMIT 0;\t\t\t        ";

    private static final String SQL_INSERT =
        "INSERT INTO gwlm_version VALUES (?, ?);                      ";

    /**
     * If two rows share the newest timestamp, both match and the first row the result set returns
     * is used.
     */
    private static final String SQL_QUERY =
        "SELECT * FROM gwlm_version WHERE config_update =                (SELECT MAX(config_update) FROM gwlm_version);            ";

    /**
     * Constructs this DAO object.
     *
     * @param trans a <code>PgsqlTransaction</code>
     */
    public PgsqlVersion(PgsqlTransaction trans)
    {
        // Uses the transaction's connection, so reads and writes join that transaction.
        this(trans.getConnection());
    }

    /**
     * Constructs this DAO object.
     *
     * @param conn a <code>Connection</code>
     */
    public PgsqlVersion(Connection conn)
    {
        super(conn,
              SQL_CREATE,
              SQL_DESTROY,
              SQL_EXIST,
              SQL_CLEAR);
    }

    /**
     * @see DAOVersion#getCurrentVersion()
     */
    public String getCurrentVersion() throws DAOException
    {
        PreparedStatement stmt;
        String version;

        try
        {
            stmt = conn.prepareStatement(SQL_QUERY);
            ResultSet rset = stmt.executeQuery();

            // An empty table raises an error instead of returning null.
            if (rset.next() == false)
            {
                throw new DAOException(MessageKey.STORAGE_VER_ERROR);
            }
            version = rset.getString(FIELD_VERSION);
        }
        catch (SQLException e)
        {
            // Only the SQL error's message is kept in the DAOException.
            throw new DAOException(e.getMessage());
        }
        return version;
    }

    /**
     * @see DAOVersion#setCurrentVersion(String)
     */
    public void setCurrentVersion(String version) throws DAOException
    {
        try
        {
            PreparedStatement stmt = conn.prepareStatement(SQL_INSERT);
            stmt.setString(1, version);
            // The newest write wins: setting "A" and then "B" makes getCurrentVersion return "B".
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new DAOException(e.getMessage());
        }
    }

    /**
     * @see DAOVersion#truncate(Date)
     */
    public void truncate(Date cutoff) throws DAOException
    {
    }

    public Cacheable[] findAll() throws DAOException
    {
        return null;
    }
}
