/*
 * Wraps another DAOFactory and sends each DAO accessor, createTransaction and both visit overloads
 * through a Retryer. The Retryer starts the wrapped factory if it reports it is not running, then
 * runs the call. Each routed method builds an anonymous Command whose perform calls the same
 * method on the wrapped factory with the captured arguments. The caller then casts the returned
 * Object back to the declared type. isRunning, shutdown and startup go straight to the wrapped
 * factory with no running check. The only state is the wrapped factory, which every Command and
 * the Retryer read.
 */
package com.hp.gwlm.storage.utils;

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
import com.hp.gwlm.storage.dao.cache.CacheVisitor;

/** I am a DAOFactory.  Whenever I am called a upon to do anything I
 * will check to see that the target DAOFactory is running.  If I
 * notice that it is not running I will restart it then perform the
 * operation.
 */

public class FactoryRestarter extends DAOFactory
{

    /**
     * The wrapped factory. Every routed call ends here, and Retryer reads it to decide whether a
     * startup is needed first.
     */
    private DAOFactory factory;
    /**
     * One Retryer serves all methods. As an inner class it holds no state of its own and reaches
     * factory through this instance.
     */
    private Retryer retry;

    /** Create a FactoryRestarter to wrap factory.
     */
    public FactoryRestarter(DAOFactory factory)
    {
        this.factory = factory;
        this.retry = new Retryer();

    }

    public boolean isRunning()
    {
        return factory.isRunning();
    }

    public void shutdown(boolean userconn, boolean superconn)
        throws DAOException
    {
        // Passed through without the running check, so a shutdown request never causes a startup
        // first.
        factory.shutdown(userconn, superconn);
    }

    public void startup(boolean userconn, boolean superconn)
        throws DAOException
    {
        // Passed through directly, so callers choose both flags here. The automatic start inside
        // Retryer instead always passes userconn true and superconn false.
        factory.startup(userconn, superconn);
    }

    public Transaction createTransaction(final boolean readOnly)
        throws DAOException
    {
        // readOnly is final so the anonymous Command can capture it. The transaction is created
        // only after Retryer has made sure the factory is running.
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.createTransaction(readOnly);
            }
        };
        // The cast is checked only at run time; a null from the wrapped factory passes through it
        // unchanged.
        return (Transaction) retry.perform(cmd);
    }

    //
    // VDB accessor
    //

    public DAOVersion getVersion()
        throws DAOException
    {
        // Every accessor below follows this pattern: wrap the call, let Retryer ensure the factory
        // is running, then cast the result.
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getVersion();
            }
        };
        return (DAOVersion) retry.perform(cmd);
    }

    /**
     * The Transaction overloads capture trans and hand it on unchanged. The running check runs
     * before the wrapped factory ever sees the transaction.
     */
    public DAOVersion getVersion(final Transaction trans)
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getVersion(trans);
            }
        };
        return (DAOVersion) retry.perform(cmd);
    }

    //
    // DODB accessors
    //

    public DAOAssociations getAssociations()
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getAssociations();
            }
        };
        return (DAOAssociations) retry.perform(cmd);
    }

    public DAOAssociations getAssociations(final Transaction trans)
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getAssociations(trans);
            }
        };
        return (DAOAssociations) retry.perform(cmd);
    }

    public DAODataSample getDataSample()
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getDataSample();
            }
        };
        // A DAOException thrown by the wrapped getDataSample propagates out of Retryer unchanged;
        // nothing in this class catches it.
        return (DAODataSample) retry.perform(cmd);
    }

    public DAODataSample getDataSample(final Transaction trans)
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getDataSample(trans);
            }
        };
        return (DAODataSample) retry.perform(cmd);
    }

    //
    // WLM accessors
    //

    public DAOWorkload getWorkload()
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getWorkload();
            }
        };
        return (DAOWorkload) retry.perform(cmd);
    }

    public DAOWorkload getWorkload(final Transaction trans)
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                // A DAOException from startup inside Retryer also surfaces here, before
                // getWorkload on the wrapped factory is ever called.
                return factory.getWorkload(trans);
            }
        };
        return (DAOWorkload) retry.perform(cmd);
    }

    public DAOWorkloadApp getWorkloadApp()
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                // Each call builds a fresh Command object; none are cached or reused between
                // calls.
                return factory.getWorkloadApp();
            }
        };
        return (DAOWorkloadApp) retry.perform(cmd);
    }

    public DAOWorkloadApp getWorkloadApp(final Transaction trans)
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getWorkloadApp(trans);
            }
        };
        return (DAOWorkloadApp) retry.perform(cmd);
    }

    public DAOWorkloadUser getWorkloadUser()
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getWorkloadUser();
            }
        };
        return (DAOWorkloadUser) retry.perform(cmd);
    }

    public DAOWorkloadUser getWorkloadUser(final Transaction trans)
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getWorkloadUser(trans);
            }
        };
        return (DAOWorkloadUser) retry.perform(cmd);
    }

    public DAOWorkloadMember getWorkloadMember()
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getWorkloadMember();
            }
        };
        return (DAOWorkloadMember) retry.perform(cmd);
    }

    public DAOWorkloadMember getWorkloadMember(final Transaction trans)
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getWorkloadMember(trans);
            }
        };
        return (DAOWorkloadMember) retry.perform(cmd);
    }

    public DAOWorkloadScript getWorkloadScript()
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getWorkloadScript();
            }
        };
        return (DAOWorkloadScript) retry.perform(cmd);
    }

    public DAOWorkloadScript getWorkloadScript(final Transaction trans)
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getWorkloadScript(trans);
            }
        };
        return (DAOWorkloadScript) retry.perform(cmd);
    }

    //
    // RDS accessors
    //

    public DAOApplication getApplication()
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getApplication();
            }
        };
        // If the wrapped factory returned a different type, this cast would throw
        // ClassCastException at run time.
        return (DAOApplication) retry.perform(cmd);
    }

    public DAOApplication getApplication(final Transaction trans)
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getApplication(trans);
            }
        };
        return (DAOApplication) retry.perform(cmd);
    }

    public DAOPolicy getPolicy()
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getPolicy();
            }
        };
        return (DAOPolicy) retry.perform(cmd);
    }

    public DAOPolicy getPolicy(final Transaction trans)
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getPolicy(trans);
            }
        };
        return (DAOPolicy) retry.perform(cmd);
    }

    public DAOPolicyCondition getPolicyCondition()
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getPolicyCondition();
            }
        };
        return (DAOPolicyCondition) retry.perform(cmd);
    }

    public DAOPolicyCondition getPolicyCondition(final Transaction trans)
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getPolicyCondition(trans);
            }
        };
        return (DAOPolicyCondition) retry.perform(cmd);
    }

    public DAOContainer getContainer()
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getContainer();
            }
        };
        return (DAOContainer) retry.perform(cmd);
    }

    public DAOContainer getContainer(final Transaction trans)
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getContainer(trans);
            }
        };
        return (DAOContainer) retry.perform(cmd);
    }

    public DAOResourceDomain getResourceDomain()
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getResourceDomain();
            }
        };
        return (DAOResourceDomain) retry.perform(cmd);
    }

    public DAOResourceDomain getResourceDomain(final Transaction trans)
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                return factory.getResourceDomain(trans);
            }
        };
        return (DAOResourceDomain) retry.perform(cmd);
    }

    //
    // CMS accessor methods
    //

    public DAODataStore getDataStore()
        throws DAOException
    {
        final Command cmd = new Command()
        {
            public Object perform() throws DAOException
            {
                // getDataStore has no Transaction overload here, so it is the only accessor with a
                // single wrapped variant.
                return factory.getDataStore();
            }
        };
        return (DAODataStore) retry.perform(cmd);
    }

    //
    // Maintenance
    //

    public void visit(final DAOVisitor visitor)
        throws DAOException
    {
        // Visiting runs on the wrapped factory after the running check. The visitor parameter is
        // final so the Command can capture it.
        retry.perform(new Command()
                        {
                            public Object perform() throws DAOException
                            {
                                factory.visit(visitor);
                                // Command must return an Object, so the void visit returns null,
                                // and the outer visit discards the result.
                                return null;
                            }
                        });
    }

    /**
     * Overload for CacheVisitor, chosen by the argument's static type. Because visitor is declared
     * as CacheVisitor, the inner call also resolves to the wrapped factory's CacheVisitor
     * overload.
     */
    public void visit(final CacheVisitor visitor)
        throws DAOException
    {
        retry.perform(new Command()
                        {
                            public Object perform() throws DAOException
                            {
                                factory.visit(visitor);
                                return null;
                            }
                        });
    }

    /** A Command can {@link #perform()} any operation it wants.
     */
    private abstract class Command
    {
        /**
         * One operation to run once the factory is known to be running. The caller casts the
         * returned Object to the type it expects.
         */
        abstract Object perform() throws DAOException;
    }

    /** Starts the wrapped factory if it is not running, then runs the command.
     */
    private class Retryer
    {
        Object perform(Command command) throws DAOException
        {
            // The running check happens once per call and the command then runs once. A failure
            // from either startup or the command is thrown straight to the caller.
            if (!factory.isRunning())
                factory.startup(true, false);

            // The result is returned as is; Retryer does not inspect it.
            return command.perform();
        }
    }
}
