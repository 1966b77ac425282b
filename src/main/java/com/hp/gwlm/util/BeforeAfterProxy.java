package com.hp.gwlm.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * This represents a generic approach to doing things before and after any call to subject.  
 */
public abstract class BeforeAfterProxy implements InvocationHandler {
	protected HashSet methodNames;
	protected Object delegate;
	
	/**
	 * This form of the constructor will cause the before/after functions to be 
	 * called for every method in the contract.
	 */
	BeforeAfterProxy(Object delegate) {
		this.delegate = delegate;
		// Null means every method is hooked; an empty array hooks none.
		methodNames = null;
	}
	
	/**
	 * This form of the constructor will allow you to enable the before/after function 
	 * for only a subset of the methods.
	 * 
	 * @param methods An array of method names.
	 */
	BeforeAfterProxy(Object delegate, String [] methods) {
		this.delegate = delegate;
		methodNames = new HashSet(methods.length);
		for (int i = 0; i < methods.length; i++)
			methodNames.add(methods[i]);
	}
	
	/**
	 * Do this before the method is called
	 * @param m the Method that was called
	 * @param args the args passed in to the method
	 * @returns Context - some object that will be passed down to after.
	 */
	
	abstract Object before(Method m, Object [] args);
	
	/**
	 * Do this after the method is called.
	 * If the method throws an exception, then the exception will be rethrown
	 * after this method is called.
	 */
	
	abstract void after(Object context, Method m, Object [] args);
	
	public Object invoke(Object proxy, Method m, Object [] args) throws Throwable { 
		Object context = null;
		boolean methodHooksEnabled = this.isMethodEnabled(m);
		if (methodHooksEnabled)
			context = this.before(m, args);
		try {
			Object result = m.invoke(this.delegate, args);
			return result;
		}
		catch (InvocationTargetException e) {
			// Unwrapping the reflection wrapper lets callers of the proxy see the exception the
			// delegate itself threw.
			throw e.getTargetException();
		}
		finally {
			// This runs after both a normal return and a thrown exception; if before throws, the
			// try is never entered and after is skipped.
			if (methodHooksEnabled)
				this.after(context, m, args);
		}
	}	

	private boolean isMethodEnabled(Method method) {
		if (methodNames == null)
			return true;
		// Matching is by name only, so every overload with that name is hooked.
		return methodNames.contains(method.getName());
	}
}
