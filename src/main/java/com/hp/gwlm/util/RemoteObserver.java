/*
 * RMI callback interface that remote callers use to push update arguments or signal shutdown.
 */
package com.hp.gwlm.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteObserver extends Remote {
    public void update(Object[] args) throws RemoteException;
    public void shutdown(Object mxname) throws RemoteException;
    }
