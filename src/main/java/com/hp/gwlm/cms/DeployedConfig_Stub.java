/*
 * Forwards each call on the DeployedConfigMgr interface to a remote object through Java RMI. When
 * the class loads, a static block looks up one reflective Method for each of the five interface
 * operations. Each public method puts its arguments into an Object array, with longs boxed as
 * Long. It passes that Method, the array and a fixed hash to the RemoteRef kept by the RemoteStub
 * parent, then casts the result back to the declared type. Runtime, remote and declared
 * ConfigException failures pass through unchanged, and any other checked exception is wrapped in
 * UnexpectedException.
 */
package com.hp.gwlm.cms;

import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigException;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class DeployedConfig_Stub extends java.rmi.server.RemoteStub implements com.hp.gwlm.cms.DeployedConfigMgr, java.rmi.Remote {
    /**
     * Fixes the serialized-form version, so a stub sent between JVMs only deserializes against a
     * class with the same value.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Set once in the static block and read on every matching call; they are never reassigned
     * afterward.
     */
    private static java.lang.reflect.Method $method_acquireLock_0;
    private static java.lang.reflect.Method $method_getDeployedRDD_1;
    private static java.lang.reflect.Method $method_getWorkloads_2;
    private static java.lang.reflect.Method $method_releaseLock_3;
    private static java.lang.reflect.Method $method_updateDB_4;
    
    /**
     * Filled on first use by the ternaries below, so each class name goes through loadClass only
     * once.
     */
    private static java.lang.Class deployedConfigMgrClass;
    
    private static java.lang.Class inetAddressClass;
    
    private static java.lang.Class resourceDomainDescriptorClass;
    
    static {
        try {
            // The parameter arrays must match the interface signatures exactly or getMethod
            // throws; Long.TYPE is the primitive long, so an interface method taking a Long
            // wrapper would not match.
            $method_acquireLock_0 = (deployedConfigMgrClass != null ? deployedConfigMgrClass : (deployedConfigMgrClass = loadClass("com.hp.gwlm.cms.DeployedConfigMgr"))).getMethod("acquireLock", new java.lang.Class[] {inetAddressClass != null ? inetAddressClass : (inetAddressClass = loadClass("java.net.InetAddress"))});
            $method_getDeployedRDD_1 = (deployedConfigMgrClass != null ? deployedConfigMgrClass : (deployedConfigMgrClass = loadClass("com.hp.gwlm.cms.DeployedConfigMgr"))).getMethod("getDeployedRDD", new java.lang.Class[] {java.lang.Long.TYPE, java.lang.Long.TYPE, inetAddressClass != null ? inetAddressClass : (inetAddressClass = loadClass("java.net.InetAddress"))});
            $method_getWorkloads_2 = (deployedConfigMgrClass != null ? deployedConfigMgrClass : (deployedConfigMgrClass = loadClass("com.hp.gwlm.cms.DeployedConfigMgr"))).getMethod("getWorkloads", new java.lang.Class[] {java.lang.Long.TYPE, java.lang.Long.TYPE});
            $method_releaseLock_3 = (deployedConfigMgrClass != null ? deployedConfigMgrClass : (deployedConfigMgrClass = loadClass("com.hp.gwlm.cms.DeployedConfigMgr"))).getMethod("releaseLock", new java.lang.Class[] {java.lang.Long.TYPE});
            $method_updateDB_4 = (deployedConfigMgrClass != null ? deployedConfigMgrClass : (deployedConfigMgrClass = loadClass("com.hp.gwlm.cms.DeployedConfigMgr"))).getMethod("updateDB", new java.lang.Class[] {java.lang.Long.TYPE, resourceDomainDescriptorClass != null ? resourceDomainDescriptorClass : (resourceDomainDescriptorClass = loadClass("com.hp.gwlm.common.ResourceDomainDescriptor"))});
        } catch (java.lang.NoSuchMethodException e) {
            // Being an Error, this leaves the static initializer unwrapped, so the whole stub
            // class fails to initialize instead of failing on a single call.
            throw new java.lang.NoSuchMethodError(
                    "stub class initialization failed");
        }
    }
    
    // constructors
    public DeployedConfig_Stub(java.rmi.server.RemoteRef ref) {
        // The parent keeps this reference in its protected ref field, which every remote method
        // below uses for transport.
        super(ref);
    }
    
    // methods from remote interfaces
    
    // implementation of acquireLock(InetAddress)
    public long acquireLock(java.net.InetAddress $param_InetAddress_1) throws com.hp.gwlm.repository.ConfigException, java.rmi.RemoteException {
        try {
            // The hash identifies the operation to the server and has to agree with the one the
            // remote object expects for acquireLock.
            java.lang.Object $result = ref.invoke(this, $method_acquireLock_0,
                    new java.lang.Object[] {$param_InetAddress_1},
                    8362770742965126916L);
            // The long comes back boxed, so a null result would fail here with a
            // NullPointerException.
            return ((java.lang.Long) $result).longValue();
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (com.hp.gwlm.repository.ConfigException e) {
            throw e;
        } catch (java.lang.Exception e) {
            // Only checked exceptions outside the signature reach this wrap; for acquireLock,
            // ConfigException is already let through above.
            throw new java.rmi.UnexpectedException(
                    "undeclared checked exception", e);
        }
    }
    
    static java.lang.Class loadClass(java.lang.String className) {
        try {
            // Class.forName initializes the named class with the caller's loader.
            return java.lang.Class.forName(className);
        } catch (java.lang.ClassNotFoundException e) {
            // Turning the checked exception into an Error lets the static block call this without
            // handling ClassNotFoundException.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
    
    // implementation of getDeployedRDD(long, long, InetAddress)
    public com.hp.gwlm.common.ResourceDomainDescriptor getDeployedRDD(long $param_long_1,
            long $param_long_2,
            java.net.InetAddress $param_InetAddress_3) throws java.rmi.RemoteException {
        try {
            // Both longs are boxed because the argument array holds only objects; the address is
            // passed as given.
            java.lang.Object $result = ref.invoke(this, $method_getDeployedRDD_1,
                    new java.lang.Object[] {new java.lang.Long($param_long_1),
                            new java.lang.Long($param_long_2),
                            $param_InetAddress_3},
                    (long) -2400577634425740280L);
            // A result of the wrong type raises ClassCastException, which, being a
            // RuntimeException, passes through the first catch unchanged.
            return ((com.hp.gwlm.common.ResourceDomainDescriptor) $result);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            // This method declares only RemoteException, so a ConfigException from the server
            // would end up wrapped here.
            throw new java.rmi.UnexpectedException(
                    "undeclared checked exception", e);
        }
    }
    
    // implementation of getWorkloads(long, long)
    public com.hp.gwlm.common.Workload[] getWorkloads(long $param_long_1,
            long $param_long_2) throws java.rmi.RemoteException {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getWorkloads_2,
                    new java.lang.Object[] {new java.lang.Long($param_long_1),
                            new java.lang.Long($param_long_2)},
                    (long) 4377954396673277052L);
            // The cast covers only the array type; what the returned elements are is up to the
            // server.
            return ((com.hp.gwlm.common.Workload[]) $result);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException(
                    "undeclared checked exception", e);
        }
    }
    
    // implementation of releaseLock(long)
    public void releaseLock(long $param_long_1) throws java.rmi.RemoteException {
        try {
            // No result is read because the operation is void.
            ref.invoke(this, $method_releaseLock_3, new java.lang.Object[] {new java.lang.Long(
                    $param_long_1)}, (long) 1010927266753376753L);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException(
                    "undeclared checked exception", e);
        }
    }
    
    // implementation of updateDB(long, ResourceDomainDescriptor)
    public void updateDB(long $param_long_1,
            com.hp.gwlm.common.ResourceDomainDescriptor $param_ResourceDomainDescriptor_2) throws java.rmi.RemoteException, com.hp.gwlm.repository.ConfigException {
        try {
            // Unlike getDeployedRDD, updateDB declares ConfigException, so the catch below
            // rethrows it as is.
            ref.invoke(this, $method_updateDB_4, new java.lang.Object[] {new java.lang.Long(
                    $param_long_1), $param_ResourceDomainDescriptor_2},
                    (long) 3726565312380006956L);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (com.hp.gwlm.repository.ConfigException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException(
                    "undeclared checked exception", e);
        }
    }
    
}
