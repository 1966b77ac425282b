package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.dao.Transaction;
import com.hp.gwlm.storage.dao.cache.CacheAbstractBase;
import com.hp.gwlm.util.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PgsqlTransaction
    implements Transaction
{
    private Connection conn;
    private boolean readOnly;
    private List caches;

    /**
     * Constructor
     *
     * @param conn the database connection
     * @exception SQLException if an error occurs
     */
    public PgsqlTransaction(Connection conn)
        throws SQLException
    {
        this(conn, false);
    }

    /**
     * Constructor
     *
     * @param conn the database connection
     * @param readOnly <CODE>true</CODE> if this is a read only transaction.
     *      <CODE>false</CODE> otherwise
     * @exception SQLException if an error occurs
     */
    public PgsqlTransaction(Connection conn, boolean readOnly)
        throws SQLException
    {
        this.conn = conn;
        this.caches = new ArrayList();
        this.readOnly = readOnly;
        conn.setAutoCommit(false);
        conn.setReadOnly(readOnly);
        conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    }

    /**
     * Gets the connection associated with this transaction
     *
     * @return a <code>Connection</code>
     */
    public Connection getConnection()
    {
        return conn;
    }

    /**
     * Adds a cache to this transaction. The cache is flushed when this
     * transaction is rolled back.
     *
     * @param cache the cache to add
     */
    public void addCacheObject(CacheAbstractBase cache)
    {
        caches.add(cache);
    }

    /**
     * @see com.hp.gwlm.storage.dao.Transaction#commit()
     */
    public boolean commit()
    {
        try
        {
            if (readOnly == false)
            {
                conn.commit();
            }
            return true;
        }
        catch (SQLException e)
        {
            try
            {
                if (readOnly == false)
                {
                    conn.rollback();

                    Iterator iter = caches.iterator();

                    while (iter.hasNext())
                    {
                        ((CacheAbstractBase)iter.next()).flushCache();
                    }
                }
            }
            catch (SQLException ex)
            {
                Log.severe(MessageKey.STORAGE_ERROR_ROLLBACK, new Object[]{e});
            }
            return false;
        }
        finally
        {
            try
            {
                conn.close();
            }
            catch (SQLException ex)
            {
                Log.severe(MessageKey.STORAGE_ERROR_CLOSE, new Object[]{ex});
            }
        }
    }

    /**
     * @see com.hp.gwlm.storage.dao.Transaction#rollback()
     */
    public void rollback()
    {
        try
        {
            if (readOnly == false)
            {
                conn.rollback();

                Iterator iter = caches.iterator();

                while (iter.hasNext())
                {
                    ((CacheAbstractBase)iter.next()).flushCache();
                }
            }
        }
        catch (SQLException e)
        {
            Log.severe(MessageKey.STORAGE_ERROR_ROLLBACK, new Object[]{e});
        }
        finally
        {
            try
            {
                conn.close();
            }
            catch (SQLException ex)
            {
                Log.severe(MessageKey.STORAGE_ERROR_CLOSE, new Object[]{ex});
            }
        }
    }
}
