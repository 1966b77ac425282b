package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.GwlmOnOffProperty;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiMap;
import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.storage.dao.DAOAbstractBase;
import com.hp.gwlm.storage.dao.DAOApplication;
import com.hp.gwlm.storage.dao.DAOAssociations;
import com.hp.gwlm.storage.dao.DAOContainer;
import com.hp.gwlm.storage.dao.DAODataSample;
import com.hp.gwlm.storage.dao.DAODataStore;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOFactory;
import com.hp.gwlm.storage.dao.DAOPolicy;
import com.hp.gwlm.storage.dao.DAOPolicyCondition;
import com.hp.gwlm.storage.dao.DAOResourceDomain;
import com.hp.gwlm.storage.dao.DAOVersion;
import com.hp.gwlm.storage.dao.DAOVisitor;
import com.hp.gwlm.storage.dao.DAOWorkload;
import com.hp.gwlm.storage.dao.DAOWorkloadApp;
import com.hp.gwlm.storage.dao.DAOWorkloadMember;
import com.hp.gwlm.storage.dao.DAOWorkloadScript;
import com.hp.gwlm.storage.dao.DAOWorkloadUser;
import com.hp.gwlm.storage.dao.Transaction;
import com.hp.gwlm.storage.dao.cache.CacheAbstractBase;
import com.hp.gwlm.storage.dao.cache.CacheApplication;
import com.hp.gwlm.storage.dao.cache.CacheAssociations;
import com.hp.gwlm.storage.dao.cache.CacheContainer;
import com.hp.gwlm.storage.dao.cache.CachePolicy;
import com.hp.gwlm.storage.dao.cache.CachePolicyCondition;
import com.hp.gwlm.storage.dao.cache.CacheResourceDomain;
import com.hp.gwlm.storage.dao.cache.CacheVisitor;
import com.hp.gwlm.storage.dao.cache.CacheWorkload;
import com.hp.gwlm.storage.dao.cache.CacheWorkloadApp;
import com.hp.gwlm.storage.dao.cache.CacheWorkloadMember;
import com.hp.gwlm.storage.dao.cache.CacheWorkloadScript;
import com.hp.gwlm.storage.dao.cache.CacheWorkloadUser;
import com.hp.gwlm.storage.utils.PropertyManager;
import com.hp.gwlm.storage.utils.jdbc.ConnectionPool;
import com.hp.gwlm.util.ElapsedTimeLogger;
import com.hp.gwlm.util.NullObjectProxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * This class implements a Data Access Object factory that returns
 * instances of DAO implemented with a Postgresql database backend.
 * It additionally instantiates a number of cache objects.
 *
 */
public class PgsqlFactory extends DAOFactory
{
	/*
	 * Private data
	 */
	private static PgsqlFactory inst = null;
	/**
	 * This maps each DAO interface to its Pgsql class and, where one exists, its cache class. It
	 * is filled only in the constructor.
	 */
	private MultiMap classes        = null;
	private boolean isRunning       = false;
	
	private ConnectionPool gwlmPool = null;
	private ConnectionPool psqlPool = null;
	
	/*
	 * Number of connections in the CMS user pool and in the
	 * superuser pool.
	 */
	private static final int GWLM_POOL_SIZE =  4;
	/**
	 * The superuser pool holds a single connection, so only one superuser DAO can hold a
	 * connection at a time.
	 */
	private static final int PSQL_POOL_SIZE =  1;
	
    private static final GwlmOnOffProperty PERF_LOGGING_PROP =
        new GwlmOnOffProperty("CMS",
                              "com.hp.gwlm.storage.dao.pgsql.perf_logging",
                              false) { };


	
	/*
	 * Private initializer.  Add new elements to the multimap
	 * to support new data access objects or cache objects.  Each
	 * DAOXXX interface is mapped to its Pgsql implementation and,
	 * where one exists, its cache object.  The classes follow the
	 * naming convention:
	 *
	 * DAOXXX (interface)
	 * PgsqlXXX (implementation of DAOXXX with Postgresql backend)
	 * CacheXXX (implementation of CacheAbstractBase)
	 */
	private PgsqlFactory()
	{
		// The order inside each array matters: index 0 is the Pgsql implementation and index 1 is
		// the optional cache. create() and both visit() methods depend on this order. Interfaces
		// with only one entry are returned without a cache.
		classes = new MultiMap();
		// version
		classes.put(DAOVersion.class, new Object[] { PgsqlVersion.class });
		// data store
		classes.put(DAODataStore.class, new Object[] { PgsqlDataStore.class });
		// data sample
		classes.put(DAODataSample.class, new Object[] { PgsqlDataSample.class });
		// container
		classes.put(DAOContainer.class, new Object[] { PgsqlContainer.class,
													   CacheContainer.class });
		// application
		classes.put(DAOApplication.class, new Object[] { PgsqlApplication.class,
													     CacheApplication.class });
		// associations
		classes.put(DAOAssociations.class, new Object[] { PgsqlAssociations.class,
											              CacheAssociations.class });
		// resource domain
		classes.put(DAOResourceDomain.class, new Object[] { PgsqlResourceDomain.class,
															CacheResourceDomain.class });
		// policy
		classes.put(DAOPolicy.class, new Object[] { PgsqlPolicy.class,
													CachePolicy.class });
		// policy condition
		classes.put(DAOPolicyCondition.class, new Object[] { PgsqlPolicyCondition.class,
															 CachePolicyCondition.class });
		// workload
		classes.put(DAOWorkload.class, new Object[] { PgsqlWorkload.class,
												   CacheWorkload.class });
		// workload application
		classes.put(DAOWorkloadApp.class, new Object[] { PgsqlWorkloadApp.class,
												      CacheWorkloadApp.class });
		// workload user
		classes.put(DAOWorkloadUser.class, new Object[] { PgsqlWorkloadUser.class,
												       CacheWorkloadUser.class });
		// workload script
		classes.put(DAOWorkloadScript.class, new Object[] { PgsqlWorkloadScript.class,
		                                                    CacheWorkloadScript.class });
		// workload member
		classes.put(DAOWorkloadMember.class, new Object[] { PgsqlWorkloadMember.class,
													     CacheWorkloadMember.class });
	}
	
	
	/*
	 * Public interfaces
	 */
	
	/**
	 * PgsqlFactory is a singleton.  This method obtains a reference to
	 * an object of this type.  The PgsqlFactory instance will not create
	 * any database connection pools until its startup() method is called.
	 * 
	 * @return the PgsqlFactory instance.
	 * @throws DAOException if unable to obtain reference.
	 */
	public static PgsqlFactory getInstance() throws DAOException
	{
		// The single instance is created lazily on the first call. No database connection exists
		// until startup() is called on it.
		if (inst == null)
			inst = new PgsqlFactory();
		
		return inst;
	}
	
	/**
	 * This method returns true if the factory is in the
	 * running state, or false otherwise.  The startup() method
	 * places the factory into the running state.
	 * 
	 * @return true if running, false otherwise.
	 */
	@Override
	public boolean isRunning()
	{
		return isRunning;
	}
	
	/**
	 * This method starts up the data access object factory.  The connections
	 * to the database are created and made available after this method is called.
	 * 
	 * @param userconn this parameter can be one of {true, false} to instantiate or not
	 *                 the connection pool used for cms operations
	 * @param superconn this parameter can be one of {true, false} to instantiate or not
	 *                  the connection pool used to create data schema.
	 * @throws DAOException if the database driver or properties cannot be loaded,
	 *                      or the connection pools cannot be created.
	 */
	public void startup(boolean userconn, boolean superconn) throws DAOException
	{
		try
		{
			PropertyManager props = new PropertyManager();
			// Loading the driver class registers the JDBC driver before any pool opens
			// connections. If it is absent, the factory is never marked running.
			Class.forName(props.getDBDriver());
			// The factory is marked running before the pools exist. Each checked failure below
			// resets the flag, so a failed startup leaves it false.
			isRunning = true;
			
			if (userconn)
			{
				String url  = props.getDBURL(PropertyManager.DB_GWLM);
				String user = props.getDBUser(PropertyManager.DB_GWLM);
				String pass = props.getDBPass(PropertyManager.DB_GWLM);
				gwlmPool = new ConnectionPool( GWLM_POOL_SIZE, url, user, pass );
			}
			
			if (superconn)
			{
				String url  = props.getDBURL(PropertyManager.DB_PSQL);
				String user = props.getDBUser(PropertyManager.DB_PSQL);
				String pass = props.getDBPass(PropertyManager.DB_PSQL);
				psqlPool = new ConnectionPool( PSQL_POOL_SIZE, url, user, pass );
			}
		}
		catch (SQLException e)
		{
			isRunning = false;
			throw new DAOException(e.getMessage());
		}
		catch (PropertyException e)
		{
			isRunning = false;
			throw new DAOException(e.getMessage());
		}
		catch (ClassNotFoundException e)
		{
			isRunning = false;
			throw new DAOException(e.getMessage());
		}
		
	}
	
	/**
	 * This method shuts down the data access object factory.  The connections
	 * to the database are closed, and any cache objects are flushed.  The
	 * connection pools are nulled to allow the VM to garbage collect them.
	 * 
	 * The factory will not be available after this method is called.
	 * 
	 * @param userconn this parameter can be one of {true, false} to shutdown or not
	 *                 the administrative connection pool used for cms operations
	 * @param superconn this parameter can be one of {true, false} shutdown or not
	 *                  the superuser connection pool used to create data schema.
	 * @throws DAOException if unable to shutdown.
	 */
	@Override
	public void shutdown(boolean userconn, boolean superconn) throws DAOException
	{	
		try
		{
			// The running flag is cleared before the pools close, so isRunning() already reports
			// false while shutdown is in progress.
			isRunning = false;
			
			if (userconn && (gwlmPool != null) )
			{
				gwlmPool.shutdown();
				gwlmPool = null;
			}
			
			if (superconn && (psqlPool != null))
			{
				psqlPool.shutdown();
				psqlPool = null;
			}
			
			//
			// Flush cache elements after the pools have been shut down.
			//
			visit(new CacheVisitor()
			{
				// Each cache is built over a null-object DAO and no connection is taken. This is
				// why flushing still works after the pools above have been nulled, and it runs
				// even when neither pool flag is set.
				public void visit(CacheAbstractBase cache)
				{
					cache.flushCache();
				}
			});	
		}
		catch (SQLException e)
		{
			throw new DAOException(e.getMessage());
		}
	}
	
	/**
	 * createTransaction makes a transaction object available.
	 * Transaction objects provide methods for started, commiting,
	 * and rolling back explicitly.  
	 * 
	 * @return a new transaction object
	 * @throws DAOException if trasaction cannot be created
	 */
	@Override
	public Transaction createTransaction(boolean readOnly) throws DAOException
	{
		try
		{
			// This requires that startup() ran with userconn true. Each transaction holds its own
			// connection taken from the four-connection CMS pool.
			return new PgsqlTransaction( gwlmPool.getConnection(), readOnly);
		}
		catch (SQLException e)
		{
			throw new DAOException(e.getMessage());
		}
	}
	
	/*
	 * Methods to obtain data access objects from the factory.  Objects
	 * returned from this interface are wrapped with an instance of the
	 * corresponding Cache object, where one exists.
	 */
	@Override
	public DAOVersion getVersion() throws DAOException
	{
		return (DAOVersion)create(DAOVersion.class);
	}
	
	@Override
	public DAOVersion getVersion(Transaction trans) throws DAOException
	{
		return (DAOVersion)create(DAOVersion.class, trans);
	}
	
	@Override
	public DAOResourceDomain getResourceDomain() throws DAOException
	{
		return (DAOResourceDomain)create(DAOResourceDomain.class);
	}
	
	@Override
	public DAOResourceDomain getResourceDomain(Transaction trans) throws DAOException
	{
		return (DAOResourceDomain)create(DAOResourceDomain.class, trans);
	}
	
	@Override
	public DAOContainer getContainer() throws DAOException
	{
		return (DAOContainer)create(DAOContainer.class);
	}
	
	@Override
	public DAOContainer getContainer(Transaction trans) throws DAOException
	{
		return (DAOContainer)create(DAOContainer.class, trans);
	}
	
	@Override
	public DAOPolicy getPolicy() throws DAOException
	{
		return (DAOPolicy)create(DAOPolicy.class);
	}
	
	@Override
	public DAOPolicy getPolicy(Transaction trans) throws DAOException
	{
		return (DAOPolicy)create(DAOPolicy.class, trans);
	}


	
	@Override
	public DAOPolicyCondition getPolicyCondition() throws DAOException
	{
		return (DAOPolicyCondition)create(DAOPolicyCondition.class);
	}
	
	@Override
	public DAOPolicyCondition getPolicyCondition(Transaction trans) throws DAOException
	{
		return (DAOPolicyCondition)create(DAOPolicyCondition.class, trans);
	}


	
	@Override
	public DAOWorkload getWorkload() throws DAOException
	{
		return (DAOWorkload)create(DAOWorkload.class);
	}
	
	@Override
	public DAOWorkload getWorkload(Transaction trans) throws DAOException
	{
		return (DAOWorkload)create(DAOWorkload.class, trans);
	}

    @Override
    public DAOWorkloadApp getWorkloadApp() throws DAOException
    {
        return (DAOWorkloadApp)create(DAOWorkloadApp.class);
    }
    
    @Override
    public DAOWorkloadApp getWorkloadApp(Transaction trans) throws DAOException
    {
        return (DAOWorkloadApp)create(DAOWorkloadApp.class, trans);
    }
    
    @Override
    public DAOWorkloadUser getWorkloadUser() throws DAOException
    {
        return (DAOWorkloadUser)create(DAOWorkloadUser.class);
    }
    
    @Override
    public DAOWorkloadUser getWorkloadUser(Transaction trans) throws DAOException
    {
        return (DAOWorkloadUser)create(DAOWorkloadUser.class, trans);
    }
    
    @Override
    public DAOWorkloadMember getWorkloadMember() throws DAOException
    {
        return (DAOWorkloadMember)create(DAOWorkloadMember.class);
    }
    
    @Override
    public DAOWorkloadMember getWorkloadMember(Transaction trans) throws DAOException
    {
        return (DAOWorkloadMember)create(DAOWorkloadMember.class, trans);
    }

    @Override
    public DAOWorkloadScript getWorkloadScript() throws DAOException
    {
        return (DAOWorkloadScript) create(DAOWorkloadScript.class);
    }

    @Override
    public DAOWorkloadScript getWorkloadScript(Transaction trans) throws DAOException
    {
        return (DAOWorkloadScript) create(DAOWorkloadScript.class, trans);
    }

    
	
	@Override
	public DAOAssociations getAssociations() throws DAOException
	{
		return (DAOAssociations)create(DAOAssociations.class);
	}
	
	@Override
	public DAOAssociations getAssociations(Transaction trans) throws DAOException
	{
		return (DAOAssociations)create(DAOAssociations.class, trans);
	}
	

	@Override
	public DAOApplication getApplication() throws DAOException
	{
		return (DAOApplication)create(DAOApplication.class);
	}
	
	@Override
	public DAOApplication getApplication(Transaction trans) throws DAOException
	{
		return (DAOApplication)create(DAOApplication.class, trans);
	}
	
	@Override
	public DAODataSample getDataSample() throws DAOException
	{
		return (DAODataSample)create(DAODataSample.class);
	}
	
	@Override
	public DAODataSample getDataSample(Transaction trans) throws DAOException
	{
		return (DAODataSample)create(DAODataSample.class, trans);
	}
	
	/**
	 * getDataStore differs from other get methods in that it prefers the
	 * superuser connection pool, since the DAODataStore object allows
	 * tables to be dropped and created.  If the superuser pool is not
	 * available, the CMS connection pool is used instead.
	 * 
	 * NOTE that returning null is bad form; the prefered method would be to
	 * throw an exception and refactor all callers!
	 * 
	 * @return DAODataStore, or null if no connection pool is available
	 * @throws DAOException if unable to return reference.
	 */
	@Override
	public DAODataStore getDataStore() throws DAOException
	{
		try
		{
			// The superuser pool is preferred because the data store drops and creates tables. The
			// CMS pool is the fallback when startup() was called with superconn false.
			if (this.psqlPool != null)
			{
				Connection conn =  psqlPool.getConnection();
				return (DAODataStore)create(DAODataStore.class, conn);
			}
			else if (this.gwlmPool != null)
			{
				Connection conn =  gwlmPool.getConnection();
				return (DAODataStore)create(DAODataStore.class, conn);
			}
			else
			{
				// This is reached if startup() was never called or created neither pool, and also
				// after both pools have been shut down.
				return null;
			}
		}
		catch (SQLException e)
		{
			throw new DAOException(e.getMessage());
		}
	}
	
	/*
	 * visit method for DAOVisitor interface.  For each of the PgsqlXXX classes
	 * contained within this DAOFactory, the visitor's visit method is called
	 * with the created object passed as the argument.
	 * 
	 * An example of usage is to obtain the DDL for each of the Pgsql classes.
	 * 
	 * @param visitor
	 * @throws DAOException if visitor throws exception.
	 */
	@Override
	public void visit(DAOVisitor visitor) throws DAOException
	{
		try
		{
			Iterator iter = classes.keySet().iterator();
			while (iter.hasNext())
			{
				Class inter = (Class)iter.next();
				// Every registered interface is visited, including those without a cache. Only the
				// implementation at index 0 is built, and each one takes a new connection from the
				// CMS pool, so that pool must be started.
				if (classes.get(inter).size() > 0)
				{
					Class clazz = (Class)classes.get(inter).get(0);
					Constructor ctor = clazz.getConstructor( Connection.class );
					DAOAbstractBase dao = (DAOAbstractBase)ctor.newInstance( gwlmPool.getConnection() );
					visitor.visit(dao);
				}
			}
		}
		catch (SQLException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (InstantiationException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (InvocationTargetException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (NoSuchMethodException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			throw new DAOException(e.getMessage());
		}
	}

	@Override
	public void visit(CacheVisitor visitor) throws DAOException
	{
		try
		{
			Iterator iter = classes.keySet().iterator();
			while (iter.hasNext())
			{
				Class inter = (Class)iter.next();
				// Only interfaces registered with both an implementation and a cache are visited.
				// Version, data store and data sample are skipped.
				if (classes.get(inter).size() == 2)
				{
					Class clazz = (Class)classes.get(inter).get(1);
					
					// The DAO part of the cache is not needed in this
					// circumstance, so a null object is passed.
					DAOAbstractBase daoAB = (DAOAbstractBase)NullObjectProxy.create(inter);
					// The cache constructor must take the interface type as its single parameter.
					// This is the same lookup create() uses.
					Constructor ctor = clazz.getConstructor(inter);
					CacheAbstractBase cache = (CacheAbstractBase)ctor.newInstance(daoAB);
					visitor.visit(cache);
				}
			}
		}
		catch (InstantiationException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (InvocationTargetException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (NoSuchMethodException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			throw new DAOException(e.getMessage());
		}		
	}

	/*
	 * Private helper methods.
	 */
	
	/*
	 * This method by default uses the gwlmPool, it should normally
	 * be the pool used for CMS transactions.
	 */
	private Object create(Class inter) throws DAOException
	{
		try
		{
			// All DAOs obtained without a transaction use the CMS pool. getDataStore is the one
			// caller that supplies a superuser connection instead.
			return create(inter, gwlmPool.getConnection());
		}
		catch (SQLException e)
		{
			throw new DAOException(e.getMessage());
		}
	}
	
	private Object create(Class inter, Connection conn) throws DAOException
	{
		DAOAbstractBase dao = null;
		try 
		{
			Iterator iter = classes.get(inter).iterator();
			// The first class registered for an interface is always the Pgsql implementation. A
			// second class, if present, is the cache that decorates it.
			Class clazz = (Class)iter.next();
			
			// getConstructor finds only a public constructor whose single parameter is exactly
			// Connection. A Pgsql class without one fails here with a DAOException.
			Constructor ctor = clazz.getConstructor( Connection.class );
			dao = (DAOAbstractBase)ctor.newInstance(conn);

			// The timing wrapper goes around the bare Pgsql object before the cache wraps it.
			// Calls answered from the cache are therefore never timed; only calls that reach the
			// database are.
			if (perfLoggingEnabled(inter)) {
                dao = wrapWithPerfLogger(inter, dao);
            }

			if (iter.hasNext())
			{
				clazz = (Class)iter.next();
				// The cache constructor is looked up by the interface type, not the concrete Pgsql
				// class. This lets it accept either the plain DAO or the timing wrapper, which
				// only implements the interface.
				ctor = clazz.getConstructor(inter);
				dao = (DAOAbstractBase)ctor.newInstance(dao);
			}
			
			return dao;
		}
		catch (NoSuchMethodException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (InvocationTargetException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (InstantiationException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			throw new DAOException(e.getMessage());
		}
	}
	
	private Object create(Class inter, Transaction trans) throws DAOException
	{
		DAOAbstractBase dao = null;
		PgsqlTransaction ptran = null;
	
		// A null transaction also fails this test, so it yields STORAGE_TRANS_ERROR and not a
		// NullPointerException.
		if (trans instanceof PgsqlTransaction == false)
			throw new DAOException(MessageKey.STORAGE_TRANS_ERROR);
		
		try 
		{
			Iterator iter = classes.get(inter).iterator();
			Class clazz = (Class)iter.next();
			
			ptran = (PgsqlTransaction)trans;
			// Here the DAO is built from the transaction rather than from a pool connection, so
			// all of its work joins that transaction.
			Constructor ctor = clazz.getConstructor( PgsqlTransaction.class );
			dao = (DAOAbstractBase)ctor.newInstance(ptran);
			
			if (perfLoggingEnabled(inter)) {
                dao = wrapWithPerfLogger(inter, dao);
            }

			if (iter.hasNext())
			{
				clazz = (Class)iter.next();
				ctor = clazz.getConstructor(inter);
				dao = (DAOAbstractBase)ctor.newInstance(dao);
			}
			
			return dao;
		}
		catch (NoSuchMethodException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (InvocationTargetException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (InstantiationException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			throw new DAOException(e.getMessage());
		}
	}

    private static boolean perfLoggingEnabled(Class inter) {
         // The interface argument is not consulted: one property switches timing on or off for
         // every DAO type at once. It is read on each create() call.
         return PERF_LOGGING_PROP.getValue();
    }

    private static DAOAbstractBase wrapWithPerfLogger(Class interfaceClass, DAOAbstractBase delegate) {

        // The cast requires the returned timing object to be a DAOAbstractBase. Its result must
        // also implement interfaceClass so the cache constructor that takes the interface accepts
        // it.
        Object objectWithTimer = ElapsedTimeLogger.create(interfaceClass, delegate);
        return (DAOAbstractBase)objectWithTimer;
    }
	
}
