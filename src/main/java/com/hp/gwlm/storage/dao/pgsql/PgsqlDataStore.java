/*
 * Provisions a PostgreSQL login role and a database owned by it, using the connection held by the
 * superclass. The public operations first check the pg_user and pg_database catalogs, with bound
 * parameters, to see whether each object exists. They then run only the DDL that is needed. DDL
 * cannot take bound names, so each statement is built by fill from a template with numbered
 * placeholders, and names go through quoteIdent first. Users are created before their databases
 * and databases are dropped before their users, because a role cannot be dropped while it owns a
 * database.
 */
package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.storage.dao.DAODataStore;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.utils.Cacheable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

public class PgsqlDataStore extends PgsqlAbstractBase implements DAODataStore {

	private static final String SQL_EXIST_DB =
		"SELECT * from pg_database WHERE datname = ?;           ";
	private static final String SQL_EXIST_USER =
		"SELECT * from pg_user WHERE usename = ?;               ";
	private static final String SQL_CREATE_USER =
		"CREATE USER 1 WITH PASSWORD '2';                       ";
	private static final String SQL_CREATE_DB =
		"CREATE DATABASE 1 WITH OWNER = 2 TEMPLATE = 3;         ";
	private static final String SQL_DROP_USER =
		"DROP USER 1;                                           ";
	private static final String SQL_DROP_DB =
		"DROP DATABASE 1;                                       ";
        private static final String SQL_TABLE_COUNT =
                "SELECT count(*) FROM pg_tables WHERE tableowner = ?;\t";

	/**** Constructor ********************************************************/

	public PgsqlDataStore(Connection conn) {
		super(conn, (String) null, null, null, null);
	}

	/**** Interface Methods **************************************************/

	public void create(String user, String pass, String db)
		throws DAOException {

		// Each DDL statement takes effect on its own, so if the database step fails, a newly
		// created user stays in place. Any error is rethrown as a DAOException that carries only
		// its message.
		try {
			if (!existsUser(user)) {
				createUser(user, pass);
			}

			if (!existsDatabase(db)) {
				createDatabase(db, user);
			}
		}
		catch (Exception e) {
			throw new DAOException(e.getMessage());
		}
	}

	public void destroy(String user, String db) throws DAOException {
		try {
			if (existsDatabase(db)) {
				destroyDatabase(db);
			}

			if (existsUser(user)) {
				destroyUser(user);
			}
		}
		catch (Exception e) {
			throw new DAOException(e.getMessage());
		}
	}

	public void clear(String user, String pass, String db)
		throws DAOException {

		try {
			if (existsDatabase(db)) {
				// Dropping the database and creating it again with the same owner leaves an empty
				// database, while an existing user and its password are kept.
				destroyDatabase(db);
			}

			if (!existsUser(user)) {
				createUser(user, pass);
			}

			if (!existsDatabase(db)) {
				createDatabase(db, user);
			}
		}
		catch (Exception e) {
			throw new DAOException(e.getMessage());
		}
	}

	public boolean exists(String db) {
		return existsDatabase(db);
	}
	public long getTableCount(String owner) {
		// Stays -1 when the query fails, so callers can tell an error from a real count of zero.
		long count = -1;
		try {
			PreparedStatement stmt = conn.prepareStatement(SQL_TABLE_COUNT);
			stmt.setString(1, owner);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
                     		count = rs.getLong(1);
			} 
			stmt.close();
		} catch (Exception e) {
			return -1;
		}
		return count;
		
	}

	public void truncate(Date date) throws DAOException {
		// Do nothing, no data to delete
	}

	public Cacheable[] findAll() throws DAOException {
		// Returns null rather than an empty array, so callers must check for null.
		return null;
	}

	/**** Private Methods ****************************************************/

	/** Checks for the existence of a user. */
	private boolean existsUser(String user) {
		try {
			PreparedStatement stmt = conn.prepareStatement(SQL_EXIST_USER);
			stmt.setString(1, user);
			ResultSet rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e) {
			// Any failure, including a closed connection, reads as "does not exist". create then
			// goes on to a CREATE statement, which fails with the real error.
			return false;
		}
	}

	/** Checks for the existence of a database. */
	private boolean existsDatabase(String db) {
		try {
			PreparedStatement stmt = conn.prepareStatement(SQL_EXIST_DB);
			stmt.setString(1, db);
			ResultSet rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e) {
			return false;
		}
	}

	/** Creates a new user. */
	private void createUser(String user, String pass)
		throws SQLException, PropertyException {
		// Escape the password as an SQL string literal
		String query = fill(SQL_CREATE_USER,
			new String[] { quoteIdent(user), pass.replace("'", "''") });
		Statement stmt = conn.createStatement();
		stmt.executeUpdate(query);
		stmt.close();
	}

	/** Creates a new database. */
	private void createDatabase(String db, String user)
		throws SQLException, PropertyException {
		String query = fill(SQL_CREATE_DB,
			new String[] { quoteIdent(db), quoteIdent(user), "template0" });
		Statement stmt = conn.createStatement();
		stmt.executeUpdate(query);
		stmt.close();
	}

	/** Destroys a user. */
	private void destroyUser(String user)
		throws SQLException, PropertyException {
		String query = fill(SQL_DROP_USER, new String[] { quoteIdent(user) });
		Statement stmt = conn.createStatement();
		stmt.executeUpdate(query);
		stmt.close();
	}

	/** Destroys a database. */
	private void destroyDatabase(String db)
		throws SQLException, PropertyException {
		String query = fill(SQL_DROP_DB, new String[] { quoteIdent(db) });
		Statement stmt = conn.createStatement();
		stmt.executeUpdate(query);
		stmt.close();
	}

	/** Quotes a name as an SQL identifier. */
	private static String quoteIdent(String name) {
		// Wraps the name in double quotes and doubles any quotes inside it, so a"b becomes "a""b".
		// A quoted name also keeps its case.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/** Replaces the numbered placeholders of a template with the values. */
	private static String fill(String template, String[] values) {
		StringBuffer sb = new StringBuffer();
		// Each template character from 1 up to the number of values is replaced by the value at
		// that position. For example, "DROP DATABASE 1;" with {"\"app\""} gives DROP DATABASE
		// "app";. Values are appended without being rescanned, so digits inside them stay as they
		// are, but any such digit written literally in a template would be replaced too.
		for (int i = 0; i < template.length(); i++) {
			char c = template.charAt(i);
			int n = c - '1';
			if (n >= 0 && n < values.length) {
				sb.append(values[n]);
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
