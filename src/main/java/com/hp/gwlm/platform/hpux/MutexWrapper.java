package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The PlatformSync classes use this static InvocationHandler class to create dynamic proxies that
 * will serialize calls on any method on the underlying object.
 * 
 * Instances are only created through the MutexWrapper.create() methods.
 */
class MutexWrapper implements InvocationHandler {
	private Object lock;
	private Object delegate;

	private MutexWrapper(Object object) {
		delegate = object;
		// Each proxy made by the two-argument create gets its own lock, so it serializes only the
		// calls made through that proxy.
		lock = new Object();
	}

	MutexWrapper(Object object, Object lockObject) {
		delegate = object;
		lock = lockObject;
	}

	/**
	 * Processes a method invocation on a proxy instance and returns the result. This method will be
	 * invoked on an invocation handler when a method is invoked on a proxy instance that it is
	 * associated with.
	 * 
	 * This method forces Mutual Exclusion by synchronizing access on the lock object before invoking
	 * the actual method.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// The proxy also sends equals, hashCode and toString through here, so those calls wait on
		// the lock too.
		synchronized (lock) {
			try {
				// If the delegate throws, the lock is released as the exception leaves the
				// synchronized block.
				return method.invoke(delegate, args);
			} catch (InvocationTargetException ite) {
				// method.invoke threw the exception
				throw ite.getCause();
			} catch (IllegalAccessException iae) {
				// invalid access on the method call
				throw new PlatformException(MessageKey.PROXY_FAILURE, new Object[] {
					method.getName(), iae.toString()});
			}
		}

	}

	/**
	 * Creates a dynamic proxy and passes all method calls to the delegate that is is being proxied
	 * for. To get the proxy class the delegate must implement the interface described by the
	 * interfaceClass.
	 * 
	 * @param iface - class describing the proxy object (this is an interface)
	 * @param object - the literal reference to the delegate object
	 * 
	 */
	static Object create(Class iface, Object object) {
		return Proxy.newProxyInstance(
									  iface.getClassLoader(),
									  new Class[] {iface},
									  new MutexWrapper(object));
	}

	/**
	 * This is the same as the create method, except we pass in a lock to
	 * synchronize calls on, which several proxies may share.
	 */
	static Object create(Class iface, Object object, Object lockObject) {
		// Proxies built with the same lockObject also serialize against each other, not just their
		// own calls.
		return
			Proxy.newProxyInstance(
				iface.getClassLoader(),
				new Class[] {iface},
				new MutexWrapper(object, lockObject));
	}
}
