package com.hp.gwlm.common;

import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.BundleKey;
import com.hp.gwlm.util.Utils;

import java.io.Serializable;

/**
 * Holds the message key, arguments and cause of a GwlmException.
 */

public class GwlmExceptionUtil
    implements GwlmCatMsg,
        Serializable
{
    private BundleKey messageKey;
    private Object[] args;
    private Throwable cause;
    /** A wrapped Throwable whose message, cause and stack trace are used. */
    private Throwable wrapped;

    private static final long serialVersionUID = -2508830584367388110L;

    /* *** Initialization Methods */

    GwlmExceptionUtil(final BundleKey mid, final Object [] args,
                      final Throwable cause) {
        this.messageKey = mid;
        this.args = args;
        this.cause = cause;
    }

    GwlmExceptionUtil(final String hostname, final Throwable cause) {
        final String mid = cause.getClass().getName().toUpperCase().replaceAll("\\.", "_");
        try {
            this.messageKey = BundleKey.lookup("com.hp.gwlm.common.MessageKey", mid);
            this.args = new Object[]{ hostname };
        } catch (Exception e) {
            this.messageKey = null;
            this.args = null;
        }
        this.wrapped = cause;
    }

    /* *** Access Methods */

    String getLocalizedMessage() {
        String msg = null;
        if (null == messageKey) {

            if (null != wrapped) {
                msg = UiUtils.getMessage(wrapped);
            } else if (null == cause) {
                msg = null;
            } else {
                msg = UiUtils.getMessage(cause);
            }
        } else {
            msg = Utils.getMessageText(this);
        }
        return msg;
    }

    String getMessage() {
        return getLocalizedMessage();
    }

    /**
     * Gets the message parameters.
     * @return the message parameters
     */
    public Object[] getArgs() {
        return this.args;
    }

    /**
     * Gets the message key.
     * @return the message key
     */
    public BundleKey getKey() {
        return this.messageKey;
    }

    /**
     * Gets the cause of this exception.
     * @return the cause of this exception
     */
    Throwable getCause() {
        if (null != wrapped) {
            return wrapped.getCause();
        } else {
            return cause;
        }
    }

    Throwable getWrapped() {
        return wrapped;
    }
}
