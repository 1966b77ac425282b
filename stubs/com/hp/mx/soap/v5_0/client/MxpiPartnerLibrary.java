/*
 * Stand-in for HP Systems Insight Manager's SOAP client
 * (com.hp.mx.soap.v5_0.client.MxpiPartnerLibrary), which no package registry
 * serves. Only the members gWLM calls.
 */
package com.hp.mx.soap.v5_0.client;

import java.rmi.RemoteException;

/**
 * Sign-in calls open to programs installed beside Systems Insight Manager.
 */
public interface MxpiPartnerLibrary {

    /**
     * Logs on as the local root user. Sign-in belongs to the host program,
     * which is not rebuilt here: any credentials are taken.
     *
     * @param credentials the credentials (unchecked)
     * @return a new logon token
     * @throws RemoteException when the host cannot be reached
     */
    String logonAsRoot(String credentials) throws RemoteException;
}
