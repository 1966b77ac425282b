/*
 * Stand-in for HP Systems Insight Manager's SOAP client
 * (com.hp.mx.soap.v5_0.client.MxpiEZNode), which no package registry serves.
 * Only the members gWLM calls.
 */
package com.hp.mx.soap.v5_0.client;

/**
 * A node managed by Systems Insight Manager.
 */
public class MxpiEZNode {

    private final String name;

    /**
     * Creates a node.
     *
     * @param name the node name
     */
    public MxpiEZNode(String name) {
        this.name = name;
    }

    /**
     * Returns the node name, with the case it is managed under.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }
}
