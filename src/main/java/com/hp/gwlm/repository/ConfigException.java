package com.hp.gwlm.repository;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;

/**
 * ConfigException indicates an exception arising within the config management
 * classes in com.hp.gwlm.repository
 */
public class ConfigException extends GwlmException {


  public ConfigException(Exception cause) {
    super(null, null, cause);    
  }
  
  
  
  public ConfigException(MessageKey key) {
    super(key, null);
    
  }
  
  public ConfigException(MessageKey key, Object[] params) {
    super(key, params);    
  }

}
