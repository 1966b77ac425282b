/*
 * Holds the outcome of a license check as a status code and an expiry time, and maps them to a
 * localized message, a severity and validity flags. Codes 0, 1 and 2 count as valid; the trial and
 * expiring codes also count as trial.
 */
package com.hp.gwlm.common;

import com.hp.gwlm.util.Utils;

import java.io.Serializable;
import java.util.Date;

/**
 * Result of a license check.
 */
public class LicenseResult implements Serializable {
    private int status;
    private long expire;
    private String msg;
    
    public final static int LTU_VALID_EXPIRING = 2;
    public final static int LTU_VALID_TRIAL = 1;
    public final static int LTU_VALID = 0;
    public final static int LTU_INVALID = -1;
    public final static int LTU_INVALID_EXPIRED = -2;
    
    private static final long serialVersionUID = -2978834081266091997L;
    private static final String DATE_FMT = "EEE MMM dd HH:mm:ss yyyy";
    
    public LicenseResult(final int status, final long expire) {
    	this.status = status;
    	// The expiry is given in seconds and stored in milliseconds for Date: 1000 becomes
    	// 1000000.
    	this.expire = expire*1000;
    }
    
    /**
     * Returns an appropriate message for the licensing status, or the
     * stored message if one is set.
     */
    public String getMsg() {
    	// A stored message overrides the status-based text.
    	if ( msg != null ) {
    		return msg;
    	}
    	if ( status == LTU_VALID ) {
    		return Utils.getMessageText(MessageKey.LTU_VALID);
    	} else if ( status == LTU_INVALID ) {
    		return Utils.getMessageText(MessageKey.LTU_INVALID);
    	} else if ( status == LTU_VALID_TRIAL) {
    		// Trial, expiring and expired messages take the expiry formatted with DATE_FMT as
    		// their single argument; the plain valid and invalid messages take none.
    		return Utils.getMessageText(MessageKey.LTU_VALID_TRIAL, 
    				                     new Object[]{ Utils.getDate(
                                                DATE_FMT, new Date(this.expire) ) } );
    	} else if ( status == LTU_VALID_EXPIRING) {
    		return Utils.getMessageText(MessageKey.LTU_VALID_EXPIRING, 
                                         new Object[]{ Utils.getDate(
                                            DATE_FMT, new Date(this.expire) ) } );
    	} else if ( status == LTU_INVALID_EXPIRED ) {
    		return Utils.getMessageText(MessageKey.LTU_INVALID_EXPIRED, 
                                         new Object[]{ Utils.getDate(
                                            DATE_FMT, new Date(this.expire) ) } );
    		
    	} else {
    		// Any code other than the five constants is rejected here, so getMsg never returns
    		// text for an unknown status.
    		throw new IllegalArgumentException("Invalid status value: " + status);
    	}
    }

    public Date getExpiration() throws UnsupportedOperationException {
    	// When a stored message is present, the expiry is treated as unavailable.
    	if ( msg != null ) {
    		throw new UnsupportedOperationException("Unsupported Operation");
    	}
    	return new Date(this.expire);
    }

    public LicenseSeverity getSeverity() {
    	// Expiring is tested first because an expiring license is also valid; testing isValid
    	// first would report it as NORMAL.
    	if ( isExpiring() ) {
    		return LicenseSeverity.WARNING;
    	} else if ( isValid() ) {
    		return LicenseSeverity.NORMAL;
    	} else {
    		return LicenseSeverity.ERROR;
    	}
    }

    public boolean isValid() {
    	return this.status == LTU_VALID_EXPIRING 
                || this.status == LTU_VALID_TRIAL
                || this.status == LTU_VALID;
    }
    
    public boolean isTrial() {
    	return this.status == LTU_VALID_EXPIRING 
                || this.status == LTU_VALID_TRIAL;    	
    }
    
    public boolean isExpiring() {
    	return this.status == LTU_VALID_EXPIRING;
    }
}
