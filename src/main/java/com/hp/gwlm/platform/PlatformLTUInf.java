package com.hp.gwlm.platform;

import com.hp.gwlm.common.PlatformException;

/**
 * This interface acts as the shim between Java and the native LTU API calls.
 */
public interface PlatformLTUInf
{
   /**
    * Calls checkLicense to obtain the BTU.
    *
    * @param name Product name.
    * @param btu The number of effective vcpus.
    * @param components The status of each component.
    */
   void checkLicense(String name, int[] btu, int[] components)
      throws PlatformException;

}
