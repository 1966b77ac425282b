/*
 * Stand-in for HP Systems Insight Manager's SOAP server side
 * (com.hp.mx.soap.v5_0.server.MxpiEvent), which no package registry serves.
 * Only the members gWLM calls.
 */
package com.hp.mx.soap.v5_0.server;

/**
 * An event recorded in Systems Insight Manager.
 */
public class MxpiEvent {

    private final long time;

    private final String node;

    private final String type;

    private final int severity;

    /**
     * Creates an event.
     *
     * @param time when it was recorded, milliseconds since the epoch
     * @param node the node it is about
     * @param type the event type
     * @param severity 5 critical, 4 major, 3 minor, 2 warning, 1 informational
     */
    MxpiEvent(long time, String node, String type, int severity) {
        this.time = time;
        this.node = node;
        this.type = type;
        this.severity = severity;
    }

    /**
     * Returns the severity code: 5 critical, 4 major, 3 minor, 2 warning,
     * 1 informational.
     *
     * @return the severity code
     */
    public int getEventSeverity() {
        return severity;
    }

    /**
     * Returns when the event was recorded.
     *
     * @return milliseconds since the epoch
     */
    public long getEventTime() {
        return time;
    }

    /**
     * Returns the event type, e.g. gWLM.
     *
     * @return the type
     */
    public String getEventTypeString() {
        return type;
    }

    /**
     * Returns the name of the node the event is about, as it was sent.
     *
     * @return the node name
     */
    public String getFullDNSName() {
        return node;
    }
}
