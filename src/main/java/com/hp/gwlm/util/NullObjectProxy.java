package com.hp.gwlm.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Dynamic proxy to implement the null object pattern.
 * 
 * It creates an implementation of an interface that does nothing, typically
 * used in a test environment to stub out a component.
 * 
 * Note that it is the caller's responsibility to ensure that this will not
 * cause any unexpected side effects.
 * 
 */

public class NullObjectProxy implements InvocationHandler {

    // -------------------------------------------------------------------------
    /**
     * Intercept the call of a method to do nothing.
     */
    // -------------------------------------------------------------------------
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        // Proxy also routes equals, hashCode and toString here, so the stub answers false, 0 and
        // null for them.
        return createReturnValue(method.getReturnType());
    }

    // -------------------------------------------------------------------------
    /**
     * Build a default return value for the given type: zero or false for
     * primitives, an empty array for arrays and null otherwise.
     */
    // -------------------------------------------------------------------------
    private Object createReturnValue(Class returnType)
            throws InstantiationException, IllegalAccessException {
        // Check for primitives
        if (returnType == boolean.class) {
            // A primitive return type must not get null, because the proxy unboxes the result and
            // would throw NullPointerException.
            return new Boolean(false);
        } else if (returnType == int.class) {
            return new Integer(0);
        } else if (returnType == long.class) {
            return new Long(0L);
        } else if (returnType == double.class) {
            return new Double(0.0);
        } else if (returnType == float.class) {
            return new Float(0.0);
        } else if (returnType == short.class) {
            return new Short((short) 0);
        } else if (returnType == byte.class) {
            return new Byte((byte) 0);
        } else if (returnType == char.class) {
            return new Character((char) 0);
        } else if (returnType.isArray()) {
            Class componentType = returnType.getComponentType();
            // An empty array rather than null lets callers loop without a null check; for
            // String[][] this gives a String[0][].
            return Array.newInstance(componentType, 0);
        }
        // Void methods, wrapper types and all other references get null.
        return null;
    }

    // -------------------------------------------------------------------------
    /**
     * Factory method to create a null Proxy object. Note: this method only
     * supports interfaces (no abstract classes are supported)
     * 
     * @param theClass -
     *            name of the interface.
     * @return Object - the dynamic proxy instance, which is of the type of the
     *         passed in interface class.
     */
    // -------------------------------------------------------------------------
    public static Object create(Class theClass) {
        // Proxy.newProxyInstance rejects a class that is not an interface with
        // IllegalArgumentException.
        return Proxy.newProxyInstance(theClass.getClassLoader(),
            new Class[] { theClass }, new NullObjectProxy());
    }
}
