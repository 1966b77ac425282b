package com.hp.gwlm.util;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.events.EventDispatcher;
import com.hp.gwlm.events.GwlmEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Date;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Wrapper class for <code>java.util.logging.Logger</code>
 * 
 * <p>
 * Use this class for all logging of messages to the log file.
 * </p>
 * 
 * <p>
 * This class abstracts some of the inflexibilities of 
 * <code>java.util.logging.Logger</code>.
 * </p>
 * 
 * <p>
 * This wrapper includes functionality for:
 * <ul>
 * <li>Coverting LogRecords to individual text lines
 * <li>Allowing all exceptions caught to be fully logged
 * <li>Dynamically configuring the logger
 * <li>Supporting externalized error messages
 * <li>Conditionally outputting messages to the console
 * <li>Warning and severe messages to generate HP SIM events
 * </ul>
 * </p>
 * 
 */

public class Log {
    
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    private static Logger gwlmLogger;
    private static String hostname;// location to log events at.
    private static MessageKey hostLabel;
    private static String logfile; // current logfile name
    private static FileHandler fileHandler;
    private static boolean consoleOn;
    private static boolean simOn;
    
    private static ConsoleHandler consoleHandler;
    private static HpsimHandler simHandler;

    private static Level logLevel = Level.WARNING;
    private static String nl = System.getProperty("line.separator");

    private static final String GWLM_LOGGER = "com.hp.gwlm.util.Log";
    static final String PROP_LEVEL = GWLM_LOGGER + ".logLevel";
    static final String PROP_CONSOLE = GWLM_LOGGER + ".ConsoleHandler";
    static final String PROP_FSIZE = GWLM_LOGGER + ".logFileSize";
    static final String PROP_NFILES = GWLM_LOGGER + ".logNFiles";

    private static final String GWLM_LOG_DIR = Utils.getGwlmVar();
    private static final String VSE_LOG_DIR = Utils.getVSEVar() + "/logs";
 
    //-------------------------------------------------------------------------
    // Log file names
    //-------------------------------------------------------------------------
    public static final String LOG_NODE = GWLM_LOG_DIR + "/gwlmagent.log";
    public static final String LOG_CMSD = GWLM_LOG_DIR + "/gwlmcmsd.log";
    public static final String LOG_INIT = VSE_LOG_DIR + "/gwlminitconfig.log";
    public static final String LOG_CLI = GWLM_LOG_DIR + "/gwlmcommand.log";
    public static final String LOG_UI = GWLM_LOG_DIR + "/gwlm.log";
    public static final String LOG_UNIT = GWLM_LOG_DIR + "/unittests.log";

    public static final String FINEST = Level.FINEST.toString();

    //-------------------------------------------------------------------------
    // Grab the hostname we are running on for inclusion in log files.
    //-------------------------------------------------------------------------
    static {
        try {
            InetAddress lhost = InetAddress.getLocalHost();
            hostname = lhost.getHostName();
        } catch (Exception e) {
            // Nothing much to be done, but there is no need to error out.
            hostname = "unknown";
        }
        setLogger(LOG_UI); //default to the merged log for now
    }

    //-------------------------------------------------------------------------
    // Private methods
    //-------------------------------------------------------------------------
    /**
     * Convert the format of a key to the BundleKey.
     */
    private static BundleKey convert(String key) {
        BundleKey bkey = null;
        try {
            bkey = MessageKey.lookup(
                "com.hp.gwlm.common.MessageKey", key);
        } catch (IllegalArgumentException e) {
            // do nothing
        } catch (IllegalAccessException e) {
            // do nothing
        }
        return bkey;
    }
    
    /**
     * Convert a key to a locale specific message.
     */
    private static String convert(String msg, Object[] args) {
        String newMsg = msg;
        if (null != msg) {
            BundleKey key = convert(msg);
            if (null != key) {
                newMsg = Utils.getMessageText(key, args);
            }
        }
        return newMsg;
    }
    
    //-------------------------------------------------------------------------
    /**
     * Configure and reset the Logger.
     */
    //-------------------------------------------------------------------------
    public static synchronized void setLogger(String name) {

        // nothing to do if this log file is already in use
        if (null != logfile && logfile.equals(name)) {
            return;
        }

        // Use the logger's name to get the logging properties.
        String props = null;
        simOn = false;

        if (name.equals(LOG_NODE)) {
            props = Utils.getGwlmNodeProperties();
            hostLabel = MessageKey.LABEL_AGENT;
            simOn =true;
        } else if (name.equals(LOG_CMSD)) {
            props = Utils.getGwlmCMSProperties();
            hostLabel = MessageKey.LABEL_CMSD;
            simOn = true;
        } else if (name.equals(LOG_INIT)) {
            props = Utils.getGwlmCMSProperties();
            hostLabel = MessageKey.LABEL_INITIALIZATION;
            simOn = true;
        } else if (name.equals(LOG_CLI)) {
            props = Utils.getGwlmCMSProperties();
            hostLabel = null;
        } else if (name.equals(LOG_UI)) {
            props = Utils.getGwlmCMSProperties();
            hostLabel = null;
        } else if (name.equals(LOG_UNIT)) {
            props = Utils.getGwlmCMSProperties();
            hostLabel = MessageKey.LABEL_UNIT;
            simOn =true;
        } else {
            // If we do not know the logger type we can not handle it.
            return;
        }

        // reset the behavior for something we know
        logfile = name;
        consoleOn = false;

        Properties loggingConfig = new Properties();
        FileInputStream fis = null;
        try {
            File propFile = new File(props);
            if (propFile.canRead() && propFile.exists()) {
                fis = new FileInputStream(propFile);
                loggingConfig.load(fis);
            } else {
                // NOP no file it is not a failure
            }
        } catch (Exception e) {
            // NOP failures are not fatal, later triggered fail soft.
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ioe) {
                // no recovery
            }
        }

        // configure the file handler based on properties
        // System properties override the properties file settings which
        // override the defaults set below.
        String on = System.getProperty(PROP_CONSOLE, loggingConfig
            .getProperty(PROP_CONSOLE, "off")).trim();
        String level = System.getProperty(PROP_LEVEL, loggingConfig
            .getProperty(PROP_LEVEL, "INFO")).trim();
        String fsize = System.getProperty(PROP_FSIZE, loggingConfig
            .getProperty(PROP_FSIZE, "20")).trim();
        String nfiles = System.getProperty(PROP_NFILES, loggingConfig
            .getProperty(PROP_NFILES, "3")).trim();

        // For now console is always off unless set

        if (on.equalsIgnoreCase("on")) {
            consoleOn = true;
        }

        Logger logger = Logger.getLogger(GWLM_LOGGER);

        // Do not set any of the below parameters from the config file.
        logger.setLevel(Level.ALL); // enable dynamic logging
        // we will take care of the logging to console

        // We intentionally remove all handlers for the logger.  On reset we
        // want to reconfigure.
        Handler[] handlers = logger.getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            logger.removeHandler(handlers[i]);
            try {
                handlers[i].close();
            } catch (Exception ex) {
                // don't care if we can not close
            }
        }
        // Do not propagate messages to the parent handlers, the root
        // logger by default writes to the System.err stream.
        logger.setUseParentHandlers(false);

        logLevel = convertLevel(level); // convert to level we know about

        // Initialize the console
        Exception ce = null;
        if (consoleOn) {
            try {
                consoleHandler = new ConsoleHandler();
                consoleHandler.setFormatter(new LogFormatter());
                consoleHandler.setLevel(logLevel);
            } catch (Exception e) {
                ce = e;
                consoleHandler = null;
            }
        }

        // Initialize the HP SIM support.
        Exception se = null;
        try {
            simHandler = new HpsimHandler();
            simHandler.setLevel(Level.WARNING);
        } catch (Exception e) {
             se = e;
             simHandler = null;
        }

        int s, n;
        try {
            s = Integer.decode(fsize).intValue();// number of megs
            n = Integer.decode(nfiles).intValue();
        } catch (Exception e) {
            // force defaults if the translation fails
            s = 20;
            n = 3;
        }

        try {
            //  This is a hack to permit a logging size of unlimited
            if (s == -1) {
                fileHandler = new FileHandler(logfile + ".0", true); // append
            } else {
                fileHandler = new FileHandler(logfile, s * 1024 * 1024, n, true);
            }

            fileHandler.setFormatter(new LogFormatter());
            fileHandler.setLevel(logLevel);
        } catch (Exception e) {
            // NOP fail soft, logging goes on without the log file
        }

        if (fileHandler != null) {
            logger.addHandler(fileHandler);
        }
        
        if (consoleHandler != null) {
            logger.addHandler(consoleHandler);
        } else if (null != ce) {
            logger.log(Level.WARNING, "Console handler failed to load", ce);
        }
        
        if (simHandler != null) {
            logger.addHandler(simHandler);
        } else if (null != se) {
            logger.log(Level.WARNING, "HP SIM handler failed to load", se);
        }

        gwlmLogger = logger;
    }

    //-------------------------------------------------------------------------
    /**
     * Returns logger in use by the system.
     */
    //-------------------------------------------------------------------------
    protected static Logger getLogger() {
        return gwlmLogger;
    }

    //-------------------------------------------------------------------------
    /**
     * Return hostname of system in which we are running.
     */
    //-------------------------------------------------------------------------
    public static String getHostname() {
        return hostname;
    }

    //-------------------------------------------------------------------------
    /**
     * Translate strings to valid logging levels, defaulting to INFO.
     */
    //-------------------------------------------------------------------------
    private static Level convertLevel(String level) {
        Level newLevel;
        try {
            newLevel = Level.parse(level);
        } catch (IllegalArgumentException e) {
            newLevel = Level.INFO;
        }
        return newLevel;
    }

    //-------------------------------------------------------------------------
    /**
     * Change the logging level.
     */
    //-------------------------------------------------------------------------
    public static synchronized void setLevel(String level) {
        logLevel = convertLevel(level);
        if (fileHandler != null) {
            fileHandler.setLevel(logLevel);
        }
        assert !consoleOn || consoleHandler != null;
        if (consoleOn) {
            consoleHandler.setLevel(logLevel);
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Reveals the logging level in this configuration.
     */
    //-------------------------------------------------------------------------
    protected static Level getLevel() {
        return logLevel;
    }
    
    //-------------------------------------------------------------------------
    /**
     * Log internationalized message for config level.
     */
    //-------------------------------------------------------------------------
    public static void config(String message) {
        gwlmLogger.config(message);
    }

    //-------------------------------------------------------------------------
    /**
     * Log exception at level FINE.
     */
    //-------------------------------------------------------------------------
    public static void fine(GwlmException ex) {
        gwlmLogger.log(new GwlmLogRecord(Level.FINE, ex));
    }

    //-------------------------------------------------------------------------
    /**
     * Log internationalized message for fine level.
     */
    //-------------------------------------------------------------------------
    public static void fine(String message) {
        gwlmLogger.fine(message);
    }

    //-------------------------------------------------------------------------
    /**
     * Log exception w/message at level FINE.
     */
    //-------------------------------------------------------------------------
    public static void fine(String msg, Throwable ex) {
        log(Level.FINE, MessageKey.DEVELOPER_MSG, new Object[] {msg}, ex);
    }

    //-------------------------------------------------------------------------
    /**
     * Log internationalized message for fine level.
     */
    //-------------------------------------------------------------------------
    public static void fine(MessageKey message, Object[] args) {
        log(Level.FINE, message, args);
    }

    //-------------------------------------------------------------------------
    /**
     * Log internationalized message for fine level.
     */
    //-------------------------------------------------------------------------
    public static void fine(MessageKey message) {
        fine(message, null);    
    }

    //-------------------------------------------------------------------------
    /**
     * Log internationalized message for finer level.
     */
    //-------------------------------------------------------------------------
    public static void finer(String message) {
        gwlmLogger.finer(message);
    }

    //-------------------------------------------------------------------------
    /**
     * Log exception w/message at level FINER.
     */
    //-------------------------------------------------------------------------
    public static void finer(String msg, Throwable ex) {
        log(Level.FINER, MessageKey.DEVELOPER_MSG, new Object[] {msg}, ex);
    }

    //-------------------------------------------------------------------------
    /**
     * Log internationalized message for finer level.
     */
    //-------------------------------------------------------------------------
    public static void finer(MessageKey message, Object[] args) {
        log(Level.FINER, message, args);
    }

    //-------------------------------------------------------------------------
    /**
     * Log internationalized message for finer level.
     */
    //-------------------------------------------------------------------------
    public static void finer(MessageKey message) {
        finer(message, null);
    }

    //-------------------------------------------------------------------------
    /**
     * Log internationalized message for finest level.
     */
    //-------------------------------------------------------------------------
    public static void finest(String message) {
        gwlmLogger.finest(message);
    }

    //-------------------------------------------------------------------------
    /**
     * Log exception w/message at level FINEST.
     */
    //-------------------------------------------------------------------------
    public static void finest(String msg, Throwable ex) {
        log(Level.FINEST, MessageKey.DEVELOPER_MSG, new Object[] {msg}, ex);
    }

    //-------------------------------------------------------------------------
    /**
     * Log internationalized message for finest level.
     */
    //-------------------------------------------------------------------------
    public static void finest(MessageKey message, Object[] args) {
        log(Level.FINEST, message, args);
    }

    //-------------------------------------------------------------------------
    /**
     * Log internationalized message for finest level.
     */
    //-------------------------------------------------------------------------
    public static void finest(MessageKey message) {
        finest(message, null);
    }

    //-------------------------------------------------------------------------
    /**
     * Log an internationalized message for info level.
     */
    //-------------------------------------------------------------------------
    public static void info(MessageKey message, Object[] args, Throwable ex) {
        log(Level.INFO, message, args, ex);
    }

    //-------------------------------------------------------------------------
    /**
     * Log an internationalized message for info level.
     */
    //-------------------------------------------------------------------------
    public static void info(MessageKey message, Object[] args) {
        log(Level.INFO, message, args);
    }

    //-------------------------------------------------------------------------
    /**
     * Log an internationalized message for info level.
     */
    //-------------------------------------------------------------------------
    public static void info(MessageKey message) {
        info(message, null);
    }

    //-------------------------------------------------------------------------
    /**
     * Log exception with message at level @link Level#SEVERE}. The object
     * will be massaged to ensure that the complete chained exception will be
     * printed. Additionally the HP SIM will receive an event if enabled.
     */
    //-------------------------------------------------------------------------
    public static void severe(GwlmException ex) {
        gwlmLogger.log(new GwlmLogRecord(Level.SEVERE, ex));
    }

    //-------------------------------------------------------------------------
    /**
     * Log an internationalized message for severe level. Additionally the
     * HP SIM will receive the message as an event if enabled.
     */
    //-------------------------------------------------------------------------
    public static void severe(MessageKey msg, Object[] args, Throwable ex) {
        log(Level.SEVERE, msg, args, ex);
    }

    //-------------------------------------------------------------------------
    /**
     * Log an internationalized message for severe level. Additionally the
     * HP SIM will receive the message as an event if enabled.
     */
    //-------------------------------------------------------------------------
    public static void severe(MessageKey msg, Object[] args) {
        log(Level.SEVERE, msg, args);
    }

    //-------------------------------------------------------------------------
    /**
     * Log an internationalized message for severe level. Additionally the
     * HP SIM will receive the message as an event if enabled.
     */
    //-------------------------------------------------------------------------
    public static void severe(MessageKey msg) {
        severe(msg, null);
    }

    //-------------------------------------------------------------------------
    /**
     * Log exception with message at level @link Level#WARNING}. The object
     * will be massaged to ensure that the complete chained exception will be
     * printed.
     */
    //-------------------------------------------------------------------------
    public static void warning(GwlmException ex) {
        gwlmLogger.log(new GwlmLogRecord(Level.WARNING, ex)); 
    }

    //-------------------------------------------------------------------------
    /**
     * Log an internationalized message for warning level.
     */
    //-------------------------------------------------------------------------
    public static void warning(MessageKey msg, Object[] args, Throwable ex) {
        log(Level.WARNING, msg, args, ex);
    }

    //-------------------------------------------------------------------------
    /**
     * Log an internationalized message for warning level.
     */
    //-------------------------------------------------------------------------
    public static void warning(MessageKey msg, Object[] args) {
        log(Level.WARNING, msg, args);
    }

    //-------------------------------------------------------------------------
    /**
     * Log an internationalized message for warning level.
     */
    //-------------------------------------------------------------------------
    public static void warning(MessageKey msg) {
        warning(msg, null);
    }

    //-------------------------------------------------------------------------
    /**
     * Log an internationalized log record for the given level.
     */
    //-------------------------------------------------------------------------
    public static void log(Level level, MessageKey msg, Object[] args) {
        gwlmLogger.log(new GwlmLogRecord(level, msg, args));
    }

    //-------------------------------------------------------------------------
    /**
     * Log an internationalized log record for the given level and an exception.
     */
    //-------------------------------------------------------------------------
    private static void log(Level level, MessageKey msg, Object[] args,
            Throwable ex) {
        gwlmLogger.log(new GwlmLogRecord(level, msg, args, ex));
    }

    //-------------------------------------------------------------------------
    /**
     * Log an exception for the given level. The exception object will 
     * be transformed into a @link GwlmException} to ensure that the
     * complete chained exception will be printed in the log file.
     */
    //-------------------------------------------------------------------------
    public static void log(Level level, Throwable ex) {
        gwlmLogger.log(level, null, new GwlmException(hostname, ex));
    }

    //-------------------------------------------------------------------------
    /**
     * Use this method to add an additional handler for outputting messages.
     * For example you might add a <code>SocketHandler</code> to broadcast
     * messages to an XML aware client.
     */
    //-------------------------------------------------------------------------
    public static synchronized void addHandler(Handler h) {
        gwlmLogger.addHandler(h);
    }
    
    //-------------------------------------------------------------------------
    /**
     * Use this method to remove a handler that was added.  For example you
     * might remove a <code>SocketHandler</code>.
     */
    //-------------------------------------------------------------------------
    public static synchronized void removeHandler(Handler h) {
        gwlmLogger.removeHandler(h);
    }

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    /**
     * Formatter subclass for precessing log data.  This class convert complex
     * logging data into lines of text that can be output directly to the
     * logfile.
     */
    //-------------------------------------------------------------------------
    static class LogFormatter extends Formatter {

        /**
         * Given a <code>java.util.logging.LogRecord</code> convert to a String
         * suitable for display.
         */
        public String format(LogRecord lr) {
            String msg = null;
            if (lr instanceof GwlmLogRecord) {
                // First check for internationalized messages.
                GwlmLogRecord glr = (GwlmLogRecord)lr;
                MessageKey k = glr.getMessageKey();
                if (null != k) {
                    msg = Utils.getMessageText(k, glr.getParameters());
                }
            }

            if (null == msg) {
                msg = convert(lr.getMessage(), lr.getParameters());
            }

            // Let the exception handle any circular reference.  If there is
            // no detail to output the message will struggle on.
            Throwable ex = lr.getThrown();
            if (null != ex) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw, true);
                Throwable cause = ex.getCause();
                if (null != cause) {
                    cause.printStackTrace(pw);
                    msg = Utils.getMessageText(
                        MessageKey.LOG_EXP_MSG_W_CAUSE,
                        new Object[] {
                            null == msg ? "" : msg,
                            null == msg ? "" : nl,
                            ex.toString(), nl,
                            "", "", 
                            sw
                        });
                } else {
                    ex.printStackTrace(pw);
                    if (null == msg) {
                        msg = sw.toString();
                    } else {
                        msg = msg + nl + sw;
                    }
                }
            }

            String dateStr = Utils.getDate(
                "MMM dd, yyyy H:mm:ss", new Date(lr.getMillis()));

            // date agent: level [id] message
            return dateStr + " " + hostname
                + ": "
                + lr.getLevel()
                + " [" + lr.getSequenceNumber()
                + "] " + msg
                + nl;
        }
    }
    
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    /**
     * Extension to the logging subsystem permitting messages to be written
     * to the HP Systems Insight Manager (SIM) log as events.
     */
    //-------------------------------------------------------------------------
    private static class HpsimHandler extends Handler {

        /**
         * Nothing to release.
         */                                
        public void close() throws SecurityException {
        }

        /**
         * Nothing to flush, events are sent as they are published.
         */
        public void flush() {
        }

        /**
         * Write a record to the HP SIM log.
         * 
         * @param lr - the record containing log details
         */
        public void publish(LogRecord lr) {

            // Don't log if only log local is enabled or not applicable.
            if (!simOn) {
                return;
            }
            String type = null;
            MessageKey title = null;
            Level level = lr.getLevel();
            if (level == Level.WARNING) {
                title = MessageKey.EVENT_LOG_MSG_WARNING;
                type =  "EV_LOG_MSG_WARNING";
            } else if (level == Level.SEVERE) {
                title = MessageKey.EVENT_LOG_MSG_SEVERE;
                type =  "EV_LOG_MSG_SEVERE";
            } else {
                // HP SIM only supports SEVERE and WARNING levels.
                return;
            }

            // Check to see if we have an enhanced log record and can do a
            // better job internationizing the message.
            if (lr instanceof GwlmLogRecord) {
                GwlmLogRecord glr = (GwlmLogRecord)lr;
                MessageKey key = glr.getMessageKey();
                Object[] args = glr.getParameters();
                Throwable ex = glr.getThrown();

                // Without a message key fall back to a generic message.
                if (key == null ){
                    key = MessageKey.VSE_EMPTY_MESSAGE;
                    if (ex != null) {
                        args = new Object[] {ex.getMessage()};
                        ex = ex.getCause(); // don't print with message
                    } else {
                        // Internal error check condition for developers
                        args = new Object[] {"Internal error in gWLM.  " +
                                "Data to be reported is missing."};
                    }
                }

                // Write the message.
                try {
                    EventDispatcher disp = new EventDispatcher();
                    disp.send(new GwlmEvent(
                        type,
                        title,
                        null,
                        null,
                        hostLabel,
                        hostname,
                        key,
                        args,
                        ex));
                } catch (Throwable e) {
                    LogRecord logRec = new LogRecord(Level.SEVERE,
                        "While attempting to report an exception as an HP " +
                        "SIM event an unexpected exception occurred.");
                    logRec.setThrown(e);
                    LogFormatter formatter = new LogFormatter();
                    System.out.print(formatter.format(logRec));
                }
            }
        }
    }
}
