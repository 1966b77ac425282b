package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.policy.ConditionalPD;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOPolicy;
import com.hp.gwlm.storage.dao.DAOPolicyCondition;
import com.hp.gwlm.storage.dao.cache.CachePolicyCondition;
import com.hp.gwlm.storage.dao.cache.PrivatePolicyConditionCache;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.DBPolicy;
import com.hp.gwlm.storage.utils.DBPolicyConditions;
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

public class PgsqlPolicy extends PgsqlAbstractBase implements DAOPolicy {

    /* column numbering for every field in a Resultset */
    private static final int FIELD_PDID             = 1;
    private static final int FIELD_NAME             = 2;
    private static final int FIELD_TYPE             = 3;
    private static final int FIELD_INPUT            = 4;
    private static final int FIELD_DELETED          = 5;
    private static final int FIELD_PRIORITY         = 6;
    private static final int FIELD_CFG_TIME         = 7;
    private static final int FIELD_CPU_RTE          = 8;
    private static final int FIELD_MEM_RTE          = 9;
    private static final int FIELD_CPU_MIN         = 10;
    private static final int FIELD_MEM_MIN         = 11;
    private static final int FIELD_CPU_MAX         = 12;
    private static final int FIELD_MEM_MAX         = 13;
    private static final int FIELD_CPU_WGT         = 14;
    private static final int FIELD_MEM_WGT         = 15;
    private static final int FIELD_CPU_TAR         = 16;
    private static final int FIELD_MEM_TAR         = 17;
    private static final int FIELD_DESC            = 18;
    private static final int FIELD_CPU_OWN         = 19;
    private static final int FIELD_MEM_OWN         = 20;
    private static final int FIELD_TIMESTAMP       = 21;
    private static final int FIELD_TICAP_ENABLED   = 22;

/*
 * PG SQL commands
 */
    // to create or destroy the "gwlm_config_pd" table
    private static final String SQL_CREATE =
    "CREATE TABLE gwlm_config_pd (                                     " +
    "pdid              BIGINT                    NOT NULL,          " +
    "name              TEXT                      NOT NULL,          " +
    "type              TEXT                      NOT NULL,          " +
    "data_input        TEXT                      NOT NULL,          " +
    "is_deleted        BOOLEAN                   NOT NULL,          " +
    "priority          INTEGER                   NOT NULL,          " +
    "config_update     TIMESTAMP                 NOT NULL,          " +
    "cpu_rate          DOUBLE PRECISION          NOT NULL,          " +
    "mem_rate          DOUBLE PRECISION          NOT NULL,          " +
    "cpu_minimum       DOUBLE PRECISION          NOT NULL,          " +
    "mem_minimum       DOUBLE PRECISION          NOT NULL,          " +
    "cpu_maximum       DOUBLE PRECISION          NOT NULL,          " +
    "mem_maximum       DOUBLE PRECISION          NOT NULL,          " +
    "cpu_weight        DOUBLE PRECISION          NOT NULL,          " +
    "mem_weight        DOUBLE PRECISION          NOT NULL,          " +
    "cpu_target        DOUBLE PRECISION          NOT NULL,          " +
    "mem_target        DOUBLE PRECISION          NOT NULL,          " +
    "description       TEXT                      NOT NULL,          " +
    "cpu_owned         DOUBLE PRECISION          NOT NULL,          " +
    "mem_owned         DOUBLE PRECISION          NOT NULL,          " +
    "timestamp         TIMESTAMP          \tNOT NULL,          " +
    "is_ticap_enabled  BOOLEAN\t          \tNOT NULL,              " +
    "PRIMARY KEY (pdid, config_update)" +
    ");                     ";

    private static final String SQL_DESTROY =
    "DROP TABLE gwlm_config_pd;                                     ";

    private static final String SQL_CLEAR =
    "DELETE FROM gwlm_config_pd;                                    ";

    private static final String SQL_EXIST =
    "SELECT * FROM gwlm_config_pd LIMIT 0;                          ";


    // to insert a policy into the "gwlm_config_pd" table
    private static final String SQL_INSERT =
    "INSERT INTO gwlm_config_pd (pdid, name, type, data_input,          " +
    "is_deleted, priority, config_update, cpu_rate, mem_rate,       " +
    "cpu_minimum, mem_minimum, cpu_maximum, mem_maximum,            " +
    "cpu_weight, mem_weight, cpu_target, mem_target,                " +
    "description, cpu_owned, mem_owned, timestamp,\t\t    " +
    "is_ticap_enabled) VALUES     \t" +
        "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";


    // to find the highest policy id in the "gwlm_config_pd" table
    private static final String SQL_NEXT_ID =
    "SELECT MAX(pdid) FROM gwlm_config_pd;                          ";


    // `SQL_DELETE' removes all policies before a certain
    // date, NOT including that date.
    private static final String SQL_DELETE =
    "DELETE FROM gwlm_config_pd WHERE config_update < ?;            ";

    private static final String SQL_MAX_DEFAULT_ID =
    "SELECT MAX(pdid) FROM gwlm_config_pd                            WHERE pdid <= 999;\t\t";

    /*
     * `SQL_QUERY' fetches every policy ordered by id and
     * configuration time.
     */
    private static final String SQL_QUERY  =
    "SELECT * FROM gwlm_config_pd                                      " +
    "ORDER BY pdid, config_update ASC;                           ";


    /*
     * `SQL_QUERY_ALL_NON_DEL' is a subquery to find
     * all the non deleted policies at `config_update'
     * time.
     */
    private static final String SQL_QUERY_ALL_NON_DEL =
    "SELECT pdid FROM gwlm_config_pd\t\t\t\t  " +
    "WHERE is_deleted = false AND config_update = ?\t\t  " +
    "ORDER BY pdid;\t\t\t\t\t\t" ;


    /*
     * `SQL_QUERY_NAME' is a subquery to find
     * all the pdids that match 'polName',
     * latest configuration first.
     */
    private static final String SQL_QUERY_NAME =
    "SELECT pdid, config_update, is_deleted FROM gwlm_config_pd     " +
    "WHERE name = ?                                                 " +
    "ORDER BY config_update DESC;\t\t\t\t\t";


    private static final String SQL_BULK_QUERY_PDID_TIME =
    "SELECT * FROM gwlm_config_pd WHERE                                " +
    "pdid IN (?) AND is_deleted = false AND config_update = ?    ";

    private static final String SQL_BULK_QUERY_PDID_TIME_DEL =
    "SELECT * FROM gwlm_config_pd WHERE                                " +
    "pdid IN (?) AND config_update = ?                           ";



     // to add description column of pre 2.0 databases
     private static final String SQL_UPGRADE_PD_ADD_COL_DESC =
     "ALTER TABLE gwlm_config_pd ADD COLUMN description TEXT;";

     // to update all description fields
     private static final String SQL_UPDATE_PD_DESC =
     "UPDATE gwlm_config_pd set description = '';\t\t\t";

     // to add description column constraints
     private static final String SQL_CONSTRAINT_PD_DESC =
     "ALTER TABLE gwlm_config_pd                                     " +
     "ALTER COLUMN description SET NOT NULL;                         ";



     // CPU Owned & Memory Owned columns added in 2.0
    private static final String SQL_UPGRADE_PD_ADD_COL_CPU_OWN =
    "ALTER TABLE gwlm_config_pd ADD COLUMN cpu_owned DOUBLE PRECISION;";

    private static final String SQL_UPGRADE_PD_ADD_COL_MEM_OWN =
    "ALTER TABLE gwlm_config_pd ADD COLUMN mem_owned DOUBLE PRECISION;";

    // CPU/Memory fixed/util/custom should have Owned = Min
    private static final String SQL_UPDATE_OWN_FIXED_UTIL_CUSTOM =
    "UPDATE gwlm_config_pd \t\t\t\t\t\t " +
    "SET cpu_owned = cpu_minimum, mem_owned = mem_minimum\t " +
    "WHERE UPPER(type) IN ('FIXED', 'UTILIZATION', 'CUSTOM');\t";

    // CPU/Memory own/borrow should have Owned = Weight
    private static final String SQL_UPDATE_OWN_OWN_BORROW =
    "UPDATE gwlm_config_pd \t\t\t\t\t\t " +
    "SET cpu_owned = cpu_weight, mem_owned = mem_weight\t\t " +
    "WHERE UPPER(type) = 'OWNBORROW';\t\t\t\t";

    // CPU Owned constraints
    private static final String SQL_CONSTRAINT_PD_CPU_OWNED =
     "ALTER TABLE gwlm_config_pd                                     " +
     "ALTER COLUMN cpu_owned SET NOT NULL;\t\t\t\t";

    // Memory Owned constraints
    private static final String SQL_CONSTRAINT_PD_MEM_OWNED =
     "ALTER TABLE gwlm_config_pd                                     " +
     "ALTER COLUMN mem_owned SET NOT NULL;\t\t\t\t";


    // 5 is the id of the default policy whose old CPU maximum is replaced
    private static final String SQL_UPDATE_DEFAULT_MAX =
    "UPDATE gwlm_config_pd \t\t\t\t\t\t " +
    "SET cpu_maximum = " + PolicyDescriptor.DEFAULT_MAX.get("CPU") +
    " WHERE pdid = " + 5L +
    " AND cpu_maximum = 1024.0;\t\t";



    // Timestamp column added in 3.0
    private static final String SQL_UPGRADE_PD_ADD_COL_TIMESTAMP =
    "ALTER TABLE gwlm_config_pd ADD COLUMN timestamp TIMESTAMP;";

    // Timestamp column = config_update of 2.0
    private static final String SQL_UPDATE_PD_TIMESTAMP = 
    "UPDATE gwlm_config_pd set timestamp = config_update;\t\t";

    private static final String SQL_CONSTRAINT_PD_TIMESTAMP =
    "ALTER TABLE gwlm_config_pd                                     " +
    "ALTER COLUMN timestamp SET NOT NULL;                           ";

    // Ticap field added in 3.0
    private static final String SQL_UPGRADE_PD_ADD_COL_TICAP =
    "ALTER TABLE gwlm_config_pd ADD COLUMN is_ticap_enabled BOOLEAN;";

    private static final String SQL_UPDATE_PD_TICAP =
    "UPDATE gwlm_config_pd set is_ticap_enabled = false;\t\t";

    private static final String SQL_CONSTRAINT_PD_TICAP =
    "ALTER TABLE gwlm_config_pd                                     " +
    "ALTER COLUMN is_ticap_enabled SET NOT NULL;                    ";

    public PgsqlPolicy(PgsqlTransaction trans) {
        this(trans.getConnection());
    }

    public PgsqlPolicy(Connection conn) {
        super(conn, SQL_CREATE, SQL_DESTROY, SQL_EXIST, SQL_CLEAR);
    }

    /**
     * Return the next available ID that could be assigned to a new
     * policy.
     *
     * <success> 
     *    return >= 1000
     */
    public long findNextID() throws DAOException {

        ResultSet rset = null;
        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement(SQL_NEXT_ID);

            rset = stmt.executeQuery();

            if (rset.next()) {
                long nextID = rset.getLong(1) + 1;
                if(nextID <= 999)
                    nextID = 1000;
                return nextID;
            }
            else {
                return 1000;
            }
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        } finally {
            try {
                if(rset != null) { rset.close(); }
                if(stmt != null) { stmt.close(); }
            } catch(SQLException e) {}
        }
    }


    /**
     * Return the IDs of all policies that are NOT deleted at
     * at 'cfgDate'.
     *
     * <success>
     *    foreach(d in returnValue)
     *       {SELECT * FROM gwlm_config_pd WHERE pdid = d
     *        AND is_deleted = false AND config_update = cfgDate}
     *       return > 0 (i.e. result set of SELECT statement)
     */
    public long[] findNonDeletedIDs(long cfgDate) throws DAOException {

        ResultSet rset = null;
        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement(SQL_QUERY_ALL_NON_DEL);
            stmt.setTimestamp(1, new Timestamp(cfgDate));

            List rval = new ArrayList();
            rset = stmt.executeQuery();

            while(rset.next()) {
                rval.add(new Long(rset.getLong(1)));
            }

            return DBUtils.createArrayLong(rval);
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        } finally {
            try {
                if(rset != null) { rset.close(); }
                if(stmt != null) { stmt.close(); }
            } catch(SQLException e) {}
        }
    }


    /**
     * Return the IDs of all policies named 'polName' that
     * are defined (created or deleted) within the submitted
     * date range.  If a policy was created before the start
     * bound and not deleted before the start bound, it shall
     * be included.
     *
     * <algorithm>
     *    -> Search policies whose NAME equals the POLICY NAME.
     *       Order by CONFIG TIME, latest first.
     *       Call this the SUBSET.
     *    -> FOREACH result in the SUBSET
     *       -> IF result.CFG TIME is after STOP DATE
     *          THEN ignore it.
     *       -> ELSE IF result.CFG TIME is after START DATE
     *          THEN Add result.ID to returnValue
     *               if it is not already there
     *       -> ELSE the result is the latest configuration
     *          before the start date: add result.ID to
     *          returnValue if it is not there yet and not
     *          marked as deleted, then stop.
     */
    public long[] findIDs(String polName, DateRange range) throws DAOException {

        PreparedStatement stmt = null;
        ResultSet rset = null;
        List ids = new ArrayList();

        Date start = range.getStartDate();
        Date stop = range.getStopDate();

        try {
            stmt = conn.prepareStatement(SQL_QUERY_NAME);
            stmt.setString(1, polName);

            rset = stmt.executeQuery();
            while(rset.next()) {
                Long id = new Long(rset.getLong(1));
                Date cfgUpdate = new Date(rset.getTimestamp(2).getTime());
                boolean isDeleted = rset.getBoolean(3);

                if(cfgUpdate.after(stop)) {
                    continue;
                } else if(cfgUpdate.after(start)) {
                    if(!ids.contains(id)) { ids.add(id); }
                } else {
                    if(!ids.contains(id) && !isDeleted) { ids.add(id); }

                    /* we have reached acceptable limits */
                    break;
                }
            }

            return DBUtils.createArrayLong(ids);
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        } finally {
            try {
                if(rset != null) { rset.close(); }
                if(stmt != null) { stmt.close(); }
            } catch(SQLException e) {}
        }
    }


    /**
    * Return a particular policy.
    *
    * <succes>
    *    if `deleted == true' return == `{ALL POLICY INFO}'
    *    OR if `deleted == false' return == `{ALL POLICY INFO}'
    *       BUT only if the policy in question isn't tagged with
    *       `is_deleted == true' in the "gwlm_config_pd" table.
    *
    * @param pdid    id of the policy to search for.
    * @param time    "config_update" of the policy to search for.
    *
    * @return the matching policy \"success\" clause is satisfied.
    * @return <code>null</code> if the matching policy could not be found.
    *
    * <notes>
    *    `pdid' and `time' uniquely identify a policy
    */
    public PolicyDescriptor find(long pdid, long time, boolean deleted)
                     throws DAOException {

        PolicyDescriptor[] result = findBulk(new long[]{pdid},time,deleted);

        assert
            result.length <= 1
                : "find results " + result.length + " policies"
                + " expected 0 or 1";

        if(result.length == 0) {
            return null;
        }

        return result[0];
    }

    /**
     * Return the policies with the given ids at configuration time 'time'.
     */
    public PolicyDescriptor[] findBulk(long[] pdids, long time, boolean deleted)
                          throws DAOException {

        String queryTemplate = null;

        if(pdids.length == 0) {
            return new PolicyDescriptor[0];
        }

        if(deleted) {
            queryTemplate = SQL_BULK_QUERY_PDID_TIME_DEL;
        } else {
            queryTemplate = SQL_BULK_QUERY_PDID_TIME;
        }

        // the conditions of all requested policies are loaded in one
        // query, without the cache object (CachePolicyCondition)
        DAOPolicyCondition dao = new PgsqlPolicyCondition(conn);
        PolicyResultSetParser parser =
                new PolicyResultSetParser(dao.findBulk(pdids, time, deleted));

        Collection queryResults = null;

        try {
             queryResults = executeBulkQuery(queryTemplate, pdids, time, parser);
        } catch(GwlmException e) {
             throw new DAOException(e.getMessage());
        }

        return PolicyDescriptor.toArray(queryResults);
    }


   /**
    * Return every policy defined in the database, in order of
    * (pdid, config_update).
    */
    public Cacheable[] findAll() throws DAOException {

        ResultSet rset = null;
        PreparedStatement stmt = null;

        try {
            List rval = new ArrayList();
            stmt = conn.prepareStatement(SQL_QUERY);
            rset = stmt.executeQuery();

            while(rset.next()) {
                rval.add(createWrapper(rset));
            }

            return DBPolicy.toArray(rval);
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        } finally {
            try {
                if(rset != null) { rset.close(); }
                if(stmt != null) { stmt.close(); }
            } catch(SQLException e) {}
        }
    }


    /**
    * Mark a policy as deleted.
    *
    * <success>
    *       "config_update name type data_input priority cpu_rate"
    *       "mem_rate minimum cpu_max cpu_wgt cpu_tgt cpu_minimum" 
    *       "mem_minimum mem_max mem_wgt mem_tgt"  == <POL INFO>
    *       *AND* "is_deleted" = true
    *
    * @param pd    The policy to store
    * @param time    "config_update" value to store for this policy
    */
    public void remove(PolicyDescriptor pd, long time) throws DAOException {
        try {
            executeStore(pd, time, true);
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        }
    }


    /**
    * Store a policy in the database.
    *
    * <success>
    *       "config_update name type data_input priority cpu_rate"
    *       "mem_rate minimum cpu_max cpu_wgt cpu_tgt cpu_minimum"
    *       "mem_minimum mem_max mem_wgt mem_tgt" == <POL INFO>
    *       *AND* "is_deleted" = false
    *
    * @param pd    The policy to store
    * @param time    "config_update" value to store for this policy
    */
    public void store(PolicyDescriptor pd, long time, Date lastCfgTime)
                    throws DAOException {

        try {
             executeStore(pd, time, false);
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        }
     }


     public void truncate(Date date) throws DAOException {

         PreparedStatement stmt = null;

         try {
             stmt = conn.prepareStatement(SQL_DELETE);
             stmt.setTimestamp(1, new Timestamp(date.getTime()));
             stmt.executeUpdate();
         } catch(SQLException e) {
             throw new DAOException(e.getMessage());
         } finally {
             try {
                 if(stmt != null) { stmt.close(); }
             } catch(SQLException e) {}
         }
     }


     public void storeNewDefaultPDs(long lastConfigUpdate) throws DAOException {

         try {
             long max = findMaxDefaultID();
             PolicyDescriptor[] pds = PDFactory.getDefaults();

             for(int i=0; i<pds.length; i++) {
                 if(pds[i].getID() > max) {

                     store(pds[i], lastConfigUpdate, null);

                 }   
             }   
         } catch(SQLException e) {
             throw new DAOException(e.getMessage());
         }   
     }
     
     
     public void upgrade1dot0to2dot0() throws DAOException {

        Statement stmt = null;

        try {
            stmt = conn.createStatement();
            stmt.addBatch(SQL_UPGRADE_PD_ADD_COL_DESC);
            stmt.addBatch(SQL_UPDATE_PD_DESC);
            stmt.addBatch(SQL_CONSTRAINT_PD_DESC);
            stmt.addBatch(SQL_UPGRADE_PD_ADD_COL_CPU_OWN);
            stmt.addBatch(SQL_UPGRADE_PD_ADD_COL_MEM_OWN);
            stmt.addBatch(SQL_UPDATE_OWN_FIXED_UTIL_CUSTOM);
            stmt.addBatch(SQL_UPDATE_OWN_OWN_BORROW);
            stmt.addBatch(SQL_CONSTRAINT_PD_CPU_OWNED);
            stmt.addBatch(SQL_CONSTRAINT_PD_MEM_OWNED);
            stmt.addBatch(SQL_UPDATE_DEFAULT_MAX);
            stmt.executeBatch();
        } catch (Exception e) {
            throw new DAOException(e.getMessage());
        } finally {
            try {
                if(stmt != null) { stmt.close(); }
            } catch(SQLException e2) {}
        }
     }

     public void upgrade2dot0to3dot0() throws DAOException {
        Statement stmt = null;

        try {
            stmt = conn.createStatement();
            stmt.addBatch(SQL_UPGRADE_PD_ADD_COL_TIMESTAMP);
            stmt.addBatch(SQL_UPDATE_PD_TIMESTAMP);
            stmt.addBatch(SQL_CONSTRAINT_PD_TIMESTAMP);
            stmt.addBatch(SQL_UPGRADE_PD_ADD_COL_TICAP);
            stmt.addBatch(SQL_UPDATE_PD_TICAP);
            stmt.addBatch(SQL_CONSTRAINT_PD_TICAP);
            stmt.executeBatch();
        } catch (Exception e) { 
            throw new DAOException(e.getMessage());
        } finally {
            try {
                if(stmt != null) { stmt.close(); }
            } catch(SQLException e2) {}
        }
     }

     private long findMaxDefaultID() throws SQLException {

        ResultSet rset = null;
        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement(SQL_MAX_DEFAULT_ID);
            rset = stmt.executeQuery();

            if(rset.next()) {
                return rset.getLong(1);
            } else {
                return 0;
            } 
        } finally {
            try {
                if(rset != null) { rset.close(); }
                if(stmt != null) { stmt.close(); }
            } catch(SQLException e) {}
        }
    }


    private void executeStore(PolicyDescriptor pd, long time, boolean deleted)
           throws DAOException, SQLException {
        ConditionalPD cdpd = null;
        PreparedStatement stmt = null;

        DBPolicyConditions dbpd = null;
        DAOPolicyCondition cond = null;


        try {
            stmt = conn.prepareStatement(SQL_INSERT);

            stmt.setLong    (FIELD_PDID, pd.getID());
            stmt.setString  (FIELD_NAME, pd.getName());
            stmt.setString  (FIELD_DESC, pd.getDescription());
            stmt.setString  (FIELD_TYPE, pd.getType());
            stmt.setString  (FIELD_INPUT, pd.getDataInput());
            stmt.setBoolean (FIELD_DELETED, deleted);
            stmt.setBoolean (FIELD_TICAP_ENABLED, pd.isTicapEnabled());
            stmt.setTimestamp (FIELD_CFG_TIME, new Timestamp(time));
            stmt.setTimestamp (FIELD_TIMESTAMP, 
                               new Timestamp(pd.getTimeStamp()));
            stmt.setInt     (FIELD_PRIORITY, pd.getPriority());
            stmt.setDouble  (FIELD_CPU_RTE, round(pd.getInternalConvRate()
              .get("CPU")));
            stmt.setDouble  (FIELD_MEM_RTE, round(pd.getInternalConvRate()
              .get("Memory")));
            stmt.setDouble  (FIELD_CPU_MIN, round(pd.getMin().get("CPU")));
            stmt.setDouble  (FIELD_MEM_MIN, round(pd.getMin()
                              .get("Memory")));
            stmt.setDouble  (FIELD_CPU_MAX, round(pd.getMax().get("CPU")));
            stmt.setDouble  (FIELD_MEM_MAX, round(pd.getMax()
                              .get("Memory")));
            stmt.setDouble  (FIELD_CPU_WGT, round(pd.getWeight().get("CPU")));
            stmt.setDouble  (FIELD_MEM_WGT, round(pd.getWeight()
                              .get("Memory")));
            stmt.setDouble  (FIELD_CPU_TAR, round(pd.getTarget().get("CPU")));
            stmt.setDouble  (FIELD_MEM_TAR, round(pd.getTarget()
                              .get("Memory")));
            stmt.setDouble  (FIELD_CPU_OWN, round(pd.getOwned().get("CPU")));
            stmt.setDouble  (FIELD_MEM_OWN, round(pd.getOwned()
                              .get("Memory")));
            stmt.executeUpdate();

            // special policies (conditionals) have policy descriptors and
            // conditions stored separately
            dbpd = new DBPolicyConditions(pd.getID(), time);
            cond = new CachePolicyCondition(new PgsqlPolicyCondition(conn));

            if(pd.getType().equals("Conditional")) {

                cdpd = (ConditionalPD)pd;
                PolicyDescriptor[] policy = cdpd.getPolicies();
                ConditionClause[] clause = cdpd.getConditions();

                assert(clause.length == policy.length);
                for(int i=0; i<clause.length; i++) {
                    dbpd.add(clause[i], policy[i]);
                }

                if(deleted) {
                    cond.remove(dbpd);
                    policy = dbpd.getDescriptors();

                    // For each policy contained in this conditional,
                    // check if it is in the database at 'time'
                    // and if it isn't then insert it
                    
                    for(int i=0; i<policy.length; i++) {

                        if(find(policy[i].getID(), time, false) == null) {

                            // the contained policy keeps its own timestamp
                            executeStore(policy[i], time, false);
                        }
                    }

                } else {
                    cond.store(dbpd);
                }
            }
        } finally {
            try {
                if(stmt != null) { stmt.close(); }
            } catch(SQLException e) {}
        }
    }


    /**
     * Wrap the policy in the row that rset is pointed to together with
     * its configuration time.
     *
     * @param rset The ResultSet that contains the policy parameters.
     * @return a new DBPolicy based on the row that rset is pointed to.
     */
    private DBPolicy createWrapper(ResultSet rset) throws SQLException {
        return new DBPolicy(
            rset.getTimestamp(FIELD_CFG_TIME).getTime(),
            createDescriptor(rset));
    }


    /*
     * "getXXX" calls are based on the POLICY FIELD parameter index.
     *
     * Return a POLICY parsing a row in the "gwlm_config_pd" table
     *
     * @param rset    pointer to the database record to parse
     */
    private PolicyDescriptor createDescriptor(ResultSet rset)
                        throws SQLException {

        // NOT very efficient . . .
        DAOPolicyCondition daoPC = new CachePolicyCondition(
            new PgsqlPolicyCondition(conn));

        return createDescriptor(rset, daoPC);
    }

    private PolicyDescriptor createDescriptor(ResultSet rset,
                        DAOPolicyCondition daoPC) throws SQLException {

        DBPolicyConditions[] pdcds = null;

        try {
            PolicyDescriptor pd;

            if(rset.getString(FIELD_TYPE).equals("Conditional")) {
                long pdid = rset.getLong(FIELD_PDID);
                long time = rset.getTimestamp(FIELD_CFG_TIME).getTime();

                pdcds = daoPC.findBulk(new long[]{pdid}, time, false);
                assert pdcds.length == 1;

                pd = PDFactory.create (
                     rset.getString(FIELD_NAME),
                     rset.getString(FIELD_TYPE),
                     rset.getString(FIELD_INPUT),
                     new Integer(rset.getInt(FIELD_PRIORITY)),
                     createBR(rset, FIELD_CPU_RTE, FIELD_MEM_RTE),
                     createBR(rset, FIELD_CPU_MIN, FIELD_MEM_MIN),
                     createBR(rset, FIELD_CPU_OWN, FIELD_MEM_OWN),
                     createBR(rset, FIELD_CPU_MAX, FIELD_MEM_MAX),
                     createBR(rset, FIELD_CPU_WGT, FIELD_MEM_WGT),
                     createBR(rset, FIELD_CPU_TAR, FIELD_MEM_TAR),
                     pdcds[0].getConditions(),
                     pdcds[0].getDescriptors());

            } else {
                pd = PDFactory.create (
                     rset.getString(FIELD_NAME),
                     rset.getString(FIELD_TYPE),
                     rset.getString(FIELD_INPUT),
                     new Integer(rset.getInt(FIELD_PRIORITY)),
                     createBR(rset, FIELD_CPU_RTE, FIELD_MEM_RTE),
                     createBR(rset, FIELD_CPU_MIN, FIELD_MEM_MIN),
                     createBR(rset, FIELD_CPU_OWN, FIELD_MEM_OWN),
                     createBR(rset, FIELD_CPU_MAX, FIELD_MEM_MAX),
                     createBR(rset, FIELD_CPU_WGT, FIELD_MEM_WGT),
                     createBR(rset, FIELD_CPU_TAR, FIELD_MEM_TAR),
                     null,
                     null);
            }

            pd.assignID(rset.getLong(FIELD_PDID));
            pd.setDescription(rset.getString(FIELD_DESC));
            pd.setTicapEnabled(rset.getBoolean(FIELD_TICAP_ENABLED));

            // replicate with the stored timestamp and empty
            // resources to clear the transition state
            return pd.replicate(rset.getTimestamp(FIELD_TIMESTAMP).getTime(), 
                                new BasicResource(0, 0), new BasicResource(0, 0));

        } catch(Exception e) {
             throw new SQLException(e.getMessage());
        }
    }


    private class PolicyResultSetParser extends PgsqlResultSetParser {

        private CachePolicyCondition cachePC = null;

        PolicyResultSetParser(DBPolicyConditions[] cds) {
            results = new ArrayList();
            cachePC = new PrivatePolicyConditionCache(cds);
        }

        void parse(ResultSet row) throws SQLException {
            results.add(createDescriptor(row, cachePC));
        }
    }


}
