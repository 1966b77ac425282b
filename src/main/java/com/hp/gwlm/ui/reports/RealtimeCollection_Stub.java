/*
 * Client-side proxy for DataCollection that forwards each call through the RemoteRef given to the
 * constructor. It passes the reflected Method and the arguments wrapped in an Object array. The
 * static initializer resolves both Methods once, before any instance exists. Runtime and remote
 * exceptions propagate unchanged, and any other checked exception is wrapped in
 * UnexpectedException.
 */
package com.hp.gwlm.ui.reports;

import com.hp.gwlm.cms.DataCollection;
import com.hp.gwlm.common.ResourceDomainDescriptor;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/** Generated RMI Stub */
public final class RealtimeCollection_Stub extends RemoteStub implements DataCollection, Remote {

    private static Method shutdownMethod;
    private static Method updateMethod;
    /**
     * Class caches are filled lazily by the initializer, so each class name is loaded at most once
     * even though DataCollection is needed twice.
     */
    static Class dataCollectionClass;
    static Class resourceDomainDescriptorClass;
    static Class resourceDomainDescriptorArrayClass;

    private static final long serialVersionUID = 2;

    // Constructors

    public RealtimeCollection_Stub(RemoteRef ref) {
        super(ref);
    }

    // Implementation of methods declared by supported interfaces

    public void shutdown(ResourceDomainDescriptor descriptor)
        throws RemoteException
    {
        try {
            // The descriptor travels as a one-element argument array, matching shutdown's single
            // parameter.
            ref.invoke(this, shutdownMethod, new Object[] {descriptor}, 4542021613544167527L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // Because RuntimeException and RemoteException are caught first, only other checked
            // exceptions reach this wrapper.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void update(ResourceDomainDescriptor[] descriptors)
        throws RemoteException
    {
        try {
            // The whole array is one argument, so it is wrapped as a single element rather than
            // spread out.
            ref.invoke(this, updateMethod, new Object[] {descriptors}, -7145841369951893168L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    // Stub class initializer
    static {
        try {
            shutdownMethod = ((dataCollectionClass != null)?dataCollectionClass:(dataCollectionClass = loadClass("com.hp.gwlm.cms.DataCollection"))).getMethod("shutdown", new Class[] {(resourceDomainDescriptorClass != null)?resourceDomainDescriptorClass:(resourceDomainDescriptorClass = loadClass("com.hp.gwlm.common.ResourceDomainDescriptor"))});
            // The array type is loaded by its binary name, a form Class.forName accepts for array
            // classes.
            updateMethod = ((dataCollectionClass != null)?dataCollectionClass:(dataCollectionClass = loadClass("com.hp.gwlm.cms.DataCollection"))).getMethod("update", new Class[] {(resourceDomainDescriptorArrayClass != null)?resourceDomainDescriptorArrayClass:(resourceDomainDescriptorArrayClass = loadClass("[Lcom.hp.gwlm.common.ResourceDomainDescriptor;"))});
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * Turns ClassNotFoundException into an Error so the static initializer, which cannot throw
     * checked exceptions, can call it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
