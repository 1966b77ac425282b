package com.hp.gwlm.security;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds and looks up the gWLM remote objects. Each port has its own RMI
 * registry, created in this JVM on the first bind, and both the registry and
 * the objects use the socket factory of {@link #getSocketFactory()}: SSL once
 * the key store, trust store and pass phrase files exist under
 * <code>&lt;gwlm etc&gt;/security</code>, plain sockets otherwise.
 */
public final class Security {

    /** Directory of the security files, under the gwlm etc directory. */
    private static final String SECURITY_DIR = "security";
    /** Key store (JKS) holding this host's key. */
    private static final String KEY_STORE = "gwlm.keystore";
    /** Trust store (JKS) holding the certificates of the trusted hosts. */
    private static final String TRUST_STORE = "gwlm.truststore";
    /** File whose first line is the Base64 encoded pass phrase of both stores. */
    private static final String PASS_PHRASE = "gwlm.passphrase";

    /** The registries created in this JVM, by port. */
    private static final Map registries = new HashMap();

    /** The socket factory, chosen on first use. */
    private static RMISocketFactory factory = null;

    private Security() {
    }

    /**
     * Returns the path of the key store.
     * @return the key store path
     */
    public static String getKeyStorePath() {
        return getSecurityFile(KEY_STORE);
    }

    /**
     * Returns the path of the trust store.
     * @return the trust store path
     */
    public static String getTrustStorePath() {
        return getSecurityFile(TRUST_STORE);
    }

    /**
     * Returns the pass phrase of the key store and trust store, read from the
     * first line of the pass phrase file and Base64 decoded (as made by
     * <code>GwlmGenerateKeyPass -encode</code>).
     * @return the pass phrase, or null if it cannot be read
     */
    public static String getPassPhrase() {
        String path = getSecurityFile(PASS_PHRASE);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path));
            String line = br.readLine();
            return line == null ? null
                    : GwlmGenerateKeyPass.decodeString(line.trim());
        } catch (IOException e) {
            Log.fine(Utils.getMessageText(MessageKey.SECURITY_FILELOAD_ERROR,
                    new Object[] { e }));
            return null;
        } finally {
            Utils.closeNoThrow(br);
        }
    }

    /**
     * Tells whether SSL is configured.
     * @return true if the security files exist and the SSL socket factory
     *         loaded them, false if none of the files exists
     * @throws SecurityException if only some of the files exist, or the SSL
     *         socket factory could not be set up from them
     */
    public static boolean isConfigured() throws SecurityException {
        int found = countSecurityFiles();
        if (found == 0) {
            return false;
        }
        if (found < 3) {
            throw new SecurityException(MessageKey.SECURITY_NOKEYST_ERROR, null);
        }
        if (!(getSocketFactory() instanceof GwlmSSLRMISocketFactory)
                || !GwlmSSLRMISocketFactory.correctlyConfigured()) {
            throw new SecurityException(MessageKey.SECURITY_CORRCFG_ERROR, null);
        }
        return true;
    }

    /**
     * Returns the socket factory for the registries and remote objects: a
     * {@link GwlmSSLRMISocketFactory} when any security file exists (so that a
     * partial configuration fails rather than falls back to plain sockets),
     * else a {@link GwlmRMISocketFactory}. A changed key store is reloaded.
     * @return the socket factory
     */
    public static synchronized RMISocketFactory getSocketFactory() {
        if (factory == null) {
            if (countSecurityFiles() > 0) {
                factory = new GwlmSSLRMISocketFactory();
            } else {
                factory = new GwlmRMISocketFactory();
            }
        } else if (factory instanceof GwlmSSLRMISocketFactory
                && GwlmSSLRMISocketFactory.correctlyConfigured()
                && !((GwlmSSLRMISocketFactory) factory).isFresh()) {
            ((GwlmSSLRMISocketFactory) factory).reload();
        }
        return factory;
    }

    /**
     * Binds an object in the registry of the port, replacing any object bound
     * under that name. The registry is created if this JVM has none there.
     * @param name the name to bind
     * @param obj the remote object
     * @param port the port of the registry
     * @throws RemoteException if the registry cannot be created or reached
     * @throws SecurityException if the security or the port is misconfigured
     */
    public static void bind(String name, Remote obj, SecurityPort port)
            throws RemoteException, SecurityException {
        int p = getPort(port);
        Registry reg;
        synchronized (registries) {
            reg = (Registry) registries.get(new Integer(p));
            if (reg == null) {
                isConfigured();
                RMISocketFactory fac = getSocketFactory();
                reg = LocateRegistry.createRegistry(p, fac, fac);
                registries.put(new Integer(p), reg);
            }
        }
        reg.rebind(name, obj);
    }

    /**
     * Unbinds a name from the registry this JVM created on the port.
     * @param name the name to unbind
     * @param port the port of the registry
     * @throws RemoteException if the registry fails
     * @throws NotBoundException if the name is not bound
     * @throws SecurityException if the port is misconfigured
     */
    public static void unbind(String name, SecurityPort port)
            throws RemoteException, NotBoundException, SecurityException {
        Registry reg;
        synchronized (registries) {
            reg = (Registry) registries.get(new Integer(getPort(port)));
        }
        if (reg == null) {
            throw new NotBoundException(name);
        }
        reg.unbind(name);
    }

    /**
     * Looks up a remote object in the registry of a host.
     * @param host the host, or null for the local host
     * @param name the bound name
     * @param port the port of the registry
     * @return the remote object
     * @throws RemoteException if the registry cannot be reached
     * @throws NotBoundException if the name is not bound
     * @throws MalformedURLException if the host name is not valid
     * @throws SecurityException if the security or the port is misconfigured
     */
    public static Remote lookup(String host, String name, SecurityPort port)
            throws RemoteException, NotBoundException, MalformedURLException,
                   SecurityException {
        if (host != null && (host.length() == 0 || host.indexOf('/') >= 0)) {
            throw new MalformedURLException(host);
        }
        int p = getPort(port);
        isConfigured();
        return LocateRegistry.getRegistry(host, p, getSocketFactory()).lookup(name);
    }

    /**
     * Looks up a remote object in the registry of the local host.
     * @param name the bound name
     * @param port the port of the registry
     * @return the remote object
     * @throws RemoteException if the registry cannot be reached
     * @throws NotBoundException if the name is not bound
     * @throws MalformedURLException never, see {@link #lookup(String, String, SecurityPort)}
     * @throws SecurityException if the security or the port is misconfigured
     */
    public static Remote lookup(String name, SecurityPort port)
            throws RemoteException, NotBoundException, MalformedURLException,
                   SecurityException {
        return lookup(null, name, port);
    }

    /** Reads the port, turning a bad port setting into a SecurityException. */
    private static int getPort(SecurityPort port) throws SecurityException {
        try {
            return port.get();
        } catch (PropertyException e) {
            throw new SecurityException(e.getKey(), e.getArgs(), e);
        }
    }

    /** Returns the path of a file of the security directory. */
    private static String getSecurityFile(String name) {
        return Utils.getGwlmEtc() + File.separator + SECURITY_DIR
                + File.separator + name;
    }

    /** Counts the security files that exist. */
    private static int countSecurityFiles() {
        String[] files = { KEY_STORE, TRUST_STORE, PASS_PHRASE };
        int found = 0;
        for (int i = 0; i < files.length; i++) {
            if (new File(getSecurityFile(files[i])).isFile()) {
                found++;
            }
        }
        return found;
    }
}
