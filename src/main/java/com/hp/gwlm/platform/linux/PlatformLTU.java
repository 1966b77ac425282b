/*
 * Linux subclass of UnixLTU that loads the LinuxUtil.SHLIB_NAME native library when the class
 * initialises. A null session shares one lazily built instance; any other session gets a new one.
 */
package com.hp.gwlm.platform.linux;

import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.UnixLTU;

public final class PlatformLTU extends UnixLTU {

  static {System.loadLibrary(LinuxUtil.SHLIB_NAME);}

  private static PlatformLTU instance;

  static synchronized PlatformLTU getInstance() {
		if (instance == null) {
			instance = new PlatformLTU(null);
		}
		return instance;
	}

  public static PlatformLTU getInstance(PlatformSession ps) {
  	if(ps == null)
  		return getInstance();
  	else
  		return new PlatformLTU(ps);
  }

  private PlatformLTU(PlatformSession ps) {

  	super(ps);

  }

}
