package com.hp.gwlm.util;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * This is a reference implementation of a proxy class.
 * 
 * There is a generic BeforeAfterProxy class that encapsulates basic features of all
 * proxy classes.	 
 * 
 * This one logs the elapsed time of every call through this interface.
 */
public class ElapsedTimeLogger extends BeforeAfterProxy {
	ElapsedTimeLogger(Object delegate) {
		super(delegate);
	}

	/**
	 * Do this before the method is called
	 * @param m the Method that was called
	 * @param args the args passed in to the method
	 */
	Object before(Method m, Object [] args) {
		StopWatch timer = new StopWatch();
		timer.start();
		return timer;
	}

	/**
	 * Do this after the method is called
	 */
	
	void after(Object context, Method m, Object [] args)
	{
		StopWatch timer = (StopWatch) context;
		timer.stop();
		double elapsedTime = timer.getElapsedTime();
		Log.finest(m.getDeclaringClass().getName() + "." + m.getName() + ": " + elapsedTime + " msecs");
	}
	
	public static Object create(Class theClass, Object delegate) {
		return Proxy.newProxyInstance(theClass.getClassLoader(), new Class[] { theClass }, new ElapsedTimeLogger(delegate));	
	}
}
