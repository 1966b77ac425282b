/*
 * Client-side Java RMI stub that lets a caller use a remote monitoring manager as a local
 * MonitoringMgr and RemoteObserver. The static block looks up a reflective Method for each of the
 * six remote operations once, when the class is initialized. Each public method packs its
 * arguments into an Object array and passes them, with the matching Method and a fixed long hash,
 * to the RemoteRef given at construction. RemoteRef.invoke does the marshalling and network call.
 * The catch blocks rethrow runtime and declared exceptions and wrap any other checked exception in
 * UnexpectedException.
 */
package com.hp.gwlm.cms;

import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.util.RemoteObserver;

import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class MonitoringMultiplexor_Stub extends RemoteStub implements RemoteObserver, MonitoringMgr, Remote
{
  /**
   * Fixed serialization version: changing it makes stubs serialized by an older class fail to
   * deserialize.
   */
  private static final long serialVersionUID = 2L;
  /**
   * These handles are set once in the static block and shared by every stub instance; each invoke
   * call names its target operation through one of them.
   */
  private static Method restartMethod;
  private static Method shutdownMethod;
  private static Method startMonitoringDataCollectionMethod;
  private static Method startMonitoringDescriptorMethod;
  private static Method stopMonitoringMethod;
  private static Method updateMethod;

  /**
   * Cached Class objects, so the repeated lookups in the static block call Class.forName only once
   * per type.
   */
  static Class monitoringMgrClass;
  static Class resourceDomainDescriptorClass;
  static Class remoteObserverClass;
  static Class objectClass;
  static Class dataCollectionClass;
  static Class objectArrayClass;

  static
  {
    try
    {
      if (monitoringMgrClass == null)
      {
        monitoringMgrClass = MonitoringMultiplexor_Stub.loadClass("com.hp.gwlm.cms.MonitoringMgr");
      }
      if (resourceDomainDescriptorClass == null)
      {
        resourceDomainDescriptorClass = MonitoringMultiplexor_Stub.loadClass("com.hp.gwlm.common.ResourceDomainDescriptor");
      }
      // getMethod needs the exact parameter types, and these arrays are the only thing that tells
      // the two startMonitoring overloads apart.
      restartMethod = monitoringMgrClass.getMethod("restart", new Class[] { resourceDomainDescriptorClass });

      if (remoteObserverClass == null)
      {
        remoteObserverClass = MonitoringMultiplexor_Stub.loadClass("com.hp.gwlm.util.RemoteObserver");
      }
      if (objectClass == null)
      {
        objectClass = MonitoringMultiplexor_Stub.loadClass("java.lang.Object");
      }
      shutdownMethod = remoteObserverClass.getMethod("shutdown", new Class[] { objectClass });

      if (monitoringMgrClass == null)
      {
        monitoringMgrClass = MonitoringMultiplexor_Stub.loadClass("com.hp.gwlm.cms.MonitoringMgr");
      }
      if (dataCollectionClass == null)
      {
        dataCollectionClass = MonitoringMultiplexor_Stub.loadClass("com.hp.gwlm.cms.DataCollection");
      }
      startMonitoringDataCollectionMethod = monitoringMgrClass.getMethod("startMonitoring", new Class[] { dataCollectionClass });

      if (monitoringMgrClass == null)
      {
        monitoringMgrClass = MonitoringMultiplexor_Stub.loadClass("com.hp.gwlm.cms.MonitoringMgr");
      }
      if (resourceDomainDescriptorClass == null)
      {
        resourceDomainDescriptorClass = MonitoringMultiplexor_Stub.loadClass("com.hp.gwlm.common.ResourceDomainDescriptor");
      }
      if (dataCollectionClass == null)
      {
        dataCollectionClass = MonitoringMultiplexor_Stub.loadClass("com.hp.gwlm.cms.DataCollection");
      }
      startMonitoringDescriptorMethod = monitoringMgrClass.getMethod("startMonitoring", new Class[] { resourceDomainDescriptorClass, dataCollectionClass });

      if (monitoringMgrClass == null)
      {
        monitoringMgrClass = MonitoringMultiplexor_Stub.loadClass("com.hp.gwlm.cms.MonitoringMgr");
      }
      if (dataCollectionClass == null)
      {
        dataCollectionClass = MonitoringMultiplexor_Stub.loadClass("com.hp.gwlm.cms.DataCollection");
      }
      stopMonitoringMethod = monitoringMgrClass.getMethod("stopMonitoring", new Class[] { dataCollectionClass });

      if (remoteObserverClass == null)
      {
        remoteObserverClass = MonitoringMultiplexor_Stub.loadClass("com.hp.gwlm.util.RemoteObserver");
      }
      if (objectArrayClass == null)
      {
        // Binary name for Object[]; Class.forName accepts this descriptor form for array classes.
        objectArrayClass = MonitoringMultiplexor_Stub.loadClass("[Ljava.lang.Object;");
      }
      updateMethod = remoteObserverClass.getMethod("update", new Class[] { objectArrayClass });
    }
    catch (NoSuchMethodException e)
    {
      // A missing method makes class initialization fail with an Error, so the stub class cannot
      // be used at all instead of failing on a later call.
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }

  /**
   * The ref holds the remote endpoint and every method delegates to it, so a null ref fails on the
   * first call.
   */
  public MonitoringMultiplexor_Stub(RemoteRef ref)
  {
    super(ref);
  }

  /**
   * Turns the checked ClassNotFoundException into an Error so that it can escape the static
   * initializer, which may not throw checked exceptions.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public void restart(ResourceDomainDescriptor descriptor) throws RemoteException
  {
    try
    {
      // The long is the operation hash for restart; it has to match what the server side expects
      // for this signature.
      this.ref.invoke(this, restartMethod, new Object[] { descriptor }, -7115660291925932910L);
      return;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      // RuntimeException and RemoteException pass through unchanged, and any other checked
      // exception from invoke is one restart does not declare, so it is wrapped.
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void shutdown(Object observed) throws RemoteException
  {
    try
    {
      this.ref.invoke(this, shutdownMethod, new Object[] { observed }, 3163921426886985426L);
      return;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void startMonitoring(DataCollection collection)
    throws ConfigException, RemoteException
  {
    try
    {
      // Uses the single-argument startMonitoring handle, which is separate from the descriptor
      // overload below.
      this.ref.invoke(this, startMonitoringDataCollectionMethod, new Object[] { collection }, 7474616225196392728L);
      return;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (ConfigException e)
    {
      // ConfigException is declared here, so a configuration error from the server reaches the
      // caller unwrapped instead of as UnexpectedException.
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void startMonitoring(ResourceDomainDescriptor descriptor, DataCollection collection)
    throws Exception, UnknownHostException
  {
    // Because this method declares throws Exception, whatever invoke throws reaches the caller
    // directly, with no wrapping.
    this.ref.invoke(this, startMonitoringDescriptorMethod, new Object[] { descriptor, collection }, -3509828986429687176L);
  }

  public void stopMonitoring(DataCollection collection) throws RemoteException
  {
    try
    {
      this.ref.invoke(this, stopMonitoringMethod, new Object[] { collection }, -7834993322694555447L);
      return;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void update(Object[] objects) throws RemoteException
  {
    try
    {
      // The array goes in as one element of the argument array, so invoke sends it as a single
      // Object[] parameter instead of spreading its elements.
      this.ref.invoke(this, updateMethod, new Object[] { objects }, -95357814207803490L);
      return;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
}
