/*
 * Supplies shared graph settings and the paging arithmetic for sampled monitor graphs. Static
 * initializers, run in source order, build one default GraphParameter, decode a palette chosen by
 * id and seed viewport minutes, cache size and per-domain tables; cacheProps later overwrites
 * these from the properties file. Each instance keeps a sample interval, total sample count and
 * end offset, and derives the visible range and panning from them plus the static viewport minutes
 * shared by every instance. flushData tracks per-domain sample counts and restarts collection when
 * samples appear lost.
 */
package com.hp.gwlm.ui.reports;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.repository.NodeMgrCollection;
import com.hp.gwlm.ui.res.GuiMessageKey;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.PropertiesFile;
import com.hp.gwlm.util.Utils;
import com.hp.vse.ui.glib.GraphParameter;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Locale;

public class GraphSupport {  

    /////////////////////////////////////////////////////////////////////////
    // public constants

    public static final String WORKLOAD_ID = "wkldID";

    // Parameters used to configure tear-off graphs
    public static final String TEAR_OFF			= "tearoff";
    public static final String TEAR_OFF_PD_ID	= "pdid";
    public static final String TEAR_OFF_START_EPOCH	= "sepoch";
    public static final String TEAR_OFF_END_EPOCH 	= "eepoch";
    public static final String TEAR_OFF_START_VIEW_TIME	= "sviewtime";
    public static final String TEAR_OFF_END_VIEW_TIME = "eviewtime";
    public static final String GRAPH_TYPE		= "graphtype";
    public static final String RESET			= "resetTearoff";    
    public static final String WORKLOAD_GRAPH	= "workload";
    public static final String POLICY_GRAPH		= "policy";
    
    public static final String DROPDOWN_SELECTION_CHANGED = "dropdownselectionchanged";

    public static final String SRD_DROPDOWN		= "srd";
    public static final String WKLD_DROPDOWN   = "wkld";
    public static final String ALLOCATION		= "Allocation";
    public static final String SIZE				= "Size";
    public static final String COMPARTMENTMIN	= "Compartment Min";
    public static final String COMPARTMENTMAX	= "Compartment Max";
    
    public static final String CONSUMPTION      = "Consumption";
    public static final String UTILIZATION      = "Utilization";

    public static final String REQUEST         = "Request";
    public static final String OWNED           = "Owned";
    
    public static final String EFFECTIVE_POLICYMIN = "Effective Min";
    public static final String EFFECTIVE_POLICYMAX = "Effective Max";
    
    public static final String MEASURED         = "Measured";
    public static final String TARGET           = "Target";
    
    public static final Color ALLOCATION_COLOR = new Color(255,225,225);
    public static final Color SIZE_COLOR = Color.orange;
    public static final Color COMPARTMENTMIN_COLOR = Color.green;
    public static final Color COMPARTMENTMAX_COLOR = Color.red;
    public static final Color CONSUMPTION_COLOR = Color.cyan;
    public static final Color UTILIZATION_COLOR = Color.blue;        

    public static final Color REQUEST_COLOR = Color.cyan;
    public static final Color OWNED_COLOR = Color.magenta;
    
    public static final Color EFFECTIVE_POLICYMIN_COLOR = Color.green;
    public static final Color EFFECTIVE_POLICYMAX_COLOR = Color.red;
   
    public static final Color MEASURED_COLOR = Color.blue;
    public static final Color TARGET_COLOR = Color.red;
        

    public static final int ALLOCATION_LINE_TYPE = 3;
    public static final int SIZE_LINE_TYPE = 2;
    public static final int COMPARTMENTMIN_LINE_TYPE = 1;
    public static final int COMPARTMENTMAX_LINE_TYPE = 1;
    public static final int CONSUMPTION_LINE_TYPE = 0;
    public static final int UTILIZATION_LINE_TYPE = 0;                
    
    public static final int REQUEST_LINE_TYPE = 0;
    public static final int OWNED_LINE_TYPE = 2;
    
    public static final int EFFECTIVE_POLICYMIN_LINE_TYPE = 1;
    public static final int EFFECTIVE_POLICYMAX_LINE_TYPE = 1;
    
    public static final int MEASURED_LINE_TYPE = 0;
    public static final int TARGET_LINE_TYPE = 2;
    
    public static final double GRAPH_AXIS_LOWER_BOUND = -0.2;

    /////////////////////////////////////////////////////////////////////////
    // static variables

    private static GraphParameter graphParam = null;

    static {
	// Set up the default GraphParameter values for each monitor
	// type graph.

        // Hard-coded graph parameters
	graphParam = new GraphParameter();
	// Color.decode below throws NumberFormatException if the message text is not a number, which
	// would stop this class from initializing.
	graphParam.setSize(600, 300);
        
        // Retrieve the graph background/plot background parameters from the
        // message properties file
        String plotBackgroundColor = Utils.getGUIMessageText(GuiMessageKey.GRAPH_PLOT_BACKGROUND_COLOR, Locale.getDefault());
        String backgroundColor = Utils.getGUIMessageText(GuiMessageKey.GRAPH_BACKGROUND_COLOR, Locale.getDefault());  
	graphParam.setPlotBackgroundColor(Color.decode(plotBackgroundColor));
        graphParam.setBackgroundColor(Color.decode(backgroundColor));
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Colors picked by id to tell graphs apart
    private static String[] markBGColorNames = {
         "#B9D3EE",  
         "#7AC5CD",              "#1874CD",          "#ADD8E6",         
        "#68838B",     "#B4CDCD",           "#8DB6CD",         "#B0C4DE",      
        "#96CDCD",         "#6CA6CD",       "#7A67EE",         "#00CDCD",      
        "#7093DB",     "#BC8F8F",        "#DEB887",         "#856363",       
        "#4A766E",         "#A2CD5A",       "#9BCD9B",         "#CD6090",
        "#CD8C95",     "#CDB7B5",           "#9370DB",         "#CDCD00"};

    /**
     * Filled from the names by the static block below, so index i of both arrays is the same
     * color.
     */
    private static Color[] markBGColors = new Color[markBGColorNames.length];

    public static Color generateColor(long id) {
        // The id is narrowed to int before the modulo, so with 24 entries ids 3 and 27 both pick
        // index 3; generateColorName uses the same rule, keeping name and color in step.
        return markBGColors[(int)id % markBGColors.length];
    }

    public static String generateColorName (long id) {
        return markBGColorNames[(int)id % markBGColorNames.length];
    }
    
    static {
        for (int i=0; i<markBGColorNames.length; i++)
            markBGColors[i] = Color.decode(markBGColorNames[i]); 
    }        
    
    public static GraphParameter getGraphParameter() {
	// Every caller gets this one instance, so settings changed through it reach all graphs that
	// use it.
	return graphParam;
    }

    /////////////////////////////////////////////////////////////////////////
    // instance methods

       /**
     * Sampling interval (e.g. 15 seconds)
     */
    private int sampleInterval = 15; 

    // convert from ms to sec, discarding fractions
    public void setSampleInterval(long milliseconds) { 
        // Divides in floating point and truncates on the cast, so 15500 ms gives 15; inputs under
        // 1000 ms give 0, which getViewportSamples divides by.
        sampleInterval = (int)((double)milliseconds / 1000.);
    }

    public int getSampleInterval() {
        return sampleInterval;
    }

    public int getViewportSamples() {
        // With the default 20 minutes and 15 second samples this is 20 * 60 / 15 = 80;
        // viewportMinutes is static, so changing it resizes every instance's viewport.
        return viewportMinutes * 60 / sampleInterval;
    }

    // The horizontal coordinate of the right edge of the viewport,
    // expressed as an offset in samples from the right edge of the page.  
    // When (0 == endOffset) the viewport is showing the latest data.
    private int endOffset = 0;
    /**
     * The assert runs only with assertions enabled; the pan methods never pass a negative offset.
     */
    public void setEndOffset(int offset) { assert (0 <= offset);  endOffset = offset;}
    public void setRealTime() { setEndOffset(0); }
    public int getEndOffset() { return endOffset; }


    /**
     * The number of samples in the current data set.
     */
    private int totalSamples = 0;
    public void setTotalSamples(int samples) { totalSamples = samples; } 
    public int getTotalSamples() { return totalSamples; }

    /**
     * @return the horizontal coordinate (0-based) at which to start drawing data.
     */
    public int getSampleStart() { 
	// Counts back one viewport from the end and clamps at 0: with 200 samples, offset 0 and 80 per
	// viewport, end is 199 and start 199 - 80 + 1 = 120.
	int start = getSampleEnd() - getViewportSamples() + 1; 
	if (start < 0) start = 0;
	return start; 
    }


    /**
     * @return the horizontal coordinate (0-based) at which to stop drawing data.
     */
    public int getSampleEnd() { return getTotalSamples() - getEndOffset() - 1; } 

    public void panStart() {
	if (isFirstViewport()) return; 
	// With 200 samples and 80 per viewport the offset becomes 120, showing samples 0 to 79.
	setEndOffset(getTotalSamples() - getViewportSamples());
    }

    public void panLeft() {
	if (isFirstViewport()) return; 
	// From offset 0 with 200 samples and 80 per viewport this gives 80, showing samples 40 to 119.
	int offset = getEndOffset() + getViewportSamples(); 
	
	// If the distance between the edge of the page and the endOffset 
	// is less than the width of the viewport, limit the offset to the width of the page.
	if ( (getTotalSamples() - offset) < getViewportSamples()) {
	    // A second pan from 80 would reach 160, leaving only 40 samples, so the offset is clamped
	    // to 200 - 80 = 120.
	    offset = getTotalSamples() - getViewportSamples();
	}
	setEndOffset(offset);
    }

    public void panRight() {
	if (isLastViewport()) return; 
	int offset = getEndOffset() - getViewportSamples(); 
	// Clamping at 0 keeps the view from passing the newest sample; from offset 120 the offset goes
	// to 40.
	if (offset < 0) offset = 0; 
	setEndOffset(offset);
    }

    public void panEnd() { setEndOffset(0); }

    public boolean isLastViewport() { return (0 == getEndOffset()); }
 
    /**
     * Shared by every instance; viewportFullAlert returns true only on the call where the total
     * first exceeds the viewport width, and clears the flag once it drops back so a later overflow
     * alerts again.
     */
    static private boolean viewportFull = false;
    public boolean viewportFullAlert() {
	if (getTotalSamples() > getViewportSamples()) { 
	    if (!viewportFull) { 
		viewportFull = true; 
		return true; 
	    }
	} else { 
	    viewportFull = false;
	}
	return false;
    }

    public boolean isFirstViewport() { 
	// True when the start would clamp to 0; with 80 samples per viewport, any sample end of 79 or
	// less.
	return (getSampleEnd() <= (getViewportSamples() - 1));
    }

    private static String propFile = null;

    private static int viewportMinutes = 0;
   
    static public void setViewportMinutes(int minutes) { viewportMinutes = minutes; }

    static public int getViewportMinutes() { return viewportMinutes; } 

    /**
     * Stays 0 until cacheProps runs, since no static initializer sets it.
     */
    private static int refresh = 0;

    static public int getRefresh() { return refresh; }
   
    public final static String REALTIME_VIEWPORT = "com.hp.gwlm.ui.monitor.viewport";
    public final static String REALTIME_DEFAULT_VIEWPORT = "20";

    public final static String REALTIME_REFRESH = "com.hp.gwlm.ui.monitor.refresh";
    public final static String REALTIME_DEFAULT_REFRESH = "15";

    static {
	// cacheSize and both tables are declared later without initializers, so the values assigned
	// here are kept until cacheProps or flushData change them.
	propFile = Utils.getGwlmCMSProperties();
	viewportMinutes = Integer.parseInt(REALTIME_DEFAULT_VIEWPORT);
	cacheSize = 20;
	viewportFull = false;
	missingData = new Hashtable();
	sampleCount = new Hashtable();
    }

    // Propagate properties used for monitoring to the static fields
    public static void cacheProps() {
	// A value that fails to parse falls back to its default and logs a warning; the cache size
	// default is the viewport default string, 20.
	PropertiesFile gwlmProps = new PropertiesFile(propFile);
	String property = gwlmProps.getProperty("com.hp.gwlm.node.cachesize", GraphSupport.REALTIME_DEFAULT_VIEWPORT);
	try { 
	    cacheSize = Integer.parseInt(property);
	} catch (NumberFormatException e) { 
	    cacheSize = Integer.parseInt(GraphSupport.REALTIME_DEFAULT_VIEWPORT);
	    Log.warning(MessageKey.MONITOR_NO_CACHESIZE_PROP, new Object[]  { new Integer(cacheSize)});
	}

	property = gwlmProps.getProperty(GraphSupport.REALTIME_VIEWPORT, GraphSupport.REALTIME_DEFAULT_VIEWPORT);
	try { 
	    viewportMinutes = Integer.parseInt(property);
	} catch (NumberFormatException e) { 
	    viewportMinutes = Integer.parseInt(GraphSupport.REALTIME_DEFAULT_VIEWPORT);
	    Log.warning(MessageKey.MONITOR_NO_VIEWPORT_SIZE_PROP, new Object[] { new Integer(viewportMinutes)});
	}

	property = gwlmProps.getProperty(GraphSupport.REALTIME_REFRESH, GraphSupport.REALTIME_DEFAULT_REFRESH);
	try { 
	    refresh = Integer.parseInt(property);
	} catch (NumberFormatException e) { 
	    refresh = Integer.parseInt(GraphSupport.REALTIME_DEFAULT_REFRESH);
	    Log.warning(MessageKey.MONITOR_NO_REFRESH_PROP, new Object[] { new Integer(refresh)});
	}
    }

    static private int cacheSize;
    static public int getCacheSize() { return cacheSize; } 

    static private Hashtable missingData;
    static private Hashtable sampleCount;

    static public synchronized void flushData(ResourceDomainDescriptor rdd, NodeMgrCollection nmc,
		    long wkldid, RealtimeCollection dc) {
	// Cache capacity in samples: cacheSize minutes in milliseconds divided by the domain interval;
	// 20 * 60 * 1000 / 15000 = 80.
	int maxCapacity = (int)(GraphSupport.getCacheSize() * 60 * 1000 / rdd.getInterval());
	int curSamples = dc.getSampleCount(wkldid); 
	// A domain seen for the first time counts as missing, so its first call below capacity
	// restarts collection.
	boolean missing = true;
	String rKey = new String(rdd.getID() + "");
	synchronized(missingData) { 
	    Boolean missingSamples = (Boolean)missingData.get(rKey);
	    if (null != missingSamples) 
		missing = missingSamples.booleanValue();
	    if (curSamples < maxCapacity) {
		if (!missing) { 
		    int prevSamples = 0;
		    Integer sampleNumber = (Integer)sampleCount.get(rKey);
		    if(null != sampleNumber) {
			prevSamples = sampleNumber.intValue();
		    }
		    // A count that drops while the cache is not yet full means samples were lost; counts
		    // 10 then 12 do nothing, but 12 then 5 restart.
		    if (curSamples < prevSamples) { 
			missing = true;
		    }
		}
		if (missing) {
		    nmc.restart(rdd); 
		    missing = false;
		}
	    } else { 
		// Marking a full cache as missing makes the next call that finds fewer than maxCapacity
		// samples restart collection.
		missing = true;
	    }
	    // Both tables are keyed by the domain id as a string and updated together under the
	    // missingData lock.
	    sampleCount.put(rKey, new Integer(curSamples));
	    missingData.put(rKey, new Boolean(missing));
	}
    }

}
