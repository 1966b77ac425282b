package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOWorkloadUser;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.CompositeKey;
import com.hp.gwlm.storage.utils.DBWorkloadUsers;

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

/** PgsqlWorkloadUser - implements interface for persisting a collection
 *                      of user names to a back-end DB
 * 
 */
public class PgsqlWorkloadUser
  extends PgsqlAbstractBase
  implements DAOWorkloadUser
{
  // database columns
  private static final int FIELD_WKID        = 1;
  private static final int FIELD_USER        = 2;
  private static final int FIELD_CONFIG_TIME = 3;

  // maintainence SQL statements
  private static final String SQL_CREATE
          = "CREATE TABLE gwlm_config_wkld_user (                            wkid              BIGINT                  NOT NULL,          username          TEXT                    NOT NULL,          config_update     TIMESTAMP               NOT NULL,              PRIMARY KEY (wkid, username, config_update));         ";

  private static final String SQL_DESTROY
          = "DROP TABLE gwlm_config_wkld_user;                              ";

  private static final String SQL_CLEAR
          = "DELETE FROM gwlm_config_wkld_user;                             ";

  private static final String SQL_EXIST
          = "SELECT * FROM gwlm_config_wkld_user LIMIT 0;\t                ";

  // query SQL statements
  private static final String SQL_INSERT
          = "INSERT INTO gwlm_config_wkld_user VALUES (?, ?, ?);            ";

  private static final String SQL_DELETE
          = "DELETE FROM gwlm_config_wkld_user WHERE config_update < ?;     ";

  private static final String SQL_QUERY
          = "SELECT * FROM gwlm_config_wkld_user;                           ";

  private static final String SQL_QUERY_WKLD
          = "SELECT username FROM gwlm_config_wkld_user                     WHERE wkid = ? AND config_update =\t                           (SELECT MAX(config_update) FROM gwlm_config_wkld_user);     ";

  private static final String SQL_QUERY_WKLD_TIME
          = "SELECT username FROM gwlm_config_wkld_user                     WHERE wkid = ? AND config_update = ?;\t\t\t\t";

  private static final String SQL_BULK_QUERY_WKID_TIME
          = "SELECT *                                                        FROM gwlm_config_wkld_user                                     WHERE wkid IN (?) AND config_update = ?;\t\t\t";


  /** constructor.
   *
   */
  public PgsqlWorkloadUser(PgsqlTransaction trans)
  {
    this(trans.getConnection());
  }

  /** constructor.
   *
   */
  public PgsqlWorkloadUser(Connection conn)
  {
    super(conn, SQL_CREATE, SQL_DESTROY, SQL_EXIST, SQL_CLEAR);
  }


  /** store - persist a list of user mappings to the back-end DB
   *
   * @param wkid - workload id to add users to
   * @param usernames - list of fully-qualified user names
   * @param configTime - time the configuration was updated
   * @throws DAOException - if a DB error occurs
   */
  public void store(long wkid, String[] usernames, long configTime)
    throws DAOException
  {
    try {
      PreparedStatement stmt = conn.prepareStatement(SQL_INSERT);

      // add all rows as a single batch
      for (int i=0; i<usernames.length; ++i)
        {
          stmt.setLong(FIELD_WKID, wkid);
          stmt.setString(FIELD_USER, usernames[i]);
          stmt.setTimestamp(FIELD_CONFIG_TIME, new Timestamp(configTime));
          stmt.addBatch();
        }
      stmt.executeBatch();
      stmt.close();
    }
    catch (SQLException e) {
      throw new DAOException(e.getMessage());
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


  /** find - returns all the user mappings defined for the given workload ID
   *
   * @param wkid - id of workload to return mappings for
   * @return list of fully-qualifed user names mapped to workload
   * @throws DAOException - if a DB error occurs
   */
  public String[] find(long wkid)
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

  /** find - returns all the user mappings defined for the given workload ID
   *
   * @param wkid - id of workload to return mappings for
   * @param configTime - exact time the configuration was updated
   * @return list of fully-qualifed user names mapped to workload
   * @throws DAOException - if a DB error occurs
   */
  public String[] find(long wkid, long configTime)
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


  /** findBulk - returns users for workloads with the given config time
   *
   * @param wkids - list of workload IDs to return users for
   * @param time - config time to match
   * @return list of results for each workload requested
   * @throws DAOException - if a DB error occurs
   */
  public DBWorkloadUsers[] findBulk(long[] wkids, long time)
    throws DAOException
  {
    PgsqlResultSetParser parser = new PgsqlResultSetParser()
    {
      private Map resultMap = new HashMap();

      void parse(ResultSet row)
        throws SQLException
      {
        parseUserRecord(row, resultMap);
      }

      Collection getResults()
      {
        return resultMap.values();
      }
    };

    // nothing to query for an empty request
    if (wkids.length == 0)
      return new DBWorkloadUsers[0];

    Collection queryResults = null;
    try {
      queryResults = executeBulkQuery(SQL_BULK_QUERY_WKID_TIME,
                                      wkids, time, parser);
    }
    catch (GwlmException e) {
      throw new DAOException(e.getMessage());
    }

    return DBWorkloadUsers.toArray(queryResults);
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


  private String[] executeQuery(PreparedStatement stmt)
    throws SQLException
  {
    // allocate our store for the results ...
    List rval = new ArrayList();

    // execute the statement
    ResultSet rset = stmt.executeQuery();

    try {
      // parse all results from the statement; only the username is selected
      while (rset.next()) {
        rval.add(rset.getString(1));
      }
    }
    finally {
      rset.close();
      stmt.close();
    }

    return (String[]) rval.toArray(new String[rval.size()]);
  }


  private DBWorkloadUsers[] executeQueryArray(PreparedStatement stmt)
    throws SQLException
  {
    // allocate our store for the results ...
    Map rval = new HashMap();

    // execute the statement
    ResultSet rset = stmt.executeQuery();

    try {
      // parse all results from the statement
      while (rset.next())
        parseUserRecord(rset, rval);
    }
    finally {
      rset.close();
      stmt.close();
    }

    return DBWorkloadUsers.toArray(rval.values());
  }


  private void parseUserRecord(ResultSet rset, Map results)
    throws SQLException
  {
    // get the workload ID ....
    long wkid = rset.getLong(FIELD_WKID);
    long time = rset.getTimestamp(FIELD_CONFIG_TIME).getTime();
    String user = rset.getString(FIELD_USER);

    // get the object so we can add the user, or create a new record
    // if this workload does not already have one
    CompositeKey key = new CompositeKey(wkid, time);
    DBWorkloadUsers wkld = (DBWorkloadUsers) results.get(key);

    if (wkld != null) {
      wkld.addUser(user);
    }
    else {
      wkld = new DBWorkloadUsers(wkid, time);
      wkld.addUser(user);
      results.put(key, wkld);
    }
  }
}
