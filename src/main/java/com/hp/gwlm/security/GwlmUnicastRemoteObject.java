package com.hp.gwlm.security;

import java.rmi.RemoteException;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
Extends the {@link java.rmi.server.UnicastRemoteObject} so that remote
objects are exported with the socket factory obtained from
{@link Security}, which is either a {@link GwlmRMISocketFactory} (non-SSL)
or a {@link GwlmSSLRMISocketFactory} (SSL). The same factory is used as
client and server socket factory.
*/
public class GwlmUnicastRemoteObject extends UnicastRemoteObject {
    /** Whether secure RMI is required. */
    private static boolean needSecure = false;
    /** Socket factory used for exporting. */
    private static RMISocketFactory fac = null;

    /**
     * Static initializer. Execute when class is first accessed.
     */
    static {
        fac = Security.getSocketFactory();
        try {
            if (Security.isConfigured()) {
                // Assert that, the socket factory obtained is not null and that it is a
                // GwlmSSLRMISocketFactory (SSL) or a GwlmRMISocketFactory (non-SSL)
                assert (fac != null && (fac instanceof GwlmRMISocketFactory || fac instanceof GwlmSSLRMISocketFactory));
            }
        } catch (SecurityException e) {
        }
    }

    /**
     * Creates and exports a new UnicastRemoteObject object using an anonymous port.
     * This should be invoked by a UnicastRemoteObject subclass automatically
     * when it is constructed; it should not be need to be invoked directly.
     * @throws RemoteException if a remote-related error occurs.
     */
    public GwlmUnicastRemoteObject() throws RemoteException {
        super(0, fac, fac);
    }

    /**
     * Creates and exports a new UnicastRemoteObject object using the
     * particular  supplied port.
     * This should be invoked by a UnicastRemoteObject subclass automatically
     * when it is constructed; it should not be need to be invoked directly.
     * @param gwlmPort The port object should listen on for calls.
     * @throws RemoteException if a remote-related error occurs.
     * @see #GwlmUnicastRemoteObject()
     */
    public GwlmUnicastRemoteObject(int gwlmPort) throws RemoteException {
        super(gwlmPort, fac, fac);
    }
}
