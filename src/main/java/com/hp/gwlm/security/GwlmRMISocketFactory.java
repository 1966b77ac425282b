package com.hp.gwlm.security;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

/**
 * Extends the {@link java.rmi.server.RMISocketFactory} to provide
 * non-SSL RMI sockets. This implementation is also
 * {@link java.io.Serializable} so that it can be sent across JVMs.
 */
public class GwlmRMISocketFactory extends RMISocketFactory implements
		Serializable {
	/** Obtain a {@link ServerSocketFactory}. */
	private static ServerSocketFactory ssf = null;
	/** Obtain a {@link SocketFactory}. */
	private static SocketFactory csf = null;
	/** Whether the object is correctly configured. */
	private static boolean correctConfig = false;

	/** UID for Serialization */
	private static final long serialVersionUID = -8418717252160663075L;

	/**
	 * Static initializer. Execute when class is first accessed.
	 */
	static {
		ssf = ServerSocketFactory.getDefault();
		csf = SocketFactory.getDefault();
		correctConfig = true;
	}

	/**
	 * @see java.rmi.server.RMISocketFactory#createServerSocket(int)
	 * 
	 * @param port
	 *            Port to use for server socket. Can be zero.
	 * 
	 * @return the created ServerSocket object, or null if no server socket
	 *         factory is available.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs while creating the server socket
	 */
	
	public ServerSocket createServerSocket(final int port)
			throws IOException {
		if (ssf == null) {
			return null;
		} else {
			ServerSocket socket = ssf.createServerSocket(port);
			return socket;
		}

	}

	/**
	 * @see java.rmi.server.RMISocketFactory#createSocket(java.lang.String, int)
	 * 
	 * @param hostname
	 *            The hostname to connect the socket to
	 * 
	 * @param port
	 *            The port to connect the socket to
	 * 
	 * @return the client Socket object, or null if no socket factory is
	 *         available.
	 * 
	 * @throws IOException
	 *             if an I/O error occured during network connection.
	 */
	
	public Socket createSocket(final String hostname, final int port)
			throws IOException {
		if (csf == null) {
			return null;
		} else {
			Socket socket = csf.createSocket(hostname, port);
			return socket;
		}

	}

	/**
	 * @see java.rmi.server.RMISocketFactory#equals(java.lang.Object)
	 */
	
	public boolean equals(final Object obj) {
		return (obj instanceof GwlmRMISocketFactory);
	}

	/**
	 * Overrides hash calculation.
	 * 
	 * @return the hash for the object.
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	
	public int hashCode() {
		return "GwlmRMISocketFactory".hashCode();
	}

	/**
	 * Determines if the object was correctly configured.
	 * 
	 * @return true if correctly configured, false if not.
	 */
	protected static boolean correctlyConfigured() {
		return correctConfig;
	}

}
