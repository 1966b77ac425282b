/*
 * Stand-in for HP VSE management's GUI library (com.hp.vse.ui.glib.GraphParameter),
 * which no package registry serves. Only the members gWLM calls, and the
 * getters that read back what they set.
 */
package com.hp.vse.ui.glib;

import java.awt.Color;

/**
 * How a graph is drawn: its size and colors.
 */
public class GraphParameter {

    private int width;

    private int height;

    private Color backgroundColor = Color.WHITE;

    private Color plotBackgroundColor = Color.WHITE;

    /**
     * Creates graph parameters with white backgrounds and no size.
     */
    public GraphParameter() {
    }

    /**
     * Sets the graph size in pixels.
     *
     * @param width the width
     * @param height the height
     * @throws IllegalArgumentException for a negative size
     */
    public void setSize(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("negative graph size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    /** @return the width in pixels */
    public int getWidth() {
        return width;
    }

    /** @return the height in pixels */
    public int getHeight() {
        return height;
    }

    /** @param color the color around the plot */
    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    /** @return the color around the plot */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /** @param color the color behind the plotted lines */
    public void setPlotBackgroundColor(Color color) {
        plotBackgroundColor = color;
    }

    /** @return the color behind the plotted lines */
    public Color getPlotBackgroundColor() {
        return plotBackgroundColor;
    }
}
