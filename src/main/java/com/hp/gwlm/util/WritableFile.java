/*
 * Opens a file for writing, creating it if absent, and stores a message when it cannot; an empty
 * message means the stream opened. Callers check isWritable, then either take the stream with
 * releaseOwnership or let close shut it.
 */
package com.hp.gwlm.util;

import com.hp.gwlm.common.MessageKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;

public class WritableFile {

	private File file;
	private FileOutputStream fos;
	private String msg;
	
	public WritableFile(File aFile) {
		this.file = aFile;
		msg = "";
		try {
			if(! file.exists()) {
				file.createNewFile(); 
			}
			if (! file.canWrite() || !file.isFile()) {
				setMessage();
			} else {
				fos = new FileOutputStream(file);
			}
		} catch (FileNotFoundException e) {
			// An exception without a permission text keeps its own message, so isWritable still
			// returns false.
			msg = e.getMessage();
			if (msg.indexOf("Permission denied") != -1) {
				setMessage();
			} 
		} catch (IOException e) {
			setMessage();
		} 
		
	}
	
	public WritableFile(String filename) {
		this(new File(filename));
	}
		
	private void setMessage() {
		msg = Utils.getMessageText(
			MessageKey.FILE_NO_WRITE,
			new Object[] { file.getAbsoluteFile() });
	}
	
	public String getMessage() {
		return msg;
	}

	public FileOutputStream releaseOwnership() {
		FileOutputStream ret = fos;
		// Clearing the field hands the stream to the caller, so close and finalize no longer shut
		// it.
		fos = null;
		return ret;
	}
		
	public boolean isWritable() {
		return msg.equals("");
	}
	
	public void finalize() {
		close();
	}
		
	public void close() {
		try {
			synchronized (this) {
				if (fos != null) {
					fos.close();
					fos = null;
				}
			}
		} catch (IOException ioe) {
			Log.log(Level.FINEST,ioe);
			//ignore
		}
	}
}
