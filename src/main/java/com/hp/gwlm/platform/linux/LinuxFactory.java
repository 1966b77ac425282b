/*
 * Maps an interface name to the Linux object that serves it. Names with a Linux class here get
 * that class's getInstance(session). Names with no Linux support get a proxy from
 * UnsupportedProxy.create, built on the matching interface class. That class is looked up once by
 * reflection and kept in a static field. Any other name gives null.
 */
package com.hp.gwlm.platform.linux;

import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.UnsupportedProxy;

public class LinuxFactory {

  /**
   * Matching is case-sensitive through equals, so "pset" is not matched. A null ifaceName throws
   * NullPointerException at the first comparison.
   */
  public static Object create (String ifaceName,
                               PlatformSession session) {
    if ( ifaceName.equals("Product") ) {
      return PlatformProduct.getInstance(session);

    } else if ( ifaceName.equals("LTU") ) {
      return PlatformLTU.getInstance(session);

    } else if ( ifaceName.equals("Fss") ) {
      // The first "Fss" request loads the class and stores it in fssInfClass, and later requests
      // reuse it; the other unsupported names below follow the same pattern.
      return UnsupportedProxy.create(ifaceName, (fssInfClass == null) ? (fssInfClass = loadClass("com.hp.gwlm.platform.PlatformFssInf")): fssInfClass);

    } else if ( ifaceName.equals("Pset") ) {
      return PlatformPset.getInstance(session);

    } else if ( ifaceName.equals("Os") ) {
      return PlatformOs.getInstance(session);

    } else if ( ifaceName.equals("DR") ) {
      return PlatformDR.getInstance(session);

    } else if ( ifaceName.equals("Mrg") ) {
      return UnsupportedProxy.create(ifaceName, (mrgInfClass == null) ? (mrgInfClass = loadClass("com.hp.gwlm.platform.PlatformMrgInf")) : mrgInfClass);

    } else if ( ifaceName.equals("Complex") ) {
      return PlatformComplex.getInstance(session);

    } else if ( ifaceName.equals("Npar") ) {
      return UnsupportedProxy.create(ifaceName, (nparInfClass == null) ? (nparInfClass = loadClass("com.hp.gwlm.platform.PlatformNparInf")) : nparInfClass);

    } else if ( ifaceName.equals("Vpar") ) {
      return UnsupportedProxy.create(ifaceName, (vparInfClass == null) ? (vparInfClass = loadClass("com.hp.gwlm.platform.PlatformVparInf")) : vparInfClass);

    } else if ( ifaceName.equals("Hpvmhost") ) {
      return UnsupportedProxy.create(ifaceName, (hpvmhostInfClass == null) ? (hpvmhostInfClass = loadClass("com.hp.gwlm.platform.PlatformHpvmhostInf")) : hpvmhostInfClass);

    } else if ( ifaceName.equals("Hpvm") ) {
      return UnsupportedProxy.create(ifaceName, (hpvmInfClass == null) ? (hpvmInfClass = loadClass("com.hp.gwlm.platform.PlatformHpvmInf")) : hpvmInfClass);

    } else if ( ifaceName.equals("Srp") ) {
      return UnsupportedProxy.create(ifaceName, (srpInfClass == null) ? (srpInfClass = loadClass("com.hp.gwlm.platform.PlatformSrpInf")) : srpInfClass);

    }

    // Callers get null, not an exception, for an unrecognised name.
    return null;

  }

  /**
   * Each of these caches stays null until its name is first requested.
   */
  static Class fssInfClass;

  static Class mrgInfClass;

  static Class nparInfClass;

  static Class vparInfClass;

  static Class hpvmhostInfClass;

  static Class hpvmInfClass;

  static Class srpInfClass;

  /**
   * A ClassNotFoundException is rethrown as NoClassDefFoundError with the original as its cause.
   * This lets create report a missing interface class without declaring a checked exception.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfe) {
      NoClassDefFoundError ncdfe = new NoClassDefFoundError();
      ncdfe.initCause(cnfe);
      throw ncdfe;
    }
  }

}
