package com.hp.gwlm.common;

import com.hp.gwlm.util.BundleKey;
import com.hp.gwlm.util.Utils;

/**
 * Exception used for errors and warnings that occur during input validation.
 */
public class ValidationException extends GwlmException {
    
    
	static final long serialVersionUID = -1364086907853422835L;
    
    /***
     * Array containing a list of validation errors
     */
    private String[] errors = null;
    
    /***
     * Array containing a list of validation warnings 
     */
    private String[] warnings = null;
    
    /***
     * Creates a validation exception with warning and error messages specified 
     * @param newErrors String array containing a list of error messages that occurred
     * @param newWarnings String array containing a list of warning messages that occurred
     */
    public ValidationException(String[] newErrors, String[] newWarnings) {
        super((BundleKey) null, (Object[]) null);
        errors = newErrors;
        warnings = newWarnings;
    }
    
    public ValidationException( MessageKey key, Object[] args, Throwable exception ) {
    	
        	super( (BundleKey)null, (Object[])null, exception );
        	errors = new String[] { Utils.getMessageText( key, args ) };
        	warnings = new String[0];
    }
    
    /**
     * Given a base message, add error messages and warning messages.
     * @param base The base message to append messages to
     * @return The base message with errors and warnings appropriately appended
     */
    private String coalesce(String base) {

        String result;
        if ((null == base) || (0 != base.length())) {
            result = base;
        }
        else {
            result = null;
        }
              
	    // System dependent new line separator
	    String nl = System.getProperty("line.separator");
	
	    if (errors.length > 0) {
	        // Components determined to be in error
	        String eDivide = Utils.getMessageText(MessageKey.VALIDATION_ERRORS);
	        
	        if (null == result) {
	            result = eDivide;
	        }
	        else {
	            result = new StringBuffer().append(result).append(nl).append(eDivide).toString();
	        }
	        
	        for (int i = 0; i < errors.length; i++) {
	            result = new StringBuffer().append(result).append(nl).append(errors[i]).toString();
	        }
	    }
	    
	    if (warnings.length > 0) {
	        // Components with warnings
	        String wDivide = Utils.getMessageText(MessageKey.VALIDATION_WARNINGS);
	        
	        if (null == result) {
	            result = wDivide;
	        }
	        else {
	            result = new StringBuffer().append(result).append(nl).append(wDivide).toString();
	        }
	
	        for (int i = 0; i < warnings.length; i++) {
	            result = new StringBuffer().append(result).append(nl).append(warnings[i]).toString();
	        }
	    }
	
	    return result;
    }

    /**
     * Gets a localized detailed validation message
     */
    public String getLocalizedMessage() {
        return coalesce(super.getLocalizedMessage());
    }

    /**
     * Gets a detailed validation message
     */
    public String getMessage() {
        return coalesce(super.getMessage());
    }
    
    /**
     * @return String array containing a list of validation error messages
     */
	public final String[] getErrors() {
		return errors;
	}

	/**
	 * @return String array containing a list of validation warnings message
	 */
	public final String[] getWarnings() {
		return warnings;
	}

	/**
	 * @return boolean indicating whether there are errors
	 */
	public final boolean isErrors() {
		return errors.length > 0;
	}

    /**
     * @return boolean indicating whether there are warnings
     */
	public final boolean isWarnings() {
		return warnings.length > 0;
	}

}
