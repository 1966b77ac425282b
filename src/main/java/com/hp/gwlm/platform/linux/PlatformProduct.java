/*
 * Answers product and license queries for Linux on top of UnixOs. getInstance with a null session
 * returns one shared instance, created on first call under the class lock. A non-null session
 * always gets a new instance bound to it.
 */
package com.hp.gwlm.platform.linux;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.PlatformProductInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.UnixOs;

public final class PlatformProduct extends UnixOs implements PlatformProductInf {

	private static PlatformProduct instance;

	public static synchronized PlatformProduct getInstance() {

		if(instance == null)
  		instance = new PlatformProduct(null);

		return instance;

  }

  public static PlatformProduct getInstance(PlatformSession ps) {
  	if(ps == null)
  		return getInstance();
  	else
  		return new PlatformProduct(ps);
  }

	private PlatformProduct(PlatformSession ps) {

		super(ps);

	}

	/**
	 * All six product and license queries return null on Linux, so callers must handle null rather
	 * than a name, bundle or version.
	 */
	public String productName() throws PlatformException {
		return null;
	}

	public String productBundle() throws PlatformException {
		return null;
	}

	public String productVersion() throws PlatformException {
		return null;
	}

	public String licenseName() throws PlatformException {
		return null;
	}

	public String licenseBundle() throws PlatformException {
		return null;
	}

	public String licenseVersion() throws PlatformException {
	    return null;
	}

}
