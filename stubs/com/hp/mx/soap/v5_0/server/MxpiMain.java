/*
 * Stand-in for HP Systems Insight Manager's SOAP server side
 * (com.hp.mx.soap.v5_0.server.MxpiMain), which no package registry serves.
 * Only the members gWLM calls.
 * Systems Insight Manager is not rebuilt: the events are those the client
 * (com.hp.mx.soap.v5_0.client) appended to the events file.
 */
package com.hp.mx.soap.v5_0.server;

import com.hp.mx.soap.v5_0.client.MxpiMainFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Systems Insight Manager's own calls, as used by its web pages.
 */
public class MxpiMain {

    /**
     * Creates access to the events of the local Systems Insight Manager.
     */
    public MxpiMain() {
    }

    /**
     * Lists the recorded events, oldest first.
     *
     * @param token the session's logon token
     * @param includeCleared also list events in state CLEARED
     * @param includeAcknowledged also list events in state ACKNOWLEDGED
     * @param since only events recorded at or after this time (ms since the epoch)
     * @param eventType only events of this type, or null for all
     * @return the events, never null
     * @throws RemoteException without a token, or when the events cannot be read
     */
    public MxpiEvent[] getEvents(String token, boolean includeCleared,
            boolean includeAcknowledged, long since, String eventType)
        throws RemoteException {
        if (token == null || token.length() == 0) {
            throw new RemoteException("not logged on to Systems Insight Manager");
        }
        File file = MxpiMainFactory.getEventsFile();
        List events = new ArrayList();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f.length < 5) {
                    continue;       // not a whole event line
                }
                long time;
                try {
                    time = Long.parseLong(f[0]);
                } catch (NumberFormatException e) {
                    continue;
                }
                String node = unescape(f[1]);
                String type = unescape(f[2]);
                String state = unescape(f[4]);
                if (time < since
                    || (eventType != null && !eventType.equals(type))
                    || (!includeCleared && "CLEARED".equalsIgnoreCase(state))
                    || (!includeAcknowledged && "ACKNOWLEDGED".equalsIgnoreCase(state))) {
                    continue;
                }
                events.add(new MxpiEvent(time, node, type, severityCode(unescape(f[3]))));
            }
        } catch (FileNotFoundException e) {
            // nothing recorded yet
        } catch (IOException e) {
            throw new RemoteException("cannot read " + file, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // read already done
                }
            }
        }
        return (MxpiEvent[]) events.toArray(new MxpiEvent[events.size()]);
    }

    /**
     * Maps a severity name to its code; unknown names are informational.
     */
    private static int severityCode(String severity) {
        String[] names = { "WARNING", "MINOR", "MAJOR", "CRITICAL" };
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(severity)) {
                return i + 2;
            }
        }
        return 1;
    }

    /**
     * Undoes the escapes the client writes (\\ \t \n \r).
     */
    private static String unescape(String field) {
        if (field.indexOf('\\') < 0) {
            return field;
        }
        StringBuffer sb = new StringBuffer(field.length());
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c == '\\' && i + 1 < field.length()) {
                char n = field.charAt(++i);
                sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
