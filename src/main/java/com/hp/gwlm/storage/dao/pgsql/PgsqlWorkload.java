package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOWorkload;
import com.hp.gwlm.storage.dao.DAOWorkloadApp;
import com.hp.gwlm.storage.dao.DAOWorkloadMember;
import com.hp.gwlm.storage.dao.DAOWorkloadScript;
import com.hp.gwlm.storage.dao.DAOWorkloadUser;
import com.hp.gwlm.storage.dao.cache.CacheWorkloadApp;
import com.hp.gwlm.storage.dao.cache.CacheWorkloadMember;
import com.hp.gwlm.storage.dao.cache.CacheWorkloadScript;
import com.hp.gwlm.storage.dao.cache.CacheWorkloadUser;
import com.hp.gwlm.storage.dao.cache.PrivateWorkloadAppCache;
import com.hp.gwlm.storage.dao.cache.PrivateWorkloadMemberCache;
import com.hp.gwlm.storage.dao.cache.PrivateWorkloadScriptCache;
import com.hp.gwlm.storage.dao.cache.PrivateWorkloadUserCache;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.DBUtils;
import com.hp.gwlm.storage.utils.DBWorkload;
import com.hp.gwlm.storage.utils.DBWorkloadApps;
import com.hp.gwlm.storage.utils.DBWorkloadMember;
import com.hp.gwlm.storage.utils.DBWorkloadScripts;
import com.hp.gwlm.storage.utils.DBWorkloadUsers;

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
 * PostgreSQL implementation of the <code>DAOWorkload</code> interface.
 *
 *
 * @see Workload
 */
public class PgsqlWorkload extends PgsqlAbstractBase implements DAOWorkload {

    /**
     * Field indices for a row in this table.
     */
    private static final int FIELD_WKID        = 1;
    private static final int FIELD_NAME        = 2;
    private static final int FIELD_DELETED     = 3;
    private static final int FIELD_CFG_TIME    = 4;
    private static final int FIELD_HOST        = 5;
    private static final int FIELD_DESC        = 6;
    private static final int FIELD_FLAGS       = 7;
    private static final int FIELD_UUID        = 8;
    private static final int FIELD_TIMESTAMP   = 9;
    private static final int FIELD_CLUSTER     = 10;
    private static final int FIELD_PACKAGE     = 11;
    
    /**
     * SQL command to create the gwlm_config_wkld table.
     */
    private static final String SQL_CREATE =
        "CREATE TABLE gwlm_config_wkld (                                 wkid                BIGINT                NOT NULL,          name                TEXT                  NOT NULL,          is_deleted          BOOLEAN               NOT NULL,          config_update       TIMESTAMP             NOT NULL,          hostname            TEXT                  NOT NULL,          description         TEXT                  NOT NULL,          flags               BIGINT                NOT NULL,          uuid                TEXT                  NOT NULL,          timestamp           TIMESTAMP\t\tNOT NULL,\t   cluster             TEXT                  NOT NULL,          package\t\t  TEXT\t\t\tNOT NULL,\t     PRIMARY KEY (wkid, config_update));                     ";
    
    /**
     * SQL command to destroy the gwlm_config_wkld table.
     */
    private static final String SQL_DESTROY =
        "DROP TABLE gwlm_config_wkld;                                   ";
    
    /**
     * SQL command to delete all records from the gwlm_config_wkld table.
     */
    private static final String SQL_CLEAR =
        "DELETE FROM gwlm_config_wkld;                                  ";

    /**
     * SQL command to verify the table exists.
     */
    private static final String SQL_EXIST =
        "SELECT * FROM gwlm_config_wkld LIMIT 0;                        ";
    
    /**
     * SQL command to insert a row into the gwlm_config_wkld table.
     */
    private static final String SQL_INSERT =
        "INSERT INTO gwlm_config_wkld (wkid, name, is_deleted,              config_update, hostname, description, flags, uuid,\t\t    timestamp, cluster, package) \t\t\t\tVALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); \t\t\t";
    
    /**
     * SQL command to select the next available workload ID from the
     * gwlm_config_wkld table.
     */
    private static final String SQL_NEXT_ID =
        "SELECT MAX(wkid) FROM gwlm_config_wkld;                        ";
    
    /**
     * SQL command to delete all records before the given cfgDate.
     */
    private static final String SQL_DELETE =
        "DELETE FROM gwlm_config_wkld WHERE config_update < ?;          ";
    
    /**
     * SQL command to query all records the gwlm_config_wkld table.
     */
    private static final String SQL_QUERY =
        "SELECT * FROM gwlm_config_wkld                                    ORDER BY wkid, config_update ASC;                           ";
    
    /**
     * SQL command to query all non-deleted records from the gwlm_config_wkld 
     * table.
     */
    private static final String SQL_QUERY_ALL_NON_DEL =
        "SELECT wkid FROM gwlm_config_wkld\t\t\t\t  WHERE is_deleted = false AND config_update = ?\t\t  ORDER BY wkid;\t\t\t\t\t\t";
    
    /**
     * SQL command to query the IDs, configuration dates and deletion flags
     * of the workloads with a given name.
     */
    private static final String SQL_QUERY_NAME =
        "SELECT wkid, config_update, is_deleted FROM gwlm_config_wkld\t   WHERE name = ? ORDER BY config_update DESC;\t\t\t";
    
    
    /**
     * SQL command to query a specific workload that was not deleted by its ID
     * in the most recent configuration.
     */
    private static final String SQL_QUERY_WKLD =
        "SELECT * FROM gwlm_config_wkld WHERE                             wkid = ? AND is_deleted = false AND config_update =            (SELECT MAX(config_update) FROM gwlm_config_wkld);          ";
 
    /**
     * SQL command to query a specific workload, including deleted ones, by
     * its ID in the most recent configuration.
     */
    private static final String SQL_QUERY_WKLD_DEL =
        "SELECT * FROM gwlm_config_wkld WHERE                             wkid = ? AND config_update =                                   (SELECT MAX(config_update) FROM gwlm_config_wkld);          ";

    /**
     * SQL command to query multiple workloads that were not deleted by their
     * ID and their date.
     */
    private static final String SQL_QUERY_BULK_WKLD_TIME =
        "SELECT * FROM gwlm_config_wkld WHERE                              wkid in (?) AND is_deleted = false AND config_update = ?;   ";

    /**
     * SQL command to query multiple workloads, including deleted ones, by
     * their ID and their date.
     */
    private static final String SQL_QUERY_BULK_WKLD_TIME_DEL =
        "SELECT * FROM gwlm_config_wkld WHERE                              wkid in (?) AND config_update = ?;   ";

    /**
     * SQL command to upgrade workload table and add hostname column.
     */         
     private static final String SQL_UPGRADE_WKLD_ADD_COL_HOST =
        "ALTER TABLE gwlm_config_wkld ADD COLUMN hostname TEXT;"; 
     
    /**
     * SQL command to update 2.0 workload table and initialize hostname value.
     */
     private static final String SQL_UPDATE_WKLD_HOST =
        "UPDATE gwlm_config_wkld set hostname = '';\t\t\t";
          
     /**
     * SQL command to update 2.0 workload table and set hostname constraint.
     */
     private static final String SQL_CONSTRAINT_WKLD_HOST =
        "ALTER TABLE gwlm_config_wkld \t\t\t\t\tALTER COLUMN hostname SET NOT NULL;\t\t\t\t";
        
     /**
     * SQL command to upgrade workload table and add description column.
     */
     private static final String SQL_UPGRADE_WKLD_ADD_COL_DESC =
        "ALTER TABLE gwlm_config_wkld ADD COLUMN description TEXT;\t";
        
    /**
     * SQL command to update 2.0 workload table and set description value.
     */      
     private static final String SQL_UPDATE_WKLD_DESC =
        "UPDATE gwlm_config_wkld set description = '';\t\t\t";
          
     /**
     * SQL command to update 2.0 workload table and set description constraint.
     */
     private static final String SQL_CONSTRAINT_WKLD_DESC =
        "ALTER TABLE gwlm_config_wkld \t\t\t\t\tALTER COLUMN description SET NOT NULL;\t\t\t\t";
                
     /**
     * SQL command to update 2.0 workload table and add flags.
     */
     private static final String SQL_UPGRADE_WKLD_ADD_COL_FLAGS =
        "ALTER TABLE gwlm_config_wkld ADD COLUMN flags BIGINT;\t\t";
        
     /**
     * SQL command to update 2.0 workload table and set flags value.
     */
     private static final String SQL_UPDATE_WKLD_FLAGS =
        "UPDATE gwlm_config_wkld set flags = 0;\t\t\t\t";
          
     /**
     * SQL command to update 2.0 workload table and set flags constraint.
     */
     private static final String SQL_CONSTRAINT_WKLD_FLAGS =
        "ALTER TABLE gwlm_config_wkld \t\t\t\t\tALTER COLUMN flags SET NOT NULL;\t\t\t\t";
        
    /**
     * SQL command to update 2.0 workload table and add uuid.
     */
     private static final String SQL_UPGRADE_WKLD_ADD_COL_UUID =
        "ALTER TABLE gwlm_config_wkld ADD COLUMN uuid TEXT;\t\t";
        
    /**
     * SQL command to update 2.0 workload table and set uuid value.
     */
     private static final String SQL_UPDATE_WKLD_UUID =
        "UPDATE gwlm_config_wkld set uuid = '';\t\t\t\t";
          
     /**
     * SQL command to update 2.0 workload table and set uuid constraint .
     */
     private static final String SQL_CONSTRAINT_WKLD_UUID =
        "ALTER TABLE gwlm_config_wkld \t\t\t\t\tALTER COLUMN uuid SET NOT NULL;\t\t\t\t";
        
     /**
     * SQL command to update 3.0 workload table and add timestamp.
     */
     private static final String SQL_UPGRADE_WKLD_ADD_COL_TIMESTAMP =
        "ALTER TABLE gwlm_config_wkld ADD COLUMN timestamp TIMESTAMP;\t";
        
    /**
     * SQL command to update 2.0 workload table and set timestamp value.
     */
     private static final String SQL_UPDATE_WKLD_TIMESTAMP =
        "UPDATE gwlm_config_wkld set timestamp = config_update;\t\t";
          
     /**
     * SQL command to update 2.0 workload table and set timestamp constraint.
     */
     private static final String SQL_CONSTRAINT_WKLD_TIMESTAMP =
        "ALTER TABLE gwlm_config_wkld \t\t\t\t\tALTER COLUMN timestamp SET NOT NULL;\t\t\t\t";
        
    /**
     * SQL command to update 3.0 workload table and add cluster.
     */
     private static final String SQL_UPGRADE_WKLD_ADD_COL_CLUSTER =
        "ALTER TABLE gwlm_config_wkld ADD COLUMN cluster TEXT;\t\t";
        
    /**
     * SQL command to update 3.0 workload table and set cluster value.
     */
     private static final String SQL_UPDATE_WKLD_CLUSTER =
        "UPDATE gwlm_config_wkld set cluster = '';\t\t\t";
          
     /**
     * SQL command to update 3.0 workload table and set cluster constraint.
     */
     private static final String SQL_CONSTRAINT_WKLD_CLUSTER =
        "ALTER TABLE gwlm_config_wkld \t\t\t\t\tALTER COLUMN cluster SET NOT NULL;\t\t\t\t";
        
     /**
     * SQL command to update 3.0 workload table and add package.
     */
     private static final String SQL_UPGRADE_WKLD_ADD_COL_PACKAGE =
        "ALTER TABLE gwlm_config_wkld ADD COLUMN package TEXT;\t\t";
        
    /**
     * SQL command to update 3.0 workload table and set package value.
     */
     private static final String SQL_UPDATE_WKLD_PACKAGE =
        "UPDATE gwlm_config_wkld set package = '';\t\t\t";
          
     /**
     * SQL command to update 3.0 workload table and set package constraint.
     */
     private static final String SQL_CONSTRAINT_WKLD_PACKAGE =
        "ALTER TABLE gwlm_config_wkld \t\t\t\t\tALTER COLUMN package SET NOT NULL;\t\t\t\t";
        
     /**
     * SQL command to update a workload's basic info at a configuration time.
     */
     private static final String SQL_UPDATE =
        "UPDATE gwlm_config_wkld SET name = ?, hostname = ?,\t\tdescription = ?, flags = ?, uuid = ?\t\t\t\tWHERE wkid = ? AND config_update = ?;\t\t\t\t"; 
        	
    /**
     * Create a new instance.  This functions as a method call wrapper.
     *
     * @param trans transaction for the database.
     */
    public PgsqlWorkload(PgsqlTransaction trans) {
        this(trans.getConnection());
    }

    /**
     * Create a new instance.
     *
     * @param conn connection to the database.
     */
    public PgsqlWorkload(Connection conn) {
        super(conn, SQL_CREATE, SQL_DESTROY, SQL_EXIST, SQL_CLEAR);
    }

    /**
     * return the next available workload identifier.
     *
     * @return the next available workload identifier.
     */
    public long findNextID() throws DAOException {
        ResultSet rset = null;
        PreparedStatement stmt = null;
    
        try {
            // create and execute the query
            stmt = conn.prepareStatement(SQL_NEXT_ID);
            rset = stmt.executeQuery();

            // return the next ID if values exist.
            if (rset.next()) {
                return rset.getLong(1) + 1;
            }
            
            // no values exist, so start at zero.
            return 0;
    
        } catch (java.sql.SQLException e) {
            throw new DAOException(e.getMessage());
            
        } finally {
            // clean up the statement and result set.
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) { }
        }
    }

    /**
     * return all IDs from the table at the given configuration date
     * that were not deleted.
     *
     * @param cfgDate configuration to find IDs for.
     * @return an array of workload identifiers.
     */
    public long[] findNonDeletedIDs(long cfgDate) throws DAOException {
        ResultSet rset = null;
        PreparedStatement stmt = null;
        
        try {
            // create a new statement.
            stmt = conn.prepareStatement(SQL_QUERY_ALL_NON_DEL);
            stmt.setTimestamp(1, new Timestamp(cfgDate));
            List rval = new ArrayList();
            
            // execute the query and create the collection
            rset = stmt.executeQuery();
            while (rset.next()) {
                rval.add(new Long(rset.getLong(FIELD_WKID)));
            }
            
            return DBUtils.createArrayLong(rval);
            
        } catch (java.sql.SQLException e) {
            throw new DAOException(e.getMessage());
            
        } finally {
            // clean up.
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) { }
        }
    }
    
    /**
     * searches for workload identifiers by the given name and within the given
     * user prescribed date range.
     *
     * @param wkldName name of the workload to find.
     * @param range    time range to restrict the ID search.
     *
     * @return an array of new workload identifiers.
     */
    public long[] findIDs(String wkldName, DateRange range)
        throws DAOException {

        PreparedStatement stmt = null;
        ResultSet rset = null;
        List ids = new ArrayList();

        // extract dates to permit date tests to be more readable.
        Date start = range.getStartDate();
        Date stop = range.getStopDate();
    
        try {
            // create a new statement.
            stmt = conn.prepareStatement(SQL_QUERY_NAME);
            stmt.setString(1, wkldName);
            
            // execute the query and create the collection.
            rset = stmt.executeQuery();
            while (rset.next()) {
                Long id = new Long(rset.getLong(1));
                Date cfgUpdate = new Date(rset.getTimestamp(2).getTime());
                boolean isDeleted = rset.getBoolean(3);

                if (cfgUpdate.after(stop)) {
                    // future update, ignore until
                    // we get up to 'real' time
                    continue;
                }
                
                if (cfgUpdate.after(start)) {
                    // log only the most recent ID.
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                    
                } else { 
                    // add the current ID, then break out 
                    // of the loop since we are "further back" 
                    // in time from our range.
                    if (!ids.contains(id) && !isDeleted) {
                        ids.add(id);
                    }
                
                    break;
                }
            }
            
            return DBUtils.createArrayLong(ids);
            
        } catch (java.sql.SQLException e) {
            throw new DAOException(e.getMessage());
        
        } finally {
            // cleanup the result set and statement.
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) { }
        }
    }

    /**
     * Finds the workload with the given identifier.
     *
     * @param wkid workload to find.
     * @param deleted if true, includes deleted records.
     *
     * @return the workload in the current configuration associated with the given 
     *				identifier.
     */
    public Workload find(long wkid, boolean deleted) throws DAOException {
        Workload wkld = null;
        ResultSet rset = null;
        PreparedStatement stmt = null;
        
        try {
        	if ( deleted) 
        		 stmt = conn.prepareStatement(SQL_QUERY_WKLD_DEL);
        	else
		        // create a new statement.
		        stmt = conn.prepareStatement(SQL_QUERY_WKLD);
        
            stmt.setLong(1, wkid);
            
            // execute the query and retrieve the workload.
            rset = stmt.executeQuery();
            if (rset.next()) {
                wkld = createWorkload(rset);
            }
            
            return wkld;
            
        } catch (java.sql.SQLException e) {
            throw new DAOException(e.getMessage());

        } catch (com.hp.gwlm.common.GwlmException e) {
            throw new DAOException(e.getMessage());

        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {  
            }
        }
    }

    /**
     * Finds the workload with the given identifier at the given configuration
     * time.
     *
     * @param wkid workload to find.
     * @param cfgTime configuration time to find.
     * @param deleted if true, includes deleted records.
     *
     * @return the workload associated with the given identifier at the given
     *          configuration time.
     */
    public Workload find(long wkid, long cfgTime, boolean deleted) 
    	throws DAOException {

        // initialize the IDs list.
        Workload[] result = findBulk( new long[] { wkid }, cfgTime, deleted);
        
        // this wrapper should only return a single workload.
        assert result.length <= 1 : 
            "find returned " + result.length + " workloads" +
            " expected 0 or 1";
        
        // if successfull, return the workload
        if (result.length == 0) {
            return null;
        } else {
            return result[0];
        }
    }

    /**
     * Finds <code>Workload</code> objects associated with the given
     * identifiers at the given configuration time.
     *
     * @param wkids array of workload identifiers.
     * @param cfgTime configuration time to find.
     * @param deleted if true, includes deleted records.
     *
     * @return an array of workload descriptors.
     */
    public Workload[] findBulk(long[] wkids, long cfgTime, boolean deleted ) 
    	throws DAOException {
        // return empty list immediately if nothing was passed in.
        if (wkids.length == 0) {
            return new Workload[0];
        }
        
        // create DAO objects
        DAOWorkloadUser daoWkldUser = 
            new CacheWorkloadUser(new PgsqlWorkloadUser(conn));
       
        DAOWorkloadApp daoWkldApp = 
            new CacheWorkloadApp(new PgsqlWorkloadApp(conn));
       
        DAOWorkloadScript daoWkldScript = 
            new CacheWorkloadScript(new PgsqlWorkloadScript(conn));
     
        DAOWorkloadMember daoWkldMember = 
            new CacheWorkloadMember(new PgsqlWorkloadMember(conn));

        String queryTemplate;
        
        if (deleted)
        	queryTemplate = SQL_QUERY_BULK_WKLD_TIME_DEL;
        else
        	queryTemplate = SQL_QUERY_BULK_WKLD_TIME;

        // create workload cache and query pre-fetch data
        DBWorkloadUsers[] userRecords =
            daoWkldUser.findBulk(wkids, cfgTime);
         
        DBWorkloadApps[] appRecords =
            daoWkldApp.findBulk(wkids, cfgTime);
         
        DBWorkloadScripts[] scriptRecords =
            daoWkldScript.findBulk(wkids, cfgTime);
       
        DBWorkloadMember[] memberRecords =
            daoWkldMember.findBulk(wkids, cfgTime);          

        WorkloadResultSetParser parser = 
            new WorkloadResultSetParser(userRecords, appRecords,
                                        scriptRecords, memberRecords);
               
        // execute the bulk query
        Collection queryResults;
        try {
            queryResults = 
                executeBulkQuery(queryTemplate, wkids, cfgTime, parser);
        } 
        catch (GwlmException e) {
            throw new DAOException(e.getMessage());
        }
         
        return Workload.toArray(queryResults);
    }

    /**
     * finds all workloads in the database.
     *
     * @return an array containing all workloads in the database.
     */
    public Cacheable[] findAll() throws DAOException {
        ResultSet rset = null;
        PreparedStatement stmt = null;

        try {
            List rval = new ArrayList();

            // create the query statement.
            stmt = conn.prepareStatement(SQL_QUERY);
            rset = stmt.executeQuery();
            while (rset.next()) {
                rval.add(createDBWorkload(rset));
            }
        
            return DBWorkload.toArray(rval);
            
        } catch (java.sql.SQLException e) {
            throw new DAOException(e.getMessage());
            
        } catch (com.hp.gwlm.common.GwlmException e) {
            throw new DAOException(e.getMessage());
        
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) { }
        }
    }

    /**
     * removes the given workload at the supplied configuration
     * time.
     *
     * @param wkld workload to remove.
     * @param cfgTime configuration time for the update.
     */
    public void remove(Workload wkld, long cfgTime) throws DAOException {
        try {
            // execute the insert statement.
            executeStore(wkld, cfgTime, true);
        } catch (java.sql.SQLException e) {
            throw new DAOException(e.getMessage());
        }
    }
    
    /**
     * stores the given workload into the database at the given time.
     *
     * @param wkld workload to store.
     * @param cfgTime configuration time for the workload to start.
     * @param lastCfgTime configuration time for the previous workload in the 
     *				database.
     */
    public void store(Workload wkld, long cfgTime, Date lastCfgTime) throws DAOException {
        try {
            // execute the insert statement.
            executeStore(wkld, cfgTime, false);
        } catch (java.sql.SQLException e) {
            throw new DAOException(e.getMessage());
        }
    }
  
    /**
     * removes all records from the database that predate the given date.
     *
     * @param date earliest date to keep.  removes all records before this
     *           date.
     */
    public void truncate(Date date) throws DAOException {
        PreparedStatement stmt = null;
        
        try {
            // create and execute the truncate statement.
            stmt = conn.prepareStatement(SQL_DELETE);
            stmt.setTimestamp(1, new Timestamp(date.getTime()));
            stmt.executeUpdate();

        } catch (java.sql.SQLException e) {
            throw new DAOException(e.getMessage());

        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) { }
        }    
    }

    /**
     * inserts the given workload to the database.
     *
     * @param wkld workload to insert.
     * @param cfgTime configuration time for the workload to start.
     * @param deleted whether the record marks the workload as deleted.
     *
     * @exception SQLException if an exception occurs during the adding process.
     */
    private void executeStore(Workload wkld, long cfgTime, boolean deleted)
        throws DAOException, java.sql.SQLException {
        PreparedStatement stmt = null;
        
        try {
            // create and execute the insertion statement
            stmt = conn.prepareStatement(SQL_INSERT);
            stmt.setLong(1, wkld.getID());
            stmt.setLong(FIELD_FLAGS, wkld.getFlags()); 			
            stmt.setString(FIELD_NAME, wkld.getName());				
            stmt.setString(FIELD_HOST, wkld.getHostname());		    	
            stmt.setString(FIELD_DESC, wkld.getDescription());			
            stmt.setString(FIELD_UUID, wkld.getUUID());				
            stmt.setString(FIELD_CLUSTER, wkld.getClusterName());		
            stmt.setString(FIELD_PACKAGE, wkld.getPackageName());	
  	    
	    stmt.setBoolean(FIELD_DELETED, deleted);
	    stmt.setTimestamp(FIELD_CFG_TIME, new Timestamp(cfgTime));
	      	stmt.setTimestamp(FIELD_TIMESTAMP, new Timestamp(wkld.getTimeStamp()));				        
	        stmt.executeUpdate();
	        // insert subrecords
            DAOWorkloadApp app = 
                new CacheWorkloadApp(new PgsqlWorkloadApp(conn));
            app.store(wkld.getID(), wkld.getApplications(), cfgTime);
	        
	        DAOWorkloadUser usr = 
                new CacheWorkloadUser(new PgsqlWorkloadUser(conn));
            usr.store(wkld.getID(), wkld.getUsers(), cfgTime);
            
	        DAOWorkloadMember mem = 
                new CacheWorkloadMember(new PgsqlWorkloadMember(conn));
            mem.store(wkld.getID(), wkld.getClusterMembers(), cfgTime);
	        
	        DAOWorkloadScript scr = 
                new CacheWorkloadScript(new PgsqlWorkloadScript(conn));
            scr.store(wkld.getID(), wkld.getScripts(), cfgTime);

        } finally {
            // cleanup the statement.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) { }
        }
    }
    
    /**
     * create a workload object and load all of the sub-records.  This is a 
     * wrapper around createDBWorkload(ResultSet)
     * and should be used exclusively when you cannot create a single copy
     * of the DAO* objects prior to a loop starting.
     *
     * @param rset read results into a workload object.
     *
     * @return a workload object loaded from the database.
     * @exception SQLException if an exception occurs while creating the workload
     */
    private Workload createWorkload(ResultSet rset) 
    	throws SQLException, DAOException, GwlmException {
    	
        DBWorkload dbWkld = createDBWorkload(rset);
        
        if (dbWkld == null) {
            return null;
        }
        
        return dbWkld.getDescriptor();
    }
    
    /**
     * create a workload object and load all of the sub-records using the
     * given DAO objects.
     *
     * @param rset read results into a workload object.
     *
     * @return a workload object loaded from the database.
     * @exception SQLException if an exception occurs while creating the workload
     */
    private Workload createWorkload(ResultSet rset, 
                                    DAOWorkloadUser usr, DAOWorkloadApp app,
                                    DAOWorkloadScript scr, 
                                    DAOWorkloadMember mem)
    	throws SQLException, DAOException, GwlmException {
    	
        DBWorkload dbWkld = createDBWorkload(rset, app, usr, scr, mem);
        
        if (dbWkld == null) {
            return null;
        }
        
        return dbWkld.getDescriptor();
    }
    
    /**
     * create a database workload object. This is a wrapper around
     * createDBWorkload(ResultSet, DAOWorkloadApp, DAOWorkloadUser,
     * DAOWorkloadScript, DAOWorkloadMember)
     * and should be used exclusively when you cannot create a single copy
     * of the DAO* objects prior to a loop starting.
     *
     * @param rset read results into a workload object.
     *
     * @return a DB workload object loaded from the database.
     * @exception SQLException if an exception occurs while creating the workload
     */
    private DBWorkload createDBWorkload(ResultSet rset) 
        throws SQLException, DAOException, GwlmException {
        
        // create data store objects
        DAOWorkloadApp app = 
            new CacheWorkloadApp(new PgsqlWorkloadApp(conn));
        
        DAOWorkloadUser usr = 
            new CacheWorkloadUser(new PgsqlWorkloadUser(conn));
            
        DAOWorkloadScript scr = 
            new CacheWorkloadScript(new PgsqlWorkloadScript(conn));
           
        DAOWorkloadMember mem = 
            new CacheWorkloadMember(new PgsqlWorkloadMember(conn));
        
        return createDBWorkload(rset, app, usr, scr, mem);
    }
    
    /**
     * create a database workload object and load its sub-records using the
     * given DAO objects.
     *
     * @param rset read results into a workload object.
     *
     * @return a DB workload object loaded from the database.
     * @exception SQLException if an exception occurs while creating the workload
     */
    private DBWorkload createDBWorkload(ResultSet rset, 
                                        DAOWorkloadApp app,
                                        DAOWorkloadUser usr,
                                        DAOWorkloadScript scr, 
                                        DAOWorkloadMember mem)
        throws SQLException, DAOException, GwlmException {
        
        // create the wrapper.
        DBWorkload wrap = createWrapper(rset);
        
        // only load sub-records when a descriptor exists
        if (wrap.getDescriptor() != null) {    
            // get the time stamp and id.
            long wkid = wrap.getID();
            long time = wrap.getTimeStamp();
            
            // have the workload created.
            Workload wkld = wrap.getDescriptor();
            
            // load info from sub tables.
            if (wkld.hasUser()) {
                wkld.addUser(usr.find(wkid, time));
            }
            
            if (wkld.hasApplication()) {
                wkld.addApplication(app.find(wkid, time));
            }
                
            if (wkld.hasScript()) {
                wkld.addScript(scr.find(wkid, time));
            }
                
            if (wkld.hasClusterMember()) {
                wkld.addClusterMember(mem.find(wkid, time));
            }

        }
        
        return wrap;
    }
        
    /**
     * populate a wrapper with data from the given result set.
     *
     * @param rset read results into a wrapper.
     *
     * @return a wrapper with data from the given results.
     */
    private DBWorkload createWrapper(ResultSet rset) 
    	throws SQLException {
    	    	
        return new DBWorkload(rset.getTimestamp(FIELD_CFG_TIME).getTime(),
                              createDescriptor(rset));
    }

    /**
     * create a workload descriptor from the given results.
     *
     * @param rset read results into a workload.
     *
     * @return a newly created workload descriptor.
     */
    private Workload createDescriptor(ResultSet rset) 
    	throws SQLException {
        return new Workload(rset.getString(FIELD_NAME),
        		    rset.getString(FIELD_DESC),
        		    rset.getString(FIELD_UUID),
        		    rset.getString(FIELD_HOST),
        		    rset.getString(FIELD_CLUSTER),
        		    rset.getString(FIELD_PACKAGE),
                            rset.getLong(FIELD_FLAGS),
                            rset.getLong(FIELD_WKID),
                            rset.getTimestamp(FIELD_TIMESTAMP).getTime());
    }
    
    /**
     * upgrade the current <code>DAOWorkload</code> instance to the 2.0
     * data model.
     */
    public void upgrade1dot0to2dot0() 
    	throws DAOException {
        
    	Statement stmt = null;
    	
        try {
        	stmt = conn.createStatement();
		
		stmt.addBatch(SQL_UPGRADE_WKLD_ADD_COL_HOST);
		stmt.addBatch(SQL_UPDATE_WKLD_HOST);
		stmt.addBatch(SQL_CONSTRAINT_WKLD_HOST);
				
		stmt.addBatch(SQL_UPGRADE_WKLD_ADD_COL_DESC);
		stmt.addBatch(SQL_UPDATE_WKLD_DESC);
		stmt.addBatch(SQL_CONSTRAINT_WKLD_DESC);
				
		stmt.addBatch(SQL_UPGRADE_WKLD_ADD_COL_FLAGS);
		stmt.addBatch(SQL_UPDATE_WKLD_FLAGS);
		stmt.addBatch(SQL_CONSTRAINT_WKLD_FLAGS);
				
		stmt.addBatch(SQL_UPGRADE_WKLD_ADD_COL_UUID);
		stmt.addBatch(SQL_UPDATE_WKLD_UUID);
		stmt.addBatch(SQL_CONSTRAINT_WKLD_UUID);	         
        
            stmt.executeBatch();

        } catch (java.sql.SQLException e) {
            throw new DAOException(e.getMessage());
            
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) { }
        }
    }
    
    /**
     * upgrade the current <code>DAOWorkload</code> instance to the 3.0
     * data model.
     */
    public void upgrade2dot0to3dot0() 
    	throws DAOException {
        
    	Statement stmt = null;
    	
        try {
        	stmt = conn.createStatement();
		
		stmt.addBatch(SQL_UPGRADE_WKLD_ADD_COL_TIMESTAMP);
		stmt.addBatch(SQL_UPDATE_WKLD_TIMESTAMP);
		stmt.addBatch(SQL_CONSTRAINT_WKLD_TIMESTAMP);
				
		stmt.addBatch(SQL_UPGRADE_WKLD_ADD_COL_CLUSTER);
		stmt.addBatch(SQL_UPDATE_WKLD_CLUSTER);
		stmt.addBatch(SQL_CONSTRAINT_WKLD_CLUSTER);
				
		stmt.addBatch(SQL_UPGRADE_WKLD_ADD_COL_PACKAGE);
		stmt.addBatch(SQL_UPDATE_WKLD_PACKAGE);
		stmt.addBatch(SQL_CONSTRAINT_WKLD_PACKAGE);
				        
        	stmt.executeBatch();

        } catch (java.sql.SQLException e) {
            throw new DAOException(e.getMessage());
            
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) { }
        }
    }
    
    /**
     * Updates the given workloads basic info at the given
     * configuration time.
     *
     * @param wkld workload descriptor to update.
     * @param cfgTime configuration time for the workload.
     */
    public void update(Workload wkld, long cfgTime) 
    	throws DAOException{
    	
        PreparedStatement stmt = null;
        
        try {
            // create and execute the update statement
            stmt = conn.prepareStatement(SQL_UPDATE);
	    stmt.setString(1, wkld.getName());				
            stmt.setString(2, wkld.getHostname());		    	
            stmt.setString(3, wkld.getDescription());	
            stmt.setLong(4, wkld.getFlags()); 			
            stmt.setString(5, wkld.getUUID());
            stmt.setLong(6, wkld.getID());
            stmt.setTimestamp(7, new Timestamp(cfgTime));
	     
	    stmt.executeUpdate();

        } catch (java.sql.SQLException e) {
            throw new DAOException(e.getMessage());
            
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) { }
        }
    }
    
    /**
     * internal result set parser.  this informs the bulk query argument
     * which order to pass in arguments.  in addition, it constructs each
     * new workload to be returned.
     */
    private class WorkloadResultSetParser extends PgsqlResultSetParser {
        /**
         * field to hold the 'private' and internal workload member cache.
         */
        private CacheWorkloadMember memberBuffer;
        
        /**
         * field to hold the 'private' and internal workload user cache.
         */
        private CacheWorkloadUser userBuffer;
        
        /**
         * field to hold the 'private' and internal workload app cache.
         */
        private CacheWorkloadApp appBuffer;
        
        /**
         * field to hold the 'private' and internal workload script cache.
         */
        private CacheWorkloadScript scriptBuffer;
        
        /**
         * creates a new instance using the given caches of workload data.
         *
         * @param users preloaded users associated with workloads to be
         *              found.
         * @param apps  preloaded apps associated with workloads to be
         *              found.
         * @param scripts  preloaded scripts associated with workloads to be
         *              found.
         * @param members  preloaded cluster members associated with workloads 
         *		to be found.
         */
        WorkloadResultSetParser(DBWorkloadUsers[] users,
                                DBWorkloadApps[] apps,
                                DBWorkloadScripts[] scripts,
                                DBWorkloadMember[] members) {

            this.results = new ArrayList();
            this.userBuffer = new PrivateWorkloadUserCache(users);
            this.appBuffer = new PrivateWorkloadAppCache(apps);
            this.scriptBuffer = new PrivateWorkloadScriptCache(scripts);
            this.memberBuffer = new PrivateWorkloadMemberCache(members);
        }
        
        /**
         * parses the current row of the results into a workload.
         *
         * @param row current row of results being parsed.
         */
        void parse(ResultSet row) throws SQLException, GwlmException {
            // create a new descriptor and add it to the result set.
            this.results.add(createWorkload(row, userBuffer, appBuffer, 
                                            scriptBuffer, memberBuffer));
        }
    }
}
