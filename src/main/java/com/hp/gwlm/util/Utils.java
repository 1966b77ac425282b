package com.hp.gwlm.util;

import com.hp.gwlm.common.GwlmCatMsg;
import com.hp.gwlm.common.MessageKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.regex.Pattern;

/** Container for generic GWLM utility methods. */

public class Utils {

	// used in call to getGwlmProperty()
	public static final String AGENT = "agent";
	public static final String AGENT_CACHE = "agentCache";
	public static final String CMS = "CMS";

	// GWLM properties
	private static PropertiesFile propAgent;
	private static PropertiesFile propAgentCache;
	private static PropertiesFile propCMS;
	
	private final static String PROP_CONF_TYPE = 
	"com.hp.gwlm.repository.type";
	private final static String PROP_MSG_CAT =	
		"com.hp.gwlm.common.MessageCatalog";
	// GUI Message Catalog
	private final static String PROP_GUI_MSG_CAT =
		"com.hp.gwlm.ui.res.GuiMessageCatalog";

	// Identifier requirements
	public static final int UTILS_IDENT_MAX_LENGTH = 513;
	public static final int UTILS_IDENT_MIN_LENGTH = 1;

	private static Pattern pAll = Pattern.compile("[^\\p{L}\\p{N} :_.-]"); // L=alphabetic symbols, N=numbers
	protected static final boolean ENABLE_GWLM_ROOT_PROPERTY = true;
	protected static final String GWLM_ROOT_PROPERTY = 
		"com.hp.gwlm.root";
	
	/**
     * return the path of LockFile
     * */
	public static String getCMSLockFile() {
		return getGwlmEtc() + "/config.lck";
	}
	
      /**
       * Returns the path of datastore.properties file
       */	
	public static String getGwlmDBPasswordFile() {
		return getGwlmEtc() + "/conf/datastore.properties";
	}

	/**
	 * Returns the path of the GWLMDB properties file
	 */
	public static String getGwlmDBProperties() {
		return getGwlmEtc() + "/conf/gwlmdb.properties";
	}
	
	public static String getGwlmCMSProperties() {
		return getGwlmEtc() + "/conf/gwlmcms.properties";
	}
		
	//return the path of gwlmagent.properties
	public static String getGwlmNodeProperties() {
		return getGwlmEtc() + "/conf/gwlmagent.properties";
	}
	
	public static String getGwlmNodeCacheProperties() {
		return getGwlmEtc() + "/cache.properties";
	}
	
    // Access a property: system properties first, then the property file of the group
    public static String getGwlmProperty(final String group, final String key) throws IllegalArgumentException, IOException {
            
        final String sys = System.getProperty(key);
            
        if (sys != null) {
            return sys;
        }

        final PropertiesFile already;

        synchronized (Utils.class) {
            if (AGENT.equals(group)) {
                if (propAgent == null) {
                	propAgent = new PropertiesFile(getGwlmNodeProperties());
                }
                already = propAgent;
            } else if (AGENT_CACHE.equals(group)) {
                if (propAgentCache == null) {
                	propAgentCache = new PropertiesFile(getGwlmNodeCacheProperties());
                }
                already = propAgentCache;
            } else if (CMS.equals(group)) {
                if (propCMS == null) {
                	propCMS = new PropertiesFile(getGwlmCMSProperties());
                }
                already = propCMS;
            } else {
                throw new IllegalArgumentException("Bad group \"" + group + "\"");
            }
        }

        return already.getProperty(key);
    }
    
	/**
	 * Returns a boolean value based on the type of configuration used for 
	 * the configuration data store
	 */
	public static boolean isFileEnabled() {
		PropertiesFile props = null;
		try {
			props = new PropertiesFile(new Properties(), getGwlmCMSProperties(), true);
		} catch (IOException ioe) {
			// happens on CMS client when we look at
			// GWLM_HOME/etc/gwlm/conf/gwlmcms.properties
			return false;
		}
		if (System.getProperty(PROP_CONF_TYPE) != null) {
				return System.getProperty(PROP_CONF_TYPE).equals("File");
		}		
		if (props.getProperty(PROP_CONF_TYPE) != null) {
			return props.getProperty(PROP_CONF_TYPE).equals("File");
		} 
		return false;

	}
	/**
	 * Return the date in the specified pattern (e.g. MM-dd-yyyy hh:mm:ss) 
	 */
	public static String getDate(String pattern, Date date) {
		
		Locale currentLocale = new Locale("en", "US");
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, currentLocale);
		String result = formatter.format(date);
		return result;
	}

	/**
	 * Make a URL ("//host:port/ctx") from the local host, port, and app-ctx-name
	 */
	public static String makeRMIURL(String ctx, int port) {

		String hostname;
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostname = "localhost";
		}

		return "//" + hostname + ":" + port + "/" + ctx;
	}
	
	/**
	 * Make a URL ("//host:port/ctx") from host, port, and app-ctx-name
	 */
	public static String makeRMIURL(String hostname, String port, String ctx) {
		return "//" + hostname + ":" + port + "/" + ctx;
	}

	/**
	 * Make a URL ("//host:port/ctx") from host, port, and app-ctx-name
	 */
	public static String makeRMIURL(String hostname, int port, String ctx) {
		return "//" + hostname + ":" + port + "/" + ctx;
	}

	/**
	 * Return a decimal number using specified pattern 
	 */
	public static String customFormat(String pattern, double value) {
		DecimalFormat myFormatter = new DecimalFormat(pattern);
		String output = myFormatter.format(value);
		return output;
	}

	/**
	 * Return the location of gwlm dir in /opt
	 */
	public static String getGwlmOpt() {
		return getGwlmRootProperty("/opt/gwlm");
	}

	/**
	 * Return the location of gwlm dir in /etc
	 */
	public static String getGwlmEtc() {
		return getGwlmRootProperty("/etc/opt/gwlm");		
	}

	/**
	 * Return the location of gwlm dir in /var
	 */
	public static String getGwlmVar() {
		return getGwlmRootProperty("/var/opt/gwlm");
	}

    /**
     * The location of the VSE data directory
     *
     * @return /var/opt/vse
     */
	public static String getVSEVar() {
		return "/var/opt/vse";
	}

    /**
     * The location of the VSE configuration directory
     *
     * @return /etc/opt/vse
     */
    public static String getVSEEtc() {
        return "/etc/opt/vse";
    }

    /**
     * The location of the user scripts.
     *
     * @return path to the scripts dir
     */
    public static String getUserScript() {

        // You can change this value by setting the value of node.userScript in gwlmagent.properties
        String scriptPath = null; 
        try {
        	scriptPath = getGwlmProperty(AGENT, "com.hp.gwlm.node.userScript");
        } catch (IOException e) {}
        if (scriptPath == null) {
            scriptPath = new StringBuffer()
                               .append(getVSEEtc())
                               .append("/scripts")
                               .toString();
	                          
        }
        return scriptPath;
    }

    /**
     * The path to the application mapping data.
     * 
     * @return the path to the app mapping script
     */
    public static String getAppMapPath() {    	
    	
        String scriptPath = null; 
        try {
        	scriptPath = getGwlmProperty(AGENT, "com.hp.gwlm.node.appMapScript");
        } catch (IOException e) {}
        if (scriptPath == null) {
            scriptPath = "/var/opt/amgr/procmaps";
        }
        return scriptPath; 
    }

	protected static String getGwlmRootProperty(final String def) {

		if ( ! ENABLE_GWLM_ROOT_PROPERTY) {
			return def;
		}

		final String prop = System.getProperty(GWLM_ROOT_PROPERTY);

		if (prop != null && prop.length() > 0) {
			return prop;
		}

		return def;
	}
	
    /**
     * Return the message text for a particular key from a particular
     * message catalog for the default locale.
     *
     * @param catalog message catalog to lookup the key in
     * @param key key to lookup
     * @return the message text
     */
    private static String getCatMessageText(String catalog, BundleKey key) {

        Locale locale = Locale.getDefault();
        
       return getCatMessageText(catalog, key, locale);
}
    
	/**
	 * Return the message text for a particular key from a particular
	 * message catalog for the given locale.
	 *
	 * @param catalog message catalog to lookup the key in
	 * @param key key to lookup
	 * @param locale of the current session
	 * @return the message text
	 */
	private static String getCatMessageText(String catalog, BundleKey key,
			Locale locale) {

		ResourceBundle bundle = ResourceBundle.getBundle(catalog, locale);

		// get the message text for the locale
		return bundle.getString(key.toString());
	}    
    
	/**
	 * Return the message text for a particular key from a particular
	 * message catalog for the given locale.
	 *
	 * @param catalog message catalog to lookup the key in
	 * @param key key to lookup
	 * @param args message arguments
	 * @param locale of the current session
	 * @return the message text
	 */
	private static String getCatMessageText(String catalog, BundleKey key,
			Object[] args, Locale locale) {
        
        String msg = getCatMessageText(catalog, key, locale);

		// apply args to message-text to get the message
		return MessageFormat.format(msg, args);
	}

	/**
	 * Return the message text for a particular key, from the default
	 * message catalog for the default locale.
	 *
	 * @param    msg message object to lookup the message text for
	 * @return    the message text
	 */
	public static String getMessageText(GwlmCatMsg msg) {

		// get the message-key, and arguments
		BundleKey key = msg.getKey();
		Object[] args = msg.getArgs();

		// get message-text for the key (using arguments)
		return getMessageText(key, args);
	}

	/**
	 * Return the message text for a key from the message catalog
	 * using default locale.
	 *
	 * @param key message key to lookup
	 * @return message text
	 */
	public static String getMessageText(BundleKey key) {
		return getCatMessageText(PROP_MSG_CAT, key);
	}

	/**
	 * Return the message text for a particular key from the message
	 * catalog for the default locale.
	 *
	 * @param key message key to lookup
	 * @param args message arguments
     *@return the message text
	 */
	public static String getMessageText(BundleKey key, Object[] args) {
	    return getMessageText(key, args, Locale.getDefault());
	}
	
	/**
	 * Return the message text for a particular key from the message
	 * catalog for the locale specified by the application.
	 *
	 * @param key message key to lookup
	 * @param args message arguments
	 * @param locale as requested by the application
	 * @return the message text
	 */
	public static String getMessageText(BundleKey key, Object[] args, Locale locale) {
		return getCatMessageText(PROP_MSG_CAT, key, args, locale);
	}
    

    /**
     * Return the GUI message text for a particular key from the 
     * message catalog using default locale.
     *
     * @param key message key to lookup
     * @return the message text
     */
    public static String getGUIMessageText(BundleKey key) {
        return getCatMessageText(PROP_GUI_MSG_CAT, key);
    }

    /**
     * Return the GUI message text for a particular key from the 
     * message catalog using given locale.
     *
     * @param key message key to lookup
     * @param locale
     * @return the message text
     */
    public static String getGUIMessageText(BundleKey key, Locale locale) {
        return getCatMessageText(PROP_GUI_MSG_CAT,  key, locale);
    }
    
    /**
     * Return the GUI message text for a particular key from the 
     * message catalog using given locale.
     *
     * @param key message key to lookup
     * @param args arguments to message
     * @param locale
     * @return the message text
     */
    public static String getGUIMessageText(BundleKey key, Object[] args, Locale locale) {
        return getCatMessageText(PROP_GUI_MSG_CAT,  key, args, locale);
    }

	/**
	 * Check an identifier minimum and maximum lengths and for any
	 * illegal characters.
	 * @return null if identifier OK, otherwise error message for the client
	 */
	public static String checkLegalIdentifier(String ident) {

		if (ident.length() > UTILS_IDENT_MAX_LENGTH) {
			return Utils.getMessageText(
				MessageKey.UTILS_IDENT_TOO_LONG,
				new Object[] { ident, new Long(Utils.UTILS_IDENT_MAX_LENGTH)});
		}

		if (ident.length() < UTILS_IDENT_MIN_LENGTH) {
			return Utils.getMessageText(
				MessageKey.UTILS_IDENT_TOO_SHORT,
				new Object[] { new Long(UTILS_IDENT_MIN_LENGTH)});
		}

		if (pAll.matcher(ident).find()) {
			return Utils.getMessageText(
				MessageKey.UTILS_IDENT_BAD_CHAR,
				new Object[] { ident });
		}
		return null;
	}

	
	public static String legalizeIdentifier(String ident) {
		String replaced = pAll.matcher(ident).replaceAll("_");
		
		return replaced;
	}
    
    /**
     * Get pathname as seen on OpenVMS: the given pathname, which is expected
     * to start with "/SYS$SCRATCH/", without its leading slash.
     *
     * @param pathname unix style pathname
     * @return pathname without the leading slash
     */
    public static String getOpenVMSexecPath(final String pathname) {
        assert pathname.startsWith("/SYS$SCRATCH/");

        // strip the leading slash
        
        return pathname.substring(1);
    }

    public static int hashLong(final long l) {
        return (int) (l ^ (l >>> 32));
    }
	
	public static String stringifyCollection(Collection names) {

		StringBuffer all = new StringBuffer();

		// for each name
		for (Iterator iter = names.iterator(); iter.hasNext(); ) {
			String name = (String) iter.next();

			// add space delim if not first
			if (all.length() > 0) {
				all.append(' ');
			}

			all.append(name);
		}

		return all.toString();
	}
	
    public static void closeNoThrow(final BufferedReader br) {
        try {
            if (br != null) {
                br.close();
            }
        } catch (final IOException ioe) {
            Log.log(Level.FINE, ioe);
            // ignored
        }
    }

    public static void closeNoThrow(final InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (final IOException ioe) {
            Log.log(Level.FINE, ioe);
            // ignored
        }
    }

    public static void closeNoThrow(final OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (final IOException ioe) {
            Log.log(Level.FINE, ioe);
            // ignored
        }
    }

	/*
	 * Helper method to maintain case consistency in a host name.
	 */  
	public static String getCanonicalHostName(final String host) throws UnknownHostException {
		final InetAddress inAddr;

		// "localhost" is resolved as the local host itself
		if (host != null && host.equalsIgnoreCase("localhost")) {
			inAddr = InetAddress.getLocalHost();
		}
		else {
			inAddr = InetAddress.getByName(host);
		}
		return inAddr.getCanonicalHostName().toLowerCase();
	}

	/** Null-safe Object.equals(). */
	public static boolean nullSafeEquals(final Object obj1, final Object obj2) {

		// if both are null then they match
		if (obj1 == null && obj2 == null) {
			return true;
		}

		// else not match if just one is null
		if (obj1 == null && obj2 != null) {
			return false;
		}

		// else neither are null
		return obj1.equals(obj2);
	}
	
}
