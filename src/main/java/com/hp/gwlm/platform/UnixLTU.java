/*
 * Base for Unix platform components whose license check runs in native code. Subclasses pass their
 * session up through this constructor.
 */
package com.hp.gwlm.platform;

import com.hp.gwlm.common.PlatformException;

/**
 * Unix LTU component provides license checks.
 */
public abstract class UnixLTU extends AbstractPlatform implements PlatformLTUInf
{
   protected UnixLTU(PlatformSession session)
   {
      super(session);
   }

    /**
     * @see PlatformLTUInf#checkLicense
     */
    public native void checkLicense(String name, int[] btu, int[] components)
        throws PlatformException;
}
