/*
 * Stores and reads rows of the gwlm_config_pd_cond table, each row tying one condition clause to
 * one policy descriptor at a numbered position for an owner ID and snapshot time. store and remove
 * both insert a batch of rows through executeStore, differing only in the is_deleted flag written,
 * while truncate drops rows older than a given time. findBulk and findAll join these rows with
 * gwlm_config_pd and pass each result row to createPairs. createPairs groups the rows by owner ID
 * and snapshot time into DBPolicyConditions, rebuilding each clause and descriptor through
 * createClause and createPolicy.
 */
package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.conditions.ClauseFactory;
import com.hp.gwlm.conditions.SgPkgActiveClause;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOPolicyCondition;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.CompositeKey;
import com.hp.gwlm.storage.utils.DBPolicyConditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class PgsqlPolicyCondition extends PgsqlAbstractBase 
    implements DAOPolicyCondition {

    // database fields
    private static final int FIELD_CPID =  1;
    /**
     * Like FIELD_CPID, these are 1-based parameter positions in SQL_INSERT; because the insert
     * names no columns, they must follow the column order of SQL_CREATE, with FIELD_ORDER filling
     * the serial column.
     */
    private static final int FIELD_SPID =  2;
    private static final int FIELD_ORDER = 3;
    private static final int FIELD_TYPE =  4;
    private static final int FIELD_PKG =   5;
    private static final int FIELD_DELETED  = 6;
    private static final int FIELD_TIME =  7;

    // database definition
    private static final String SQL_CREATE = 
        "CREATE TABLE gwlm_config_pd_cond (" +
        "\t\t\t\t   cpid\t\tBIGINT\t\t\tNOT NULL," +
        "\t   spid\t\tBIGINT\t\t\tNOT NULL," +
        "\t   serial\t\tBIGINT\t\t\tNOT NULL," +
        "\t   type\t\tTEXT\t\t\tNOT NULL," +
        "\t   package\t\tTEXT\t\t\tNOT NULL," +
        "\t   is_deleted\t\tBOOLEAN\t\t\tNOT NULL," +
        "\t   config_update\tTIMESTAMP\t\tNOT NULL," +
        "\t\tPRIMARY KEY (cpid, spid, serial, config_update));" +
        "\t";

    private static final String SQL_DESTROY = 
        "DROP TABLE gwlm_config_pd_cond;" +
        "\t\t\t\t";

    /**
     * LIMIT 0 makes this return no rows, so running it can only show whether the table exists.
     */
    private static final String SQL_EXIST = 
        "SELECT * FROM gwlm_config_pd_cond LIMIT 0;" +
        "\t\t\t";

    private static final String SQL_CLEAR = 
        "DELETE FROM gwlm_config_pd_cond;" +
        "\t\t\t\t";

    // database processing
    private static final String SQL_INSERT = 
        "INSERT INTO gwlm_config_pd_cond VALUES " +
        "(?, ?, ?, ?, ?, ?, ?);" +
        "\t";

    /**
     * Only rows strictly older than the bound go; rows stamped exactly at the given time stay.
     */
    private static final String SQL_DELETE =
        "DELETE FROM gwlm_config_pd_cond WHERE config_update < ?;" +
        "\t";

    /**
     * The IN (?) text has the form PgsqlQueryFactory looks for, and the join pairs each condition
     * only with the descriptor row of the same pdid and config_update, so both sides come from one
     * snapshot; the ORDER BY keeps each owner's clauses in serial order.
     */
    private static final String SQL_FIND_BULK = 
        "SELECT" +
        "\t\t\t\t\t\t\t\t    p.pdid       \tas pd_pdid," +
        "\t\t\t\t    p.name       \tas pd_name," +
        "\t\t\t\t    p.type       \tas pd_type," +
        "\t\t\t\t    p.data_input \tas pd_data_input," +
        "\t\t\t    p.description\tas pd_description," +
        "\t\t\t    p.is_deleted\tas pd_is_deleted," +
        "\t\t\t    p.priority      \tas pd_priority," +
        "\t\t\t\t    p.timestamp\tas pd_timestamp," +
        "\t\t\t    p.config_update\tas pd_config_update," +
        "\t\t\t    p.cpu_rate\t\tas pd_cpu_rate," +
        "\t\t\t\t    p.mem_rate\t\tas pd_mem_rate," +
        "\t\t\t\t    p.cpu_minimum\tas pd_cpu_minimum," +
        "\t\t\t    p.mem_minimum\tas pd_mem_minimum," +
        "\t\t\t    p.cpu_maximum\tas pd_cpu_maximum," +
        "\t\t\t    p.mem_maximum\tas pd_mem_maximum," +
        "\t\t\t    p.cpu_weight\tas pd_cpu_weight," +
        "\t\t\t    p.mem_weight\tas pd_mem_weight," +
        "\t\t\t    p.cpu_target\tas pd_cpu_target," +
        "\t\t\t    p.mem_target\tas pd_mem_target," +
        "\t\t\t    p.cpu_owned\tas pd_cpu_owned," +
        "\t\t\t    p.mem_owned\tas pd_mem_owned," +
        "\t\t\t    c.cpid\t\tas cl_cpid," +
        "\t\t\t\t    c.type\t\tas cl_type," +
        "\t\t\t\t    c.package\t\tas cl_package" +
        "\t\t\t\tFROM" +
        "\t\t\t\t\t\t\t\t    gwlm_config_pd   \t\tp," +
        "\t\t\t\t    gwlm_config_pd_cond        c" +
        "\t\t\t\tWHERE" +
        "\t\t\t\t\t\t\t\t    c.cpid IN (?)" +
        "\t\t\t\t\t\t    AND c.config_update = ?" +
        "\t\t\t\t\t    AND c.is_deleted    = false" +
        "\t\t\t\t    AND c.spid = p.pdid" +
        "\t\t\t\t\t    AND c.config_update = p.config_update" +
        "\t\t\tORDER BY c.cpid, c.serial ASC;" +
        "\t\t\t\t\t";


    /**
     * Same as SQL_FIND_BULK but without the is_deleted = false test, so rows written by remove are
     * returned as well.
     */
    private static final String SQL_FIND_BULK_DEL = 
        "SELECT" +
        "\t\t\t\t\t\t\t\t    p.pdid       \tas pd_pdid," +
        "\t\t\t\t    p.name       \tas pd_name," +
        "\t\t\t\t    p.type       \tas pd_type," +
        "\t\t\t\t    p.data_input \tas pd_data_input," +
        "\t\t\t    p.description\tas pd_description," +
        "\t\t\t    p.is_deleted\tas pd_is_deleted," +
        "\t\t\t    p.priority      \tas pd_priority," +
        "\t\t\t\t    p.timestamp\tas pd_timestamp," +
        "\t\t\t    p.config_update\tas pd_config_update," +
        "\t\t\t    p.cpu_rate\t\tas pd_cpu_rate," +
        "\t\t\t\t    p.mem_rate\t\tas pd_mem_rate," +
        "\t\t\t\t    p.cpu_minimum\tas pd_cpu_minimum," +
        "\t\t\t    p.mem_minimum\tas pd_mem_minimum," +
        "\t\t\t    p.cpu_maximum\tas pd_cpu_maximum," +
        "\t\t\t    p.mem_maximum\tas pd_mem_maximum," +
        "\t\t\t    p.cpu_weight\tas pd_cpu_weight," +
        "\t\t\t    p.mem_weight\tas pd_mem_weight," +
        "\t\t\t    p.cpu_target\tas pd_cpu_target," +
        "\t\t\t    p.mem_target\tas pd_mem_target," +
        "\t\t\t    p.cpu_owned\tas pd_cpu_owned," +
        "\t\t\t    p.mem_owned\tas pd_mem_owned," +
        "\t\t\t    c.cpid\t\tas cl_cpid," +
        "\t\t\t\t    c.type\t\tas cl_type," +
        "\t\t\t\t    c.package\t\tas cl_package" +
        "\t\t\t\tFROM" +
        "\t\t\t\t\t\t\t\t    gwlm_config_pd   \t\tp," +
        "\t\t\t\t    gwlm_config_pd_cond        c" +
        "\t\t\t\tWHERE" +
        "\t\t\t\t\t\t\t\t    c.cpid IN (?)" +
        "\t\t\t\t\t\t    AND c.config_update = ?" +
        "\t\t\t\t\t    AND c.spid = p.pdid" +
        "\t\t\t\t\t    AND c.config_update = p.config_update" +
        "\t\t\tORDER BY c.cpid, c.serial ASC;" +
        "\t\t\t\t\t";

    /**
     * No ID, time or is_deleted filter: every snapshot of every owner is returned, including rows
     * marked deleted.
     */
    private static final String SQL_FIND_ALL = 
        "SELECT" +
        "\t\t\t\t\t\t\t\t    p.pdid       \tas pd_pdid," +
        "\t\t\t\t    p.name       \tas pd_name," +
        "\t\t\t\t    p.type       \tas pd_type," +
        "\t\t\t\t    p.data_input \tas pd_data_input," +
        "\t\t\t    p.description\tas pd_description," +
        "\t\t\t    p.is_deleted\tas pd_is_deleted," +
        "\t\t\t    p.priority      \tas pd_priority," +
        "\t\t\t\t    p.timestamp\tas pd_timestamp," +
        "\t\t\t    p.config_update\tas pd_config_update," +
        "\t\t\t    p.cpu_rate\t\tas pd_cpu_rate," +
        "\t\t\t\t    p.mem_rate\t\tas pd_mem_rate," +
        "\t\t\t\t    p.cpu_minimum\tas pd_cpu_minimum," +
        "\t\t\t    p.mem_minimum\tas pd_mem_minimum," +
        "\t\t\t    p.cpu_maximum\tas pd_cpu_maximum," +
        "\t\t\t    p.mem_maximum\tas pd_mem_maximum," +
        "\t\t\t    p.cpu_weight\tas pd_cpu_weight," +
        "\t\t\t    p.mem_weight\tas pd_mem_weight," +
        "\t\t\t    p.cpu_target\tas pd_cpu_target," +
        "\t\t\t    p.mem_target\tas pd_mem_target," +
        "\t\t\t    p.cpu_owned\tas pd_cpu_owned," +
        "\t\t\t    p.mem_owned\tas pd_mem_owned," +
        "\t\t\t    c.cpid\t\tas cl_cpid," +
        "\t\t\t\t    c.type\t\tas cl_type," +
        "\t\t\t\t    c.package\t\tas cl_package" +
        "\t\t\t\tFROM" +
        "\t\t\t\t\t\t\t\t    gwlm_config_pd   \t\tp," +
        "\t\t\t\t    gwlm_config_pd_cond        c" +
        "\t\t\t\tWHERE" +
        "\t\t\t\t\t\t\t\t    c.spid = p.pdid" +
        "\t\t\t\t\t\t    AND c.config_update = p.config_update" +
        "\t\t\tORDER BY c.cpid, c.serial ASC;" +
        "\t\t\t\t\t";

    // constructors
    public PgsqlPolicyCondition(PgsqlTransaction trans) {

        // Uses the transaction's connection, so statements run inside that transaction.
        this(trans.getConnection());

    }

    public PgsqlPolicyCondition(Connection conn) {

        super(conn, SQL_CREATE,SQL_DESTROY, SQL_EXIST, SQL_CLEAR);

    }

    /**
     * Writes live rows; a failure in the batch surfaces as a DAOException carrying the driver's
     * message.
     */
    public void store(DBPolicyConditions pairs) throws DAOException {

        try {
            executeStore(pairs, false);
        }
        catch (SQLException ex) {
            // When the driver chains a further exception behind the one thrown, its message is
            // used instead of the outer one.
            SQLException cause = ex.getNextException() != null ? ex.getNextException() : ex;
            throw new DAOException(cause.getMessage());
        }

    }

    /**
     * Marks rows as deleted by inserting them again with is_deleted true; no existing row is
     * deleted or changed here.
     */
    public void remove(DBPolicyConditions pairs) throws DAOException {

        try {
            executeStore(pairs, true);
        }
        catch (SQLException ex) {
            SQLException cause = ex.getNextException() != null ? ex.getNextException() : ex;
            throw new DAOException(cause.getMessage());
        }

    }

    /**
     * Physically deletes every row, live or marked deleted, whose config_update is before the
     * given date.
     */
    public void truncate(Date date) throws DAOException {

        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(SQL_DELETE);
            stmt.setTimestamp(1, new Timestamp(date.getTime()));
            stmt.executeUpdate();
        }
        catch (SQLException ex) {
            throw new DAOException(ex.getMessage());
        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (SQLException ex) {
            }
        }

    }

    /**
     * Returns one DBPolicyConditions per owner ID and snapshot found, for the given owner IDs at
     * exactly the given time; deleted selects whether rows marked deleted are included.
     */
    public DBPolicyConditions[] findBulk(long[] pdids, long time, boolean deleted) throws DAOException {

        // short-cut
        if (pdids.length == 0) {
            // With no IDs, no query is prepared or run.
            return new DBPolicyConditions[0];
        }

        // include deleted conditions if requested
        String tmpl = null;
        if (deleted) {
            tmpl = SQL_FIND_BULK_DEL;
        }
        else {
            tmpl = SQL_FIND_BULK;
        }

        // perform query
        Collection rval = null;
        try {
            PgsqlResultSetParser parser = new PolicyResultSetParser();
            // The parser's SQLException and DAOException are both subclasses of GwlmException only
            // if declared so elsewhere; here only GwlmException is caught and rewrapped.
            rval = executeBulkQuery(tmpl, pdids, time, parser);
        }
        catch (GwlmException ex) {
            throw new DAOException(ex.getMessage());
        }

        // return array results
        return DBPolicyConditions.toArray(rval);

    }

    /**
     * Groups every row in the table into DBPolicyConditions, one per owner ID and snapshot time,
     * in the order the query returns them.
     */
    public Cacheable[] findAll() throws DAOException {

        ResultSet rset = null;
        PreparedStatement stmt = null;

        try {
            // LinkedHashMap keeps groups in first-seen order, which the ORDER BY makes ascending
            // by owner ID.
            Map rval = new LinkedHashMap();
            stmt = conn.prepareStatement(SQL_FIND_ALL);
            rset = stmt.executeQuery();
            while (rset.next()) {
                createPairs(rset, rval);
            }
            return DBPolicyConditions.toArray(rval.values());
        }
        catch (SQLException ex) {
            throw new DAOException(ex.getMessage());
        }
        finally {
            try {
                if (rset != null) rset.close();
                if (stmt != null) stmt.close();
            }
            catch (SQLException ex) { }
        }

    }

    /*
     * upgrade from 2.0 to 3.0
     */
    public void upgrade2dot0to3dot0() throws DAOException {

        // Only delegates to the base class create; no existing data is read or moved here.
        super.create();

    }

    // private subclass

    private class PolicyResultSetParser extends PgsqlResultSetParser {

        /**
         * Accumulates across all parse calls on this parser, so one instance must be used per
         * query.
         */
        private Map results = new LinkedHashMap();

        void parse(ResultSet row) throws SQLException, GwlmException {
            createPairs(row, results);
        }

        Collection getResults() {
            return results.values();
        }

    }

    // private methods
    private void executeStore(DBPolicyConditions pairs, boolean deleted) 
	throws SQLException {

        PreparedStatement stmt = null;
        // Serial numbers restart at 1 for each call, so a set of three clauses is written as
        // serials 1, 2 and 3.
        long order = 1;

        try {

            stmt = conn.prepareStatement(SQL_INSERT);
            ConditionClause[] clause = pairs.getConditions();
            // The descriptor array is read with the same index as the clause array, so it must
            // have at least as many entries.
            PolicyDescriptor[] policy = pairs.getDescriptors();

            for (int i = 0; i < clause.length; i++) {

                stmt.setLong(FIELD_CPID, pairs.getID());
                stmt.setLong(FIELD_SPID, policy[i].getID());
                stmt.setLong(FIELD_ORDER, order++);
                stmt.setString(FIELD_TYPE, clause[i].getType());
                stmt.setBoolean(FIELD_DELETED, deleted);
                // All rows of one call share the set's timestamp, which makes them one snapshot in
                // the primary key.
                stmt.setTimestamp(FIELD_TIME, new Timestamp(pairs.getTimeStamp()));

                if (clause[i] instanceof SgPkgActiveClause) {
                    SgPkgActiveClause claus = (SgPkgActiveClause) clause[i];
                    stmt.setString(FIELD_PKG, claus.getPackage());
                }
                else {
                    // The package column is NOT NULL, so clauses other than SgPkgActiveClause
                    // store an empty string.
                    stmt.setString(FIELD_PKG, "");
                }

                stmt.addBatch();

            }

            // All rows go in one batch; an error propagates as SQLException to store or remove,
            // after the statement is closed.
            stmt.executeBatch();

        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (SQLException ex) {
            }
        }

    }

    private void createPairs(ResultSet rset, Map results) 
	throws SQLException, DAOException {

        DBPolicyConditions cond = null;

        long pdid = rset.getLong("cl_cpid");
        // Taken from the descriptor side, which the join forces to equal the condition row's
        // config_update.
        long time = rset.getTimestamp("pd_config_update").getTime();

        // For example, rows with cpid 7 and serials 1 and 2 at the same time map to one key, so
        // the second row is appended to the object made for the first.
        CompositeKey key = new CompositeKey(pdid, time);
        cond = (DBPolicyConditions) results.get(key);
        if (cond == null) {
            cond = new DBPolicyConditions(pdid, time);
            cond.add(createClause(rset), createPolicy(rset));
            results.put(key, cond);
        }
        else {
            cond.add(createClause(rset), createPolicy(rset));
        }

    }

    private ConditionClause createClause(ResultSet rset) 
	throws SQLException, DAOException {

        try {
            String type = rset.getString("cl_type");
            String pkg  = rset.getString("cl_package");
            // Only SgPkgActive clauses take the stored package name as their single argument;
            // other types are built with no arguments.
            if (type.equals("SgPkgActive")) {
                return ClauseFactory.create(type, new Object[] { pkg });
            }
            else {
                return ClauseFactory.create(type, new Object[0]);
            }
        }
        catch (Exception ex) {
            // Any failure here, including an unknown type, becomes a DAOException with the same
            // message.
            throw new DAOException(ex.getMessage());
        }

    }

    private PolicyDescriptor createPolicy(ResultSet rset) 
	throws SQLException {

        try {
            // Each CPU and memory column pair is combined by createBR into one resource value
            // before the descriptor is built.
            PolicyDescriptor pd = PDFactory.create(
                rset.getString("pd_name"), 
                rset.getString("pd_type"),
                rset.getString("pd_data_input"),
                new Integer(rset.getInt("pd_priority")),
                createBR(rset, "pd_cpu_rate", "pd_mem_rate"),
                createBR(rset, "pd_cpu_minimum", "pd_mem_minimum"),
                createBR(rset, "pd_cpu_owned", "pd_mem_owned"),
                createBR(rset, "pd_cpu_maximum", "pd_mem_maximum"),
                createBR(rset, "pd_cpu_weight", "pd_mem_weight"),
                createBR(rset, "pd_cpu_target", "pd_mem_target"),
                null, null);
            // The ID and description come from the row rather than from the factory arguments, so
            // they are set after creation.
            pd.assignID(rset.getLong("pd_pdid"));
            pd.setDescription(rset.getString("pd_description"));
            // The returned descriptor is the replicated one, stamped with pd_timestamp and given
            // two zero resources, not the object built above.
            return pd.replicate(
                rset.getTimestamp("pd_timestamp").getTime(),
                new BasicResource(0.0, 0.0), new BasicResource(0.0, 0.0));
        }
        catch (Exception ex) {
            // Wrapped as SQLException so it leaves createPairs on the same path as JDBC errors;
            // findAll then reports it as a DAOException.
            throw new SQLException(ex.getMessage());
        }

    }

}
