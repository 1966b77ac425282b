package com.hp.gwlm.node;

import com.hp.gwlm.common.Diagnostic;
import com.hp.gwlm.common.GwlmLongProperty;
import com.hp.gwlm.common.GwlmOnOffProperty;
import com.hp.gwlm.diag.DiagnosticHandler;
import com.hp.gwlm.util.GwlmLogRecord;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes diagnostics to disk and supports retrieving them.
 */
public class DiagnosticHistoryMgr extends DiagnosticHandler {
	/**
	 * The output stream to the disk file.
	 */
	private FileOutputStream fos;
	/**
	 * Sends objects to disk.
	 */
	private ObjectOutputStream oos;
	/**
	 * The name of the file.
	 */
	private static final String FILENAME = "gwlmagent.diag";
	/**
	 * The file.
	 */
	public static final File FILE = new File(Utils.getGwlmVar() + "/" + FILENAME);
	/**
	 * The maximum number of diagnostics to record.
	 */
	private static final GwlmLongProperty CACHE_SIZE = new GwlmLongProperty("agent", "com.hp.gwlm.diagnostics.cacheSize", 10000L, 0L, 0L) {};

	/**
	 * Whether diagnostics are enabled.
	 */
	private static final GwlmOnOffProperty ENABLED = new GwlmOnOffProperty("agent", "com.hp.gwlm.diagnostics.enabled", false) {};

	public DiagnosticHistoryMgr() throws IOException {
		// The setting is read only here. When it is off, oos stays null, so publish drops records
		// and getDiagnostics returns an empty list.
		if (ENABLED.getValue()) {
			File fileNext = new File(Utils.getGwlmVar() + "/" + FILENAME + ".1");
			// Keeps the previous run as the .1 file. The result of renameTo is not checked.
			if (FILE.exists()) {
				FILE.renameTo(fileNext);
			}
			fos = new FileOutputStream(FILE);
			// The stream header written here must reach the file before getDiagnostics opens its
			// reader; the flush there ensures it.
			oos = new ObjectOutputStream(fos);
		}
	}

	/**
	 * Publish a record.
	 *
	 * @param record the log record
	 */
	public synchronized void publish(LogRecord record) {
		if (oos == null)
			return;
		// Only GwlmLogRecord instances are stored, and a failed write drops the record silently.
		if (record instanceof GwlmLogRecord) {
			try {
				oos.writeObject(new Diagnostic((GwlmLogRecord) record));
			} catch (IOException e) {
			}
		}
	}

	public void close() {
		Utils.closeNoThrow(oos);
		Utils.closeNoThrow(fos);
	}

	/**
	 * Gets the diagnostics for a given date range.
	 *
	 * @param startMillis the start of the requested range
	 * @param endMillis   the end of the requested range
	 * @return the diagnostics from the requested range
	 * @throws IOException if there's trouble reading back the file.
	 */
	public Collection getDiagnostics(long startMillis, long endMillis) throws IOException {
		List l = new LinkedList();
		if (oos == null)
			return l;
		// Flush both streams so the reader sees every record written so far.
		oos.flush();
		fos.flush();
		FileInputStream fis = new FileInputStream(FILE);
		ObjectInputStream ois = new ObjectInputStream(fis);
		try {
			// The loop ends only by exception. End of file raises EOFException, which the
			// IOException handler catches and logs.
			for (; ; ) {
				Diagnostic diagnostic = (Diagnostic) ois.readObject();
				// Both bounds are inclusive.
				if (startMillis <= diagnostic.getMillis() && diagnostic.getMillis() <= endMillis)
					l.add(diagnostic);
			}
		} catch (IOException e) {
			Log.log(Level.SEVERE, e);
		} catch (ClassNotFoundException e) {
			Log.log(Level.SEVERE, e);
		}
		ois.close();
		fis.close();
		return l;
	}

	public void flush() {

	}
}
