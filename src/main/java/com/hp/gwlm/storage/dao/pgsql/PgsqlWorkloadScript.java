package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.Script;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOWorkloadScript;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.CompositeKey;
import com.hp.gwlm.storage.utils.DBWorkloadScripts;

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

/** PgsqlWorkloadScript - implements interface for persisting a collection
 *                        of script command lines to a back-end DB
 * 
 */
public class PgsqlWorkloadScript
  extends PgsqlAbstractBase
  implements DAOWorkloadScript
{
  // database columns
  private static final int FIELD_WKID        = 1;
  private static final int FIELD_SCRIPT      = 2;
  private static final int FIELD_FLAGS       = 3;
  private static final int FIELD_CONFIG_TIME = 4;

  // maintainence SQL statements
  private static final String SQL_CREATE
          = "CREATE TABLE gwlm_config_wkld_script (                          wkid              BIGINT                  NOT NULL,          script            TEXT                    NOT NULL,          flag              BIGINT                  NOT NULL,          config_update     TIMESTAMP               NOT NULL,              PRIMARY KEY (wkid, script, flag, config_update));     ";
           
  private static final String SQL_DESTROY
          = "DROP TABLE gwlm_config_wkld_script;                            ";

  private static final String SQL_CLEAR
          = "DELETE FROM gwlm_config_wkld_script;                           ";

  private static final String SQL_EXIST
          = "SELECT * FROM gwlm_config_wkld_script  LIMIT 0;\t        ";

  // query SQL statements
  private static final String SQL_INSERT
          = "INSERT INTO gwlm_config_wkld_script VALUES (?, ?, ?, ?);       ";

  private static final String SQL_DELETE
          = "DELETE FROM gwlm_config_wkld_script WHERE config_update < ?;   ";

  private static final String SQL_QUERY
          = "SELECT * FROM gwlm_config_wkld_script;                         ";

  private static final String SQL_QUERY_WKLD
          = "SELECT * FROM gwlm_config_wkld_script                     WHERE wkid = ? AND config_update =\t                           (SELECT MAX(config_update) FROM gwlm_config_wkld_script);   ";

  private static final String SQL_QUERY_WKLD_TIME
          = "SELECT * FROM gwlm_config_wkld_script                     WHERE wkid = ? AND config_update = ?;\t\t\t\t";

  private static final String SQL_BULK_QUERY_WKID_TIME
          = "SELECT *                                                         FROM gwlm_config_wkld_script                                    WHERE wkid IN (?) AND config_update = ?;\t\t\t ";


  /** constructor.
   *
   */
  public PgsqlWorkloadScript(PgsqlTransaction trans)
  {
    this(trans.getConnection());
  }

  /** constructor.
   *
   */
  public PgsqlWorkloadScript(Connection conn)
  {
    super(conn, SQL_CREATE, SQL_DESTROY, SQL_EXIST, SQL_CLEAR);
  }


  /** store - persist a list of scripts to the back-end DB
   *
   * @param wkid - workload id to add scripts to
   * @param scripts - list of fully-qualified script command lines
   * @param configTime - time the configuration was updated
   * @throws DAOException - if a DB error occurs
   */
  public void store(long wkid, Script[] scripts, long configTime)
    throws DAOException
  {
    PreparedStatement stmt = null;
    try {
      stmt = conn.prepareStatement(SQL_INSERT);

      // add all rows as a single batch
      for (int i=0; i<scripts.length; ++i)
        {
          stmt.setLong(FIELD_WKID, wkid);
          stmt.setString(FIELD_SCRIPT, scripts[i].getScript());
          stmt.setLong(FIELD_FLAGS, scripts[i].getFlags());
          stmt.setTimestamp(FIELD_CONFIG_TIME, new Timestamp(configTime));
          stmt.addBatch();
        }
      stmt.executeBatch();
      stmt.close();
    }
    catch (SQLException e) {
      throw new DAOException(e.getMessage());
    }
    finally {
      try {
        if (stmt != null)
          stmt.close();
      }
      catch (SQLException ee) {
      }
    }
  }


  /** truncate - delete all DB records that are before the given date/time
   *
   * @param date - only delete records before this time
   */
  public void truncate(Date date)
    throws DAOException
  {
    try {
      PreparedStatement stmt = conn.prepareStatement(SQL_DELETE);
      stmt.setTimestamp(1, new Timestamp(date.getTime()));
      stmt.executeUpdate();
      stmt.close();
    }
    catch (SQLException e) {
      throw new DAOException(e.getMessage());
    }
  }


  /** find - returns all the scripts defined for the given workload ID
   *
   * @param wkid - id of workload to return scripts for
   * @return list of scripts defined for workload
   * @throws DAOException - if a DB error occurs
   */
  public Script[] find(long wkid)
    throws DAOException
  {
    try {
      PreparedStatement stmt = conn.prepareStatement(SQL_QUERY_WKLD);
      stmt.setLong(FIELD_WKID, wkid);
      return executeQuery(stmt);
    }
    catch (SQLException e) {
      throw new DAOException(e.getMessage());
    }
  }

  /** find - returns all the scripts defined for the given workload ID
   *
   * @param wkid - id of workload to return scripts for
   * @param configTime - exact time the configuration was updated
   * @return list of scripts defined for workload
   * @throws DAOException - if a DB error occurs
   */
  public Script[] find(long wkid, long configTime)
    throws DAOException
  {
    try {
      PreparedStatement stmt = conn.prepareStatement(SQL_QUERY_WKLD_TIME);
      stmt.setLong(FIELD_WKID, wkid);
      stmt.setTimestamp(2, new Timestamp(configTime));
      return executeQuery(stmt);
    }
    catch (SQLException e) {
      throw new DAOException(e.getMessage());
    }
  }


  /** findBulk - returns scripts for workloads with the given config time
   *
   * @param wkids - list of workload IDs to return scripts for
   * @param time - config time to match
   * @return list of results for each workload requested
   * @throws DAOException - if a DB error occurs
   */
  public DBWorkloadScripts[] findBulk(long[] wkids, long time)
    throws DAOException
  {
    PgsqlResultSetParser parser = new PgsqlResultSetParser()
    {
      private Map resultMap = new HashMap();

      void parse(ResultSet row)
        throws SQLException
      {
        parseWorkloadScript(row, resultMap);
      }

      Collection getResults()
      {
        return resultMap.values();
      }
    };

    // nothing to query for an empty request
    if (wkids.length == 0)
      return new DBWorkloadScripts[0];

    Collection queryResults = null;
    try {
      queryResults = executeBulkQuery(SQL_BULK_QUERY_WKID_TIME,
                                      wkids, time, parser);
    }
    catch (GwlmException e) {
      throw new DAOException(e.getMessage());
    }

    return DBWorkloadScripts.toArray(queryResults);
  }


  /** findAll - returns all workload mappings in the back-end DB
   *
   * @return - list of all workload mappings
   * @throws DAOException - if a DB error occurs
   */
  public Cacheable[] findAll()
    throws DAOException
  {
    try {
      PreparedStatement stmt = conn.prepareStatement(SQL_QUERY);
      return executeQueryArray(stmt);
    }
    catch (SQLException e) {
      throw new DAOException(e.getMessage());
    }
  }


  /** upgrade2dot0to3dot0 - creates the table
   *
   */
  public void upgrade2dot0to3dot0()
    throws DAOException
  {
    super.create();
  }


  private Script[] executeQuery(PreparedStatement stmt)
    throws SQLException
  {
    // allocate our store for the results ...
    List rval = new ArrayList();

    // execute the statement
    ResultSet rset = stmt.executeQuery();

    try {
      // parse all results from the statement
      while (rset.next()) {
        Script sc = new Script(rset.getString(FIELD_SCRIPT),
                               rset.getLong(FIELD_FLAGS));
        rval.add(sc);
      }
    }
    finally {
      rset.close();
      stmt.close();
    }

    return (Script[]) rval.toArray(new Script[rval.size()]);
  }


  private DBWorkloadScripts[] executeQueryArray(PreparedStatement stmt)
    throws SQLException
  {
    // allocate our store for the results ...
    Map rval = new HashMap();

    // execute the statement
    ResultSet rset = stmt.executeQuery();

    try {
      // parse all results from the statement
      while (rset.next())
        parseWorkloadScript(rset, rval);
    }
    finally {
      rset.close();
      stmt.close();
    }

    return DBWorkloadScripts.toArray(rval.values());
  }


  private void parseWorkloadScript(ResultSet rset, Map resultsMap)
    throws SQLException
  {
    // get the workload ID ....
    long wkid = rset.getLong(FIELD_WKID);

    // fetch the config time as a long
    long time = rset.getTimestamp(FIELD_CONFIG_TIME).getTime();

    // fetch the script
    Script sc = new Script(rset.getString(FIELD_SCRIPT),
                           rset.getLong(FIELD_FLAGS));

    // get the object so we can add the script, or create a new record
    // if this workload does not already have one
    CompositeKey key = new CompositeKey(wkid, time);
    DBWorkloadScripts scripts
      = (DBWorkloadScripts) resultsMap.get(key);
    if (scripts == null)
      {
        DBWorkloadScripts wkld = new DBWorkloadScripts(wkid, time);
        wkld.addScript(sc);
        resultsMap.put(key, wkld);
      }
    else {
      scripts.addScript(sc);
    }
  }
}
