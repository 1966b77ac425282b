/*
 * Log record that carries a MessageKey with the standard fields. The key's string form becomes the
 * record's message text, and getMessageKey returns the key, or null for records built only from a
 * throwable.
 */
package com.hp.gwlm.util;

import com.hp.gwlm.common.MessageKey;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * 
 * This is an extension of LogRecord which carries the message key.
 *
 */

public class GwlmLogRecord extends LogRecord {

	private MessageKey key;
	
	public GwlmLogRecord(Level level, MessageKey key, Object [] params, Throwable x) {
		super(level, key.toString());
		this.setParameters(params);
		this.setThrown(x);
		this.key = key;
	}
	
	
	public GwlmLogRecord(Level level, MessageKey key, Object [] params) {
		this(level, key, params, null);
	}
	
	public GwlmLogRecord(Level level, Throwable x) {
		super(level, null);
		this.setThrown(x);
		this.key = null;
	}

	public MessageKey getMessageKey() {
		return this.key;
	}
	
}
