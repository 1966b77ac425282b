/*
 * Stand-in for HP VSE management's graph data model
 * (com.hp.vse.ui.glib.datamodel.RegularTimeData), which no package registry
 * serves. Only the members gWLM calls.
 */
package com.hp.vse.ui.glib.datamodel;

/**
 * Time series on a regular grid of whole seconds or whole minutes: each
 * value's time is cut down to the start of its second (or minute).
 */
public class RegularTimeData extends TimeSeriesData {

    /** Grid of whole seconds. */
    public static final int SECOND = 0;

    /** Grid of whole minutes. */
    public static final int MINUTE = 1;

    private final long periodMillis;

    /**
     * Creates an empty set of series.
     *
     * @param period {@link #SECOND} or {@link #MINUTE}
     * @throws IllegalArgumentException for another period
     */
    public RegularTimeData(int period) {
        if (period == SECOND) {
            periodMillis = 1000L;
        } else if (period == MINUTE) {
            periodMillis = 60000L;
        } else {
            throw new IllegalArgumentException("unknown period " + period);
        }
    }

    /**
     * Cuts a time down to the start of its period.
     *
     * @param millis a time, milliseconds since the epoch
     * @return the start of its second or minute
     */
    protected long toSlot(long millis) {
        return millis - (((millis % periodMillis) + periodMillis) % periodMillis);
    }
}
