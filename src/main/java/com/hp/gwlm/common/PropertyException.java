package com.hp.gwlm.common;

import com.hp.gwlm.util.BundleKey;

/**
 * Thrown when a value for a property is not valid. 
 */
public class PropertyException extends com.hp.gwlm.common.GwlmException {
  
  public PropertyException(BundleKey key, Object [] args) {
    super(key, args);
  }
    
  public PropertyException(BundleKey key, Object [] args, Throwable ex) {
      super(key, args, ex);
  }
}
