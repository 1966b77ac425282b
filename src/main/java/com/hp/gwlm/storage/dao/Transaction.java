package com.hp.gwlm.storage.dao;

public interface Transaction {

    /**
     * Commits all database operations for this transaction.
     * The allocated resources are released.
     *
     * @return false if the database did not commit; the operations are
     *      then rolled back
     */
    public boolean commit();

    /**
     * Roll-backs the current transaction.
     * The allocated resources are released.
     */
    public void rollback();

}
