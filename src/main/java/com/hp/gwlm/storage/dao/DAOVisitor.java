package com.hp.gwlm.storage.dao;

public interface DAOVisitor {
    /**
     * Called to visit a DBServer.
     * 
     * @param dao -
     *            the DAO to visit
     * @throws DAOException
     *             if any error
     */
    public void visit(DAOAbstractBase dao) throws DAOException;
}
