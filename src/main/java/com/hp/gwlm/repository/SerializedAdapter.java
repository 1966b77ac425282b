/*
 * Implements ConfigAdapter by forwarding each repository operation to static methods on Config, so
 * the adapter keeps no state of its own and all data lives in Config. Every delegating method
 * catches any Exception from Config and rethrows it wrapped in a ConfigException, so callers deal
 * with one checked exception type. The edit-session notifications and storeCacheIfNeeded do
 * nothing here.
 */
package com.hp.gwlm.repository;

import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;

/**
* This class is used as an adaptor that delegates repository operations
* to Config.
*/

public class SerializedAdapter implements ConfigAdapter {

  /**
   * With no fields, every instance works on the same static Config, so two adapters see the same
   * data.
   */
  public SerializedAdapter() {
  }

  public void clear() throws ConfigException {
    try {
      // Clearing comes before initialize, so the repository is emptied and then set up again; if
      // initialize fails, the wrapped exception leaves Config cleared but not initialized.
      Config.clear();
      Config.initialize();
    } catch(Exception e) {
      throw new ConfigException(e);
    }
  }
  
  /**
   * The session id is ignored, since this adapter tracks no edit sessions.
   */
  public void notifyCreateEditSession(long sid) throws ConfigException {
  }
  
  public void notifyRemoveEditSession() throws ConfigException {
  }
  
  public void notifyDiscardEditSession() throws ConfigException {
  }

  /**
   * The id is whatever Config allots; whether it is unique rests on Config, not on this adapter.
   */
  public long uniqueWkldID() throws ConfigException {
    long uID;
    try {
      uID = Config.uniqueWkldID();
    } catch(Exception e) {
      throw new ConfigException(e);
    }
    return uID;
  }
  
  public long uniquePDID() throws ConfigException {
    long uID;
    try {
      uID = Config.uniquePDID();
    } catch(Exception e) {
      throw new ConfigException(e);
    }
    return uID;
  }

  public long uniqueRDDID() throws ConfigException {
    long uID;
    try {
      uID = Config.uniqueRDDID();
    } catch(Exception e) {
      throw new ConfigException(e);
    }
    return uID;
  }
  
  public long uniqueCDID() throws ConfigException {
    long uID;
    try {
      uID = Config.uniqueCDID();
    } catch(Exception e) {
      throw new ConfigException(e);
    }
    return uID;
  }

  public void storeCacheIfNeeded() throws ConfigException {
    // do nothing
  }
  
  /**
   * Java picks among the three putDescriptor overloads at compile time from the argument's
   * declared type.
   */
  public void putDescriptor(Workload wkld) throws ConfigException {
    try {
      Config.putDescriptor(wkld);
    } catch(Exception e) {
      throw new ConfigException(e);
    }
  }

  public void putDescriptor(PolicyDescriptor pd) throws ConfigException {
    try {
      Config.putDescriptor(pd);
    } catch(Exception e) {
      throw new ConfigException(e);
    }
  }

  public void putDescriptor(ResourceDomainDescriptor rdd) throws ConfigException {
    try {
      Config.putDescriptor(rdd);
    } catch(Exception e) {
      throw new ConfigException(e);
    }
  }

  /**
   * A failure from Config surfaces as a ConfigException wrapping the original exception as its
   * cause.
   */
  public void removeDescriptor(Workload wkld) throws ConfigException {
    try {
      Config.removeDescriptor(wkld);
    } catch(Exception e) {
      throw new ConfigException(e);
    }
  }
  
  public void removeDescriptor(PolicyDescriptor pd) throws ConfigException {
    try {
      Config.removeDescriptor(pd);
    } catch(Exception e) {
      throw new ConfigException(e);
    }
  }
  
  public void removeDescriptor(ResourceDomainDescriptor rdd) throws ConfigException {
    try {
      Config.removeDescriptor(rdd);
    } catch(Exception e) {
      throw new ConfigException(e);
    }
  }

  /**
   * The array from Config is returned unchanged, with no copy made in this adapter.
   */
  public Workload[] readAllWklds() throws ConfigException {
    Workload[] wklds;
    try {
      wklds = Config.readAllWklds();
    } catch(Exception e) {
      throw new ConfigException(e);
    }
    return wklds;
  }
  
  public PolicyDescriptor[] readAllPDs() throws ConfigException {
    PolicyDescriptor[] pds;
    try {
      pds = Config.readAllPDs();
    } catch(Exception e) {
      throw new ConfigException(e);
    }
    return pds;
  }

  public ResourceDomainDescriptor[] readAllRDDs() throws ConfigException {
    ResourceDomainDescriptor[] rdds;
    try {
      rdds = Config.readAllRDDs();
    } catch(Exception e) {
      throw new ConfigException(e);
    }
    return rdds;
  }
}
