/*
 * Exception built from a resource-bundle key and message arguments, which go to the parent class,
 * and it can also carry an exit status.
 */
package com.hp.gwlm.common;

import com.hp.gwlm.util.BundleKey;

/**
 * Exception for internal use within Platform 
 */
public class PlatformException extends com.hp.gwlm.common.GwlmException
    implements com.hp.gwlm.common.GwlmCatMsg {
  /**
   * This stays 0 unless the constructor that takes a status is used; the constructor that takes a
   * cause also leaves it 0.
   */
  private int exitStatus = 0;
   
  public PlatformException(BundleKey key, Object [] args) {
    super(key, args);
  }

  public PlatformException(BundleKey key, Object [] args, int status) {
    super(key, args);
    exitStatus = status;
  }

  public int getExitStatus() {
    return exitStatus;
  }

  public PlatformException(BundleKey key, Object [] args, Throwable exception) {
    super(key, args, exception);
  }
}
