/*
 * Delegates every java.sql.Connection method to a wrapped connection, so it can stand wherever a
 * Connection is expected. Nearly every method wraps one delegated call in the same try/catch. The
 * exceptions are close, which forwards directly, and both setClientInfo overloads, which let their
 * exception pass without closing. Statements, metadata, savepoints and other returned objects are
 * the delegate's own, unwrapped, so failures on them leave the connection open. After a failure
 * closes the delegate, later calls still go to it.
 */
package com.hp.gwlm.storage.utils.jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;

/*
 * Wraps a connection and closes it whenever a delegated call
 * throws an SQLException, then rethrows the exception.
 */
public class SafeConnection implements Connection {

    /**
     * In this class only the constructor assigns it, and it is not replaced after a failure closes
     * it.
     */
    protected Connection conn = null; 
    
    /**
     * No null check: a null connection surfaces as a NullPointerException on the first delegated
     * call, which the catch blocks do not intercept.
     */
    public SafeConnection(Connection conn) {
        this.conn = conn;
    }
    
    /**
     * No catch block, so a failed close reaches the caller with no second attempt.
     */
    public void close()
    throws SQLException {
        conn.close();
    }

    /**
     * If conn.close() in a handler itself throws, that new SQLException propagates and the
     * original one is lost; this holds for every wrapped method.
     */
    public void clearWarnings()
    throws SQLException {
        try {
            conn.clearWarnings();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * A failed commit closes the delegate, so a follow-up rollback through this wrapper runs
     * against a closed connection.
     */
    public void commit()
    throws SQLException {
        try {
            conn.commit();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * The returned Statement is the driver's object, so errors while executing it do not close the
     * connection.
     */
    public Statement createStatement()
    throws SQLException {
        try {
            return conn.createStatement();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * type and concurrency are ResultSet constants passed through unchanged; if the driver rejects
     * the combination with SQLException, the connection closes.
     */
    public Statement createStatement(int type, int concurrency)
    throws SQLException {
        try {
            return conn.createStatement(type, concurrency);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * Adds a holdability constant to the two-argument pass-through.
     */
    public Statement createStatement(int type, int concurrency, int holdability)
    throws SQLException {
        try {
            return conn.createStatement(type, concurrency, holdability);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * Even plain getters such as this one close the connection when they throw.
     */
    public boolean getAutoCommit()
    throws SQLException {
        try {
            return conn.getAutoCommit();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public String getCatalog()
    throws SQLException {
        try {
            return conn.getCatalog();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public int getHoldability()
    throws SQLException {
        try {
            return conn.getHoldability();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * The DatabaseMetaData comes from the delegate, so its getConnection reports the delegate
     * rather than this wrapper.
     */
    public DatabaseMetaData getMetaData()
    throws SQLException {
        try {
            return conn.getMetaData();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * Returns the driver's isolation constant without translation.
     */
    public int getTransactionIsolation()
    throws SQLException {
        try {
            return conn.getTransactionIsolation();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * Raw Map type matches the interface's pre-generics signature; the delegate's result is
     * returned as is.
     */
    public Map getTypeMap()
    throws SQLException {
        try {
            return conn.getTypeMap();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public SQLWarning getWarnings()
    throws SQLException {
        try { 
            return conn.getWarnings();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * If the status check itself fails, the connection is closed, so later calls reach a
     * connection this wrapper has already closed.
     */
    public boolean isClosed()
    throws SQLException {
        try {
            return conn.isClosed();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public boolean isReadOnly()
    throws SQLException {
        try {
            return conn.isReadOnly();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * Only translates SQL text and executes nothing, yet a translation error still closes the
     * connection.
     */
    public String nativeSQL(String sql)
    throws SQLException {
        try {
            return conn.nativeSQL(sql);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * The CallableStatement is returned unwrapped, like plain statements.
     */
    public CallableStatement prepareCall(String sql)
    throws SQLException {
        try {
            return conn.prepareCall(sql);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency)
    throws SQLException {
        try {
            return conn.prepareCall(sql, type, concurrency);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability)
    throws SQLException {
        try {
            return conn.prepareCall(sql, type, concurrency, holdability);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * If the driver reports a syntax error at prepare time, that error closes the whole
     * connection, not only this statement.
     */
    public PreparedStatement prepareStatement(String sql)
    throws SQLException {
        try {
            return conn.prepareStatement(sql);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * keys is a Statement generated-keys flag passed through unchanged.
     */
    public PreparedStatement prepareStatement(String sql, int keys)
    throws SQLException {
        try {
            return conn.prepareStatement(sql, keys);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * cols are the column indexes whose generated keys should be retrievable, handed to the driver
     * as given.
     */
    public PreparedStatement prepareStatement(String sql, int[] cols)
    throws SQLException {
        try {
            return conn.prepareStatement(sql, cols);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency)
    throws SQLException {
        try {
            return conn.prepareStatement(sql, type, concurrency);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability)
    throws SQLException {
        try {
            return conn.prepareStatement(sql, type, concurrency, holdability);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * Column-name variant of the generated-keys overload.
     */
    public PreparedStatement prepareStatement(String sql, String[] cols)
    throws SQLException {
        try {
            return conn.prepareStatement(sql, cols);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * The Savepoint must come from the delegate; setSavepoint hands out the driver's object
     * unwrapped, so it matches.
     */
    public void releaseSavepoint(Savepoint savepoint)
    throws SQLException {
        try {
            conn.releaseSavepoint(savepoint);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * A failed rollback also closes the connection, so it cannot be retried on this object.
     */
    public void rollback()
    throws SQLException {
        try {
            conn.rollback();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public void rollback(Savepoint savepoint)
    throws SQLException {
        try {
            conn.rollback(savepoint);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * Under JDBC, changing auto-commit mid-transaction commits it; a failure during that commit
     * closes the connection.
     */
    public void setAutoCommit(boolean autoCommit)
    throws SQLException {
        try {
            conn.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public void setCatalog(String catalog)
    throws SQLException {
        try {
            conn.setCatalog(catalog);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public void setHoldability(int holdability)
    throws SQLException {
        try {
            conn.setHoldability(holdability);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * A driver that refuses the read-only change with SQLException causes a close.
     */
    public void setReadOnly(boolean readOnly)
    throws SQLException {
        try {
            conn.setReadOnly(readOnly);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * Returns the driver's Savepoint, which releaseSavepoint and rollback(Savepoint) accept back
     * unchanged.
     */
    public Savepoint setSavepoint()
    throws SQLException {
        try {
            return conn.setSavepoint();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public Savepoint setSavepoint(String name)
    throws SQLException {
        try {
            return conn.setSavepoint(name);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * level is a Connection.TRANSACTION_* constant handed to the driver unchanged.
     */
    public void setTransactionIsolation(int level)
    throws SQLException {
        try {
            conn.setTransactionIsolation(level);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public void setTypeMap(Map map)
    throws SQLException {
        try {
            conn.setTypeMap(map);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * SQLFeatureNotSupportedException is an SQLException, so a driver lacking a LOB or XML factory
     * closes the connection here and in the three factories below.
     */
    public java.sql.Clob createClob()
    throws SQLException {
        try {
            return conn.createClob();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public java.sql.Blob createBlob()
    throws SQLException {
        try {
            return conn.createBlob();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public java.sql.NClob createNClob()
    throws SQLException {
        try {
            return conn.createNClob();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public java.sql.SQLXML createSQLXML()
    throws SQLException {
        try {
            return conn.createSQLXML();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * JDBC has isValid throw for a negative timeout, which here closes a connection that may have
     * been usable.
     */
    public boolean isValid(int timeout)
    throws SQLException {
        try {
            return conn.isValid(timeout);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * SQLClientInfoException from the delegate is not caught, so the connection stays open.
     */
    public void setClientInfo(String name, String value)
    throws java.sql.SQLClientInfoException {
        conn.setClientInfo(name, value);
    }

    /**
     * Properties form, with the same uncaught SQLClientInfoException as the single-pair form.
     */
    public void setClientInfo(java.util.Properties properties)
    throws java.sql.SQLClientInfoException {
        conn.setClientInfo(properties);
    }

    /**
     * Unlike the setters, reading client info closes the connection on failure.
     */
    public String getClientInfo(String name)
    throws SQLException {
        try {
            return conn.getClientInfo(name);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public java.util.Properties getClientInfo()
    throws SQLException {
        try {
            return conn.getClientInfo();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * typeName is the database's SQL type name; elements are passed as given.
     */
    public java.sql.Array createArrayOf(String typeName, Object[] elements)
    throws SQLException {
        try {
            return conn.createArrayOf(typeName, elements);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public java.sql.Struct createStruct(String typeName, Object[] attributes)
    throws SQLException {
        try {
            return conn.createStruct(typeName, attributes);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * A schema name the database rejects causes a close, losing the connection.
     */
    public void setSchema(String schema)
    throws SQLException {
        try {
            conn.setSchema(schema);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public String getSchema()
    throws SQLException {
        try {
            return conn.getSchema();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * abort terminates the connection through executor; if it throws, close is tried before
     * rethrowing.
     */
    public void abort(java.util.concurrent.Executor executor)
    throws SQLException {
        try {
            conn.abort(executor);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * Under JDBC, 0 means no limit and a negative value makes the driver throw, which closes the
     * connection.
     */
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds)
    throws SQLException {
        try {
            conn.setNetworkTimeout(executor, milliseconds);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public int getNetworkTimeout()
    throws SQLException {
        try {
            return conn.getNetworkTimeout();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * Delegates to the wrapped connection, so the answer reflects the driver's types, not this
     * wrapper's class.
     */
    public Object unwrap(Class iface)
    throws SQLException {
        try {
            return conn.unwrap(iface);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * Same delegation as unwrap, so whether SafeConnection itself counts is decided by the driver.
     */
    public boolean isWrapperFor(Class iface)
    throws SQLException {
        try {
            return conn.isWrapperFor(iface);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }
}
