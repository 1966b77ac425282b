package com.hp.gwlm.platform.simulator;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.hpux.HpuxFactory;
import com.hp.gwlm.platform.linux.LinuxFactory;
import com.hp.gwlm.platform.ovms.OpenVMSFactory;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

/**
 * Factory of the platform simulator, used by PlatformFactory when the
 * property <code>com.hp.gwlm.os.sim.enable=on</code> is set. Every
 * component is the running operating system's own, except processor sets,
 * which are simulated in memory over the host's CPUs (see SimPset).
 */
public class SimFactory
{
    /**
     * Creates a platform interface implementation.
     *
     * @param type Type of implementation requested (Product, LTU, Fss, Pset,
     *     Os, DR, Mrg, Complex, Npar, Vpar, Hpvmhost, Hpvm, Srp)
     * @param session Session used by the platform implementation
     * @return Platform interface implementation
     */
    public static Object create(String type, PlatformSession session)
    {
        if (type.equals("Pset"))
        {
            return SimPset.getInstance(session);
        }
        return hostCreate(type, session);
    }

    /**
     * Creates the component of the real operating system, picked by
     * os.name as PlatformFactory does without the simulator.
     */
    private static Object hostCreate(String type, PlatformSession session)
    {
        String os = System.getProperty("os.name");

        if (os.equals("HP-UX"))
        {
            return HpuxFactory.create(type, session);
        }
        else if (os.equals("Linux"))
        {
            return LinuxFactory.create(type, session);
        }
        else if (os.equals("OpenVMS"))
        {
            return OpenVMSFactory.create(type, session);
        }
        Log.severe(MessageKey.PLATFORM_UNRECOGNIZED_OS, new Object[] {os});
        throw new UnsupportedOperationException(Utils.getMessageText(MessageKey.PLATFORM_UNRECOGNIZED_OS, new Object[] {os}));
    }
}
