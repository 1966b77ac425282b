/*
 * Defines the abstract entry point to the storage layer: a factory that is started and stopped,
 * opens transactions, and hands out one data access object per kind of stored entity. Each
 * accessor has two forms, one with no arguments and one bound to a given Transaction, so work on
 * several objects can share one transaction obtained from createTransaction. The static getFactory
 * turns a type code into a concrete factory, and FACTORY_PGSQL is the only code it accepts.
 */
package com.hp.gwlm.storage.dao;

import com.hp.gwlm.storage.dao.cache.CacheVisitor;
import com.hp.gwlm.storage.dao.pgsql.PgsqlFactory;

public abstract class DAOFactory {

    /**
     * Type code for getFactory; any other value is rejected there.
     */
    public static final int FACTORY_PGSQL = 1;

    public abstract boolean isRunning();

    public abstract void startup(boolean format, boolean createTables) throws DAOException;

    public abstract void shutdown(boolean forcedShutdown, boolean deleteData) throws DAOException;

    /**
     * The returned Transaction is what the transaction-taking accessors below expect, letting
     * their calls run within one unit of work.
     */
    public abstract Transaction createTransaction(boolean readOnly) throws DAOException;

    public abstract DAOVersion getVersion() throws DAOException;

    public abstract DAOVersion getVersion(Transaction transaction) throws DAOException;

    public abstract DAOAssociations getAssociations() throws DAOException;

    public abstract DAOAssociations getAssociations(Transaction transaction) throws DAOException;

    public abstract DAODataSample getDataSample() throws DAOException;

    public abstract DAODataSample getDataSample(Transaction transaction) throws DAOException;

    public abstract DAOWorkload getWorkload() throws DAOException;

    public abstract DAOWorkload getWorkload(Transaction transaction) throws DAOException;

    public abstract DAOWorkloadApp getWorkloadApp() throws DAOException;

    public abstract DAOWorkloadApp getWorkloadApp(Transaction transaction)
            throws DAOException;

    public abstract DAOWorkloadUser getWorkloadUser() throws DAOException;

    public abstract DAOWorkloadUser getWorkloadUser(Transaction transaction)
            throws DAOException;

    public abstract DAOWorkloadMember getWorkloadMember() throws DAOException;

    public abstract DAOWorkloadMember getWorkloadMember(Transaction transaction)
            throws DAOException;

    public abstract DAOWorkloadScript getWorkloadScript() throws DAOException;

    public abstract DAOWorkloadScript getWorkloadScript(Transaction transaction)
            throws DAOException;

    public abstract DAOApplication getApplication() throws DAOException;

    public abstract DAOApplication getApplication(Transaction transaction)
            throws DAOException;

    public abstract DAOPolicy getPolicy() throws DAOException;

    public abstract DAOPolicy getPolicy(Transaction transaction) throws DAOException;

    public abstract DAOPolicyCondition getPolicyCondition() throws DAOException;

    public abstract DAOPolicyCondition getPolicyCondition(Transaction transaction)
            throws DAOException;

    public abstract DAOContainer getContainer() throws DAOException;

    public abstract DAOContainer getContainer(Transaction transaction) throws DAOException;

    public abstract DAOResourceDomain getResourceDomain() throws DAOException;

    public abstract DAOResourceDomain getResourceDomain(Transaction transaction)
            throws DAOException;

    public abstract DAODataStore getDataStore() throws DAOException;

    public abstract void visit(DAOVisitor visitor) throws DAOException;

    /**
     * Which visit overload runs is chosen at compile time from the argument's declared type, so a
     * CacheVisitor reaches this form rather than the DAOVisitor one.
     */
    public abstract void visit(CacheVisitor visitor) throws DAOException;

    /**
     * For FACTORY_PGSQL this returns whatever PgsqlFactory.getInstance yields; for example
     * getFactory(2) throws IllegalArgumentException, which is unchecked and not a DAOException
     * despite the declared throws clause.
     */
    public static DAOFactory getFactory(int type) throws DAOException {
        switch (type) {
            case FACTORY_PGSQL:
                return PgsqlFactory.getInstance();
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
