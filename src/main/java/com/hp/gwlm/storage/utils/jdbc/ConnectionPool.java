/*
 * Keeps idle JDBC connections in a first-in, first-out list. The constructor opens size
 * connections, getConnection hands out the oldest unexpired one or opens a fresh one, and
 * putConnection appends a connection stamped with the return time. shutdown closes only the
 * connections still in the list.
 */
package com.hp.gwlm.storage.utils.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConnectionPool {
    
    private List pool;
    private String url;
    private String user;
    private String pass;
    
    /**
     * An SQLException from any open propagates out of the constructor.
     */
    public ConnectionPool(int size, String url, String user, String pass)
    throws SQLException {
        this.url = url;
        this.user = user;
        this.pass = pass;
        pool = new ArrayList();
        for (int i=0; i<size; i++) {
            Connection conn = DriverManager.getConnection(url, user, pass);
            putConnection(new PooledConnection(this, conn));
        }
    }
    
    public Connection getConnection()
    throws SQLException {    
        // Only the list scan holds the lock; opening a new connection below happens outside it, so
        // a slow connect does not block other threads.
        synchronized (this) {
            while (pool.size() > 0) {
                //take from the front, skipping expired connections
                PooledConnection pc = (PooledConnection)pool.remove(0);
                // Expired entries are dropped from the list; isExpired compares the current time
                // against the timestamp putConnection set.
                if (!pc.isExpired(System.currentTimeMillis())) return pc;
            }            
        }
        Connection conn = DriverManager.getConnection(url, user, pass);
        return new PooledConnection(this, conn);
    }

    public synchronized void putConnection(PooledConnection conn) {
        conn.setTimestamp(System.currentTimeMillis());
        pool.add(conn);
    }
    
    public synchronized int size() {
        return pool.size();
    }
    
    /**
     * Keeps closing after a failure and rethrows only the last SQLException once the list is
     * empty.
     */
    public synchronized void shutdown() 
    throws SQLException {
        SQLException ex = null;
        int size = pool.size();
        for (int i=0; i<size; i++) {
            try {
                PooledConnection pconn = (PooledConnection)pool.remove(0);
                pconn.getConnection().close();
            } catch (SQLException e) {
                ex = e;
            }
        }
        if (ex != null) throw ex;
    }
}
