package com.hp.gwlm.storage.utils;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.util.PropertiesFile;
import com.hp.gwlm.util.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;

/**
 * Read properties from the CMS and DB property files and makes
 * them available to the caller. Specifically, components of this
 * class are -
 * <p> 
 * (a) Read properties setup in System.Properties.
 * <br> 
 * (b) Read database property values for all supported databases. 
 */

public class PropertyManager {

    // store minimal required properties in a hash
    private Map props = new HashMap();

    // property files used
    private String fileDB;
    private String fileCMS;

    // database types
    public static final int DB_GWLM = 1;
    public static final int DB_PSQL = 2;

    // special properties
    private static final String PROP_CMS_CACHE = "com.hp.gwlm.cms.cachesize";
    private static final String PROP_DB_DRIVER = "com.hp.gwlm.storage.db.driver";

    // db specific properties
    private static final String PROP_DB    = "com.hp.gwlm.storage.db.";
    private static final String GWLM       = "gwlm.";
    private static final String PSQL       = "pgsql.";
    private static final String URL        = "url";
    private static final String NAME       = "name";
    private static final String USER       = "user";
    private static final String PASS       = "pass";

    /** 
     * Constructor to initialize class with the default property files.
     * @exception PropertyException if properties are not found or not well-formed
     */
    public PropertyManager() throws PropertyException{
        this(Utils.getGwlmCMSProperties(), Utils.getGwlmDBProperties());
    }

    /** 
     * Constructor to initialize class with names of property files.
     * @param propCMS  name of cms property file
     * @param propDB   name of db property file 
     * @exception PropertyException if properties are not found or not well-formed
     */
    public PropertyManager(String propCMS, String propDB) throws PropertyException {
        fileCMS = propCMS;
        fileDB = propDB;
        initialize(propCMS, propDB);
    }

    /**
     * get cms cache size
     * @return cache size as a string
     * @exception PropertyException if property is missing
     */
    public String getCMSCachesize() throws PropertyException{
        return get(PROP_CMS_CACHE, fileCMS);
    }

    /** 
     * get JDBC url for a database 
     * @param db  type of database to retrieve info for
     * @return url for target db 
     * @exception PropertyException if property is missing 
     */
    public String getDBURL(int db) throws PropertyException {
        return get(PROP_DB + typeToProp(db) + URL, fileDB);
    }

    /** 
     * get database name for a database 
     * @param db  type of database to retrieve info for
     * @return name for target db 
     * @exception PropertyException if property is missing 
     */
    public String getDBName(int db) throws PropertyException {
        return get(PROP_DB + typeToProp(db) + NAME, fileDB);
    }

    /** 
     * get username used to access target database 
     * @param db  type of database to retrieve info for
     * @return  database username
     * @exception PropertyException if property is missing 
     */
    public String getDBUser(int db) throws PropertyException {
        return get(PROP_DB + typeToProp(db) + USER, fileDB);
    }

    /** 
     * get password used to access target database 
     * @param db  type of database to retrieve info for
     * @return  database password.  An empty string is returned if no
     * property is found for psql
     * @exception PropertyException if property is missing and db is not DB_PSQL 
     */
    public String getDBPass(int db) throws PropertyException {
        try {
            return get(PROP_DB + typeToProp(db) + PASS, fileDB);
        }
        catch (PropertyException pe) {
            if (db == DB_PSQL) {
                // pgsql may run without a password
                return "";
            }
            else {
                // all other databases require a password
                throw pe;
            }
        }    
    }

    /** 
     * get driver used to access database, whether gwlm or pgsql
     * @return  jdbc driver info for the desired database
     * @exception PropertyException if property is missing
     */
    public String getDBDriver() throws PropertyException {
        return get(PROP_DB_DRIVER, fileDB);
    }

    //
    // helper methods
    //

    private void initialize(String propCMS, String propDB) 
        throws PropertyException {
        
        PropertiesFile propFileCMS;
        try {
            propFileCMS = new PropertiesFile(System.getProperties(), propCMS, true);
        }
        catch (IOException ioe) {
            throw new PropertyException(MessageKey.STORAGE_BAD_FILE, new Object[] { propCMS });
        }     

        PropertiesFile propFileDB;
        try {
            propFileDB = new PropertiesFile(System.getProperties(), propDB, true);
        }
        catch (IOException ioe) {
            throw new PropertyException(MessageKey.STORAGE_BAD_FILE, new Object[] { propDB });
        }     

        // Get cms cache size
        props.put(PROP_CMS_CACHE, getProperty(propFileCMS, PROP_CMS_CACHE));

        // Get database driver to use
        props.put(PROP_DB_DRIVER, getProperty(propFileDB, PROP_DB_DRIVER));

        //
        // Get database specific properties for all databases we support 
        //
        
        // For GWLM
        props.put(PROP_DB +  GWLM + URL, getProperty(propFileDB, 
                                                     PROP_DB +  GWLM + URL));

        props.put(PROP_DB +  GWLM + NAME, getProperty(propFileDB, 
                                                      PROP_DB +  GWLM + NAME));

        props.put(PROP_DB +  GWLM + USER, getProperty(propFileDB, 
                                                      PROP_DB +  GWLM + USER));

        props.put(PROP_DB +  GWLM + PASS, decode(Utils.getGwlmDBPasswordFile()));

        // For PSQL
        props.put(PROP_DB +  PSQL + URL, getProperty(propFileDB, 
                                                    PROP_DB +  PSQL + URL));

        props.put(PROP_DB +  PSQL + NAME, getProperty(propFileDB, 
                                                      PROP_DB +  PSQL + NAME));
        
        props.put(PROP_DB +  PSQL + USER, getProperty(propFileDB, 
                                                      PROP_DB +  PSQL + USER));

        props.put(PROP_DB +  PSQL + PASS, getProperty(propFileDB,
                                                      PROP_DB +  PSQL + PASS));
    }


    // returns - 
    // (1) value in System.getProperty if it exists
    // (2) value in propertiesFile if it exists, and System.getProperty is not defined
    // (3) empty string if property is not defined in the environment and propertiesFile
    private String getProperty(PropertiesFile properties, String propname) {
        if (System.getProperty(propname) != null) {
            return System.getProperty(propname);
        }
        // didn't exit with system property, check file
        if (properties.getProperty(propname) != null) {
            return properties.getProperty(propname);
        }
        
        // not found 
        return ""; 
    }


    // open filename, which is represented in Base64 and decode it
    // into plain text for return
    private String decode(String filename) throws PropertyException {
        BufferedReader read = null;
        try {
            read = new BufferedReader(new FileReader(filename));
            byte[] text  = read.readLine().getBytes();
            Base64 decoder = new Base64();
            return new String(decoder.decode(text));
        }
        catch (IOException e) {
            throw new PropertyException(MessageKey.STORAGE_BAD_PASS,
                                        new Object[] { e.getMessage() });
        }
        finally {
            Utils.closeNoThrow(read);
        }
    }

    // determines which db and assigns corr. prefix
    private static String typeToProp(int db) {
        switch (db) {
        case  DB_GWLM:
            return GWLM;
        case  DB_PSQL:
            return PSQL; 
        default:
            throw new IllegalArgumentException("invalid db type " + db);
        }
    }

    // retrieves property and verify it's presence - for properties that
    // should be mandatory (ie all of them except psql password)

    private String get(String prop, String filename) 
        throws PropertyException {
        String result = (String) props.get(prop);
        if (result == null || result.length() == 0) {
            throw new PropertyException(MessageKey.STORAGE_PROPERTY_MISSING, 
                                        new Object[] { prop, filename });
        }
        
        return result;
    }
}
