/*
 * Reads a string-valued setting through GwlmProperty, returning the default whenever the text is
 * missing or empty.
 */
package com.hp.gwlm.common;

/**
 * 
 * A concrete property containing a String value.
 *
 */
public abstract class GwlmStringProperty extends GwlmProperty {
    private String value;

    private final String defaultValue;

    public GwlmStringProperty(final String domain, final String propName,
                       final String defaultValue) {
        super(domain, propName);
        this.value = "";
        this.defaultValue = defaultValue;
    }

    String getExpectedFormat() {
        return "a String";
    }

    String getDefaultString() {
        return getDefault();
    }

    boolean concreteParseValue(final String prop) {
        this.value = defaultValue;
        // An empty value is rejected, so parseValue logs it as invalid; with a local property set,
        // whitespace-only text is first trimmed to empty and is rejected too.
        if (prop.length() > 0) {
            this.value = prop;
            return true;
        }
        return false;
    }

    public String getValue() {
        if (parseValue()) {
            return this.value;
        }
        return defaultValue;
    }

    public String getDefault() {
        return this.defaultValue;
    }  
}
