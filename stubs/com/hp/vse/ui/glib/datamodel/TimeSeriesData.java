/*
 * Stand-in for HP VSE management's graph data model
 * (com.hp.vse.ui.glib.datamodel.TimeSeriesData), which no package registry
 * serves. The members gWLM calls, and getters to read the data back.
 */
package com.hp.vse.ui.glib.datamodel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A set of named time series, each a list of (time, value) items in time
 * order. A null value is a gap. Subclasses put times on their time grid:
 * a value whose grid time a series already holds replaces the old one.
 * Each series keeps at most the history count of newest items.
 */
public abstract class TimeSeriesData implements Cloneable {

    /** One series: name, label, times (Long) and values (Number or null). */
    private static class Series {
        String name;
        String label;
        List times = new ArrayList();
        List values = new ArrayList();
    }

    private List series = new ArrayList();

    private int historyCount = Integer.MAX_VALUE;

    /**
     * Maps a time to the time of its slot on this data's grid.
     *
     * @param millis a time, milliseconds since the epoch
     * @return the slot's time
     */
    protected abstract long toSlot(long millis);

    /**
     * Adds an empty series.
     *
     * @param name the series name, unique in this set
     * @param label the label shown for it, or null
     * @return the new series' index
     * @throws IllegalArgumentException when the name is taken
     */
    public int addSeries(String name, String label) {
        if (getSeriesIndex(name) >= 0) {
            throw new IllegalArgumentException("series " + name + " already exists");
        }
        Series s = new Series();
        s.name = name;
        s.label = label;
        series.add(s);
        return series.size() - 1;
    }

    /**
     * Finds a series by name.
     *
     * @param name the series name
     * @return its index, or -1 when there is none of that name
     */
    public int getSeriesIndex(String name) {
        for (int i = 0; i < series.size(); i++) {
            if (((Series) series.get(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the number of series */
    public int getSeriesCount() {
        return series.size();
    }

    /**
     * @param index a series index
     * @return the series name
     */
    public String getSeriesName(int index) {
        return ((Series) series.get(index)).name;
    }

    /**
     * @param index a series index
     * @return the series label, or null
     */
    public String getSeriesLabel(int index) {
        return ((Series) series.get(index)).label;
    }

    /**
     * Sets the label shown for a series.
     *
     * @param index a series index
     * @param label the label, or null
     */
    public void setSeriesLabel(int index, String label) {
        ((Series) series.get(index)).label = label;
    }

    /**
     * Sets how many of the newest items every series keeps, dropping older
     * ones now and as values are added.
     *
     * @param count the number of items kept
     * @throws IllegalArgumentException when count is negative
     */
    public void setAllSeriesHistoryCount(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("negative history count " + count);
        }
        historyCount = count;
        for (int i = 0; i < series.size(); i++) {
            trim((Series) series.get(i));
        }
    }

    /**
     * Adds a value to a series.
     *
     * @param index a series index
     * @param time the value's time (copied; the caller may change it later)
     * @param value the value
     */
    public void addOneValue(int index, Calendar time, double value) {
        addOneValue(index, time, Double.valueOf(value));
    }

    /**
     * Adds a value, or a gap, to a series.
     *
     * @param index a series index
     * @param time the value's time (copied; the caller may change it later)
     * @param value the value, or null for a gap
     */
    public void addOneValue(int index, Calendar time, Number value) {
        Series s = (Series) series.get(index);
        long slot = toSlot(time.getTimeInMillis());
        int pos = s.times.size();
        while (pos > 0 && ((Long) s.times.get(pos - 1)).longValue() > slot) {
            pos--;
        }
        if (pos > 0 && ((Long) s.times.get(pos - 1)).longValue() == slot) {
            s.values.set(pos - 1, value);
        } else {
            s.times.add(pos, Long.valueOf(slot));
            s.values.add(pos, value);
            trim(s);
        }
    }

    /**
     * @param index a series index
     * @return the number of items in the series
     */
    public int getItemCount(int index) {
        return ((Series) series.get(index)).times.size();
    }

    /**
     * @param index a series index
     * @param item an item index, 0 the oldest
     * @return the item's time, milliseconds since the epoch
     */
    public long getTime(int index, int item) {
        return ((Long) ((Series) series.get(index)).times.get(item)).longValue();
    }

    /**
     * @param index a series index
     * @param item an item index, 0 the oldest
     * @return the item's value, or null for a gap
     */
    public Number getValue(int index, int item) {
        return (Number) ((Series) series.get(index)).values.get(item);
    }

    /**
     * Returns a copy holding the same series and items, which later changes
     * to either do not touch.
     *
     * @return the copy
     */
    public Object clone() {
        try {
            TimeSeriesData copy = (TimeSeriesData) super.clone();
            copy.series = new ArrayList();
            for (int i = 0; i < series.size(); i++) {
                Series s = (Series) series.get(i);
                Series c = new Series();
                c.name = s.name;
                c.label = s.label;
                c.times = new ArrayList(s.times);
                c.values = new ArrayList(s.values);
                copy.series.add(c);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    private void trim(Series s) {
        int extra = s.times.size() - historyCount;
        if (extra > 0) {
            s.times.subList(0, extra).clear();
            s.values.subList(0, extra).clear();
        }
    }
}
