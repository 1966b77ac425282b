/*
 * Remote objects built from this class pass the node port, read once at class load, to their
 * superclass constructor.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.security.GwlmUnicastRemoteObject;
import com.hp.gwlm.util.Log;

import java.rmi.RemoteException;

class GwlmAgentRemoteObject extends GwlmUnicastRemoteObject {
	private static int nodePort = -1;
	
	static {
		try {
			nodePort = new NodePort().get();
		} catch (PropertyException pe) {
			Log.severe(pe);
			// Ends the whole JVM with status 1 rather than letting nodePort stay -1.
			System.exit(1);
		}
	}

	public GwlmAgentRemoteObject() throws RemoteException {
		super(nodePort);
	}
}
