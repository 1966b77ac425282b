package com.hp.gwlm.diag;

import com.hp.gwlm.common.Diagnostic;
import com.hp.gwlm.util.GwlmLogRecord;

import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.LogRecord;

/**
 * Buffers diagnostics messages, useful for daemon-based clients.
 */
public class DiagnosticBuffer extends DiagnosticHandler implements DiagnosticSource {
	
	/** Maximum number of diagnostics kept in the buffer. */
	private static final int DIAG_MAX = 20;
	
	/** Buffer stores log records. */
	private LinkedList buffer = new LinkedList();
	
	/**
	 * Publish diagnostic to handler.
	 * @param record Log record
	 */
	public synchronized void publish(LogRecord record) {
		
		if (!isLoggable(record)) {
			return;
		}
		
		if (record instanceof GwlmLogRecord) {

			buffer.add(new Diagnostic((GwlmLogRecord) record));

			if (buffer.size() > DIAG_MAX) {
				buffer.removeFirst();
			}
		}
	}

	/**
	 * Returns buffered messages and clears the buffer.
	 * @return Collection of diagnostic messages.
	 */
	public synchronized Collection getDiagnostics() {

		Collection retval = buffer;
		buffer = new LinkedList();
		return retval;
	}

	/**
	 * Flush handler; nothing to do.
	 */
	public void flush() {
		
	}
}
