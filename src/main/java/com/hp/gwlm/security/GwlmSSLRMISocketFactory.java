package com.hp.gwlm.security;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
<i>Not external API.</i>
Extends the {@link java.rmi.server.RMISocketFactory} to provide
SSL RMI sockets.<br>
This implementation is also
{@link Serializable}<br>
The class is used to create the server and client SSL sockets.
It loads the keystore and truststore whose paths and pass phrase are
obtained from {@link Security}, and initializes an SSL context from the
key manager and trust manager factories. The server and client socket
factories of that context are then used to create the sockets, which
require client authentication.
*/
public class GwlmSSLRMISocketFactory extends RMISocketFactory implements
		Serializable {

	/** ssl context. */
	private static SSLContext ctx;

	/** Obtain a key manager factory. */
	private static KeyManagerFactory kmf;

	/** SSL trust manager. */
	private static TrustManagerFactory tmf;

	/** Default keystore. */
	private static KeyStore ks;

	/** Trust Store. */
	private static KeyStore ts;

	/** Server socket factory. */
	private static SSLServerSocketFactory ssf = null;

	/** Client socket factory. */
	private static SSLSocketFactory csf = null;

	/** Key store Path. */
	private static String ksPath = null;

	/** Trust Store path. */
	private static String tsPath = null;

	/** Pass phrase for the key store and trust store. */
	private static String passphrase = null;

	/** Key store file. */
	private static File ksFile = null;

	/** Modification time of the key store file when it was loaded. */
	private static long lastModified = -1L;

	/** Whether the object is correctly configured. */
	private static boolean correctConfig = false;

	/** UID for Serialization */
	private static final long serialVersionUID = 1829458958870805796L;

	/** Static initializer. Execute when class is first accessed. */
	static {
		loadFactories();
	}

	/**
	 * Creates an SSL server socket that requires client authentication.
	 * @see java.rmi.server.RMISocketFactory#createServerSocket(int)
	 * @param port
	 *            is the Port to use for server socket. Can be zero.
	 * @return a non-null reference to the created ServerSocket object.
	 * @throws IOException
	 *             if the factory is not correctly configured or an I/O error
	 *             occurs while creating the server socket
	 */
	public ServerSocket createServerSocket(final int port)
			throws IOException {
		if (!correctConfig){
            String msg = Utils.getMessageText(MessageKey.SECURITY_CORRCFG_ERROR, null);
	          Log.fine(msg);
			  throw new IOException(msg);
		}
		SSLServerSocket socket = (SSLServerSocket) ssf
				.createServerSocket(port);
		socket.setNeedClientAuth(true);
		socket.setEnableSessionCreation(true);
		return (ServerSocket) socket;

	}

	/**
	 * Creates an SSL client socket that requires client authentication.
	 * @see java.rmi.server.RMISocketFactory#createSocket(java.lang.String, int) 
	 * @param hostname
	 *            The hostname to connect the socket to
	 * 
	 * @param port
	 *            The port to connect the socket to
	 * 
	 * @return a non-null reference to the client Socket object.
	 * 
	 * @throws IOException
	 *             if the factory is not correctly configured or an I/O error
	 *             occurs during network connection.
	 */
	public Socket createSocket(final String hostname, final int port)
			throws IOException {
		if (!correctConfig){
			String msg = Utils.getMessageText(MessageKey.SECURITY_CORRCFG_ERROR, null);
	          Log.fine(msg);
			  throw new IOException(msg);
		}
		SSLSocket socket = (SSLSocket) csf.createSocket(hostname, port);
		socket.setNeedClientAuth(true);
		socket.setEnableSessionCreation(true);
		return (Socket) socket;

	}

	/**
	 * @see java.rmi.server.RMISocketFactory#equals(java.lang.Object)
	 * @param obj
	 *            The object to compare with
	 * @return true if obj is a GwlmSSLRMISocketFactory
	 */
	
	public boolean equals(final Object obj) {
		return (obj instanceof GwlmSSLRMISocketFactory);
	}

	/**
	 * Overrides hashcode method.
	 * 
	 * @return the hash for the object.
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	
	public int hashCode() {
		return ksPath.hashCode() + tsPath.hashCode();
	}

	/**
	 * Determines if the object was correctly configured.
	 * 
	 * @return true if correctly configured, false if not.
	 */
	protected static boolean correctlyConfigured() {
		return correctConfig;
	}

	/**
	 * Loads the socket and trust factories for <code>SSLSocket</code>
	 * creation. Errors are logged, not thrown.
	 */
	private static void loadFactories(){
		try {
			ksPath = Security.getKeyStorePath();
			tsPath = Security.getTrustStorePath();
			passphrase = Security.getPassPhrase();

			if (ksPath != null && tsPath != null && passphrase != null) {
				ksFile = new File(ksPath);
				lastModified = ksFile.lastModified();
				ctx = SSLContext.getInstance("TLS");
				kmf = KeyManagerFactory
						.getInstance("SunX509");
				tmf = TrustManagerFactory
						.getInstance("SunX509");
				ks = KeyStore.getInstance("JKS");
				ts = KeyStore.getInstance("JKS");
				FileInputStream ksIn = new FileInputStream(ksPath);
				try {
					ks.load(ksIn, passphrase.toCharArray());
				} finally {
					ksIn.close();
				}
				FileInputStream tsIn = new FileInputStream(tsPath);
				try {
					ts.load(tsIn, passphrase.toCharArray());
				} finally {
					tsIn.close();
				}
				kmf.init(ks, passphrase.toCharArray());
				tmf.init(ts);
				ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
				ssf = ctx.getServerSocketFactory();
				csf = ctx.getSocketFactory();
				correctConfig = true;
			} else {
				Log.severe(MessageKey.SECURITY_NOKEYST_ERROR);
			}
		} catch (NoSuchAlgorithmException e1) {
			Log.fine(Utils.getMessageText(MessageKey.SECURITY_ALGOR_ERROR, 
                    new Object[] {e1}));
		} catch (KeyStoreException e2) {
			Log.fine(Utils.getMessageText(MessageKey.SECURITY_KEYUNAVAIL_ERROR,
                    new Object[] {e2}));
		} catch (FileNotFoundException e3) {

			Log.fine(Utils.getMessageText(MessageKey.SECURITY_FILEINIT_ERROR, 
                    new Object[] {e3}));
		} catch (IOException e4) {
			Log
					.fine(Utils.getMessageText(MessageKey.SECURITY_FILELOAD_ERROR,
                            new Object[] {e4}));
		}
		catch (CertificateException e5){
			Log
			.fine(Utils.getMessageText(MessageKey.SECURITY_FILELOAD_ERROR,
                    new Object[] {e5}));
		}
		catch (UnrecoverableKeyException e6){
			Log
			.fine(Utils.getMessageText(MessageKey.SECURITY_UNRCVR_KEY_ERROR,
                    new Object[] {e6}));
		}
		catch (KeyManagementException e7){
			Log
			.fine(Utils.getMessageText(MessageKey.SECURITY_SSL_INIT_ERROR,
                    new Object[] {e7}));
		}
	}

	/**
	 * Reloads the socket factories.
	 * 
	 */
	protected void reload() {
		loadFactories();
	}

	/**
	 * Checks whether the key store file has changed since it was loaded.
	 * @return true if the key store file is unchanged, false otherwise.
	 */
	protected boolean isFresh() {
		if (lastModified == ksFile.lastModified()) {
			return true;
		}
		return false;
	}

}
