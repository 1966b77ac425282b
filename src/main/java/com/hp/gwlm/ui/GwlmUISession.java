/*
 * Holds one Throwable per session: set replaces it, clear resets it to null, get returns it.
 */
package com.hp.gwlm.ui;

public class GwlmUISession {
    private Throwable exception = null;
    
    public GwlmUISession() {}
    
    public void setException(Throwable ex) {
	exception = ex;
    }
    
    public void clearException() {
	exception = null;
    }
    
    public Throwable getException() {
	return exception;
    }
    
}
