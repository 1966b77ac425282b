package com.hp.gwlm.util;

import com.hp.gwlm.common.MessageKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;

/**
 * ReadableFile provides access to a read input stream on a file if
 * one is available.
 */
public class ReadableFile {

    private File file;

    private FileInputStream fis;

    private String msg;

    public ReadableFile(File aFile) {
        file = aFile;
        msg = "";
        try {
            if (!file.canRead()|| !file.isFile()) {
                setMessage();
                return;
            }
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            msg = e.getMessage();

            // Report a permission failure with the "not readable" message
            if (msg.indexOf("Permission denied") != -1)
                setMessage();
        }
    }

    public ReadableFile(String filename) {
        this(new File(filename));
    }

    private void setMessage() {
        msg = Utils.getMessageText(
                  MessageKey.FILE_NO_READ,
                  new Object[] { file.getAbsoluteFile() } );
    }

    public String getMessage() {
        return msg;
    }

    public FileInputStream releaseOwnership() {
        FileInputStream ret = fis;
        fis = null;
        return ret;
    }

    public boolean isReadable() {
        return msg.equals("");
    }

    /**
     * Closes the file input stream when this object is destroyed.
     *
     */
    public void finalize() {
        close();
    }

    /**
     * Closes any file input stream opened for the file
     */
    public void close() {
        try {
            synchronized( this ) {
                if ( fis != null ) {
                    fis.close();
                    fis = null;
                }
            }
        }
        catch( IOException ioe ) {
            Log.log( Level.FINEST, ioe );
        }
    }
}
