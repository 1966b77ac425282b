/*
 * Base for PostgreSQL DAOs. It holds a JDBC connection and parallel arrays of create, destroy,
 * exists and clear SQL, and runs each statement by index only when the exists query at the same
 * index says it applies. An exists probe succeeds when its query runs and fails on any
 * SQLException. Subclasses also get helpers that read longs, timestamps, date ranges and resource
 * pairs from result sets, that round doubles to four places, and that run a templated query over
 * batches of ids, feeding every row to a parser.
 */
package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.storage.dao.DAOAbstractBase;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.utils.DBUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class PgsqlAbstractBase implements DAOAbstractBase
{
    /* database connection -- provided to the constructor below */
    protected Connection conn;
    
    /* instance data -- used by: create(), destroy(), clear() and exists() */
    private String[] sqlCreateArr;
    /**
     * Entry i is the probe for entry i of the create, destroy and clear arrays. It needs at least
     * as many entries as any of them, because exists(i) indexes it directly and catches only
     * SQLException.
     */
    private String[] sqlExistArr;
    private String[] sqlDestroyArr;
	private String[] sqlClearArr;
	
	/* values beyond this magnitude are clamped before rounding */
    static final double SQL_MAX_VALUE = 1.0E307d;

    /**
     * Each non-null string becomes a one-element array. A null leaves its array null, which turns
     * that operation into a no-op, and a null exists query makes every create statement run and
     * every destroy or clear be skipped.
     */
    public PgsqlAbstractBase(
        Connection conn,
        String sqlCreate,
        String sqlDestroy,
        String sqlExist,
		String sqlClear)
    {
        /* set instance data */
        this.conn = conn;
        
        /* allocate object array if necessary */
        if (sqlCreate != null)
            sqlCreateArr = new String[] { sqlCreate };
        if (sqlDestroy != null)
            sqlDestroyArr = new String[] { sqlDestroy };
        if (sqlExist != null)
            sqlExistArr = new String[] { sqlExist };
		if (sqlClear != null)
	    	sqlClearArr = new String[] { sqlClear };
    }

    /**
     * The arrays are stored as given. Null elements are skipped by create, destroy and clear.
     */
    public PgsqlAbstractBase(
        Connection conn,
        String[] createArr,
        String[] destroyArr,
        String[] existArr,
		String[] clearArr)
    {
        /* set instance data */
        this.conn          = conn;
        this.sqlCreateArr  = createArr;
        this.sqlDestroyArr = destroyArr;
        this.sqlExistArr   = existArr;
		this.sqlClearArr   = clearArr;
    }

    // ---------------------------------------------------------------- create

    /**
     * Method creates objects required by implementation
     */
    public void create() throws DAOException
    {
        if (sqlCreateArr != null)
        {
            for (int i = 0; i < sqlCreateArr.length; i++)
            {
                try
                {
                    // Objects whose probe succeeds are left alone, so calling create twice does
                    // not recreate them.
                    if (exists(i) || (sqlCreateArr[i] == null))
                        continue;
                    Statement stmt = conn.createStatement();
                    stmt.executeUpdate(sqlCreateArr[i]);
                    stmt.close();
                } 
                catch (SQLException s)
                {
                    // Only the SQL message is carried into the DAOException, and statements after
                    // index i are not attempted.
                    throw new DAOException(s.getMessage());
                }
            }
        }
    }

    // --------------------------------------------------------------- destroy

    /**
     * Method destroys objects required by implementation
     */
    public void destroy() throws DAOException
    {
        if (sqlDestroyArr != null)
        {
            for (int i = 0; i < sqlDestroyArr.length; i++)
            {
                try
                {
                    // The reverse of create: destroy runs only where the probe shows the object is
                    // present.
                    if (!exists(i) || (sqlDestroyArr[i] == null))
                        continue;
                    Statement stmt = conn.createStatement();
                    stmt.executeUpdate(sqlDestroyArr[i]);
                    stmt.close();
                } 
               catch (SQLException s)
                {
                    throw new DAOException(s.getMessage());
                }
            }
        }
    }

    // ----------------------------------------------------------------- clear
	
    public void clear() throws DAOException
    {
		if (sqlClearArr != null)
		{
            for (int i = 0; i < sqlClearArr.length; i++)
            {
				/* skip clearing if the relation does not exist */
				try
				{
                    if (!exists(i) || (sqlClearArr[i] == null))
                        continue;
					Statement stmt = this.conn.createStatement();
					// Uses execute rather than executeUpdate, so a clear statement may also be one
					// that returns rows.
					stmt.execute(sqlClearArr[i]);
					stmt.close();
				}
				catch (SQLException s)
				{
					throw new DAOException(s.getMessage());
				}
		
			}		
		}
    }
   
    // ---------------------------------------------------------------- exists
    
    /**
     * Method determines if schema is already created
     */
    public boolean exists()
    {
        if (sqlExistArr != null)
        {
            try
            {
                Statement stmt = conn.createStatement();
                // Only the first probe is used, so this answers for the whole schema only when
                // entry 0 stands for it.
                stmt.executeQuery(sqlExistArr[0]);
                stmt.close();
                return true;
            } 
            catch (SQLException s)
            {}
        }
        return false;
    }

    // ---------------------------------------------------------------- exists

    /**
     * Method determines if table (indexed) is already created
     */
    public boolean exists(int index)
    {
        if (sqlExistArr != null)
        {
            try
            {
                Statement stmt = conn.createStatement();
                // Any SQLException, such as a missing relation, counts as not existing.
                stmt.executeQuery(sqlExistArr[index]);
                stmt.close();
                return true;
            } 
            catch (SQLException s)
            {}
        }
        return false;
    }

    // ----------------------------------------------------------------- close

    /**
     * Method closes database connection required method by Storage
     */
    public void close() throws DAOException
    {
        try
        {
            // Closes the connection shared by every method here, so the object cannot run SQL
            // afterwards.
            conn.close();
        } 
        catch (SQLException s)
        {
            throw new DAOException(s.getMessage());
        }
    }
    
	/* These two interface methods are not implemented for this storage type. */
    public void upgrade1dot0to2dot0() throws DAOException
    {

    }
    
    public void upgrade2dot0to3dot0() throws DAOException
    {

    }
	
    protected long[] executeQueryLong(PreparedStatement stmt)
    	throws SQLException
    {
    	List rval = new ArrayList();
		ResultSet rset = stmt.executeQuery();
    	
    	try
    	{
			while (rset.next())
			{
	    		// Reads column 1 of each row. Under JDBC, a SQL NULL reads as 0.
	    		rval.add(new Long(rset.getLong(1)));
			}    		
    	}
		finally 
		{
			rset.close();
			// Closes the caller's statement as well, so a statement passed in cannot be run again.
			stmt.close();	
		}
    	    		    	    	
		return DBUtils.createArrayLong(rval);
    }
    
    protected double round(double value)
    {
        // Clamps magnitudes above the limit, infinities included. For example, 2.5E308 becomes
        // 1.0E307 and negative infinity becomes -1.0E307. NaN fails this test and is set to 0
        // below. Without these branches the BigDecimal constructor would throw for NaN or
        // infinity.
        if (value != 0.0d && Math.abs(value) > SQL_MAX_VALUE)
        {
            if (value > 0.0d)
                value = SQL_MAX_VALUE;
            else
                value = -SQL_MAX_VALUE;
        }
        else if (Double.isNaN(value))
        {
            value = 0.0d;
        }
        BigDecimal v = new BigDecimal(value);
        // Rounds to four decimals, so 1.23456 gives 1.2346. Ties are judged on the exact binary
        // value of the double, so a decimal that ends in 5 may round either way.
        v = v.setScale(4, BigDecimal.ROUND_HALF_UP);
        return v.doubleValue();
    }
    
    protected long createTime(ResultSet rs, int col)
    	throws SQLException
    {
    	// A NULL column makes getTimestamp return null, and the call then throws
    	// NullPointerException.
    	return rs.getTimestamp(col).getTime();
    }
    
    protected DateRange createDR(ResultSet rs, int col1, int col2)
    	throws SQLException
    {
    	DateRange rval = null;   
    	Date      start = new Date(rs.getTimestamp(col1).getTime());
    	Date      stop  = new Date(rs.getTimestamp(col2).getTime());
    	    	
    	try
    	{
    		// DateRange rejects this pair with IllegalArgumentException, and the range then gets
    		// the fallback end computed below.
    		rval = new DateRange(start, stop);
    	}
		catch (IllegalArgumentException iae)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(start);
			// Adds an hour and then zeroes the minutes, keeping the seconds. A start of 10:25:30
			// gives an end of 11:00:30. A second rejection would propagate to the caller.
			cal.add(Calendar.HOUR, 1);
			cal.set(Calendar.MINUTE, 0);
			rval = new DateRange(start, cal.getTime());
		}

		return rval;
    }
    
    protected BasicResource createBR(ResultSet rs, int col1, int col2)
    	throws SQLException
    {
    	// Both values are read as doubles by column position, and a SQL NULL gives 0.
    	return new BasicResource(
					rs.getDouble(col1), 
					rs.getDouble(col2)
				);	
    }
    
    protected BasicResource createBR(ResultSet rs, String col1, String col2)
    	throws SQLException
    {
    	// The same as the positional version, but looks the columns up by label.
    	return new BasicResource(
					rs.getDouble(col1), 
					rs.getDouble(col2)
				);	
    }
    
    protected Collection executeBulkQuery(
    		String sqlTemplate, long[] ids, long time, PgsqlResultSetParser parser
    	) throws DAOException, GwlmException
    {
    	try
    	{
			// The factory splits the template and ids into one or more query strings. Every one
			// must take the timestamp as parameter 1.
			Collection     queries   = PgsqlQueryFactory.create(sqlTemplate, ids);
			Iterator       queryIter = queries.iterator();
	    	    	
			while (queryIter.hasNext())
			{
				ResultSet         rset = null;
				PreparedStatement stmt = null; 
				
				try
				{
					String query = (String)queryIter.next();
		    		stmt  = conn.prepareStatement(query);
		    		
			    	// The same epoch-millisecond time is bound to every generated query.
			    	stmt.setTimestamp(1, new Timestamp(time));
					rset = stmt.executeQuery();
			    	
					while (rset.next()) parser.parse(rset);		
				}
				finally
				{
					try
					{
						if (rset != null) rset.close();
						if (stmt != null) stmt.close();
					}
					catch (SQLException e) {}
				}
			}
			
			return parser.getResults();
    	}
		catch (SQLException ex) {throw new DAOException(ex.getMessage());}
    }
}
