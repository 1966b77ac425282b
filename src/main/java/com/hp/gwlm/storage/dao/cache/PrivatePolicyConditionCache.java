/*
 * Builds a policy-condition cache preloaded from the given entries and marked valid, backed by an
 * object from NullObjectProxy.create for the DAO interface rather than a real DAO. It uses its own
 * DataObjectCache, built from the entry count, and separate statistics.
 */
package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.storage.dao.DAOPolicyCondition;
import com.hp.gwlm.storage.utils.DBPolicyConditions;
import com.hp.gwlm.storage.utils.DataObjectCache;
import com.hp.gwlm.util.NullObjectProxy;

public class PrivatePolicyConditionCache extends CachePolicyCondition {

   /**
    * Loaded on first construction and reused afterwards.
    */
   static Class daoPolicyConditionClass;

   public PrivatePolicyConditionCache(DBPolicyConditions[] init) {
           super((DAOPolicyCondition)NullObjectProxy.create(
				daoPolicyConditionClass != null ? daoPolicyConditionClass :
				(daoPolicyConditionClass = classForName("com.hp.gwlm.storage.dao.DAOPolicyCondition"))
			 ),
                         new DataObjectCache(init.length),
			 new CacheStatistics("Private Cache")
		);
           synchronized (cache) {
                for (int i = 0; i < init.length; i++) {
                   encache(init[i]);
                }
           }

           cache.setValid();
   }

	/**
	 * A missing class surfaces as a NoClassDefFoundError that carries the original exception as
	 * its cause.
	 */
	private static Class classForName (String s) {
		try { return Class.forName(s); }
		catch (java.lang.ClassNotFoundException e) { throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);}
	}
		

}
