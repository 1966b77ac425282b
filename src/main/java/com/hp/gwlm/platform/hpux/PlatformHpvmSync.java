package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.platform.PlatformHpvmInf;
import com.hp.gwlm.platform.PlatformSession;

/**
 * PlatformHpvm abstacts HPVM specific API calls by implementing the Interface PlatformHpvmInf.
 * PlatformHpvmSync is Synchronized
 *
 */
public class PlatformHpvmSync {
	private static PlatformHpvmInf instance;

	// one lock for every wrapper, so that all HPVM calls are serialized
	private static final Object lock = new Object();

	// cached PlatformHpvmInf class
	static Class hpvmInfClass = null;

	public synchronized static PlatformHpvmInf getInstance() {
		if (instance == null) {
			// The cached proxy and every session proxy share the one lock, so no two HPVM calls
			// run at once through these proxies.
			instance = (PlatformHpvmInf) MutexWrapper.create(
					(hpvmInfClass == null) ? (hpvmInfClass = classForName("com.hp.gwlm.platform.PlatformHpvmInf")) : hpvmInfClass, 
					PlatformHpvm.getInstance(), lock);
		}
		return instance;
	}

	public synchronized static PlatformHpvmInf getInstance(PlatformSession s) {
		if (s == null) {
			return getInstance();
		}
		// A session proxy is new on every call and is not cached.
		return (PlatformHpvmInf) MutexWrapper.create(
				(hpvmInfClass == null) ? (hpvmInfClass = classForName("com.hp.gwlm.platform.PlatformHpvmInf")) : hpvmInfClass, 
				PlatformHpvm.getInstance(s), lock);
	}

	private PlatformHpvmSync() {
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an error, so callers need not handle it, and keeps
			// the cause.
			NoClassDefFoundError err = new NoClassDefFoundError();
			err.initCause(e);
			throw err;
		}
	}
}
