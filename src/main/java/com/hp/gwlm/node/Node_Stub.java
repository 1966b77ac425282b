/*
 * Gives callers in this JVM a local NodeMgr object whose every method forwards the call to a
 * remote node manager through a java.rmi RemoteRef. When the class is first initialized, a static
 * block resolves each NodeMgr method to a reflective Method and caches the parameter classes it
 * needs in static fields, and all instances share these. Each forwarding method packs its
 * arguments into an Object array, boxes booleans, calls ref.invoke with the Method and a fixed
 * long that identifies it, and casts any reply to the declared return type. Exceptions are sorted
 * so that unchecked ones, RemoteException and the method's declared checked exceptions reach the
 * caller unwrapped, and anything else is wrapped. The JVM runs the static block before the
 * constructor can run, so every Method is resolved before any call is made.
 */
package com.hp.gwlm.node;

/**
 * Extends RemoteStub, which makes it Serializable, so it can be passed across the wire as a
 * reference to the remote NodeMgr. It implements Remote so RMI treats it as a remote reference and
 * not as a plain value.
 */
public final class Node_Stub extends java.rmi.server.RemoteStub
    implements NodeMgr, java.rmi.Remote
{
    /**
     * Fixed serial version so serialized stubs stay compatible with this class on the receiving
     * side. Changing it makes stubs written with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Each Method field is filled once by the static block and handed to ref.invoke. The long
     * literal passed alongside it in the matching forwarding method must stay paired with the same
     * name and signature, because RemoteRef uses that number to identify the operation on the
     * server. The numeric suffix only keeps the field names distinct.
     */
    private static java.lang.reflect.Method $method_addObserver_0;
    private static java.lang.reflect.Method $method_checkLicense_1;
    private static java.lang.reflect.Method $method_clearClusterMember_2;
    private static java.lang.reflect.Method $method_deleteObserver_3;
    private static java.lang.reflect.Method $method_deploy_4;
    private static java.lang.reflect.Method $method_discover_5;
    private static java.lang.reflect.Method $method_flushLocalDataCache_6;
    private static java.lang.reflect.Method $method_getClusterMember_7;
    private static java.lang.reflect.Method $method_getNodeInfo_8;
    private static java.lang.reflect.Method $method_getNodeMgrState_9;
    private static java.lang.reflect.Method $method_getVersion_10;
    private static java.lang.reflect.Method $method_moveProcessesToWorkload_11;
    private static java.lang.reflect.Method $method_newClusterMember_12;
    private static java.lang.reflect.Method $method_pushEventConfig_13;
    private static java.lang.reflect.Method $method_pushLocalCache_14;
    private static java.lang.reflect.Method $method_setLoggingLevel_15;
    private static java.lang.reflect.Method $method_unDeploy_16;
    
    // lazily resolved classes used to look up the remote methods
    static java.lang.Class nodeMgrClass;
    /**
     * The expression "x != null ? x : (x = loadClass(...))" used below loads each class at most
     * once and reuses it for every later lookup. For example, ResourceDomainDescriptor is loaded
     * on the first addObserver lookup and reused for the next eight methods that take it.
     */
    static java.lang.Class remoteObserverClass;
    static java.lang.Class resourceDomainDescriptorClass;
    static java.lang.Class workloadArrayClass;
    static java.lang.Class arrayListClass;
    static java.lang.Class stringClass;
    static java.lang.Class propertiesClass;
    
    static {
	// Runs once, during class initialization. If any lookup fails, the class cannot be initialized
	// and no stub instance can ever be built.
	try {
	    // getMethod matches public methods by exact parameter types in order, so this class list
	    // must mirror the NodeMgr signature. addObserver, for example, is looked up with
	    // RemoteObserver first and ResourceDomainDescriptor second.
	    $method_addObserver_0 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("addObserver", new java.lang.Class[] {(remoteObserverClass != null ? remoteObserverClass : (remoteObserverClass = loadClass("com.hp.gwlm.util.RemoteObserver"))), (resourceDomainDescriptorClass != null ? resourceDomainDescriptorClass : (resourceDomainDescriptorClass = loadClass("com.hp.gwlm.common.ResourceDomainDescriptor")))});
	    $method_checkLicense_1 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("checkLicense", new java.lang.Class[] {});
	    $method_clearClusterMember_2 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("clearClusterMember", new java.lang.Class[] {(resourceDomainDescriptorClass != null ? resourceDomainDescriptorClass : (resourceDomainDescriptorClass = loadClass("com.hp.gwlm.common.ResourceDomainDescriptor")))});
	    $method_deleteObserver_3 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("deleteObserver", new java.lang.Class[] {(remoteObserverClass != null ? remoteObserverClass : (remoteObserverClass = loadClass("com.hp.gwlm.util.RemoteObserver"))), (resourceDomainDescriptorClass != null ? resourceDomainDescriptorClass : (resourceDomainDescriptorClass = loadClass("com.hp.gwlm.common.ResourceDomainDescriptor")))});
	    // Class.forName accepts the JVM binary name "[L...;" for array types, so this yields the
	    // class of Workload[], which deploy and newClusterMember both take.
	    $method_deploy_4 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("deploy", new java.lang.Class[] {(resourceDomainDescriptorClass != null ? resourceDomainDescriptorClass : (resourceDomainDescriptorClass = loadClass("com.hp.gwlm.common.ResourceDomainDescriptor"))), (workloadArrayClass != null ? workloadArrayClass : (workloadArrayClass = loadClass("[Lcom.hp.gwlm.common.Workload;")))});
	    $method_discover_5 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("discover", new java.lang.Class[] {});
	    $method_flushLocalDataCache_6 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("flushLocalDataCache", new java.lang.Class[] {});
	    $method_getClusterMember_7 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("getClusterMember", new java.lang.Class[] {(resourceDomainDescriptorClass != null ? resourceDomainDescriptorClass : (resourceDomainDescriptorClass = loadClass("com.hp.gwlm.common.ResourceDomainDescriptor")))});
	    $method_getNodeInfo_8 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("getNodeInfo", new java.lang.Class[] {});
	    $method_getNodeMgrState_9 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("getNodeMgrState", new java.lang.Class[] {});
	    $method_getVersion_10 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("getVersion", new java.lang.Class[] {});
	    // A primitive parameter is matched with Boolean.TYPE, the class of boolean. Boolean.class
	    // would not match, and getMethod would throw NoSuchMethodException.
	    $method_moveProcessesToWorkload_11 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("moveProcessesToWorkload", new java.lang.Class[] {(arrayListClass != null ? arrayListClass : (arrayListClass = loadClass("java.util.ArrayList"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), Boolean.TYPE});
	    $method_newClusterMember_12 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("newClusterMember", new java.lang.Class[] {(resourceDomainDescriptorClass != null ? resourceDomainDescriptorClass : (resourceDomainDescriptorClass = loadClass("com.hp.gwlm.common.ResourceDomainDescriptor"))), (workloadArrayClass != null ? workloadArrayClass : (workloadArrayClass = loadClass("[Lcom.hp.gwlm.common.Workload;"))), Boolean.TYPE, (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
	    $method_pushEventConfig_13 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("pushEventConfig", new java.lang.Class[] {(propertiesClass != null ? propertiesClass : (propertiesClass = loadClass("java.util.Properties")))});
	    $method_pushLocalCache_14 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("pushLocalCache", new java.lang.Class[] {(propertiesClass != null ? propertiesClass : (propertiesClass = loadClass("java.util.Properties")))});
	    $method_setLoggingLevel_15 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("setLoggingLevel", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
	    $method_unDeploy_16 = (nodeMgrClass != null ? nodeMgrClass : (nodeMgrClass = loadClass("com.hp.gwlm.node.NodeMgr"))).getMethod("unDeploy", new java.lang.Class[] {(resourceDomainDescriptorClass != null ? resourceDomainDescriptorClass : (resourceDomainDescriptorClass = loadClass("com.hp.gwlm.common.ResourceDomainDescriptor"))), Boolean.TYPE});
	} catch (java.lang.NoSuchMethodException e) {
	    // A static initializer cannot throw checked exceptions, so the failure is turned into an
	    // Error. Because it is already an Error, it propagates as is on first use, and later uses
	    // of the class fail with NoClassDefFoundError.
	    throw new java.lang.NoSuchMethodError(
		"stub class initialization failed");
	}
    }
    
    // constructors
    public Node_Stub(java.rmi.server.RemoteRef ref) {
	// Stores ref in the protected field inherited from RemoteObject, which every forwarding method
	// calls through. The stub keeps no other per-instance state.
	super(ref);
    }
    
    // methods from remote interfaces
    
    // implementation of addObserver(RemoteObserver, ResourceDomainDescriptor)
    public void addObserver(com.hp.gwlm.util.RemoteObserver $param_RemoteObserver_1, com.hp.gwlm.common.ResourceDomainDescriptor $param_ResourceDomainDescriptor_2)
	throws com.hp.gwlm.node.NodeException, java.rmi.RemoteException
    {
	try {
	    // Arguments go in the declared order, and the stub performs no checks of its own, so a
	    // null argument is sent as null. For a void method the value invoke returns is ignored,
	    // and success is signalled only by the absence of an exception.
	    ref.invoke(this, $method_addObserver_0, new java.lang.Object[] {$param_RemoteObserver_1, $param_ResourceDomainDescriptor_2}, -8074298167297892214L);
	} catch (java.lang.RuntimeException e) {
	    // RuntimeException is caught first so that unchecked failures pass through unwrapped
	    // instead of reaching the final Exception handler, which would wrap them.
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.node.NodeException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    // ref.invoke is declared to throw Exception, so any checked exception not named in this
	    // method's throws clause is wrapped in UnexpectedException. Since that is a
	    // RemoteException, the method stays within its declared exceptions.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of checkLicense()
    public com.hp.gwlm.common.LicenseResult checkLicense()
	throws com.hp.gwlm.node.NodeException, java.rmi.RemoteException
    {
	try {
	    // A method with no parameters passes null in place of an argument array.
	    java.lang.Object $result = ref.invoke(this, $method_checkLicense_1, null, -8729218793619052503L);
	    // The cast sits inside the try, so a reply of another type surfaces as ClassCastException
	    // through the RuntimeException handler. A null reply casts to null and is returned as is.
	    return ((com.hp.gwlm.common.LicenseResult) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.node.NodeException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /* file private */
    static java.lang.Class loadClass(java.lang.String name) {
	try {
	    // The single-argument forName uses the class loader that defined this class, so NodeMgr
	    // and every parameter type must be visible to that loader.
	    return java.lang.Class.forName(name);
	} catch (java.lang.ClassNotFoundException e) {
	    // Converted to an Error because it is thrown during static initialization. Only the
	    // message is carried over, not the original exception as a cause.
	    throw new java.lang.NoClassDefFoundError(e.getMessage());
	}
    }
    
    // implementation of clearClusterMember(ResourceDomainDescriptor)
    public void clearClusterMember(com.hp.gwlm.common.ResourceDomainDescriptor $param_ResourceDomainDescriptor_1)
	throws com.hp.gwlm.node.NodeException, java.rmi.RemoteException
    {
	try {
	    // Single-argument void call. The descriptor is the only element of the argument array.
	    ref.invoke(this, $method_clearClusterMember_2, new java.lang.Object[] {$param_ResourceDomainDescriptor_1}, 7469688442275251496L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.node.NodeException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of deleteObserver(RemoteObserver, ResourceDomainDescriptor)
    public void deleteObserver(com.hp.gwlm.util.RemoteObserver $param_RemoteObserver_1, com.hp.gwlm.common.ResourceDomainDescriptor $param_ResourceDomainDescriptor_2)
	throws com.hp.gwlm.node.NodeException, java.rmi.RemoteException
    {
	try {
	    // Same parameter types as addObserver. Only the Method and the long literal differ, and
	    // they are what tell the two operations apart on the server.
	    ref.invoke(this, $method_deleteObserver_3, new java.lang.Object[] {$param_RemoteObserver_1, $param_ResourceDomainDescriptor_2}, -2570696690650875129L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.node.NodeException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of deploy(ResourceDomainDescriptor, Workload[])
    public com.hp.gwlm.common.DeployResult deploy(com.hp.gwlm.common.ResourceDomainDescriptor $param_ResourceDomainDescriptor_1, com.hp.gwlm.common.Workload[] $param_arrayOf_Workload_2)
	throws com.hp.gwlm.common.ValidationException,
	       com.hp.gwlm.node.NodeException, java.rmi.RemoteException
    {
	try {
	    // The Workload array travels as one element of the Object array, so the server receives it
	    // intact. A zero-length array is sent as such and is not turned into null.
	    java.lang.Object $result = ref.invoke(this, $method_deploy_4, new java.lang.Object[] {$param_ResourceDomainDescriptor_1, $param_arrayOf_Workload_2}, -1830850734603952435L);
	    return ((com.hp.gwlm.common.DeployResult) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.common.ValidationException e) {
	    // deploy also declares ValidationException, so it gets its own rethrow before the wrapping
	    // handler. Without this handler, a validation failure from the server would reach callers
	    // as UnexpectedException.
	    throw e;
	} catch (com.hp.gwlm.node.NodeException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of discover()
    public com.hp.gwlm.common.MultiwayTree discover()
	throws com.hp.gwlm.node.NodeException, java.rmi.RemoteException
    {
	try {
	    // No-argument call whose reply is cast to MultiwayTree, in the same way checkLicense casts
	    // its result.
	    java.lang.Object $result = ref.invoke(this, $method_discover_5, null, 3194516980704051164L);
	    return ((com.hp.gwlm.common.MultiwayTree) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.node.NodeException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of flushLocalDataCache()
    public void flushLocalDataCache()
	throws com.hp.gwlm.node.NodeException, java.rmi.RemoteException
    {
	try {
	    // Void no-argument call. The null returned by invoke is discarded.
	    ref.invoke(this, $method_flushLocalDataCache_6, null, 2506279846753147445L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.node.NodeException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of getClusterMember(ResourceDomainDescriptor)
    public com.hp.gwlm.node.ClusterMemberOps getClusterMember(com.hp.gwlm.common.ResourceDomainDescriptor $param_ResourceDomainDescriptor_1)
	throws com.hp.gwlm.node.NodeException, java.rmi.RemoteException
    {
	try {
	    // The reply is cast to the interface type ClusterMemberOps, so any object implementing it
	    // is accepted.
	    java.lang.Object $result = ref.invoke(this, $method_getClusterMember_7, new java.lang.Object[] {$param_ResourceDomainDescriptor_1}, 1663977054981964124L);
	    return ((com.hp.gwlm.node.ClusterMemberOps) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.node.NodeException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of getNodeInfo()
    public com.hp.gwlm.common.NodeInfo getNodeInfo()
	throws java.rmi.RemoteException
    {
	try {
	    // getNodeInfo declares only RemoteException, so there is no NodeException handler here.
	    java.lang.Object $result = ref.invoke(this, $method_getNodeInfo_8, null, 7706295080215240199L);
	    return ((com.hp.gwlm.common.NodeInfo) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    // With only RemoteException declared, any checked exception the server raises for this
	    // call, NodeException included, reaches the caller wrapped in UnexpectedException.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of getNodeMgrState()
    public NodeMgrState getNodeMgrState()
	throws java.rmi.RemoteException
    {
	try {
	    java.lang.Object $result = ref.invoke(this, $method_getNodeMgrState_9, null, 2948720783713701990L);
	    // NodeMgrState is named without qualification and there are no imports, so it resolves
	    // against this package.
	    return ((NodeMgrState) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of getVersion()
    public Version getVersion()
	throws java.rmi.RemoteException
    {
	try {
	    java.lang.Object $result = ref.invoke(this, $method_getVersion_10, null, 170409370158720446L);
	    // Version is likewise resolved against this package, because the file has no imports.
	    return ((Version) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of moveProcessesToWorkload(ArrayList, String, boolean)
    public void moveProcessesToWorkload(java.util.ArrayList $param_ArrayList_1, java.lang.String $param_String_2, boolean $param_boolean_3)
	throws com.hp.gwlm.node.NodeException, java.rmi.RemoteException
    {
	try {
	    // The argument array holds only objects, so the boolean is boxed to one of the shared
	    // Boolean constants. For example, true is sent as Boolean.TRUE and unboxed on the server
	    // to fill the boolean parameter. The ArrayList is sent whole, as one element.
	    ref.invoke(this, $method_moveProcessesToWorkload_11, new java.lang.Object[] {$param_ArrayList_1, $param_String_2, ($param_boolean_3 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE)}, 5344020600642761062L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.node.NodeException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of newClusterMember(ResourceDomainDescriptor, Workload[], boolean, String)
    public com.hp.gwlm.node.ClusterMemberOps newClusterMember(com.hp.gwlm.common.ResourceDomainDescriptor $param_ResourceDomainDescriptor_1, com.hp.gwlm.common.Workload[] $param_arrayOf_Workload_2, boolean $param_boolean_3, java.lang.String $param_String_4)
	throws com.hp.gwlm.common.ValidationException,
	       com.hp.gwlm.node.NodeException, java.rmi.RemoteException
    {
	try {
	    // Four arguments in declared order, with the boolean boxed in the same way as in
	    // moveProcessesToWorkload.
	    java.lang.Object $result = ref.invoke(this, $method_newClusterMember_12, new java.lang.Object[] {$param_ResourceDomainDescriptor_1, $param_arrayOf_Workload_2, ($param_boolean_3 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE), $param_String_4}, 1355658419942906376L);
	    return ((com.hp.gwlm.node.ClusterMemberOps) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.common.ValidationException e) {
	    // Both ValidationException and NodeException are declared for this method, so each is
	    // rethrown unwrapped.
	    throw e;
	} catch (com.hp.gwlm.node.NodeException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of pushEventConfig(Properties)
    public void pushEventConfig(java.util.Properties $param_Properties_1)
	throws java.rmi.RemoteException
    {
	try {
	    // pushEventConfig declares only RemoteException, so a NodeException from the server would
	    // come back wrapped in UnexpectedException.
	    ref.invoke(this, $method_pushEventConfig_13, new java.lang.Object[] {$param_Properties_1}, -3901030578693232958L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of pushLocalCache(Properties)
    public void pushLocalCache(java.util.Properties $param_Properties_1)
	throws com.hp.gwlm.node.NodeException, java.rmi.RemoteException
    {
	try {
	    // Unlike pushEventConfig, this method declares NodeException and passes it through
	    // unchanged. The Properties object is sent as a single argument.
	    ref.invoke(this, $method_pushLocalCache_14, new java.lang.Object[] {$param_Properties_1}, 5985674428565374482L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.node.NodeException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of setLoggingLevel(String)
    public void setLoggingLevel(java.lang.String $param_String_1)
	throws java.rmi.RemoteException
    {
	try {
	    // The level string is forwarded exactly as given, and the stub does not interpret or
	    // validate it.
	    ref.invoke(this, $method_setLoggingLevel_15, new java.lang.Object[] {$param_String_1}, -2309490368220338907L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of unDeploy(ResourceDomainDescriptor, boolean)
    public void unDeploy(com.hp.gwlm.common.ResourceDomainDescriptor $param_ResourceDomainDescriptor_1, boolean $param_boolean_2)
	throws com.hp.gwlm.node.NodeException, java.rmi.RemoteException
    {
	try {
	    // The boolean is boxed to Boolean.TRUE or Boolean.FALSE, in the same way as in
	    // moveProcessesToWorkload.
	    ref.invoke(this, $method_unDeploy_16, new java.lang.Object[] {$param_ResourceDomainDescriptor_1, ($param_boolean_2 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE)}, -7780566565298226980L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.hp.gwlm.node.NodeException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    // This is the final fallback for checked exceptions not declared by unDeploy, wrapped so
	    // they fit the RemoteException in its throws clause.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
}
