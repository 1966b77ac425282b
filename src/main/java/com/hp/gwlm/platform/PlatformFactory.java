package com.hp.gwlm.platform;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.platform.hpux.HpuxFactory;
import com.hp.gwlm.platform.linux.LinuxFactory;
import com.hp.gwlm.platform.ovms.OpenVMSFactory;
import com.hp.gwlm.platform.simulator.SimFactory;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

/**
 * Platform Factory class used to create instances of the supported
 * platform interface implementations.
 */
class PlatformFactory
{
    // Operating system identifier strings
    protected static final String HPUX = "HP-UX";
    protected static final String LINUX = "Linux";
    protected static final String OPENVMS = "OpenVMS";

    /**
     * Creates a platform interface implementation based on the
     * runtime environment.
     *
     * @param type Type of implementation requested
     * @return Platform interface implementation
     */
    Object create(String type)
    {
        return create(type, null);
    }

    /**
     * Creates a platform interface implementation based on the
     * runtime environment with a specifying session for the
     * platform calls.
     *
     * @param type Type of implementation requested
     * @param session Session used by the platform implementation
     * @return Platform interface implementation
     */
    Object create(String type, PlatformSession session)
    {
        String os = System.getProperty("os.name");

        if (isSimEnabled())
        {
            return simCreate(type, session);
        }

        if (os.equals(HPUX))
        {
            return hpuxCreate(type, session);
        }
        else if (os.equals(LINUX))
        {
            return linuxCreate(type, session);
        }
        else if (os.equals(OPENVMS))
        {
            return openVMSCreate(type, session);
        }
        else
        {
            Log.severe(MessageKey.PLATFORM_UNRECOGNIZED_OS, new Object[] {os});
            throw new UnsupportedOperationException(Utils.getMessageText(MessageKey.PLATFORM_UNRECOGNIZED_OS, new Object[] {os}));
        }
    }

    /**
     * Is the simulator enabled.
     *
     * @return True if simulator is enabled.
     */
    boolean isSimEnabled()
    {
        String simEnabled = System.getProperty("com.hp.gwlm.os.sim.enable");

        if (null != simEnabled && simEnabled.equals("on"))
        {
            return true;
        }

        return false;
    }

    /**
     * Creates the HP-UX platform interface implementation.
     *
     * @param type Type of implementation requested
     * @param session Session used by the platform implementation
     * @return Platform interface implementation
     */
    protected Object hpuxCreate(String type, PlatformSession session)
    {
    	return HpuxFactory.create(type, session);
    }

    /**
     * Creates the Linux platform interface implementation.
     *
     * @param type Type of implementation requested
     * @param session Session used by the platform implementation
     * @return Platform interface implementation
     */
    protected Object linuxCreate(String type, PlatformSession session)
    {
    	return LinuxFactory.create(type, session);
    }

    /**
     * Creates the OpenVMS platform interface implementation.
     *
     * @param type Type of implementation requested
     * @param session Session used by the platform implementation
     * @return Platform interface implementation
     */
    protected Object openVMSCreate(String type, PlatformSession session)
    {
    	return OpenVMSFactory.create(type, session);
    }

    /**
     * Creates the simulator platform interface implementation.
     *
     * @param type Type of implementation requested
     * @param session Session used by the platform implementation
     * @return Platform interface implementation
     */
    protected Object simCreate(String type, PlatformSession session)
    {
    	return SimFactory.create(type, session);
    }
}
