/*
 * Linux subclass of UnixDR that loads the LinuxUtil.SHLIB_NAME native library when the class
 * initialises. A null session shares one lazily built instance; any other session gets a new one.
 */
package com.hp.gwlm.platform.linux;

import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.UnixDR;

public final class PlatformDR extends UnixDR {

  static {System.loadLibrary(LinuxUtil.SHLIB_NAME);}

  private static PlatformDR instance;

  static synchronized PlatformDR getInstance() {
		if (instance == null) {
			instance = new PlatformDR(null);
		}
		return instance;
	}

  public static PlatformDR getInstance(PlatformSession ps) {
  	if(ps == null)
  		return getInstance();
  	else
  		return new PlatformDR(ps);
  }

  private PlatformDR(PlatformSession ps) {

  	super(ps);

  }

}
