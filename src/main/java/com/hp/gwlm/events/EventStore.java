/*
 * Keeps the enabled state and severity of each known event type as state:severity strings in a
 * properties file, and answers filter and severity queries from that data. Loading the class runs
 * initCache. initCache reads the file into fileProps, first writing defaults from eventKeys if the
 * file does not exist, and copies only enabled entries into cachedProps. isFiltered and
 * getSeverity read these static maps. setEventConfig changes them in memory until write persists
 * them, while setProperties rebuilds both maps and writes at once. Instances only supply localized
 * descriptions of the event types.
 */
package com.hp.gwlm.events;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;
import com.hp.gwlm.util.WritableFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class EventStore
{
    /**
     * These words form the first field of each stored config string; matching against "enabled" is
     * exact and case-sensitive.
     */
    public static final String EV_STATE_ENABLED  = "enabled";
    public static final String EV_STATE_DISABLED = "disabled";
    
    /**
     * Event type keys; they serve as the property names in the file and as the type strings looked
     * up by isFiltered and getSeverity.
     */
    public static final String EV_CLIPPED_POLICY = "EV_CLIPPED_POLICY";
    public static final String EV_CPU_ADDED = "EV_CPU_ADDED";
    public static final String EV_CPU_REMOVED = "EV_CPU_REMOVED";
    public static final String EV_SRD_DEPLOYED = "EV_SRD_DEPLOYED";
    public static final String EV_SRD_UNDEPLOYED = "EV_SRD_UNDEPLOYED";
    
    public static final String EV_LOG_MSG_SEVERE = "EV_LOG_MSG_SEVERE";
    public static final String EV_LOG_MSG_WARNING = "EV_LOG_MSG_WARNING";
    public static final String EV_SRD_RESTORE_FAILURE = "EV_SRD_RESTORE_FAILURE";
    public static final String EV_CLUSTER_REFORMED = "EV_CLUSTER_REFORMED";
    public static final String EV_SRD_COMM_ISSUE = "EV_SRD_COMM_ISSUE";

    /**
     * Built-in default for one event type, used only when the properties file has to be created.
     */
    private static class KeyInfo
    {
	private String keyName;
	private String defaultState = EV_STATE_DISABLED;
	private String defaultSeverity = GwlmEvent.INFORMATIONAL;
	
	/**
	 * Keeps the field defaults, so this entry is written as disabled:INFORMATIONAL.
	 */
	public KeyInfo(String name)
	{
	    keyName    = name;
	}
	
	public KeyInfo(String name, String state, String severity)
	{
	    keyName    = name;
	    defaultState   = state;
	    defaultSeverity = severity;
	}

	public String getName()
	{
	    return keyName;
	}
	
	public String getDefaultState()
	{
	    return defaultState;
	}

	public String getDefaultSeverity()
	{
	    return defaultSeverity;
	}
    };
	
    /**
     * The event types the store knows about; its order fixes the iteration in every static method,
     * and file entries for other keys are ignored.
     */
    private static KeyInfo[] eventKeys = {
	new KeyInfo(EV_CLIPPED_POLICY, EV_STATE_DISABLED, GwlmEvent.MINOR),
	new KeyInfo(EV_CPU_ADDED),
	new KeyInfo(EV_CPU_REMOVED),
	new KeyInfo(EV_SRD_DEPLOYED),
	new KeyInfo(EV_SRD_UNDEPLOYED),
	new KeyInfo(EV_LOG_MSG_SEVERE, EV_STATE_ENABLED, GwlmEvent.CRITICAL),
	new KeyInfo(EV_LOG_MSG_WARNING, EV_STATE_DISABLED, GwlmEvent.MINOR),
	new KeyInfo(EV_SRD_RESTORE_FAILURE, EV_STATE_ENABLED, GwlmEvent.MAJOR),
	new KeyInfo(EV_CLUSTER_REFORMED, EV_STATE_ENABLED, GwlmEvent.MAJOR),
	new KeyInfo(EV_SRD_COMM_ISSUE, EV_STATE_DISABLED, GwlmEvent.MINOR),
    };

    // This map contains the enabled event types and their severities
    // for quick lookups during event logs.  The format is <type>= enabled:<severity>
    private static LinkedHashMap  cachedProps = null;

    // An ordered map of all event types and their descriptive strings
    private Map eventDesc = new LinkedHashMap();

    /**
     * Fixed location under the directory given by Utils.getGwlmEtc(); read once at class load and
     * overwritten by every write.
     */
    private static String         pathname  = Utils.getGwlmEtc() + "/conf/event.properties";
    /**
     * Master switch checked before the per-type cache, so after disableEvents every type is
     * filtered whatever its configuration.
     */
    private static boolean        globalEnabled = true;
    // This Properties object contains all event types and their corresponding severities and states.
    // The format is <type>= enabled or disabled:<severity>
    private static Properties     fileProps = null;

    /**
     * Runs at class load, so the first use of EventStore reads, or creates, the properties file.
     */
    static
    {
	initCache();
    }

    /**
     * Descriptions are added in the same order as the keys, so getEventDescriptions()[i] describes
     * getEventKeys()[i]; the message lookups repeat for every new instance.
     */
    public EventStore()
    {
	eventDesc.put(EV_CLIPPED_POLICY, Utils.getMessageText(MessageKey.EVENT_CLIPPED_POLICY,null));
	eventDesc.put(EV_CPU_ADDED, Utils.getMessageText(MessageKey.EVENT_CPU_ADDED,null));
	eventDesc.put(EV_CPU_REMOVED, Utils.getMessageText(MessageKey.EVENT_CPU_REMOVED,null));
	eventDesc.put(EV_SRD_DEPLOYED, Utils.getMessageText(MessageKey.EVENT_SRD_DEPLOYED,null));
	eventDesc.put(EV_SRD_UNDEPLOYED, Utils.getMessageText(MessageKey.EVENT_SRD_UNDEPLOYED,null));
	eventDesc.put(EV_LOG_MSG_SEVERE, Utils.getMessageText(MessageKey.EVENT_LOG_MSG_SEVERE,null));
	eventDesc.put(EV_LOG_MSG_WARNING, Utils.getMessageText(MessageKey.EVENT_LOG_MSG_WARNING,null));
	eventDesc.put(EV_SRD_RESTORE_FAILURE, Utils.getMessageText(MessageKey.EVENT_SRD_RESTORE_FAILURE,null));
	eventDesc.put(EV_CLUSTER_REFORMED, Utils.getMessageText(MessageKey.EVENT_CLUSTER_REFORMED,null));
	eventDesc.put(EV_SRD_COMM_ISSUE, Utils.getMessageText(MessageKey.EVENT_SRD_COMM_ISSUE,null));
    }

    public String[] getEventDescriptions()
    {
	Collection values = eventDesc.values();

	return (String[]) values.toArray( new String[values.size()]);
    }

    public String[] getEventKeys()
    {
	Set keys = eventDesc.keySet();

	return (String[]) keys.toArray( new String[keys.size()]);
    }

    public final static void disableEvents()
    {
    	globalEnabled = false;
    }

    public final static void enableEvents()
    {
    	globalEnabled = true;
    }

    /**
     * Returns true to suppress an event when events are globally off or the type has no cached
     * entry; initCache caches only types in eventKeys, so any other type is filtered unless
     * setEventConfig added it.
     */
    public static boolean isFiltered( String eventType )
    {
    	if( !globalEnabled ) {
    		return true;
    	}
	// Events that are not enabled are filtered, which suppresses logging of the event
        return (cachedProps.get(eventType)==null);
    }

    /**
     * Replaces fileProps with a fresh object on each call. Any failure, including an unwritable
     * path while creating defaults, is logged rather than thrown, and fileProps keeps whatever was
     * loaded, possibly nothing.
     */
    private static void readFile()
    {
	FileInputStream input = null;
	fileProps = new Properties();

	try {
	    if ( !(new File(pathname)).exists() ) {
	    	initFile();
	    } else {
	    	fileProps.load(input = new FileInputStream(pathname));
	    }
	} catch (Exception e) { 
	    Log.warning(MessageKey.EVENT_READPROP_ERROR,new Object[] {e});
	    Log.log(Level.WARNING, e);
	}

	if (null != input) {
	    try {
		input.close();
	    } catch (IOException e) {
		Log.warning(MessageKey.EVENT_CLOSEPROP_ERROR,new Object[] {e});
		Log.log(Level.WARNING, e);
	    }
	}
    }

    /**
     * Checks writability before touching fileProps, so a refusal leaves it empty. Otherwise it
     * puts one state:severity default per eventKeys entry into fileProps, e.g.
     * EV_LOG_MSG_SEVERE=enabled:CRITICAL, and stores them to the file.
     */
    private static void initFile() throws IOException, GwlmException
    {
    	WritableFile wf = new WritableFile(pathname);
    	
        if (!wf.isWritable()) {
            throw new GwlmException(MessageKey.FILE_NO_WRITE, new Object[] {pathname});
        }

    	for (int i = 0; i < eventKeys.length; ++i) {
    		fileProps.setProperty(eventKeys[i].getName(),
    				              new StringBuffer().append(eventKeys[i].getDefaultState()).append(":").append(eventKeys[i].getDefaultSeverity()).toString());
    	}

		// Take over the stream from the WritableFile and write the defaults to it.
		FileOutputStream fos = wf.releaseOwnership();
	    // The finally block closes the released stream even when store fails; the IOException
	    // still propagates to readFile.
	    try {
		fileProps.store(fos, null);
	    }
	    finally {
	    	if (fos != null) {
	    		fos.close();
	    	}
	    }
    }

    /**
     * Caches only entries whose first colon field is exactly "enabled", keeping the trimmed full
     * string. For example, " enabled:MAJOR " caches "enabled:MAJOR", while "disabled:MINOR" or a
     * key missing from the file leaves no entry.
     */
    private static void initCache()
    {
    	cachedProps = new LinkedHashMap();

    	// Must run before the loop, which reads the fileProps that readFile creates.
    	readFile();
    	
	for (int i = 0; i < eventKeys.length; ++i) {
	    String eventConfig = fileProps.getProperty(eventKeys[i].getName());
	    if (eventConfig != null) {
	    	eventConfig = eventConfig.trim();
        	String[] fields = eventConfig.split(":");
        	if (fields[0].equals(EV_STATE_ENABLED)) {
        		cachedProps.put(eventKeys[i].getName(), eventConfig);
        	}
	    }
	}
    }

    /**
     * Replaces the whole configuration from newProps and writes it at once. Each known key that is
     * present is trimmed and cached as given. Each missing key is stored as disabled:INFORMATIONAL
     * and left out of the cache. Keys outside eventKeys are dropped.
     */
    public static void setProperties(Properties newProps)
    {
		String newConfig = null;
		cachedProps = new LinkedHashMap();
		Properties newFileProps = new Properties();
		for( int i=0; i<eventKeys.length; i++ ) {
			newConfig = (String)newProps.getProperty(eventKeys[i].getName());
			if( newConfig==null ) {
				newConfig = EV_STATE_DISABLED + ":" + GwlmEvent.INFORMATIONAL;
			}
			else {
				newConfig = newConfig.trim();
			    cachedProps.put(eventKeys[i].getName(), newConfig);

			}
			newFileProps.setProperty(eventKeys[i].getName(),newConfig);
		}
		fileProps = newFileProps;
		writeProperties(newFileProps);
    }

    /**
     * Builds a new Properties object from cached entries of known keys only, so changing the
     * result does not touch the cache.
     */
    public static Properties getEnabledEvents()
    {
	Properties newProps = new Properties();
	for( int i=0; i<eventKeys.length; i++ ) {
	    String eventConfig  = (String)cachedProps.get(eventKeys[i].getName());
	    if (eventConfig!=null) {
		newProps.setProperty(eventKeys[i].getName(), eventConfig);
	    }
	}
	return newProps;
    }

    /**
     * Updates memory only; call write to persist. The severity is upper-cased but the state is
     * not, so setEventConfig(EV_CPU_ADDED, "enabled", "major") caches and stores "enabled:MAJOR",
     * while any other state removes the key from the cache. severity must be non-null.
     */
    public static void setEventConfig(String key, String state, String severity)
    {
	String eventConfig = new StringBuffer().append(state).append(":").append(severity.toUpperCase()).toString();
	if( state.equals(EV_STATE_ENABLED) ){
	    cachedProps.put(key,eventConfig);
	}
	else{
	    cachedProps.remove(key);
	}
	fileProps.setProperty(key,eventConfig);
    }

    
    /**
     * Copies each cached, enabled entry of a known key back into fileProps, then rewrites the
     * whole file; other entries keep whatever fileProps already holds. Write errors are logged by
     * writeProperties, not thrown.
     */
    public static void write() throws PropertyException
    {
	String eventConfig;

	for( int i=0; i<eventKeys.length; i++ ) {
	    eventConfig  = (String)cachedProps.get(eventKeys[i].getName());
	    if (eventConfig!=null) {
		fileProps.setProperty(eventKeys[i].getName(), eventConfig);
	    }
	}
	writeProperties(fileProps);
    }

    /**
     * The parameter shadows the static field. Truncates and rewrites the file at pathname; I/O
     * errors are only logged, so callers cannot tell whether the write succeeded.
     */
    private static void writeProperties(Properties fileProps)
    {
        FileOutputStream output = null;
 	try {
            output = new FileOutputStream(pathname);
            fileProps.store(output, null);
 	}
	catch (IOException e) {
	    Log.warning(MessageKey.EVENT_WRITEPROP_ERROR,new Object[] {e});
	    Log.log(Level.WARNING, e);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            }
	    catch (IOException e) {
	    	Log.warning(MessageKey.EVENT_CLOSEPROP_ERROR,new Object[] {e});
	    	Log.log(Level.WARNING, e);
            }
        }
    }

    public static String getSeverity(GwlmEvent event)
    {
	String eventKey = event.getType();
	return getSeverity(eventKey);
    }

    /**
     * Looks in the cache first, then in fileProps, so disabled types still report a severity;
     * returns null only when neither holds the key.
     */
    public static String getSeverity(String eventKey)
    {
	String eventConfig  = (String)cachedProps.get(eventKey);
	if( eventConfig==null ){
	    // Disabled events are not cached; fall back to the file configuration.
	    eventConfig = fileProps.getProperty(eventKey);
	    if( eventConfig==null ){
		return null;
	    }
	    eventConfig = eventConfig.trim();
	}
	
	// The severity is the second colon-separated field, e.g. "disabled:MINOR" yields "MINOR".
	String[] fields = eventConfig.split(":");
	return fields[1];
    }
    
}
