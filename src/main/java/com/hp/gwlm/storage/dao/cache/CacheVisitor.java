/*
 * Callback that receives a cache object; a visit may throw DAOException.
 */
package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.storage.dao.DAOException;

public interface CacheVisitor {
    void visit(CacheAbstractBase cache) throws DAOException;
}
