/*
 * Stores Application records in PostgreSQL as one row per alternate name in gwlm_config_app, under
 * an id taken from the gwlm_appid_seq sequence; an application with no alternate names gets a
 * single row whose altname is the empty string. The four SQL arrays are handed to the base class,
 * which uses them to create, drop, check and clear the sequence and the table. store writes all
 * rows for one id in a batch, find and findAll read rows back and fold consecutive rows sharing an
 * id into one Application through create, and truncate deletes rows by id. Every statement runs on
 * the connection given to the constructor.
 */
package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.dao.DAOApplication;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.DBApplication;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PgsqlApplication extends PgsqlAbstractBase
    implements DAOApplication
{
	// --------------------------------------------------------------- /Fields
    private static final int FIELD_APPID     = 1;
    private static final int FIELD_PATH      = 2;
    private static final int FIELD_ALT_NAME  = 3;
    
    private static final String SQL_CREATE_SEQ =
        "CREATE SEQUENCE gwlm_appid_seq;\t\t\t";

    private static final String SQL_DESTROY_SEQ =
    	"DROP SEQUENCE gwlm_appid_seq;\t\t\t\t";
    		
    /**
     * With the two-argument setval the value 1 counts as already used, so the next nextval after a
     * clear returns 2.
     */
    private static final String SQL_CLEAR_SEQ =
    	"SELECT SETVAL('gwlm_appid_seq', 1);                    ";

    private static final String SQL_EXIST_SEQ =
    	"SELECT * FROM gwlm_appid_seq LIMIT 0;\t\t\t";

    private static final String SQL_NEXTVAL_SEQ =
    	"SELECT nextval('gwlm_appid_seq');\t\t\t";
    	
    private static final String SQL_CREATE_TABLE =
        "CREATE TABLE gwlm_config_app (                             appid \t\tBIGINT\t\t\tNOT NULL,     path\t\tTEXT                    NOT NULL,     altname\t\tTEXT\t\t\tNOT NULL,         PRIMARY KEY (appid, path, altname));";
    	
    private static final String SQL_DESTROY_TABLE =
    	"DROP TABLE gwlm_config_app;                             ";
    		
    private static final String SQL_CLEAR_TABLE =
    	"DELETE FROM gwlm_config_app;                             ";

    private static final String SQL_DELETE_ROWS =
        "DELETE FROM gwlm_config_app                              WHERE appid IN (?);\t\t\t\t\t  ";

    private static final String SQL_EXIST_TABLE =
    	"SELECT * FROM gwlm_config_app LIMIT 0;\t\t\t    ";
    	
    private static final String SQL_INSERT_TABLE =
        "INSERT INTO gwlm_config_app VALUES (?, ?, ?);              ";

    /**
     * Ordering by appid is required because create groups only consecutive rows that share an id.
     */
    private static final String SQL_QUERY_ALL =
        "SELECT * FROM gwlm_config_app ORDER BY appid ASC;";
    	
    private static final String SQL_QUERY_APPID =
        "SELECT * FROM gwlm_config_app WHERE appid = ?;";
    	
    private static final String[] CREATE_ARRAY =
    	{
    	SQL_CREATE_SEQ,
    	SQL_CREATE_TABLE
    	};
	
    private static final String[] DESTROY_ARRAY =
    	{
    	SQL_DESTROY_SEQ,
    	SQL_DESTROY_TABLE
	    };
	    
    private static final String[] EXIST_ARRAY =
    	{
    	SQL_EXIST_SEQ,		
    	SQL_EXIST_TABLE		
    	};
	
	private static final String[] CLEAR_ARRAY =
		{
		SQL_CLEAR_SEQ,		
		SQL_CLEAR_TABLE		
		};

    /*
     * Constructor -- establish connection to database
     */
    public PgsqlApplication(PgsqlTransaction trans)
    {
        // Uses the transaction's connection, so statements from this object share that
        // transaction.
        this(trans.getConnection());
    }
    
    public PgsqlApplication(Connection conn)
    {
        super(conn, CREATE_ARRAY, DESTROY_ARRAY, EXIST_ARRAY, CLEAR_ARRAY);
    }
     
    public long store(Application app) throws DAOException 
    {
        // getNextAppID returns -1 when nextval yields no row, which the assertion in the
        // two-argument store rejects when assertions are enabled.
        return store(app, getNextAppID());
    }
    
    /**  Save an application to the datastore.
     *   
     * @param app Application to store
     * @throws DAOException If there is a database error
     * @return Assigned application id
     * 
     */
    public long store(Application app, long appID)
        throws DAOException 
    {
        String   path    = app.getPath();
        String[] altNames = app.getAltNames();
		String   altName    = null;
		int      altNameIndex    = 0;
        
        assert (path != null && altNames != null);
        assert (appID != -1L);

 		// The first alternate name is taken out ahead of the loop so the first row can carry ""
 		// when there are none; for altNames {"a","b"} the batch holds (id,path,"a") and
 		// (id,path,"b"), and for an empty array it holds only (id,path,"").
 		if (altNameIndex < altNames.length)
 		{
			altName = altNames[altNameIndex];
			++altNameIndex;
 		}
	
        /* Prepare statement to insert application */
        try
	    {
            PreparedStatement stmt =
                this.conn.prepareStatement(SQL_INSERT_TABLE);

            stmt.setLong(FIELD_APPID, appID);
            stmt.setString(FIELD_PATH, path);

            if (altName == null)
                stmt.setString(FIELD_ALT_NAME, "");
            else
            {
				// A stored empty altname would be read back by create as the no-alternate-names
				// marker and dropped.
				assert (!altName.equals(""));
                stmt.setString(FIELD_ALT_NAME, altName);
            }
	
			stmt.addBatch();
			
			while (altNameIndex < altNames.length)
			{
            	stmt.setLong(FIELD_APPID, appID);
            	stmt.setString(FIELD_PATH, path);
            	stmt.setString(FIELD_ALT_NAME, altNames[altNameIndex]);
		    	stmt.addBatch();
		    	++altNameIndex;
			}
    	
			stmt.executeBatch();
			stmt.close();
    	} 
    	catch (SQLException s)
		{
		    throw new DAOException(s.getMessage());
		}
    	
        return appID;
    }

    public Application find(long appID)
        throws DAOException 
    {
        PreparedStatement stmt = null;
        try
        {
            stmt =
                this.conn.prepareStatement(SQL_QUERY_APPID);

            stmt.setLong(FIELD_APPID, appID);
            ResultSet rset = stmt.executeQuery();
            // The cursor must sit on a row before create, whose do-while reads the current row
            // first. Because the query selects one appid, create never reaches its previous()
            // call, so the default result set type is enough here.
            rset.next();
			Application app;

            if ((app = create(rset)) == null)
	        	throw new DAOException(MessageKey.STORAGE_NO_APPID,
	    				               new Object[] { new Long(appID) });
            
            return app;
        } 
        catch (SQLException s)
        {
            throw new DAOException(s.getMessage());
        }
		catch (GwlmException ge)
		{
			throw new DAOException(MessageKey.STORAGE_APP_ERROR);
		}
		finally
		{
			try { if (stmt != null) stmt.close(); } catch (SQLException e) {}
		}
    }

    public Cacheable[] findAll()
        throws DAOException
    {
        PreparedStatement stmt = null;
        try
        {
			List           rval;
			ResultSet         rset;

			rval = new ArrayList();
            // A scrollable result set is needed because create calls previous() to step back once
            // it has read the first row of the next id.
            stmt = this.conn.prepareStatement(SQL_QUERY_ALL,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rset = stmt.executeQuery();
    	    
			while (rset.next())
			{
	    		// The id is read before create moves the cursor; create leaves the cursor on the
	    		// group's last row, so the loop's next() lands on the next id. Rows with ids 5, 5,
	    		// 7 give two entries, one for 5 with both rows' names and one for 7.
	    		rval.add(new DBApplication(rset.getLong(1), create(rset)));
			}
			
			return (DBApplication.toArray(rval));
        }
        catch (SQLException s)
        {
            throw new DAOException(s.getMessage());
        }
		catch (GwlmException ge)
		{
            throw new DAOException(ge.getMessage());
        }
		finally
		{
			try { if (stmt != null) stmt.close(); } catch (SQLException e) {}
		}
    }

	public void truncate(Date time)
		throws DAOException
	{
	}

	public void truncate(long[] appIDs)
		throws DAOException
	{
        // An empty id list returns without touching the database.
        if (appIDs.length == 0) return;
		        
        try
		{
	        // Each string that PgsqlQueryFactory returns is prepared and run as it stands, with no
	        // parameters bound here.
	        Collection     queries   = PgsqlQueryFactory.create(SQL_DELETE_ROWS, appIDs);
	        Iterator       queryIter = queries.iterator();
	        	
	        while (queryIter.hasNext())
	        {
	            PreparedStatement stmt = null; 
	            
	            try
	            {
	        		String query = (String)queryIter.next();
		    		
	    		    stmt  = this.conn.prepareStatement(query);
		    		stmt.executeUpdate();
	            }
	            finally
	            {
	                try 
	                {
	                    // The statement is closed even when executeUpdate throws; that
	                    // SQLException then reaches the outer catch and becomes a DAOException.
	                    if (stmt != null) stmt.close();
	                } 
	                catch (SQLException e) {}
	            }
	        }
        }
       catch (SQLException ex) {throw new DAOException(ex.getMessage());}
	}
	
	private long getNextAppID()
		throws DAOException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = this.conn.prepareStatement(SQL_NEXTVAL_SEQ);
			ResultSet         rs   = stmt.executeQuery();

			return (!rs.next()) ? -1L : rs.getLong(1);
		}
		catch (SQLException s)
		{
		    throw new DAOException(s.getMessage());
		}
		finally
		{
			try { if (stmt != null) stmt.close(); } catch (SQLException e) {}
		}
	}
	
	/* reads all rows of one application id, leaving the cursor on its last row */
	private Application create(ResultSet rset)
		throws SQLException, GwlmException
	{
		// -1 marks that no row of the group has been read yet, so a row whose appid is itself -1
		// would be taken as a new group's first row.
		long    id   = -1;
		List alts = new ArrayList();
		String  path = null;
		String  alt  = null;
		Application app  = null;
		
		do
		{			
			if (id != -1)
			{
				if (rset.getLong(FIELD_APPID) != id)
				{
					// Stepping back leaves the cursor on the last row of the current group, which
					// the caller's next() relies on to reach the following group.
					rset.previous();
					break;
				}
			}
			else
			{
				id = rset.getLong(FIELD_APPID);
				path = rset.getString(FIELD_PATH);
			}
				
			alt = rset.getString(FIELD_ALT_NAME);
			
			// Empty altname rows stand for an application without alternate names and add nothing
			// to the list.
			if (!alt.equals("")) alts.add(alt);
		}
		while (rset.next());
		
		// app stays null only when the first row's path is null, which find reports as an unknown
		// id.
		if (path != null) app = new Application(path, (String[]) alts.toArray(new String[alts.size()]));
			
		return app;
	}
	
}
