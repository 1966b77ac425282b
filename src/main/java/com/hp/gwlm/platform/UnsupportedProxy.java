/*
 * Creates dynamic proxies for a platform interface that a platform type lacks. Query methods
 * answer false and every other call fails with an unsupported-container exception naming the type.
 */
package com.hp.gwlm.platform;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Intercepts all unimplemented methods.  is*Supported, isAvailable and
 * exists methods return false. All other methods throw a new
 * PlatformException.
 */
public class UnsupportedProxy implements InvocationHandler
{
    private String platformType;

    public UnsupportedProxy(String type)
    {
        platformType = type;
    }

    public Object invoke(Object proxy, Method m, Object[] args)
        throws PlatformException
    {
        // Matches on the method name only. For example, isFooSupported returns false but
        // isSupportedFoo throws.
        if (m.getName().matches("is.*Supported") || m.getName().equals("exists") || m.getName().equals("isAvailable"))
        {
            return new Boolean(false);
        }
        else
        {
            throw new PlatformException(MessageKey.UNSUPP_CONTAINER, new Object[] {platformType});
        }
    }

    /**
     * The proxy implements only theClass and is defined in that class's loader. Callers cast the
     * returned Object to theClass.
     */
    public static Object create(String type, Class theClass)
    {
        return Proxy.newProxyInstance(theClass.getClassLoader(),
                                      new Class[] {theClass},
                                      new UnsupportedProxy(type));
    }
}
