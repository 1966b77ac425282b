/*
 * Forwards every ResourceDomainMgr and ClusterMemberOps call across Java RMI to a remote cluster
 * member through the RemoteRef given to the constructor. A static initializer resolves each
 * interface method once into a shared Method field. Each public method packs its arguments into an
 * Object array, boxing primitives or passing null when there are none. It then calls
 * RemoteRef.invoke on the inherited ref with that Method and a fixed long hash, and casts or
 * unboxes the reply. Runtime exceptions, RemoteException and, where declared, NodeException pass
 * through unchanged; any other checked exception is wrapped in UnexpectedException.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.util.RemoteObserver;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Implements both interfaces, so one stub instance can be handed to callers of either type; the
 * call path shared by all methods is the ref field inherited through RemoteStub.
 */
public final class ClusterMember_Stub extends RemoteStub implements ResourceDomainMgr, ClusterMemberOps, Remote {

  /**
   * Stubs travel by serialization when a member reference is passed in a call, so changing this
   * value breaks deserialization between JVMs whose copy of this class carries a different value.
   */
  private static final long serialVersionUID = 2;

  /**
   * These Method fields are filled once by the static initializer and shared by all instances;
   * each is handed to RemoteRef.invoke to say which interface method a call is for.
   */
  private static Method addObserverMethod;
  private static Method applyMethod;
  private static Method applyOpMethod;
  private static Method assembleMethod;
  private static Method deleteObserverMethod;
  private static Method destructMethod;
  private static Method doDestructMethod;
  private static Method flushLocalDataCacheMethod;
  private static Method getClusterMemberStateMethod;
  private static Method getRDDMethod;
  private static Method getWarningsMethod;
  private static Method increaseSizeMethod;
  private static Method moveProcessesToWorkloadMethod;
  private static Method nextIntervalMethod;
  private static Method nextSamplesMethod;
  private static Method pingMethod;
  private static Method predestructMethod;
  private static Method reduceSizeMethod;
  private static Method rejoinMethod;
  private static Method setCachePropertiesMethod;
  /**
   * Class lookups cached for the static initializer: each is null until its first `x != null ? x :
   * (x = classForName(...))` test, so every class name is resolved at most once however many
   * signatures use it.
   */
  static  Class resourceDomainMgrClass;
  static  Class remoteObserverClass;
  static  Class clusterMemberOpsClass;
  static  Class clusterCmdClass;
  static  Class arrayListClass;
  static  Class stringClass;
  static  Class resourceDomainDescriptorClass;
  static  Class workloadArrayClass;
  static  Class mapClass;
  static  Class collectionClass;
  static  Class inetAddressClass;
  static  Class propertiesClass;

  static {
    try {
      // getMethod matches parameter types exactly, so changing a signature in ResourceDomainMgr or
      // ClusterMemberOps needs the matching class list here changed too.
      setCachePropertiesMethod = 
          (((resourceDomainMgrClass != null ) ? resourceDomainMgrClass : (resourceDomainMgrClass = classForName("com.hp.gwlm.node.ResourceDomainMgr")))).getMethod("setCacheProperties", new Class[] {
          ((propertiesClass != null) ? propertiesClass : (propertiesClass
          = classForName("java.util.Properties")))});
      // The first parameter of rejoin is ClusterMemberOps itself, so the cached interface class is
      // reused as a parameter type.
      rejoinMethod = 
          (((clusterMemberOpsClass != null ) ? clusterMemberOpsClass : (clusterMemberOpsClass = classForName("com.hp.gwlm.node.ClusterMemberOps")))).getMethod("rejoin", new Class[] {
          ((clusterMemberOpsClass != null) ? clusterMemberOpsClass : (clusterMemberOpsClass
          = classForName("com.hp.gwlm.node.ClusterMemberOps"))), 
          ((inetAddressClass != null) ? inetAddressClass : (inetAddressClass
          = classForName("java.net.InetAddress")))});
      reduceSizeMethod = 
          (((resourceDomainMgrClass != null ) ? resourceDomainMgrClass : (resourceDomainMgrClass = classForName("com.hp.gwlm.node.ResourceDomainMgr")))).getMethod("reduceSize", new Class[] {
          ((mapClass != null) ? mapClass : (mapClass
          = classForName("java.util.Map")))});
      predestructMethod = 
          (((resourceDomainMgrClass != null ) ? resourceDomainMgrClass : (resourceDomainMgrClass = classForName("com.hp.gwlm.node.ResourceDomainMgr")))).getMethod("predestruct", new Class[] {
          boolean.class});
      pingMethod = 
          (((clusterMemberOpsClass != null ) ? clusterMemberOpsClass : (clusterMemberOpsClass = classForName("com.hp.gwlm.node.ClusterMemberOps")))).getMethod("ping", new Class[] {});
      nextSamplesMethod = 
          (((resourceDomainMgrClass != null ) ? resourceDomainMgrClass : (resourceDomainMgrClass = classForName("com.hp.gwlm.node.ResourceDomainMgr")))).getMethod("nextSamples", new Class[] {
          long.class, long.class});
      nextIntervalMethod = 
          (((resourceDomainMgrClass != null ) ? resourceDomainMgrClass : (resourceDomainMgrClass = classForName("com.hp.gwlm.node.ResourceDomainMgr")))).getMethod("nextInterval", new Class[] {
          ((collectionClass != null) ? collectionClass : (collectionClass
          = classForName("java.util.Collection")))});
      moveProcessesToWorkloadMethod = 
          (((resourceDomainMgrClass != null ) ? resourceDomainMgrClass : (resourceDomainMgrClass = classForName("com.hp.gwlm.node.ResourceDomainMgr")))).getMethod("moveProcessesToWorkload", new Class[] {
          ((arrayListClass != null) ? arrayListClass : (arrayListClass
          = classForName("java.util.ArrayList"))), 
          ((stringClass != null) ? stringClass : (stringClass
          = classForName("java.lang.String"))), 
          boolean.class});
      increaseSizeMethod = 
          (((resourceDomainMgrClass != null ) ? resourceDomainMgrClass : (resourceDomainMgrClass = classForName("com.hp.gwlm.node.ResourceDomainMgr")))).getMethod("increaseSize", new Class[] {
          ((mapClass != null) ? mapClass : (mapClass
          = classForName("java.util.Map")))});
      // The Workload[] parameter is looked up by its JVM binary array name, the form Class.forName
      // needs for array classes; a plain type name would not resolve to the array class.
      getWarningsMethod = 
          (((resourceDomainMgrClass != null ) ? resourceDomainMgrClass : (resourceDomainMgrClass = classForName("com.hp.gwlm.node.ResourceDomainMgr")))).getMethod("getWarnings", new Class[] {
          ((resourceDomainDescriptorClass != null) ? resourceDomainDescriptorClass : (resourceDomainDescriptorClass
          = classForName("com.hp.gwlm.common.ResourceDomainDescriptor"))), (((workloadArrayClass != null) ? workloadArrayClass : (workloadArrayClass
          = classForName("[Lcom.hp.gwlm.common.Workload;")))), 
          ((stringClass != null) ? stringClass : (stringClass
          = classForName("java.lang.String")))});
      getRDDMethod = 
          (((clusterMemberOpsClass != null ) ? clusterMemberOpsClass : (clusterMemberOpsClass = classForName("com.hp.gwlm.node.ClusterMemberOps")))).getMethod("getRDD", new Class[] {});
      getClusterMemberStateMethod = 
          (((clusterMemberOpsClass != null ) ? clusterMemberOpsClass : (clusterMemberOpsClass = classForName("com.hp.gwlm.node.ClusterMemberOps")))).getMethod("getClusterMemberState", new Class[] {});
      flushLocalDataCacheMethod = 
          (((resourceDomainMgrClass != null ) ? resourceDomainMgrClass : (resourceDomainMgrClass = classForName("com.hp.gwlm.node.ResourceDomainMgr")))).getMethod("flushLocalDataCache", new Class[] {
          ((stringClass != null) ? stringClass : (stringClass
          = classForName("java.lang.String")))});
      doDestructMethod = 
          (((clusterMemberOpsClass != null ) ? clusterMemberOpsClass : (clusterMemberOpsClass = classForName("com.hp.gwlm.node.ClusterMemberOps")))).getMethod("doDestruct", new Class[] {});
      destructMethod = 
          (((resourceDomainMgrClass != null ) ? resourceDomainMgrClass : (resourceDomainMgrClass = classForName("com.hp.gwlm.node.ResourceDomainMgr")))).getMethod("destruct", new Class[] {});
      deleteObserverMethod = 
          (((resourceDomainMgrClass != null ) ? resourceDomainMgrClass : (resourceDomainMgrClass = classForName("com.hp.gwlm.node.ResourceDomainMgr")))).getMethod("deleteObserver", new Class[] {
          ((remoteObserverClass != null) ? remoteObserverClass : (remoteObserverClass
          = classForName("com.hp.gwlm.util.RemoteObserver")))});
      // assemble takes long, ResourceDomainMgr, three ArrayLists and an int in that order;
      // primitive parameters use long.class and int.class directly rather than a lookup.
      assembleMethod = 
          (((clusterMemberOpsClass != null ) ? clusterMemberOpsClass : (clusterMemberOpsClass = classForName("com.hp.gwlm.node.ClusterMemberOps")))).getMethod("assemble", new Class[] {
          long.class, 
          ((resourceDomainMgrClass != null) ? resourceDomainMgrClass : (resourceDomainMgrClass
          = classForName("com.hp.gwlm.node.ResourceDomainMgr"))), 
          ((arrayListClass != null) ? arrayListClass : (arrayListClass
          = classForName("java.util.ArrayList"))), 
          ((arrayListClass != null) ? arrayListClass : (arrayListClass
          = classForName("java.util.ArrayList"))), 
          int.class, 
          ((arrayListClass != null) ? arrayListClass : (arrayListClass
          = classForName("java.util.ArrayList")))});
      applyOpMethod = 
          (((clusterMemberOpsClass != null ) ? clusterMemberOpsClass : (clusterMemberOpsClass = classForName("com.hp.gwlm.node.ClusterMemberOps")))).getMethod("applyOp", new Class[] {
          ((clusterCmdClass != null) ? clusterCmdClass : (clusterCmdClass
          = classForName("com.hp.gwlm.node.ClusterCmd")))});
      applyMethod = 
          (((clusterMemberOpsClass != null ) ? clusterMemberOpsClass : (clusterMemberOpsClass = classForName("com.hp.gwlm.node.ClusterMemberOps")))).getMethod("apply", new Class[] {
          ((clusterCmdClass != null) ? clusterCmdClass : (clusterCmdClass
          = classForName("com.hp.gwlm.node.ClusterCmd")))});
      addObserverMethod = 
          (((resourceDomainMgrClass != null ) ? resourceDomainMgrClass : (resourceDomainMgrClass = classForName("com.hp.gwlm.node.ResourceDomainMgr")))).getMethod("addObserver", new Class[] {
          ((remoteObserverClass != null) ? remoteObserverClass : (remoteObserverClass
          = classForName("com.hp.gwlm.util.RemoteObserver")))});
    } catch (NoSuchMethodException e) {
      // The NoSuchMethodError message does not name the method that was missing; the original
      // exception is dropped.
      throw new NoSuchMethodError("stub class initialization failed");
    } 
  } 

  /**
   * The ref becomes the protected field inherited from RemoteObject that every method below
   * invokes through.
   */
  public ClusterMember_Stub(RemoteRef ref) {
    super(ref);
  } 

  public void addObserver(RemoteObserver ro) throws NodeException, RemoteException {
    try {
      // The long constant is the method hash passed to RemoteRef.invoke alongside the Method. Each
      // method has its own, and it must stay paired with the signature it was computed for.
      ref.invoke(this, addObserverMethod, new Object[] {
        ro
        }, 
        -6074780432259177742L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public ClusterCmd apply(ClusterCmd clcmd) throws NodeException, RemoteException {
    try {
      // The reply is cast to ClusterCmd; a reply of another type raises ClassCastException, which
      // the first catch rethrows unchanged.
      Object _result = ref.invoke(this, applyMethod, new Object[] {
          clcmd
          }, 
          6220483044751692072L);
      return (ClusterCmd)_result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  /**
   * Sends the same ClusterCmd argument as apply but uses a different Method and hash and discards
   * any reply.
   */
  public void applyOp(ClusterCmd clcmd) throws NodeException, RemoteException {
    try {
      ref.invoke(this, applyOpMethod, new Object[] {
          clcmd
          }, 
          501294210959027775L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public ResourceDomainMgr assemble(long id, ResourceDomainMgr master, 
      ArrayList members, ArrayList inets, int origCount, ArrayList observers) throws NodeException, RemoteException {
    try {
      // invoke takes an Object array, so id and origCount are boxed; for example, origCount 3 is
      // sent as Integer 3 and id as a Long. The (Object) casts change nothing at run time.
      Object _result = ref.invoke(this, assembleMethod, new Object[] {
          new Long(id), 
          master, 
          members, 
          (Object)inets, 
          new Integer(origCount), 
          (Object)observers
          }, 
          7250274060173551315L);
      return (ResourceDomainMgr)_result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can sit
   * inside field-assignment expressions in the static initializer, where that error aborts class
   * loading.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    } 
  } 

  /**
   * Mirrors addObserver with its own Method and hash; ro is marshalled the same way.
   */
  public void deleteObserver(RemoteObserver ro) throws NodeException, RemoteException {
    try {
      ref.invoke(this, deleteObserverMethod, new Object[] {
        ro
        }, 
        5487539953356277717L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public void destruct() throws NodeException, RemoteException {
    try {
      // A method with no parameters passes null as the argument array.
      ref.invoke(this, destructMethod, null, 
          -1615896253113719184L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  /**
   * Belongs to ClusterMemberOps, unlike destruct, which the static initializer resolves on
   * ResourceDomainMgr; each call is routed by its own Method.
   */
  public void doDestruct() throws NodeException, RemoteException {
    try {
      ref.invoke(this, doDestructMethod, null, 
          8695570992331137520L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public void flushLocalDataCache(String cms) throws NodeException, RemoteException {
    try {
      // cms is sent as the single argument; the call returns nothing.
      ref.invoke(this, flushLocalDataCacheMethod, new Object[] {
          cms
          }, 
          -1848377955811246554L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public ClusterMemberState getClusterMemberState() throws RemoteException {
    try {
      // getClusterMemberState declares only RemoteException, so there is no NodeException clause,
      // and any other checked exception reaches the caller as UnexpectedException.
      Object _result = ref.invoke(this, getClusterMemberStateMethod, null, 
          8287318826825387972L);
      return (ClusterMemberState)_result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public ResourceDomainDescriptor getRDD() throws RemoteException {
    try {
      // Resolved on ClusterMemberOps; the reply is cast to ResourceDomainDescriptor.
      Object _result = ref.invoke(this, getRDDMethod, null, 
          -3743748284936038042L);
      return (ResourceDomainDescriptor)_result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public List getWarnings(ResourceDomainDescriptor deployedRDD, Workload [] wklds, 
      String cms) throws NodeException, RemoteException {
    try {
      // The reply is cast only to the raw List type; its elements are not checked here.
      Object _result = ref.invoke(this, getWarningsMethod, new Object[] {
          (Object)deployedRDD, 
          wklds, 
          cms
          }, 
          -7890841879555957273L);
      return (List)_result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public int increaseSize(Map sizes) throws NodeException, RemoteException {
    try {
      // The Integer reply is unboxed; a null reply would raise NullPointerException here, which
      // the RuntimeException clause rethrows unchanged.
      Object _result = ref.invoke(this, increaseSizeMethod, new Object[] {
          (Object)sizes
          }, 
          -1592278325632473960L);
      return ((Integer)_result).intValue();
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public void moveProcessesToWorkload(ArrayList pids, String wrkldName, boolean recurse) throws NodeException, RemoteException {
    try {
      // recurse is boxed to Boolean for the argument array; pids and wrkldName are sent as given.
      ref.invoke(this, moveProcessesToWorkloadMethod, new Object[] {
          (Object)pids, 
          wrkldName, 
          new Boolean(recurse)
          }, 
          5344020600642761062L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public void nextInterval(Collection proxyUpdateList) throws RemoteException {
    try {
      // nextInterval declares only RemoteException, so it has no NodeException clause.
      ref.invoke(this, nextIntervalMethod, new Object[] {
          (Object)proxyUpdateList
          }, 
          -8501569743483137856L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public ContainerDescriptor [] nextSamples(long timestamp, long id) throws RemoteException {
    try {
      // Both long parameters are boxed to Long in order, timestamp then id, and the reply is cast
      // to a ContainerDescriptor array.
      Object _result = ref.invoke(this, nextSamplesMethod, new Object[] {
          new Long(timestamp), 
          new Long(id)
          }, 
          5257235292422100860L);
      return (ContainerDescriptor [])_result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public void ping() throws RemoteException {
    try {
      // There are no arguments and no result; returning normally means the round trip reached the
      // member, and a failure arrives as RemoteException.
      ref.invoke(this, pingMethod, null, 
          5866401369815527589L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public boolean predestruct(boolean isRedeploy) throws RemoteException {
    try {
      // The Boolean reply is unboxed, so a null reply would end in NullPointerException.
      Object _result = ref.invoke(this, predestructMethod, new Object[] {
          new Boolean(isRedeploy)
          }, 
          -7933181842070517705L);
      return ((Boolean)_result).booleanValue();
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  /**
   * Mirrors increaseSize with its own Method and hash, and unboxes the Integer reply the same way.
   */
  public int reduceSize(Map sizes) throws NodeException, RemoteException {
    try {
      Object _result = ref.invoke(this, reduceSizeMethod, new Object[] {
          (Object)sizes
          }, 
          -1581549687846745017L);
      return ((Integer)_result).intValue();
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public void rejoin(ClusterMemberOps newMember, InetAddress inet) throws NodeException, RemoteException {
    try {
      // If newMember is an exported remote object, RMI marshals its stub rather than a copy. The
      // InetAddress is sent by value.
      ref.invoke(this, rejoinMethod, new Object[] {
          newMember, 
          (Object)inet
          }, 
          -5906794158502120800L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 

  public void setCacheProperties(Properties props) throws NodeException, RemoteException {
    try {
      // Properties is serialized and sent by value, so later changes to props on this side do not
      // reach the remote member.
      ref.invoke(this, setCachePropertiesMethod, new Object[] {
          (Object)props
          }, 
          -84217470480120260L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (NodeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    } 
  } 
}
