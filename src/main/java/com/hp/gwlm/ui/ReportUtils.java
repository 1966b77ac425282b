/*
 * Converts between epoch milliseconds and month:day:year:hour:minute:second strings, finds the
 * configuration in effect for a sample by binary search, asks a node manager to flush its cache,
 * and compares times with the start of yesterday. All methods are static.
 */
package com.hp.gwlm.ui;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodePort;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.storage.utils.ConfigTransport;
import com.hp.gwlm.storage.utils.SampleTransport;
import com.hp.gwlm.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.regex.PatternSyntaxException;

public class ReportUtils {

    /****
     * Used to translate date string into milliseconds
     *  The expected string is colon separated Month:date:year:hour:min:second
     * 
     */
    public static long getTimeInMillis(String dateStr) throws PatternSyntaxException, NumberFormatException {
	// Needs six numeric fields; fewer throw ArrayIndexOutOfBoundsException, a non-number throws
	// NumberFormatException.
	String[] dateItems = dateStr.split(":");
	Calendar cal = Calendar.getInstance();
	// The month is used as Calendar's zero-based value, the same value getDateStr writes, so the
	// two round-trip.
	cal.set(Integer.parseInt(dateItems[2]), Integer.parseInt(dateItems[0]), Integer.parseInt(dateItems[1])
		, Integer.parseInt(dateItems[3]), Integer.parseInt(dateItems[4]), Integer.parseInt(dateItems[5]));
	return cal.getTimeInMillis();
    }

    public static String getDateStr(long millisecs) {
	Calendar cal = Calendar.getInstance();
	cal.setTimeInMillis(millisecs);
	// Written in the order getTimeInMillis reads; fields are not zero-padded.
	String dateStr = new StringBuffer().append(cal.get(Calendar.MONTH)).append(":")
	.append(cal.get(Calendar.DAY_OF_MONTH)).append(":")
	.append(cal.get(Calendar.YEAR)).append(":")
	.append(cal.get(Calendar.HOUR_OF_DAY)).append(":")
	.append(cal.get(Calendar.MINUTE)).append(":")
	.append(cal.get(Calendar.SECOND)).toString();

	return dateStr;
    }

    /****
     * Used to find the configuration for a sample.
     * The returned configuration is the closest config prior to the sample date.
     * Assumes the configuration array is sorted by date.
     * 
     */
    public static ConfigTransport findConfigForSample(ConfigTransport[] configs, SampleTransport data) {
	Date sampleDate = data.getDateRange().getStartDate();
	int left = 0;
	int right = configs.length -1;
	// Narrows to at most two candidates: left moves up to mid when mid is before the sample,
	// otherwise right drops below mid.
	while (right-left > 1) {
	    // binary search
	    int mid = (left+right)/2;
	    Date configDate = new Date(configs[mid].getDate());
	    if (configDate.before(sampleDate)) {
		left = mid;
	    } else {
		right = mid -1;
	    }
	}
	// Example: dates 1,3,5,7 and sample 6 end with left 2, right 3; 7 is not before 6, so date 5
	// is returned. before is strict, so an equal date never qualifies.
	Date configDate = new Date(configs[right].getDate());
	if (configDate.before(sampleDate)) {
	    return configs[right];
	} else {
	    configDate = new Date(configs[left].getDate());
	    if (configDate.before(sampleDate)) {
		return configs[left];
	    }
	}

	// Reached when neither candidate precedes the sample, such as a sample older than every
	// config.
	return null;
    }

    /****
     * Flush node data cache
     */
    public static void flushNodeDataCache(String host) {
	NodeMgr node = null;
	// Lookup and flush failures are only logged, so callers get no error back.
	try {
	    node= (NodeMgr)Security.lookup(host, "GWLMNodeManager", new NodePort());
	} catch (Exception e) {
	    Log.severe(MessageKey.HOST_LOOKUP_FAILED, new Object[]{host});
	    Log.log(Level.SEVERE, e);
	    return;
	}
	try {
	    node.flushLocalDataCache();
	} catch (Exception e) {
	    Log.severe(MessageKey.FLUSH_FAILED, new Object[]{host});
	    Log.log(Level.SEVERE, e);
	}
    }

    /****
     * Used to determine if input is earlier than the start of yesterday
     * 
     */
    public static boolean isEarlierThanYesterday(long dateInMillis) {
	// Midnight starting the previous day in the default time zone; any time from then on returns
	// false.
	Calendar yesterday = Calendar.getInstance();
	yesterday.add(Calendar.DATE, -1);
	yesterday.set(Calendar.HOUR_OF_DAY, 0);
	yesterday.set(Calendar.MINUTE, 0);
	yesterday.set(Calendar.SECOND, 0);

	if (dateInMillis < yesterday.getTimeInMillis()) {
	    return true;
	}
	return false;
    }
}
