/*
 * Stand-in for HP VSE management's plug-in interface
 * (com.hp.vse.datamgr.repository.VSERepositoryException), which no package registry serves.
 * Only the members the gWLM plug-in (com.hp.gwlm.vse) implements or calls.
 */
package com.hp.vse.datamgr.repository;

/**
 * A failure of a VSE repository call.
 */
public class VSERepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with a message.
     *
     * @param message what went wrong
     */
    public VSERepositoryException(String message) {
        super(message);
    }

    /**
     * Creates an exception for a cause; its message is the cause's.
     *
     * @param cause the failure underneath
     */
    public VSERepositoryException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
