/*
 * Holds one logged event (level, timestamp, originating host, message key with its arguments, and
 * an optional throwable) and renders it as localized text on demand rather than at creation.
 * Instances are built either from a GwlmLogRecord or directly from a level, key and arguments, and
 * no field changes afterwards. getMessage resolves the key in a requested locale and appends the
 * throwable's message as a cause; toString prefixes that with a formatted time, host and level.
 * Equality compares content but ignores the timestamp, and hashing uses only the message key's id.
 */
package com.hp.gwlm.common;

import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.GwlmLogRecord;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

/** 
 * The GWLM diagnostic object. The message key and its parameters
 * are kept separately and localized at runtime.
 */

public class Diagnostic implements Serializable {

    final static long serialVersionUID = -5421332746237857712L;
    /** Whether this diagnostic was created as intermittent. */
    private final boolean spurious;
    private final String hostname;
    private final Level level;
    private final MessageKey key;
    private final Object[] args;
    private final long millis;
    private final Throwable thrown;

    /**
     * Copies level, time, key, parameters and throwable from the record, but takes the hostname
     * from Log rather than from the record and always marks the diagnostic as not intermittent.
     */
    public Diagnostic(final GwlmLogRecord lr) {
        this.level = lr.getLevel();
        this.millis = lr.getMillis();
        this.spurious = false;
        this.hostname = Log.getHostname();
        this.key = lr.getMessageKey();
        this.args = lr.getParameters();
        this.thrown = lr.getThrown();
    }
    
    public Diagnostic(final Level lev,
                      final MessageKey mkey,
                      final Object[] parms)
    {
        this(lev, mkey, parms, false, null);
    }
    
    public Diagnostic(final Level lev,
                      final MessageKey messageKey,
                      final Object[] parms,
                      final Throwable thrown)
    {
        this(lev, messageKey, parms, false, thrown);
    }
    
    public Diagnostic(final Level lev,
                      final MessageKey messageKey,
                      final Object[] parms,
                      final boolean intermittent,
                      final Throwable thrown) 
    {
        level = lev;
        // The timestamp is the moment of construction, unlike the record-based constructor, which
        // keeps the record's own time.
        millis = System.currentTimeMillis();
        spurious = intermittent;
        hostname = Log.getHostname();
        key = messageKey;
        args = parms;
        this.thrown = thrown;
    }
    
    /**
     * Converts diagnostics to text in the default locale.
     */
    public String toString() {
        // Produces "<date> <host>: <level> <message>", with the date as month, day and year
        // followed by a 24-hour time, and the message in the default locale.
        String msg = Utils.getDate("MMM dd, yyyy H:mm:ss", new Date(this.getMillis()))
            + " " + this.getHostname()
            + ": " + this.getLevel()
            + " " + this.getMessage(Locale.getDefault());
        return msg;
    }

    /**
     * Allow specification of desired locale.
     * @param locale
     * @return localized message
     */
    public String getMessage(Locale locale) {
        /*
         * Without a message key, use the throwable's message.
         */
        if((this.getMessageKey() == null) && (this.thrown != null)) {
            return UiUtils.getMessage(this.thrown);
        }
        /*
         * With a throwable, append its message as the cause.
         */
        String msg = Utils.getMessageText(this.getMessageKey(), this.getArgs(), locale);
        // When both a key and a throwable exist, the keyed text and the throwable's message become
        // the two arguments of the CAUSED_BY message, so the cause follows the main text.
        return (this.thrown != null) ?
            Utils.getMessageText(MessageKey.CAUSED_BY,
                                 new Object[]{ msg, UiUtils.getMessage(this.thrown) },
                                 locale)
            : msg;
    }

    /**
     * Is this message from a regular Agent, but is related to S->A or A->S
     * communication problems?
     */
    boolean isSpurious() {
        return this.spurious;
    }

    public String getHostname() {
        return this.hostname;
    }

    public Object[] getArgs() {
        return this.args;
    }

    public MessageKey getMessageKey() {
        return this.key;
    }

    public Level getLevel() {
        return this.level;
    }

    public long getMillis() {
        return this.millis;
    }

    public Throwable getThrown() {
        return this.thrown;
    }
    
    public boolean equals(final Object o) {
        if(o == this) {
            return true;
        }
        if(o == null) {
            return false;
        }
        if((o instanceof Diagnostic) == false) {
            return false;
        }
        Diagnostic other = (Diagnostic) o;
        // Intermittent and regular diagnostics never compare equal, even with identical content.
        if(this.isSpurious() != other.isSpurious()) {
            return false;
        }
        // The timestamp is not compared, so the same event logged twice at different times counts
        // as equal; arguments are compared element by element.
        return (Utils.nullSafeEquals(this.getHostname(), other.getHostname())
                && Arrays.equals(this.getArgs(), other.getArgs())
                && Utils.nullSafeEquals(this.getMessageKey(), other.getMessageKey())
                && Utils.nullSafeEquals(this.getLevel(), other.getLevel()))
               && Utils.nullSafeEquals(this.getThrown(), other.getThrown());
    }
    
    public int hashCode() {
        // Equal diagnostics share a message key, so deriving the hash from the key id alone stays
        // consistent with equals; a missing key hashes to 0.
        return (this.getMessageKey() == null) ? 0 : this.getMessageKey().getId();
    }
}
