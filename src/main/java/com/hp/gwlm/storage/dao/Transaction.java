package com.hp.gwlm.storage.dao;

public interface Transaction {

    /**
     * Commits all database operations for this transaction.
     * The allocated resources are released.
     */
    public void commit();

    /**
     * Roll-backs the current transaction.
     * The allocated resources are released.
     */
    public void rollback();

}
