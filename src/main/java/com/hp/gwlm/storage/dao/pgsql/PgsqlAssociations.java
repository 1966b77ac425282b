package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.storage.dao.DAOAssociations;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.DBAssociations;
import com.hp.gwlm.storage.utils.DBUtils;

import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * DAO for the gwlm_config_assoc table. Each row links a workload, RD, CD and PD to one
 * configuration timestamp. Because config_update is part of the primary key, the same tuple can be
 * stored once per configuration. Timestamps pass in and out as epoch milliseconds.
 */
public class PgsqlAssociations 
    extends PgsqlAbstractBase 
    implements DAOAssociations 
{

    /**
     * Column index of the workload ID
     */
    private static final int FIELD_WKID = 1;

    /**
     * Column index of the resource domain ID
     */
    private static final int FIELD_RDID = 2;

    /**
     * Column index of the CD ID
     */
    private static final int FIELD_CDID = 3;

    /**
     * Column index of the PD ID
     */
    private static final int FIELD_PDID = 4;

    /**
     * Column index of the configuration timestamp
     */
    private static final int FIELD_CFG = 5;

    /**
     * Creates the associations table
     */
    private static final String SQL_CREATE =
        "CREATE TABLE gwlm_config_assoc (                                  " +
        "wkid              BIGINT                    NOT NULL,          " +
        "rdid              BIGINT                    NOT NULL,          " +
        "cdid              BIGINT                    NOT NULL,          " +
        "pdid              BIGINT                    NOT NULL,          " +
        "config_update     TIMESTAMP                 NOT NULL,            " +
        "PRIMARY KEY (wkid, rdid, cdid, pdid, config_update));     " ;

    /**
     * Deletes the associations table
     */
    private static final String SQL_DESTROY =
        "DROP TABLE gwlm_config_assoc;                                  " ;

    /**
     * Clears the associations table
     */
    private static final String SQL_CLEAR =
        "DELETE FROM gwlm_config_assoc;                                 " ;

    /**
     * Query to check existence of table
     */
    private static final String SQL_EXIST =
        "SELECT * FROM gwlm_config_assoc LIMIT 0;                       " ;

    /**
     * Inserts a row in the associations table
     */
    private static final String SQL_INSERT =
        "INSERT INTO gwlm_config_assoc                                     " +
        "VALUES (?, ?, ?, ?, ?);                                     " ;

    /**
     * Deletes rows of previous configuration
     */
    private static final String SQL_DELETE =
        "DELETE FROM gwlm_config_assoc where config_update < ?;         " ;

    /**
     * Queries all of the associations table
     */
    private static final String SQL_QUERY =
        "SELECT * FROM gwlm_config_assoc                                   " +
        "ORDER BY wkid, rdid, cdid, pdid, config_update ASC;         " ;

    /**
     * Queries all of the associations table at a given timestamp
     */
    private static final String SQL_QUERY_TIME =
        "SELECT * FROM gwlm_config_assoc                                " +
        "WHERE config_update = ?\t\t\t\t\t   " +
        "ORDER BY wkid, rdid, cdid, pdid, config_update ASC;         " ;

    /**
     * Queries all of the workloads
     */
    private static final String SQL_QUERY_WKID_ALL =
        "SELECT DISTINCT(wkid) FROM gwlm_config_assoc                       " +
        "WHERE wkid != -1;                                           " ;

    /**
     * Queries all of the entries that match the WKIDS provided
     */
    private static final String SQL_BULK_QUERY_WKID_TIME =
        "SELECT * FROM gwlm_config_assoc                                   " +
        "WHERE wkid IN (?) AND config_update = ?                     " ;

    /**
     * Queries all the RD configured at a determinate time
     */
    private static final String SQL_QUERY_RDID =
        "SELECT DISTINCT(rdid) FROM gwlm_config_assoc                      " +
        "WHERE config_update = ?;                                    " ;

    /**
     * Queries all the PD configured for a determinate workload 
     * at a determinate time
     */
    private static final String SQL_QUERY_PDID_WKID =
        "SELECT DISTINCT(pdid) FROM gwlm_config_assoc                      " +
        "WHERE wkid = ? AND config_update = ?;                       " ;

    /**
     * Check if a configuration with the asked timestamp exists or not
     */
    private static final String SQL_QUERY_EXIST =
        "SELECT * FROM gwlm_config_assoc WHERE config_update = ?;\t";

	/**
	 * Queries the timestamp of the latest update in the table.
	 */
	private static final String SQL_QUERY_CFG =
		"SELECT MAX(config_update) AS config_update                        " + 
		"FROM gwlm_config_assoc;                                     " ;

	/**
	 * Queries all of the timestamps of the different configurations
	 */
	private static final String SQL_QUERY_ALL_CFG =
		"SELECT DISTINCT(config_update) AS config_update                   " + 
		"FROM gwlm_config_assoc\t\t\t\t\t   " + 
		"ORDER BY config_update ASC;                                 " ;

	/**
	 * Queries all of the timestamps that a workload has been configured
	 */
	private static final String SQL_QUERY_ALL_CFG_WKLD =
		"SELECT DISTINCT(config_update) AS config_update                   " + 
		"FROM gwlm_config_assoc WHERE wkid = ?                          " +
		"ORDER BY config_update ASC;                                 " ;

	/**
	 * Queries the latest update not later than the given timestamp
	 */
	private static final String SQL_QUERY_PREVIOUS_CFG =
		"SELECT MAX(config_update) AS config_update                        " +
		"FROM gwlm_config_assoc WHERE config_update <= ?;            " ;

    /**
     * Creates a new Pgsql Association  object
     */
    public PgsqlAssociations( PgsqlTransaction trans ) {
        // Statements run on the transaction's connection, so they take part in that transaction.
        this( trans.getConnection() );
    }

    /**
     * Creates a new Associations object with given Connection
     */
    public PgsqlAssociations( Connection conn ) {
        // The base class receives the create, drop, existence and clear statements. SQL_EXIST with
        // LIMIT 0 returns no rows but fails when the table is absent.
        super( conn, SQL_CREATE, SQL_DESTROY, SQL_EXIST, SQL_CLEAR );
    }

    /**
     * Returns the timestamp of the the newest configuration
     *
     * @return The timestamp of the current updates. If empty
     *	returns -1.
     */
    public long findCurrentConfigTime()
        throws DAOException
    {
        try {
            PreparedStatement stmt;
            stmt = conn.prepareStatement( SQL_QUERY_CFG );
            try {
                ResultSet rset = stmt.executeQuery();

                // MAX over an empty table still yields one row, holding NULL. The wasNull check
                // below is what reports an empty table; this branch is only a guard.
                if (!rset.next())
                    return -1;

                // Column 1 is the MAX aggregate, aliased config_update.
                Timestamp time = rset.getTimestamp( 1 );
                if (rset.wasNull())
                    return -1;

                // Epoch milliseconds. Passing this value back to findRDIDs, findAll(long) or
                // isValidConfigTime matches the stored rows exactly.
                return time.getTime();
            }
            finally {
                stmt.close();
            }
        } 
        catch (SQLException se) {
            throw new DAOException( se.getMessage() );
        }
    }

    /**
     * Returns the list of all timestamps
     */
    public long[] findAllConfigTimes() throws DAOException
    {
        try {
            PreparedStatement stmt;
            stmt = conn.prepareStatement( SQL_QUERY_ALL_CFG );
            return queryTimestamp( stmt );
        } 
        catch (SQLException se) {
            throw new DAOException( se.getMessage() );
        }
    }

    /**
     * Returns the list of all timestamps that a workload has been 
     * configured
     */
    public long[] findAllConfigTimes( long wkID ) throws DAOException
    {
        try {
            PreparedStatement stmt;
            stmt = conn.prepareStatement( SQL_QUERY_ALL_CFG_WKLD );
            stmt.setLong( 1, wkID );
            return queryTimestamp( stmt );
        } 
        catch (SQLException se) {
            throw new DAOException( se.getMessage() );
        }
    }


    /**
     * Returns the nearest timestamp not later than the provided one
     *
     * @return The nearest timestamp of the provided one. If none
     *	exists returns null.
     */
    public Date findAdjacentConfigTime( Date cfgDate )
        throws DAOException
    {
        try {
            PreparedStatement stmt;
            stmt = conn.prepareStatement( SQL_QUERY_PREVIOUS_CFG );
            stmt.setTimestamp( 1, new Timestamp( cfgDate.getTime() ) );

            // The MAX query always returns one row. When no configuration is at or before cfgDate,
            // that row is NULL, queryTimestamp drops it, and the array comes back empty. For
            // example, with configurations at 1000 and 5000, asking for 3000 gives 1000, and
            // asking for 500 gives null.
            long[] result = queryTimestamp( stmt );
            if (result.length <= 0)
                return null;

            return new Date( result[0] );
        } 
        catch (SQLException se) {
            throw new DAOException( se.getMessage() );
        }
    }

    /** 
     * Query for the IDs of all workloads 
     *
     * @return An array of workload IDs
     */
    public long[] findAllWkldIDs()
        throws DAOException 
    {
        try {
            PreparedStatement stmt;
            stmt = conn.prepareStatement( SQL_QUERY_WKID_ALL );
            // Rows whose wkid is -1 are left out of this list.
            return executeQuery( stmt );
        }
        catch (SQLException se) {
            throw new DAOException( se.getMessage() );
        }
    }

    /** 
     * Query for the IDs of all resource domains at a determinate time
     *
     * @param time	Timestamp of the configuration update
     * @return		An array of resource domain IDs
     */
    public long[] findRDIDs( long time )
        throws DAOException 
    {
        try {
            PreparedStatement stmt;
            stmt = conn.prepareStatement( SQL_QUERY_RDID );
            // time is epoch milliseconds and must equal a stored config_update exactly to match.
            stmt.setTimestamp( 1, new Timestamp( time ) );
            return executeQuery( stmt );
        }
        catch (SQLException se) {
            throw new DAOException( se.getMessage() );
        }
    }

    /** 
     * Query for the association given the wkids
     *
     * @param wkids	WKIDs to be used
     * @param time 	Timestamp of the configuration update
     * @return		An array of DBAssociations
     */
    @SneakyThrows
    public DBAssociations[] findBulk( long[] wkids, long time )
        throws DAOException
    {
        PgsqlResultSetParser parser;
        // Every row of the bulk query becomes a descriptor in the parser's results list.
        parser = new PgsqlResultSetParser() {
            {
                results = new ArrayList<>();
            }

            void parse( ResultSet row )
                throws SQLException
            {
                results.add( createDescriptor( row ) );
            }
        };

        // Returns before any query is built, so an empty array never reaches the IN (?)
        // placeholder.
        if (wkids.length == 0) {
            return new DBAssociations[0];
        }

        Collection queryResults;
        try {
            queryResults = executeBulkQuery( SQL_BULK_QUERY_WKID_TIME,
                                             wkids, time, parser );
        }
        catch (GwlmException ge) {
            throw new DAOException( ge.getMessage() );
        }

        return DBAssociations.toArray( queryResults );
    }

    /** 
     * Query to check if an WKID is already configured or not
     *
     * @param wkID	WKID to be checked
     * @param time 	Timestamp of the configuration update
     * @return		true if exists, false otherwise
     */
    public boolean existsWkld( long wkID, long time )
        throws DAOException
    {
        try {
            PreparedStatement stmt;
            // Reuses the PD query. Any row means the workload has at least one association at
            // exactly this timestamp.
            stmt = conn.prepareStatement( SQL_QUERY_PDID_WKID );
            try {
                stmt.setLong( 1, wkID );
                stmt.setTimestamp( 2, new Timestamp( time ) );
                ResultSet rset = stmt.executeQuery();
                return rset.next();
            }
            finally {
                stmt.close();
            }
        } 
        catch (SQLException se) {
            throw new DAOException( se.getMessage() );
        }
    }

    /** 
     * Query to check if an update timestamp is already configured or not
     *
     * @param time 	Timestamp of the configuration update
     * @return		true if exists, false otherwise
     */
    public boolean isValidConfigTime( long time )
        throws DAOException
    {
        try {
            PreparedStatement stmt;
            // Exact equality on config_update, so a time that is off by one millisecond from a
            // stored configuration returns false.
            stmt = conn.prepareStatement( SQL_QUERY_EXIST );
            try {
                stmt.setTimestamp( 1, new Timestamp( time ) );
                ResultSet rset = stmt.executeQuery();
                return rset.next();
            }
            finally {
                stmt.close();
            }
        } 
        catch (SQLException se) {
            throw new DAOException( se.getMessage() );
        }
    }

    /**
     * Creates the association between the different resources
     *
     * @param rdID 	RD ID to be added
     * @param cdID 	CD ID to be added
     * @param pdID 	PD ID to be added
     * @param wdID 	WKID to be added
     * @param ts 	Timestamp value
     */
    public void store( long rdID, long cdID, long pdID, long wdID, long ts )
        throws DAOException
    {
        try {
            PreparedStatement stmt;
            stmt = conn.prepareStatement( SQL_INSERT );
            // The INSERT has no column list, so the FIELD_* indexes must follow the column order
            // in SQL_CREATE (wkid, rdid, cdid, pdid, config_update). The argument order of this
            // method differs from that order. Storing the same tuple twice at the same ts violates
            // the primary key and surfaces as a DAOException.
            stmt.setLong( FIELD_WKID, wdID );
            stmt.setLong( FIELD_PDID, pdID );
            stmt.setLong( FIELD_RDID, rdID );
            stmt.setLong( FIELD_CDID, cdID );
            stmt.setTimestamp( FIELD_CFG, new Timestamp( ts ) );
            stmt.executeUpdate();
            stmt.close();
        }
        catch (SQLException se) {
            throw new DAOException( se.getMessage() );
        }
    }

    /**
     * Deletes from associations tables all rows of a previous timestamps
     *
     * @param date 	  All previous configuration to this time are
     *			  deleted.
     */
    public void truncate( Date date )
        throws DAOException
    {
        try {
            PreparedStatement stmt;
            // Strict less-than. With date at 1000 ms, rows at 999 are deleted and rows at 1000 are
            // kept, so the configuration at date itself survives.
            stmt = conn.prepareStatement( SQL_DELETE );
            stmt.setTimestamp( 1, new Timestamp( date.getTime() ) );
            stmt.executeUpdate();
            stmt.close();
        }
        catch (SQLException se) {
            throw new DAOException( se.getMessage() );
        }
    }

    /**
     * Retreieve all the Resources
     */
    public Cacheable[] findAll()
        throws DAOException
    {
        try {
            // The DBAssociations array is returned as Cacheable[], relying on array covariance.
            // Rows come back sorted by the key columns.
            return queryDescriptors( conn.prepareStatement( SQL_QUERY ) );
        } 
        catch (SQLException se) {
            throw new DAOException( se.getMessage() );
        }
    }

    /**
     * Retreieve all the configuration at a determinate timestamp
     */
    public DBAssociations[] findAll( long ts )
        throws DAOException
    {
        try {
            PreparedStatement stmt = conn.prepareStatement( SQL_QUERY_TIME );
            stmt.setTimestamp( 1, new Timestamp( ts ) );
            return queryDescriptors( stmt );
        } 
        catch (SQLException se) {
            throw new DAOException( se.getMessage() );
        }
    }



    /**
     * Method used to retreive values from DB
     */
    private long[] queryTimestamp ( PreparedStatement stmt ) 
        throws SQLException 
    {
        // Skipping NULL timestamps is what turns an aggregate over no rows into an empty array.
        // This method closes both the result set and the statement, so callers must not reuse
        // stmt.
        List    rval = new ArrayList();
        ResultSet rset = stmt.executeQuery();

        try {
            while (rset.next()) {
                Timestamp ts = rset.getTimestamp( 1 );
                if (ts != null)
                    rval.add( new Long( ts.getTime() ) );
            }
        }
        finally {
            rset.close();
            stmt.close();
        }

        return DBUtils.createArrayLong( rval );      
    }

    /**
     * Executes the query and parses the results
     */
    private long[] executeQuery( PreparedStatement stmt )
        throws SQLException 
    {
        // Reads column 1 as a long. The selected columns are declared NOT NULL, so the 0 that
        // getLong gives for NULL does not arise here. The statement is closed on return.
        List    rval = new ArrayList();
        ResultSet rset = stmt.executeQuery();

        try {
            while (rset.next())
                rval.add( new Long( rset.getLong( 1 ) ) );
        }
        finally {
            rset.close();
            stmt.close();
        }

        return DBUtils.createArrayLong( rval );
    }

    /**
     * Executes the query and creates a descriptor of each row
     */
    private DBAssociations[] queryDescriptors( PreparedStatement stmt )
        throws SQLException
    {
        // Closes the statement once every row has been turned into a descriptor, so callers must
        // not reuse stmt.
        List    rval = new ArrayList();

        try {
            ResultSet rset = stmt.executeQuery();
            while (rset.next())
                rval.add( createDescriptor( rset ) );
        }
        finally {
            stmt.close();
        }

        return DBAssociations.toArray( rval );
    }

    /**
     * Creates a descriptor given the row
     */
    private DBAssociations createDescriptor( ResultSet rset )
        throws SQLException
    {
        // Positions 1 to 5 rely on SELECT * returning the columns in SQL_CREATE order.
        // config_update is NOT NULL, so getTimestamp does not return null here.
        return new DBAssociations( rset.getLong(1), rset.getLong(2), 
                                   rset.getLong(3), rset.getLong(4), 
                                   rset.getTimestamp(5).getTime());
    }

}
