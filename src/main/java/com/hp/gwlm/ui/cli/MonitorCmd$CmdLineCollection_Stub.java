/*
 * Client-side RMI proxy for DataCollection that forwards each interface call through the RemoteRef
 * given at construction. Each call hands RemoteRef.invoke the matching reflected Method, the
 * arguments in an Object array, and a per-method long that identifies the method to the remote
 * side. The static initializer resolves both Method objects once, when the class loads. Runtime
 * and remote exceptions pass through unchanged, and any other checked exception is wrapped in
 * UnexpectedException.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.cms.DataCollection;
import com.hp.gwlm.common.ResourceDomainDescriptor;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class MonitorCmd$CmdLineCollection_Stub extends RemoteStub implements DataCollection, Remote {

    /**
     * All calls go through the inherited ref field set here, which carries the remote endpoint.
     */
    public MonitorCmd$CmdLineCollection_Stub(RemoteRef ref) {
        super(ref);
    }

    public void shutdown(ResourceDomainDescriptor descriptor) throws RemoteException {
        // The catch order matters: RuntimeException and RemoteException are rethrown as they are,
        // while any other checked Exception from invoke, which the interface cannot declare,
        // becomes UnexpectedException.
        try { ref.invoke(this,shutdownMethod,new java.lang.Object[]{(Object)descriptor},4542021613544167527L); }
        catch (java.lang.RuntimeException ex) { throw (java.lang.RuntimeException)ex; }
        catch (java.rmi.RemoteException ex) { throw (java.rmi.RemoteException)ex; }
        catch (java.lang.Exception ex) { throw new java.rmi.UnexpectedException("undeclared checked exception",ex); }
    }

    public void update(ResourceDomainDescriptor[] descriptors) throws RemoteException {
        // The whole array travels as a single argument, matching the
        // update(ResourceDomainDescriptor[]) signature looked up in the static block.
        try { ref.invoke(this,updateMethod,new java.lang.Object[]{(Object)descriptors},-7145841369951893168L); }
        catch (java.lang.RuntimeException ex) { throw (java.lang.RuntimeException)ex; }
        catch (java.rmi.RemoteException ex) { throw (java.rmi.RemoteException)ex; }
        catch (java.lang.Exception ex) { throw new java.rmi.UnexpectedException("undeclared checked exception",ex); }
    }

    /**
     * Stubs are serialized to clients, so a fixed version number keeps both sides compatible.
     */
    private static final long serialVersionUID = 2L;

    /**
     * These are assigned once in the static block and read by every call.
     */
    private static java.lang.reflect.Method shutdownMethod;
    private static java.lang.reflect.Method updateMethod;

    /**
     * Class objects are cached here so that DataCollection, needed for both lookups, is resolved
     * only once.
     */
    static java.lang.Class dataCollectionClass;
    static java.lang.Class resourceDomainDescriptorClass;
    static java.lang.Class resourceDomainDescriptorArrayClass;

    /**
     * ClassNotFoundException is converted to NoClassDefFoundError so it can leave the static
     * initializer as an unchecked error.
     */
    static java.lang.Class classForName(java.lang.String className) {
        try { return Class.forName(className); } catch (java.lang.ClassNotFoundException e) { throw new java.lang.NoClassDefFoundError(e.getMessage()); }
    }

    static {
    try {
         shutdownMethod = 
         	(dataCollectionClass != null ? dataCollectionClass : (dataCollectionClass = classForName("com.hp.gwlm.cms.DataCollection"))).getMethod("shutdown",
         		new java.lang.Class[]{
         		(resourceDomainDescriptorClass != null ? resourceDomainDescriptorClass : (resourceDomainDescriptorClass = classForName("com.hp.gwlm.common.ResourceDomainDescriptor")))
         	});
         updateMethod =
         	(dataCollectionClass != null ? dataCollectionClass : (dataCollectionClass = classForName("com.hp.gwlm.cms.DataCollection"))).getMethod("update",
         	new java.lang.Class[]{
         	(resourceDomainDescriptorArrayClass != null ? resourceDomainDescriptorArrayClass : (resourceDomainDescriptorArrayClass = classForName("[Lcom.hp.gwlm.common.ResourceDomainDescriptor;")))
         	});
        }
        catch (java.lang.NoSuchMethodException e) {
        // If either method is missing, class initialization fails and the stub cannot be used.
        throw new java.lang.NoSuchMethodError("stub class initialization failed");
       }
    }

}
