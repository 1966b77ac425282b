package com.hp.gwlm.diag;

import com.hp.gwlm.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * Diagnostic Handler forms base of diagnostic class hierarchy.
 */
public abstract class DiagnosticHandler extends Handler {

	/** Have we been closed? */
	private boolean closed = false;

	/**
	 * Construct diagnostic handler; sets logging level, adds handler.
	 */  
	public DiagnosticHandler() {
		
		// Always accept INFO, WARNING, SEVERE
		this.setLevel(Level.INFO);

		// Finally, add me.
		Log.addHandler(this);
	}

	/**
	 * Close the diagnostic handler, and remove handler from Log.
	 */
	public void close() {

		if (!closed) {
			Log.removeHandler(this);
		}

		closed = true;
	}
	
	/**
	 * Handle finalization for diagnostic handler.
	 * Ensures that diagnostic handler is always closed.
	 * @throws Throwable Some error happened during superfinalize.  This should not happen.
	 */
	protected void finalize() throws Throwable {

		super.finalize();
		close();

	}
}
