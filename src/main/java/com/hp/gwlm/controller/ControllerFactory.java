package com.hp.gwlm.controller;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.container.ContainerMgr;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/** Provides convenient access to the correct controller engine
 *
 */
public final class ControllerFactory {
  final static String CLASS_SUFFIX = "CTLR";
  final static String CLASS_PREFIX = "com.hp.gwlm.controller.";
  final private static String ERRMSG_PREFACE = "Internal Error: ";


  // class variable, stash class to reflect on constructor.
  // Pay one time try/catch expense on reflection
  static Class policyDescriptorClass, containerMgrClass;


  /**
   * Construct the appropriate controller instance.
   */
  public static Controller create(PolicyDescriptor pd, ContainerMgr cm) throws Exception {
    String className = new StringBuffer().append(CLASS_PREFIX).append(pd.getType()).append(CLASS_SUFFIX).toString();
    Constructor ctor;
    try {
      Class defn = Class.forName(className);
      ctor =
        defn.getDeclaredConstructor(
          new Class[]{
            (policyDescriptorClass == null) ? (policyDescriptorClass = loadClass("com.hp.gwlm.common.PolicyDescriptor")) : policyDescriptorClass,
            (containerMgrClass == null) ? (containerMgrClass = loadClass("com.hp.gwlm.container.ContainerMgr")) : containerMgrClass,
          });
    }
    catch (ClassNotFoundException e) {
      return new DefaultCTLR(pd, cm);
    }
    catch (NoSuchMethodException e) {
      throw new Exception("Invalid constructor, ", e);
    }

    try {
      return (Controller) ctor.newInstance(
        new Object[]{
          pd,
          cm,
        });
    }
    catch (InstantiationException e) // should not happen -- abstract class
    {
      throw new Exception(ERRMSG_PREFACE + "Instantiating abstract (Controller) class, ", e);
    }
    catch (IllegalAccessException e) // should not happen
    {
      throw new Exception(ERRMSG_PREFACE + "IllegalAccess", e);
    }
    catch (IllegalArgumentException e) // structurally, should not happen
    {
      throw new Exception(ERRMSG_PREFACE + "Parameter mismatch in ControllerFactory, ", e);
    }
    catch (InvocationTargetException e) // ctor threw something
    {
      if (e.getCause() instanceof GwlmException) {
        throw (GwlmException) e.getCause();
      }
      throw new Exception(ERRMSG_PREFACE + "InvocationTargetException", e);
    }
  }


  /**
   * Loads the named class, turning a missing class into an error.
   *
   * @param className name of the class to load
   * @return corresponding Class Object, if found
   * @throws NoClassDefFoundError if the class cannot be found.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }


}
