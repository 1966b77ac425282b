package com.hp.gwlm.conditions;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Factory used for creating Objects by using the reflection API.
 */
public abstract class ReflectionFactory {


    /**
     * Creates an object specified by the prefix, suffix and the type. The 
     * object gets created by using the java reflection API. The name of the 
     * object must match prefix + type + suffix.
     * @param prefix The prefix of the object name (e.g. com.hp.gwlm.conditions.)
     * @param suffix The suffix of the object name (e.g. ...Condition)
     * @param type The type of the object name (e.g. SgPkgActive)
     * @param params The parameters for the constructor
     * @return object The instance of the object
     * @throws Exception is thrown if the object cannot be created
     */
    public static Object createOne(String prefix, String suffix, String type, Object[] params) 
        throws Exception {
        
        // Contruct the object name (classname)
        StringBuffer sb = new StringBuffer();
        sb.append(prefix);
        sb.append(type);
        sb.append(suffix);
        String className = sb.toString();
        
        // Get the class
        Class theClass;
        try {
            theClass = Class.forName(className);
        } catch (ClassNotFoundException cnf) {            
            throw new GwlmException(
                MessageKey.REFLECTION_FACTORY_NO_CLASS, 
                new Object[] {className, type},
                cnf
            );
        }
        
        // Look up the constructor matching the parameter types
        Constructor ctor;
        Class[] paramTypes = getParamTypes(params);
        try {
            ctor = theClass.getDeclaredConstructor(paramTypes);
        } catch (NoSuchMethodException nsm) {
            throw new GwlmException(
                MessageKey.REFLECTION_FACTORY_NO_CTOR, 
                new Object[] {className},
                nsm
            );
        }
        
        Object o;
        try {
            o = ctor.newInstance(params);
        } catch (InstantiationException ie) {
            throw new GwlmException(
                MessageKey.REFLECTION_FACTORY_ABSTRACT, 
                new Object[] {className},
                ie
            );
        } catch (IllegalAccessException iae) {
            throw new GwlmException(
                MessageKey.REFLECTION_FACTORY_DENIED, 
                new Object[] {ctor.toString()},
                iae
            );
        } catch (IllegalArgumentException iae) {
            throw new GwlmException(
                MessageKey.REFLECTION_FACTORY_PARAM_ERROR, 
                new Object[] {ctor.toString()},
                iae
            );
        } catch (InvocationTargetException ite) {
            throw new GwlmException(
                MessageKey.REFLECTION_FACTORY_CTOR_ERROR, 
                new Object[] {ite.getLocalizedMessage()},
                ite.getCause()
            );
        }
        return o;
    }


    /**
     * Returns the class objects of the parameters. 
     * @param params The parameters to get the class objects from
     * @return types The array of class objects containing the parameter types
     */
    private static Class[] getParamTypes(Object[] params) {
        if (null == params) {
            return new Class[0];
        }
        int len = params.length;
        Class[] paramTypes = new Class[len];
        for (int i = 0; i < len; i++) {
            paramTypes[i] = params[i].getClass();
        }
        return paramTypes;
    }
}
