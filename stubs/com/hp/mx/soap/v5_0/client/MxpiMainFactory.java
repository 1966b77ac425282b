/*
 * Stand-in for HP Systems Insight Manager's SOAP client
 * (com.hp.mx.soap.v5_0.client.MxpiMainFactory), which no package registry
 * serves. Only the members gWLM calls.
 * Systems Insight Manager is not rebuilt: the client it makes appends each
 * event as one line to the events file (see getEventsFile), which the server
 * side's com.hp.mx.soap.v5_0.server.MxpiMain.getEvents reads back.
 */
package com.hp.mx.soap.v5_0.client;

import com.hp.gwlm.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes clients of Systems Insight Manager.
 */
public class MxpiMainFactory {

    /** System property naming the events file. */
    public static final String EVENTS_FILE_PROPERTY = "com.hp.mx.events.file";

    /** Lock for appends from this JVM. */
    private static final Object FILE_LOCK = new Object();

    private MxpiMainFactory() {
    }

    /**
     * Returns the events file: the system property com.hp.mx.events.file,
     * else mxevents.log in gWLM's var directory.
     * <p>
     * Each line is one event: time in milliseconds, node, type, severity,
     * state, then the extended data, separated by tabs; backslash, tab,
     * newline and carriage return inside a field are written \\ \t \n \r.
     *
     * @return the events file
     */
    public static File getEventsFile() {
        String path = System.getProperty(EVENTS_FILE_PROPERTY);
        if (path == null || path.length() == 0) {
            return new File(Utils.getGwlmVar(), "mxevents.log");
        }
        return new File(path);
    }

    /**
     * Creates a client of the Systems Insight Manager at host:port.
     * The client also implements {@link MxpiPartnerLibrary}.
     *
     * @param timeout the call time-out in milliseconds, 0 for none
     * @param host the Systems Insight Manager host
     * @param port its SOAP port
     * @param secure whether to use SSL
     * @return the client
     * @throws IllegalArgumentException for a missing host, a bad port or time-out
     */
    public static MxpiMain create(int timeout, String host, int port, boolean secure) {
        if (host == null || host.length() == 0 || port <= 0 || port > 65535 || timeout < 0) {
            throw new IllegalArgumentException("bad Systems Insight Manager address "
                    + host + ":" + port + " (timeout " + timeout + ")");
        }
        // Host, port, secure and timeout are only checked, never used: this stub's client never
        // connects and writes events to the local events file, unlike the real SOAP client, which
        // sends its calls to the Systems Insight Manager at that address.
        return new Client();
    }

    /**
     * Appends a field to a line, escaped.
     */
    private static void appendField(StringBuffer line, String field) {
        String f = field == null ? "" : field;
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            switch (c) {
            case '\\': line.append("\\\\"); break;
            case '\t': line.append("\\t");  break;
            case '\n': line.append("\\n");  break;
            case '\r': line.append("\\r");  break;
            default:   line.append(c);
            }
        }
    }

    /**
     * The client: tokens it issued, events to the events file.
     */
    private static class Client implements MxpiMain, MxpiPartnerLibrary {

        private final Set tokens = new HashSet();

        private final SecureRandom random = new SecureRandom();

        public synchronized String logonAsRoot(String credentials) {
            String token = "mx-" + Long.toHexString(random.nextLong());
            tokens.add(token);
            return token;
        }

        private synchronized void checkToken(String token) throws RemoteException {
            if (token == null || !tokens.contains(token)) {
                throw new RemoteException("not logged on to Systems Insight Manager");
            }
        }

        public MxpiGetNodesResults getNodes(String token, String[] names)
            throws RemoteException {
            checkToken(token);
            Set found = new HashSet();
            MxpiEZNode[] nodes = new MxpiEZNode[names.length];
            String[] faults = new String[names.length];
            int nodeCount = 0;
            int faultCount = 0;
            for (int i = 0; i < names.length; i++) {
                String n = names[i] == null ? "" : names[i].trim();
                try {
                    // a node is known by its full DNS name, also when given by address
                    n = n.length() == 0 ? n : InetAddress.getByName(n).getCanonicalHostName();
                } catch (UnknownHostException e) {
                    // not in DNS: known by the name given
                }
                if (n.length() == 0) {
                    faults[faultCount++] = "no node name given";
                } else if (found.add(n)) {
                    nodes[nodeCount++] = new MxpiEZNode(n);
                }
            }
            MxpiEZNode[] n2 = new MxpiEZNode[nodeCount];
            System.arraycopy(nodes, 0, n2, 0, nodeCount);
            String[] f2 = null;
            if (faultCount > 0) {
                f2 = new String[faultCount];
                System.arraycopy(faults, 0, f2, 0, faultCount);
            }
            return new MxpiGetNodesResults(n2, f2);
        }

        public String addEvent(String token, String node, String type, String severity,
                String state, String[] extendedData) throws RemoteException {
            checkToken(token);
            if (node == null || node.length() == 0 || type == null || type.length() == 0) {
                return "an event needs a node and a type";
            }
            StringBuffer line = new StringBuffer();
            line.append(System.currentTimeMillis());
            String[] fields = { node, type, severity, state };
            for (int i = 0; i < fields.length; i++) {
                line.append('\t');
                appendField(line, fields[i]);
            }
            for (int i = 0; extendedData != null && i < extendedData.length; i++) {
                line.append('\t');
                appendField(line, extendedData[i]);
            }
            line.append('\n');

            File file = getEventsFile();
            synchronized (FILE_LOCK) {
                OutputStream out = null;
                try {
                    File dir = file.getAbsoluteFile().getParentFile();
                    if (dir != null) {
                        dir.mkdirs();
                    }
                    out = new FileOutputStream(file, true);
                    out.write(line.toString().getBytes("UTF-8"));
                } catch (IOException e) {
                    return "cannot write " + file + ": " + e.getMessage();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // the write itself went through or was reported
                        }
                    }
                }
            }
            return null;
        }
    }
}
