/*
 * Stand-in for HP Systems Insight Manager's SOAP client
 * (com.hp.mx.soap.v5_0.client.MxpiMain), which no package registry serves.
 * Only the members gWLM calls; see MxpiMainFactory for how it works here.
 */
package com.hp.mx.soap.v5_0.client;

import java.rmi.RemoteException;

/**
 * The Systems Insight Manager calls a partner program makes.
 */
public interface MxpiMain {

    /**
     * Looks up managed nodes by name.
     *
     * @param token the logon token
     * @param names the node names
     * @return the nodes found, and a fault for each name not found
     * @throws RemoteException when the token is not a logged-on one
     */
    MxpiGetNodesResults getNodes(String token, String[] names) throws RemoteException;

    /**
     * Records an event against a node.
     *
     * @param token the logon token
     * @param node the node the event is about
     * @param type the event type, e.g. gWLM
     * @param severity the severity, e.g. CRITICAL, MAJOR, MINOR, INFORMATIONAL
     * @param state the event state, e.g. ACTIVE
     * @param extendedData the event's text fields
     * @return null when recorded, else the reason it was not
     * @throws RemoteException when the token is not a logged-on one
     */
    String addEvent(String token, String node, String type, String severity,
            String state, String[] extendedData) throws RemoteException;
}
