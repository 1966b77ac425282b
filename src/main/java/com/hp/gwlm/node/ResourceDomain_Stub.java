/*
 * Client-side proxy that sends every ResourceDomainMgr call to a remote object through the
 * RemoteRef held by RemoteStub. A static initializer resolves each interface method once into a
 * Method field. It loads the Class objects it needs on demand and caches them in static fields, so
 * each is loaded at most once. Every public method packs its arguments into an Object array,
 * boxing primitives, and calls ref.invoke with the matching Method and a fixed long. It then casts
 * or unboxes the result. Failures follow one pattern: runtime, remote and declared exceptions pass
 * through unchanged, and any other checked exception is wrapped in java.rmi.UnexpectedException.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.util.RemoteObserver;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Proxy for managing Resource Domain.
 */

final public class ResourceDomain_Stub
    extends RemoteStub
    implements ResourceDomainMgr, Remote {

  /**
   * Fixing the value means deserialization checks this number instead of one computed from the
   * class structure, so compatible changes to the class keep serialized stubs readable.
   */
  private static final long serialVersionUID = 2;

  /**
   * Filled once by the static initializer and shared by all instances; each is handed to
   * ref.invoke so the reference knows which interface method is being called.
   */
  private static Method $method_addObserver_0;
  private static Method $method_deleteObserver_1;
  private static Method $method_destruct_2;
  private static Method $method_flushLocalDataCache_3;
  private static Method $method_getRDD_4;
  private static Method $method_getWarnings_5;
  private static Method $method_increaseSize_6;
  private static Method $method_moveProcessesToWorkload_7;
  private static Method $method_nextInterval_8;
  private static Method $method_nextSamples_9;
  private static Method $method_ping_10;
  private static Method $method_predestruct_11;
  private static Method $method_reduceSize_12;
  private static Method $method_setCacheProperties_13;

  /**
   * Filled lazily by the ternaries in the static initializer: a null field triggers loadClass, and
   * later lookups reuse the stored Class, so ResourceDomainMgr, String and Map are each loaded
   * once although several methods need them.
   */
  static Class resourceDomainMgrClass;
  static Class remoteObserverClass;
  static Class stringClass;
  static Class resourceDomainDescriptorClass;
  static Class workloadArrayClass;
  static Class mapClass;
  static Class arrayListClass;
  static Class collectionClass;
  static Class propertiesClass;


  static {
    // Only NoSuchMethodException is caught here; a missing class comes out of loadClass as
    // NoClassDefFoundError, an Error that needs no catch and likewise aborts class initialization.
    try {

      // getMethod needs the exact parameter types of the interface method, so each Class array
      // must match the ResourceDomainMgr signature; any mismatch throws NoSuchMethodException and
      // the stub class cannot initialize.
      $method_addObserver_0 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("addObserver",
            new Class[]{
              (remoteObserverClass != null ? remoteObserverClass : (remoteObserverClass = loadClass("com.hp.gwlm.util.RemoteObserver")))
            });

      $method_deleteObserver_1 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("deleteObserver",
            new Class[]{
              (remoteObserverClass != null ? remoteObserverClass : (remoteObserverClass = loadClass("com.hp.gwlm.util.RemoteObserver")))});

      // An empty Class array selects the no-argument form of destruct.
      $method_destruct_2 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("destruct", new Class[]{});

      $method_flushLocalDataCache_3 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("flushLocalDataCache",
            new Class[]{
              (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});

      $method_getRDD_4 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("getRDD", new Class[]{});

      // The array parameter is looked up by its binary name, the form Class.forName requires for
      // array types, so this resolves Workload[] rather than Workload.
      $method_getWarnings_5 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("getWarnings",
            new Class[]{
              (resourceDomainDescriptorClass != null ? resourceDomainDescriptorClass : (resourceDomainDescriptorClass = loadClass("com.hp.gwlm.common.ResourceDomainDescriptor"))),
              (workloadArrayClass != null ? workloadArrayClass : (workloadArrayClass = loadClass("[Lcom.hp.gwlm.common.Workload;"))),
              (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});

      $method_increaseSize_6 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("increaseSize",
            new Class[]{
              (mapClass != null ? mapClass : (mapClass = loadClass("java.util.Map")))});

      // Boolean.TYPE stands for the primitive boolean in the interface signature; passing
      // Boolean.class instead would find no such method.
      $method_moveProcessesToWorkload_7 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("moveProcessesToWorkload",
            new Class[]{
              (arrayListClass != null ? arrayListClass : (arrayListClass = loadClass("java.util.ArrayList"))),
              (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))),
              Boolean.TYPE});

      $method_nextInterval_8 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("nextInterval",
            new Class[]{
              (collectionClass != null ? collectionClass : (collectionClass = loadClass("java.util.Collection")))});

      // Long.TYPE twice matches nextSamples(long, long); the wrapper class Long would not match.
      $method_nextSamples_9 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("nextSamples",
            new Class[]{
              Long.TYPE,
              Long.TYPE});

      $method_ping_10 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("ping", new Class[]{});

      $method_predestruct_11 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("predestruct",
            new Class[]{
              Boolean.TYPE});

      $method_reduceSize_12 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("reduceSize",
            new Class[]{
              (mapClass != null ? mapClass : (mapClass = loadClass("java.util.Map")))});

      $method_setCacheProperties_13 =
          (resourceDomainMgrClass != null ? resourceDomainMgrClass : (resourceDomainMgrClass = loadClass("com.hp.gwlm.node.ResourceDomainMgr"))).
          getMethod("setCacheProperties",
            new Class[]{
              (propertiesClass != null ? propertiesClass : (propertiesClass = loadClass("java.util.Properties")))});
    } catch (NoSuchMethodException e) {
      // As an Error this leaves the static initializer unwrapped; once initialization fails, later
      // uses of the class fail with NoClassDefFoundError.
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }

  // constructors
  public ResourceDomain_Stub(RemoteRef ref) {
    // RemoteStub keeps the reference in its protected ref field, which every remote method below
    // goes through; the stub holds no other per-instance state.
    super(ref);
  }

  // methods from remote interfaces

  // implementation of addObserver(RemoteObserver)
  public void addObserver(RemoteObserver $param_RemoteObserver_1)
      throws NodeException, java.rmi.RemoteException {
    // Catch order matters: RuntimeException and RemoteException are rethrown as they are,
    // NodeException is rethrown because the method declares it, and only the last clause, reached
    // by any other checked exception, wraps it in UnexpectedException, itself a RemoteException,
    // so callers see only declared types.
    try {
      // The observer is the single element of the argument array; keep each long with its own
      // Method when editing, since the long identifies the operation to the remote side.
      ref.invoke(this, $method_addObserver_0, new Object[]{$param_RemoteObserver_1}, -6074780432259177742L);
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (com.hp.gwlm.node.NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Converts the checked ClassNotFoundException into NoClassDefFoundError so the ternaries in the
   * static initializer can call it without a catch; Class.forName resolves the name with this
   * class's loader.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // implementation of deleteObserver(RemoteObserver)
  public void deleteObserver(RemoteObserver $param_RemoteObserver_1)
      throws NodeException, java.rmi.RemoteException {
    try {
      // Same call shape as addObserver, but with the deleteObserver Method and its own long.
      ref.invoke(this, $method_deleteObserver_1, new Object[]{$param_RemoteObserver_1}, 5487539953356277717L);
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of destruct()
  public void destruct()
      throws NodeException, java.rmi.RemoteException {
    try {
      // A method with no parameters passes null rather than an empty array as its arguments.
      ref.invoke(this, $method_destruct_2, null, -1615896253113719184L);
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of flushLocalDataCache(String)
  public void flushLocalDataCache(String $param_String_1)
      throws NodeException, java.rmi.RemoteException {
    try {
      // The String is passed through without a null check.
      ref.invoke(this, $method_flushLocalDataCache_3, new Object[]{$param_String_1}, -1848377955811246554L);
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of getRDD()
  public ResourceDomainDescriptor getRDD()
      throws java.rmi.RemoteException {
    try {
      // getRDD declares no NodeException, so every checked exception other than RemoteException
      // reaches the final catch and is wrapped in UnexpectedException.
      Object $result = ref.invoke(this, $method_getRDD_4, null, -3743748284936038042L);
      // The cast expects a ResourceDomainDescriptor or null; any other result type throws
      // ClassCastException, which the RuntimeException clause passes through.
      return ((ResourceDomainDescriptor) $result);
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of getWarnings(ResourceDomainDescriptor, Workload[], String)
  public List getWarnings(ResourceDomainDescriptor $param_ResourceDomainDescriptor_1, Workload[] $param_arrayOf_Workload_2, String $param_String_3)
      throws NodeException, java.rmi.RemoteException {
    try {
      // The three arguments are packed in parameter order, with the whole Workload array as one
      // element of the Object array rather than spread out.
      Object $result = ref.invoke(this, $method_getWarnings_5, new Object[]{$param_ResourceDomainDescriptor_1, $param_arrayOf_Workload_2, $param_String_3}, -7890841879555957273L);
      // The raw List is returned as received; its elements are not checked here.
      return ((List) $result);
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of increaseSize(Map)
  public int increaseSize(Map $param_Map_1)
      throws NodeException, java.rmi.RemoteException {
    try {
      Object $result = ref.invoke(this, $method_increaseSize_6, new Object[]{$param_Map_1}, -1592278325632473960L);
      // The int comes back boxed as Integer; a null result would throw NullPointerException on
      // unboxing, which the RuntimeException clause passes through.
      return ((Integer) $result).intValue();
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of moveProcessesToWorkload(ArrayList, String, boolean)
  public void moveProcessesToWorkload(ArrayList $param_ArrayList_1, String $param_String_2, boolean $param_boolean_3)
      throws NodeException, java.rmi.RemoteException {
    try {
      // invoke takes only objects, so the boolean is boxed with Boolean.valueOf; for example true
      // travels as Boolean.TRUE alongside the list and the String.
      ref.invoke(this, $method_moveProcessesToWorkload_7, new Object[]{$param_ArrayList_1, $param_String_2, Boolean.valueOf($param_boolean_3)}, 5344020600642761062L);
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (com.hp.gwlm.node.NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of nextInterval(Collection)
  public void nextInterval(Collection $param_Collection_1)
      throws java.rmi.RemoteException {
    try {
      // nextInterval declares no NodeException, so its catch list has no clause for it and such an
      // exception would be wrapped.
      ref.invoke(this, $method_nextInterval_8, new Object[]{$param_Collection_1}, -8501569743483137856L);
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of nextSamples(long, long)
  public ContainerDescriptor[] nextSamples(long $param_long_1, long $param_long_2)
      throws java.rmi.RemoteException {
    try {
      // Both longs are boxed in argument order; for example nextSamples(10, 20) sends {Long 10,
      // Long 20}, so swapping them swaps what the remote side receives.
      Object $result = ref.invoke(this, $method_nextSamples_9, new Object[]{new Long($param_long_1), new Long($param_long_2)}, 5257235292422100860L);
      // A null result is returned as null; any result that is not a ContainerDescriptor[] throws
      // ClassCastException.
      return ((ContainerDescriptor[]) $result);
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of ping()
  public void ping()
      throws java.rmi.RemoteException {
    try {
      // ping sends no arguments and discards any result, so the caller only sees a normal return
      // or a thrown RemoteException or RuntimeException.
      ref.invoke(this, $method_ping_10, null, 5866401369815527589L);
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of predestruct(boolean)
  public boolean predestruct(boolean $param_boolean_1)
      throws java.rmi.RemoteException {
    try {
      // The boolean argument is boxed and the Boolean result unboxed; for example
      // predestruct(true) sends Boolean.TRUE and returns the boolean the remote side answers.
      Object $result = ref.invoke(this, $method_predestruct_11, new Object[]{Boolean.valueOf($param_boolean_1)}, -7933181842070517705L);
      return ((Boolean) $result).booleanValue();
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of reduceSize(Map)
  public int reduceSize(Map $param_Map_1)
      throws NodeException, java.rmi.RemoteException {
    try {
      Object $result = ref.invoke(this, $method_reduceSize_12, new Object[]{$param_Map_1}, -1581549687846745017L);
      // As in increaseSize, the Integer result is unboxed, so the remote side must return a
      // non-null Integer.
      return ((Integer) $result).intValue();
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of setCacheProperties(Properties)
  public void setCacheProperties(Properties $param_Properties_1)
      throws NodeException, java.rmi.RemoteException {
    try {
      // The Properties object is the single element of the argument array.
      ref.invoke(this, $method_setCacheProperties_13, new Object[]{$param_Properties_1}, -84217470480120260L);
    } catch (RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }


}
