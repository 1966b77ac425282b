/*
 * Provides the shared lookup and validation for typed settings: getProperty finds the raw text,
 * and parseValue hands it to the subclass's concreteParseValue and logs a warning naming the
 * expected format and default when the text is rejected. Subclasses call parseValue from their
 * getValue and fall back to their default whenever it returns false.
 */
package com.hp.gwlm.common;

import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;

/**
* A base class to support common foundation logic related to 
* GWLM Properties. Subclasses might need to do more 
* general-purpose literal processing suited to their units.
*/
public abstract class GwlmProperty {
    private final String domain;
    private final String propName;
    private Properties myProps = null;
    
    public GwlmProperty(final String domain, final String propName) {
        this.domain = domain;
        this.propName = propName;
    }

    public void setProperties(Properties props) {
        this.myProps = props;
    }
    
    String getProperty() {

        String value = null;
        // With a local property set, system properties take precedence over it
        if (myProps != null) 
        {
            value = System.getProperty(propName);
            if (value == null) 
            {
                value = myProps.getProperty(propName);
            }
            // Only values found in this branch are trimmed, so "  42 " becomes "42" here.
            if( value != null)
            value = value.trim();
            return value;
        }
        try {
            // A read failure leaves the value null, which parseValue treats as unset rather than
            // invalid.
            value = Utils.getGwlmProperty(this.domain, this.propName);
        } catch(IOException ioe) { }  
        
        return value;
    }

    Object[] getInvalidPropMsgArgArray(final String prop) 
    {
        return new Object[]
                {
                prop, 
                getName(), 
                getDomain(), 
                getExpectedFormat(), 
                getDefaultString()
                };
    }

    boolean parseValue() {
        String prop = "";
        boolean logError = false;
        try {
            prop = getProperty();
            // A missing property returns false without a warning, so the caller quietly uses its
            // default.
            if (prop != null) {
                if (concreteParseValue(prop)) {
                    return true;
                }
                logError = true;
            }
        } catch (NumberFormatException nfe) {
            // This catch has to come before IllegalArgumentException, its superclass; any other
            // IllegalArgumentException is logged as it is, without the invalid-value message.
            logError = true;
        } catch(IllegalArgumentException e) {
            Log.log(Level.WARNING, e);
        }
        if (logError) {
            Log.warning(MessageKey.INVALID_PROP_VALUE_USE_DEFAULT,
                    getInvalidPropMsgArgArray(prop));
        }
        return false;
    }

    abstract boolean concreteParseValue(final String prop);
    abstract String getExpectedFormat();
    abstract String getDefaultString();

    public String getDomain() {
        return domain;
    }

    public String getName() {
        return propName;
    }
 }
