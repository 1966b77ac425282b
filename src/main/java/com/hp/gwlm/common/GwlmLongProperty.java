/*
 * Reads a long-valued setting through GwlmProperty, keeping both the parsed value and the default
 * inside a fixed minimum and maximum.
 */
package com.hp.gwlm.common;

/**
* A concrete property containing a long value.
*
*/
public abstract class GwlmLongProperty extends GwlmProperty {
    private long value;

    private final long defaultValue;
    private final long minValue;
    private final long maxValue;

    public GwlmLongProperty
            (final String domain, final String propName,
            long dflt, final long min, final long max) {

        super(domain, propName);
        this.value = 0L;

        // The default is clamped into range too: default 500 with min 0 and max 100 becomes 100.
        dflt = Math.min(dflt, max);
        dflt = Math.max(dflt, min);
        this.defaultValue = dflt;
        this.minValue = min;
        this.maxValue = max;
    }

    public GwlmLongProperty(final String domain, final String propName,
                             final long defaultValue) {
        // With the full long range as bounds, clamping never changes the default or a parsed
        // value.
        this(domain, propName, defaultValue, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    String getExpectedFormat() {
        return "a long integer";
    }

    String getDefaultString() {
        return new Long(getDefault()).toString();
    }

    /**
     * Parse the value of a GWLM property, clamped to the min and max.
     * Throws NumberFormatException if it is not a long integer.
     */
    boolean concreteParseValue(final String prop) {
        this.value = defaultValue;
        this.value = Long.parseLong(prop);
        // Out-of-range input is pulled to the nearest bound rather than rejected: "250" with max
        // 100 yields 100 and still returns true.
        this.value = Math.min(this.value, maxValue);
        this.value = Math.max(this.value, minValue);
        return true;
    }

    public long getValue() {
        // The property is re-read and re-parsed on every call, so later changes to its source are
        // picked up.
        if (parseValue()) {
            return this.value;
        }
        return defaultValue;
    }

    public long getDefault() {
        return this.defaultValue;
    }

    public long getMin() {
        return this.minValue;
    }

    public long getMax() {
        return this.maxValue;
    }
}
