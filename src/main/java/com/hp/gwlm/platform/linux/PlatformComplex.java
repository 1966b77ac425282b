/*
 * Reports a Linux complex's native id and name, both taken from the host name found by the shared
 * PlatformOs instance. A null session gets one lazily created shared instance; any other session
 * gets a new instance.
 */
package com.hp.gwlm.platform.linux;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PlatformComplexInf;
import com.hp.gwlm.platform.PlatformSession;

public class PlatformComplex extends AbstractPlatform
implements PlatformComplexInf {

  private static PlatformComplex instance;

  static synchronized PlatformComplex getInstance() {
		if (instance == null) {
			instance = new PlatformComplex(null);
		}
		return instance;
	}

  public static PlatformComplex getInstance(PlatformSession ps) {
  	if(ps == null)
  		return getInstance();
  	else
  		return new PlatformComplex(ps);
  }

  private PlatformComplex(PlatformSession ps) {
  	
  	super(ps);
  }

  /**
   * Native id and name are always the same host name string here.
   */
  public synchronized String discoverNativeId() throws PlatformException {
    return PlatformOs.getInstance().discoverHostname();
  }
  
  public String discoverName() throws PlatformException {
    return PlatformOs.getInstance().discoverHostname();
  }
  
}
