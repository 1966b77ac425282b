package com.hp.gwlm.common;

/**
* A concrete property containing a boolean value ON or OFF.
*
*/
public abstract class GwlmOnOffProperty extends GwlmProperty {
    private boolean value;

    private final boolean defaultValue;

    public GwlmOnOffProperty(final String domain, final String propName,
                             final boolean defaultValue) {
        super(domain, propName);
        this.value = false;
        this.defaultValue = defaultValue;
    }

    String getExpectedFormat() {
        return "ON or OFF";
    }

    String getDefaultString() {
        return getDefault() ? "ON" : "OFF";
    }

    /**
     * Attempt to parse the value of a GWLM property.
     * Returns true if the value is ON or OFF, false otherwise.
     */
    boolean concreteParseValue(final String prop) {
        this.value = defaultValue;
        if (prop.equalsIgnoreCase("off")) {
            this.value = false;
            return true;
        } else if (prop.equalsIgnoreCase("on")) {
            this.value = true;
            return true;
        }
        return false;
    }

    public boolean getValue() {
        if (parseValue()) {
            return this.value;
        }
        return defaultValue;
    }

    public boolean getDefault() {
        return this.defaultValue;
    }


}
