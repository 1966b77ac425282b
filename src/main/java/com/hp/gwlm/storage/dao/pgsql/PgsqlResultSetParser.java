package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.GwlmException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

abstract class PgsqlResultSetParser
{
    protected Collection results;

    /**
     * @param rset a <code>ResultSet</code>
     * @exception SQLException if an error occurs
     * @exception GwlmException if an error occurs
     */
    abstract void parse(ResultSet rset)
        throws SQLException, GwlmException;

    Collection getResults()
    {
        return results;
    }
}
