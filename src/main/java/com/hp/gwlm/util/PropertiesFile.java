package com.hp.gwlm.util;

import com.hp.gwlm.common.MessageKey;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;

/**
 * A <code>PropertiesFile</code> is backed up
 * by a properties file.  It loads values from the properties file and exposes
 * them as a <code>Properties</code>.
 *
 * @see		  Properties
 *
 */
public class PropertiesFile extends Properties {

  /**
   * The properties file name
   */
  private String filename;

  /**
   * Input stream used to read the data in the properties file
   */
  private FileInputStream fis;

  /**
   * boolean flag to indicate that opening or loading the properties file
   * failed
   */
  private boolean loadFailed;

  /**
   * Creates a <code>PropertiesFile</code> with the given <i>file-name/pathname</i>
   * and empty defaults.  If the <code>Properties</code> file is not found,
   * or cannot be read, program execution continues and the error
   * is logged.
   *
   * @param aFilename the file to load
   */
  public PropertiesFile(String aFilename) {
    this(new Properties(), aFilename);
  }

  /**
   * Creates a <code>PropertiesFile</code> with the default
   * <code>Properties</code> and a <code>properties</code> file of
   * <code>file-name/pathname</code>.  If the <code>Properties</code> file
   * cannot be opened, the error is logged and the program execution continues.
   *
   * @param defaultProperties Properties The defaults
   * @param aFilename String The Properties file to be loaded
   */
  public PropertiesFile(Properties defaultProperties, String aFilename) {
    super(defaultProperties);
    try {
      openFile(aFilename, ! THROW);
    }
    catch(IOException ioe) {
      Log.finest(Utils.getMessageText(
                             MessageKey.IO_ERROR_PROPERTY,
                             new Object[] { aFilename, ioe.getMessage() }));
    }
    load();
  }

  /**
   * The constant THROW
   *
   * Used as the <code>throwOnLoad</code> argument of the constructor to
   * manage its behavior when the constructor is unable to open the input
   * property file.  When it is<ul>
   * <li><code>true</code> the error is logged as a warning and the
   *     <code>IOException</code> is thrown.
   * <li><code>false</code> the error is logged and only the defaults
   *     are used.  </ul>
   */
  public static final boolean THROW = true;

  /**
   * Creates a <code>PropertiesFile</code> that can throw when the
   * properties file cannot be opened.
   *
   * @param defaultProperties The defaults
   * @param	 aFilename The Properties file to be loaded
   * @param throwOnLoad open should throw an exception instead of logging
   *                    the IOException.
   */
  public PropertiesFile(Properties defaultProperties,
                        String aFilename, boolean throwOnLoad)
                            throws java.io.IOException {
     super(defaultProperties);
     openFile(aFilename, throwOnLoad);
     load();
  }

  /**
   * Gets the property entry that is corresponding to the given
   * <code>key</code>, with surrounding whitespace removed.
   *
   * @param	key The key for which to find the corresponding value.
   * @return  the property if found; null if not
   */
  public String getProperty(String key) {
    String keyValue = super.getProperty(key);

    // Trim surrounding whitespace from the value.
    if (keyValue != null) {
      keyValue = keyValue.trim();
    }
    return keyValue;
  }

  /**
   * Gets the property with the specified key in this property list.
   * If the key is not found, the second argument is returned as the
   * default value.  The result is trimmed.
   *
   * @param key the hashtable key.
   * @param defaultValue the default value.
   * @see     java.util.Properties#setProperty
   * @see     java.util.Properties#defaults
   */
  public String getProperty(String key, String defaultValue) {
    String keyValue = super.getProperty(key, defaultValue);
    if (keyValue != null) keyValue = keyValue.trim();
    return keyValue;
  }

  /**
   * Gets the file input stream for the input properties file
   *
   * @param aFilename Properties file
   * @param throwOnLoad throw an exception instead of logging the IOException
   */
  private void openFile( String aFilename, boolean throwOnLoad )
                          throws IOException {
    try {
      fis = new FileInputStream(aFilename);
    }
    catch( IOException ioe) {
      Log.log( Level.FINEST, ioe );
      loadFailed = true;
      Object [] args = new Object[] { aFilename, ioe.getMessage() };
      if ( throwOnLoad ) {
         Log.warning( MessageKey.IO_ERROR_PROPERTY, args );
         throw ioe;
      } else {
         Log.finest( MessageKey.IO_ERROR_PROPERTY, args );
      }
    }
  }

  /**
   * Closes any file input stream opened for the properties file
   *
   */
  public void finalize() {
    close();
  }

  /**
   * Calls the <code>Properties.load</code> method to load the contents
   * of the <code>Properties</code> file from
   * <code>fis</code>.  Any IO errors
   * encountered reading the file are sent to the log, but execution
   * continues.  <code>fis</code> is then closed.
   */
  private void load() {
     try {
         if ( fis != null ) load(fis);
     }
     catch(IOException ioe) {
         Log.info( MessageKey.IO_ERROR_PROPERTY,
                 new Object[] { filename, ioe.getMessage() } );
         Log.log( Level.FINEST,ioe );
         loadFailed = true;
     }
     finally {
         close();
     }
  }

  /**
   * Closes the file input stream opened for the properties file
   */
  private void close() {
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
