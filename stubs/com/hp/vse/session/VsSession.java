/*
 * Stand-in for HP VSE management's web session (com.hp.vse.session.VsSession),
 * which no package registry serves. Only the members gWLM's pages call.
 */
package com.hp.vse.session;

import java.util.HashMap;
import java.util.Map;

/**
 * A signed-in user's VSE management session: the sign-in token and named
 * attributes (e.g. "HttpSession", the servlet session it belongs to).
 */
public class VsSession {

    private final String authToken;

    private final Map attributes = new HashMap();

    /**
     * Creates a session.
     *
     * @param authToken the token the user signed in with
     */
    public VsSession(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Returns the token the user signed in with.
     *
     * @return the token
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * Returns a named attribute.
     *
     * @param name the attribute name
     * @return its value, or null
     */
    public synchronized Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Sets a named attribute; null removes it.
     *
     * @param name the attribute name
     * @param value its value
     */
    public synchronized void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }
}
