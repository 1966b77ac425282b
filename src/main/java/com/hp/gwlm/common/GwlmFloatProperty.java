/*
 * Holds a floating point property value that is kept within a minimum and maximum. The value is
 * read by calling parseValue, which reports success or failure; on failure the default is returned
 * instead. The inherited parse step hands the raw text to concreteParseValue.
 */
package com.hp.gwlm.common;

/**
 * A concrete property containing a Double value.
 *
 */
public abstract class GwlmFloatProperty extends GwlmProperty {

    private double value;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public GwlmFloatProperty
        (final String domain, final String propName,
            double dflt, final double min, final double max) {

        super(domain, propName);
        this.value = 0.0;
        this.defaultValue = dflt;
        this.minValue = min;
        this.maxValue = max;
    }

    public GwlmFloatProperty(final String domain, final String propName,
                             final double defaultValue) {
        // Uses -Double.MAX_VALUE, not Double.MIN_VALUE, as the lower bound, because MIN_VALUE is
        // the smallest positive double. This lets negative values through unclamped.
        this(domain, propName, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    String getExpectedFormat() {
        return "a floating point number";
    }

    String getDefaultString() {
        return new Double(getDefault()).toString();
    }

    /**
     * Parse the value of a GWLM property, clamped to the min and max.
     * Throws NumberFormatException if it is not a number.
     */
    boolean concreteParseValue(final String prop) {
        // Resetting to the default first means a NumberFormatException from parseDouble leaves the
        // default stored. Example with min 0, max 10: "12.5" clamps to 10, and "-3" clamps to 0.
        this.value = defaultValue;
        this.value = Double.parseDouble(prop);
        this.value = Math.min(this.value, maxValue);
        this.value = Math.max(this.value, minValue);
        return true;
    }

    public double getValue() {
        // The default is returned whenever parseValue reports false.
        if (parseValue()) {
            return this.value;
        }
        return defaultValue;
    }

    public double getDefault() {
        return this.defaultValue;
    }

    public double getMin() {
        return this.minValue;
    }

    public double getMax() {
        return this.maxValue;
    }
}
