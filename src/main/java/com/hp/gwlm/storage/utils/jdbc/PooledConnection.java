package com.hp.gwlm.storage.utils.jdbc;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.PropertiesFile;
import com.hp.gwlm.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;

/*
 *  Connection that returns its underlying connection to its pool, in a
 *  new PooledConnection, when first closed; closing it again does nothing.
 *  Connections left in the pool longer than the pooled connection
 *  timeout are expired and their underlying connection closed.
 */
public class PooledConnection extends SafeConnection {
    
    static final String POOLED_CONNECTION_TIMEOUT = "com.hp.gwlm.storage.utils.jdbc.pooledConnectionTimeout";
    
    private static long pooledConnectionTimeout = 3600000L;
    //Reads the pooled connection timeout, given in seconds, from the CMS properties
    static {
	PropertiesFile props = new PropertiesFile(Utils.getGwlmCMSProperties());
	String timeoutText = null;
	if ( (timeoutText = props.getProperty(POOLED_CONNECTION_TIMEOUT)) != null) {
	    try {
		pooledConnectionTimeout = Long.valueOf(timeoutText);
		pooledConnectionTimeout = pooledConnectionTimeout*1000L;
	    } catch (NumberFormatException e) {
		Log.info(MessageKey.POOLED_TIMEOUT_FORMAT, new Object[]{POOLED_CONNECTION_TIMEOUT,timeoutText});
	    }
	}
    }
    
    private ConnectionPool pool = null;
    private long timestamp;
    
    public PooledConnection(ConnectionPool pool, Connection conn) {
        super(conn);
        this.pool = pool;
    }
    
    public void close()
    throws SQLException { 
        if (pool == null) return;   // closed already
        if (!getAutoCommit()) rollback();
        setAutoCommit(true);
        if (!conn.isClosed()) pool.putConnection(new PooledConnection(pool, conn));
        pool = null;
    }
    
    public Connection getConnection() {
        return conn;
    }
    
    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    boolean isExpired(long currentTime) {
        if (currentTime > timestamp + pooledConnectionTimeout) {
            try { 
                conn.close(); //close underlying database connection 
            } catch (SQLException e) { 
                Log.log(Level.FINEST, e);
            }
            return true;
        }
        return false;
    }
    
    static void setTimeout(long timeout) {
        pooledConnectionTimeout = timeout;
    }
}
