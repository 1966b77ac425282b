/*
 * Defines a checked exception whose message key, arguments and cause live in a GwlmExceptionUtil
 * helper, to which the message, cause and key accessors delegate. The cause is fixed at
 * construction because initCause always throws. When the helper reports a wrapped throwable,
 * printing, reading and setting the stack trace act on that throwable instead of this one.
 */
package com.hp.gwlm.common;

import com.hp.gwlm.util.BundleKey;

import java.io.PrintStream;
import java.io.PrintWriter;

public class GwlmException
    extends Exception
    implements GwlmCatMsg
{   
    /**
     * Created by every constructor; getXutil also creates an empty one on demand if it is null.
     */
    private GwlmExceptionUtil xUtil;

    private static final long serialVersionUID = 8896749036393573966L;

    public GwlmException(final BundleKey mid) {
        this.xUtil = new GwlmExceptionUtil(mid, new Object[]{}, null);
    }

    public
    GwlmException(final BundleKey mid, final Object [] args) {
        this.xUtil = new GwlmExceptionUtil(mid, args, null);
    }

    public
    GwlmException(final BundleKey mid, final Object [] args, final Throwable cause) {
        this.xUtil = new GwlmExceptionUtil(mid, args, cause);
    }

    public
    GwlmException(final String hostname, final Throwable cause) {
        // Wrapping another GwlmException copies its key, arguments and cause instead of nesting
        // it, so the result reports the inner exception's message and cause directly; any other
        // throwable is handed to the helper together with the hostname.
        if(cause instanceof GwlmException) {
            GwlmException ex = (GwlmException)cause;
            this.xUtil = new GwlmExceptionUtil(ex.getKey(), ex.getArgs(), ex.getCause());
        } else {
            this.xUtil = new GwlmExceptionUtil(hostname, cause);
        }      
    }

    public Throwable getCause() {
        return getXutil().getCause();
    }

    public Throwable initCause(final Throwable cause) {
        // Always throws, so the cause given to a constructor cannot be replaced later.
        throw new IllegalStateException("Can't overwrite cause"); 
    }

    public String getLocalizedMessage() {
        return getXutil().getLocalizedMessage();
    }

    public String getMessage() {
        return this.getXutil().getMessage();
    }

    public Object[] getArgs() {
        return this.getXutil().getArgs();
    }

    public BundleKey getKey() {
        return this.getXutil().getKey();
    }

    /**
     * Get the util, creating an empty one if it is missing.
     */
    private GwlmExceptionUtil getXutil() {
        if (null == xUtil) {
            xUtil = new GwlmExceptionUtil(null,
                    null,
                    null);
        }
        return xUtil;
    }

    /**
     * Print this stack trace, or delegate to a 
     * wrapped Throwable.
     */
    public void printStackTrace(final PrintStream s) {
        final Throwable wrapped = xUtil.getWrapped();
        if (null != wrapped) {
            wrapped.printStackTrace(s);
        } else {
            super.printStackTrace(s);
        }
    }

    /**
     * Print this stack trace, or delegate to a 
     * wrapped Throwable.
     */
    public void printStackTrace(final PrintWriter s) {
        final Throwable wrapped = xUtil.getWrapped();
        if (null != wrapped) {
            wrapped.printStackTrace(s);
        } else {
            super.printStackTrace(s);
        }
    }

    /**
     * Returns the stack trace of the wrapped Throwable if there is one,
     * otherwise this exception's own.
     */
    public StackTraceElement[] getStackTrace() {
        // The wrapped throwable's frames are returned when present, so callers see where the
        // underlying failure arose rather than where it was wrapped.
        StackTraceElement[] ste;
        final Throwable wrapped = xUtil.getWrapped();
        if (null != wrapped) {
            ste = wrapped.getStackTrace();
        } else {
            ste = super.getStackTrace();
        }
        return ste;
    }

    /**
     * @see java.lang.Throwable#setStackTrace(java.lang.StackTraceElement[])
     *
     */
    public void setStackTrace(final StackTraceElement[] stackTrace) {
        final Throwable wrapped = xUtil.getWrapped();
        if (null != wrapped) {
            // Setting the trace updates the wrapped throwable when present, keeping it in step
            // with what getStackTrace returns.
            wrapped.setStackTrace(stackTrace);
        } else {
            super.setStackTrace(stackTrace);
        }
    }
}
