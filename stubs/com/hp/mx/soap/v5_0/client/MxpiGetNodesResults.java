/*
 * Stand-in for HP Systems Insight Manager's SOAP client
 * (com.hp.mx.soap.v5_0.client.MxpiGetNodesResults), which no package registry
 * serves. Only the members gWLM calls.
 */
package com.hp.mx.soap.v5_0.client;

/**
 * The answer to a node look-up: the nodes found and the faults.
 */
public class MxpiGetNodesResults {

    private final MxpiEZNode[] nodes;

    private final String[] faults;

    /**
     * Creates a result.
     *
     * @param nodes the nodes found
     * @param faults one message per name not found, or null when none
     */
    public MxpiGetNodesResults(MxpiEZNode[] nodes, String[] faults) {
        this.nodes = nodes == null ? new MxpiEZNode[0] : nodes;
        this.faults = faults;
    }

    /**
     * Returns the nodes found.
     *
     * @return the nodes, never null
     */
    public MxpiEZNode[] getNodes() {
        return nodes;
    }

    /**
     * Returns the faults.
     *
     * @return one message per name not found, or null when all were found
     */
    public String[] getFaults() {
        return faults;
    }
}
