package com.hp.gwlm.ui.reports;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.storage.ConfigManager;
import com.hp.gwlm.storage.ConfigManagerFactory;
import com.hp.gwlm.storage.HistoryManager;
import com.hp.gwlm.storage.HistoryManagerFactory;
import com.hp.gwlm.storage.utils.ConfigTransport;
import com.hp.gwlm.storage.utils.SampleTransport;
import com.hp.gwlm.ui.ReportUtils;
import com.hp.gwlm.util.Log;
import com.hp.vse.ui.glib.datamodel.RegularTimeData;
import com.hp.vse.ui.glib.datamodel.TimeSeriesData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Holds per-workload policy history rows keyed by workload id, plus the series, maxima,
 * descriptors and mode flags of the most recent getGraphData call.
 */
public class HistoryCollection {

    // Keep one year of data in memory. This will get rid of obsolete data.
	private int minutesPerYear = 525600;

    // List of all workload IDs requested so far.
    private ArrayList allWkldList = null;
    
    // List of policies per Workload Id. 
    // Each row is stored in a Vector.
    private Hashtable polPerWkldData = null;
    
    // Policy and active Policy descriptors for this report.
    private PolicyDescriptor curPD = null;
    private PolicyDescriptor activePD = null;

    private Date   lastConfigUpdate = null;
    
    private HistoryManager histMgr = null;
    
    // The configuration and history data retrieved.
    private ConfigTransport[] confData = null;
    private SampleTransport[] histData = null;

    private boolean isAdvisory = false;
    private boolean isManaged = false;

    // Max workload values for a report.
    private double maxWkldValue = 0;
    
    // Max policy values for a report. The array elements include: 
    // index 0: max effective max value, 
    // index 1: max request value, 
    // index 2: max reading (measured) value and 
    // max target value.
    private double[] maxPolicyValues = {0, 0, 0};
    
    // Active policy IDs and active policy collection for a report.
    private long prevPolicyID;
    private long activePolicyID;
    /**
     * Field initializers run in textual order, so minutesPerYear must stay declared above this
     * line, or the collection would be built with 0.
     */
    private PolicyChangeCollection activePolicyCollection = new PolicyChangeCollection(minutesPerYear);
    
    // The workload series for a report.
    private TimeSeriesData wkldCollection = new RegularTimeData(1);
    
    // Policy series for a report.
    private TimeSeriesData [] policyCollections = {
            new RegularTimeData(1), new RegularTimeData(1) };

    public HistoryCollection() {
        allWkldList = new ArrayList(10);
        polPerWkldData = new Hashtable(10);
    }


    //===============================================
    // Description: Get all workload history data. Apply here only
    //              when configuration is changed.
    //===============================================
    
    public void getAllWkldData(long wkldId) {

        // Reloads policy rows for all known workloads when the configuration update time changed,
        // or for wkldId alone when it is seen for the first time. Otherwise it does nothing.
        String   wkldName = "";
        String   srdName = "";
        String   host = "";
        String   type = "";
        String   policyType = "";
        String   policyName = "";

        long     srdId = 0;

        Workload wkld = null;
        PolicyDescriptor[] pds = null;
        ContainerDescriptor cd = null;
        ResourceDomainDescriptor rd = null;
        ConfigManager cfgMgr = null;

        boolean cfgChanged = false;

        try { 
            // histMgr is set only here. getGraphData and getLastSampleEnd use it, so this call
            // must have succeeded first.
            histMgr = HistoryManagerFactory.create();

            // Get config date for cache check.
            // The data is updated only when the configuration is changed.
            cfgMgr = ConfigManagerFactory.create(true);
            Date cfgUpdate = cfgMgr.getLastUpdateTime();

            // The first call always counts as a change because nothing has been stored yet.
            if (lastConfigUpdate == null ||
                 !lastConfigUpdate.equals(cfgUpdate)) {
                lastConfigUpdate = cfgUpdate;
                cfgChanged = true;
            } 
        } catch (Exception e) {
            Log.severe(MessageKey.NO_REMOTE_OBJ);
            Log.log(Level.SEVERE, e);
            // On failure the cache, the workload list and lastConfigUpdate stay unchanged.
            return;
        }

        boolean newWkld = false;
        // Long.equals compares values, so a new Long finds an earlier entry with the same id.
        if (allWkldList.contains(new Long(wkldId)) == false) {
            newWkld = true;
        }

        // If configuration got changed or the workload ID is
        // a new one, then get
        // all configuration and history data for the same.
        if (cfgChanged || newWkld) {
        } else {
            // For a known workload under an unchanged configuration, the cached rows stay as they
            // are.
            return;
        }
        
        // Initialize the Hashtable for all workloads' policies.
        // This is done only when the config is changed
        if (cfgChanged) {
            // A new table drops the rows of every workload. The loop below reloads every id in
            // allWkldList because cfgChanged is true.
            polPerWkldData = new Hashtable(10);
        }

        if (newWkld) {
            // Added before the loop so that the loop below loads it.
            allWkldList.add(new Long(wkldId));
        }

        for (int i = 0; i < allWkldList.size(); i++) {
            long id = ((Long)allWkldList.get(i)).longValue();

            // Without a config change only the requested new workload is loaded, and the others
            // keep their rows.
            if (cfgChanged || id == wkldId) {
            } else {
                continue;
            }

            Vector policyData = new Vector(5);

            confData = null;
            try {
                confData = histMgr.getConfigHistory(id);
            } catch (Exception e) {
                Log.severe(MessageKey.NO_WKLD_CONFIG, new Object[]{new Long(id)});
                Log.log(Level.SEVERE, e);
            }

            if (confData == null || 
                confData.length == 0) {
                Log.warning(MessageKey.NO_WKLD_HIST, new Object[]{new Long(id)});
                // No entry is stored for this id, so getPolicyHistoryForWkld returns null for it.
                continue;
            }

            // Check which config snapshot harbors that workload id.
            for (int j = 0; j < confData.length; j++) {
                if (confData[j].isWkldDeployed(id)) {
                    wkld = confData[j].getWorkload(id);

                    // Skip snapshots where the container or resource domain
                    // of the workload cannot be found.
                    cd = confData[j].findCDForWkld(id); 
                    if (cd == null) {
                        // Moves on to the next snapshot, so the workload's policies in this
                        // snapshot get no rows.
                        continue;
                    } else { 
                        rd = confData[j].findRDForWkld(id);
                        if (rd == null) {
                            continue;
                        } else {
                            host = cd.getHostName();
                            type = cd.getType();
                            srdName = rd.getName();
                            srdId = rd.getID();
                        }
                    }

                    // Walk through the policies for this configuration record.
                    // The same policy may appear in several configuration
                    // snapshots; joinTableRows merges the contiguous rows.
                    //
                    pds = wkld.getPolicyDescriptors();
                    for (int k = 0; k < pds.length; k++) {
                        wkldName = wkld.getName();
                        long policyId = pds[k].getID();
                        policyName = pds[k].getName();
                        policyType = pds[k].getType();

                        // Determine the from and until dates
                        Date policyStart = new Date(confData[j].getDate());
                        Date policyEnd = null;
                        // Each row spans from its snapshot's date to the next snapshot's date, and
                        // rows of the last snapshot stay open with a null end. Example: snapshots
                        // at 100, 200 and 300 give 100–200, 200–300 and 300–open.
                        if (j == (confData.length - 1)) {
                            policyEnd = null;
                        } else {
                            policyEnd = new Date(confData[j+1].getDate());
                        }
                        
                        HistPolicyRowData tmp = new HistPolicyRowData(id, 
                                                    policyName, policyId,
                                                    policyType, host, type, 
                                                    srdName, srdId, policyStart, 
                                                    policyEnd);

                        // Add this Policy data to list.
                        policyData.addElement(tmp);
                    }    
                }    
            }   // end of j loop

            // For each workload, after the policy data is collected,
            // insert that into its Hashtable.
            if (!policyData.isEmpty()) {
                // Keys are the id in decimal text ("" + id, so 42 becomes "42"), and every lookup
                // must build the key the same way. A workload with no rows gets no entry.
                polPerWkldData.put(""+id, policyData);
            }
        }   // end of i loop
        
        // When all policy data is collected for a workload, 
        // combining or joining individual Policy records into
        // one record which has common policy and
        // contiguous Start and End dates.
        //
        joinTableRows(polPerWkldData, wkldId, cfgChanged);
    }


    /**
     * Merges the rows of the new workload, or of all workloads when cfgChanged, in list order.
     * Each row is compared only with the last output row. When isContiguous accepts, the output
     * row keeps its own fields and takes the new row's end date, so a run of rows collapses into
     * one. A rejected row starts a new output row. The table entry is then replaced by the new
     * Vector.
     */
    void joinTableRows(Hashtable polData, long newWkldId, boolean cfgChanged) {

        String   wkldId = null;

        Vector   policyRows = null;
        Vector   newPolicyRows = null;
        HistPolicyRowData polRowData1 = null;
        HistPolicyRowData polRowData2 = null;
        HistPolicyRowData polRow = null;

        Enumeration e = polData.keys();

        while (e.hasMoreElements()) {
            wkldId = (String)e.nextElement();

            if (cfgChanged || wkldId.equals(""+newWkldId)) {
            } else {
                continue;
            }

            policyRows = (Vector)polData.get(wkldId);

            if (policyRows.size() == 0) {
                continue;
            } else {

                // First take a copy of first element and append it to a new
                // Vector of objects.  This must be so as we should
                // go back and compare it against the prior and after each
                // of the iterations of the ensuing loops.
                //
                newPolicyRows = new Vector();
                polRowData1 = (HistPolicyRowData) policyRows.get(0);
                newPolicyRows.add(polRowData1);
                
                // npIndex always indexes the last element of newPolicyRows.
                int npIndex = 0;
                for (int i = 0; i < policyRows.size(); i++) {
                    polRow = (HistPolicyRowData) policyRows.get(i);
                }

                // Iterate through the rows.  If two rows are joinable, save
                // a new row with adjusted start/end date and with equivalent
                // policy id and policy name.
                //
                for (int i = 1; i < policyRows.size(); i++) {
                    polRowData1 = (HistPolicyRowData) newPolicyRows.get(npIndex);
                    polRowData2 = (HistPolicyRowData) policyRows.get(i);
                    
                    if (polRowData1.isContiguous(polRowData2)) {
                        polRow = new HistPolicyRowData(
                                        polRowData1.getWkldId(), 
                                        polRowData1.getPolicyName(),
                                        polRowData1.getPolicyId(), 
                                        polRowData1.getPolicyType(),
                                        polRowData1.getHostname(), 
                                        polRowData1.getType(), 
                                        polRowData1.getSRDName(), 
                                        polRowData1.getSRDId(),
                                        polRowData1.getStartDate(), 
                                        polRowData2.getEndDate()
                                    );
                        // Replacing the row in place lets the next row extend the merged row
                        // further.
                        newPolicyRows.setElementAt(polRow, npIndex);
                    } else {
                        newPolicyRows.add(polRowData2);
                        npIndex++;
                    }
                }

                // Store the joined rows back.
                polData.put(wkldId, newPolicyRows);
            } // endif
        } // end for
    }


    //===============================================
    // Name: getPolicyHistoryForWkld
    // Description: For a given workload ID, return with
    //              all policy descriptor history.
    //===============================================
    public Vector getPolicyHistoryForWkld(long wkldId) {
        // Returns the stored Vector itself, or null when the workload has no rows.
        return (Vector)polPerWkldData.get(""+wkldId);
    }
    
    /**
     * Collects the host names of rows for this policy that are still open or that end no earlier
     * than yesterday per ReportUtils. A host appears once per matching row. Returns an empty
     * Vector when the workload has no rows.
     */
    public Vector getRecentHostNames(long wkldId, long policyId) {
        Vector hostNames = new Vector();
        
        Vector policyRows = (Vector) polPerWkldData.get("" + wkldId);
        if (policyRows == null || policyRows.size() == 0) {
            return hostNames;
        }
        
        for (int i = 0; i < policyRows.size(); i++) {
            HistPolicyRowData row = (HistPolicyRowData) policyRows.get(i);
            long pdid = row.getPolicyId();
            if (pdid == policyId) {
                Date endDate = row.getEndDate();
                if (endDate == null || !ReportUtils.isEarlierThanYesterday(endDate.getTime())) {
                    hostNames.add(row.getHostname());
                }
            }
        }
        
        return hostNames;
    }
    
    public TimeSeriesData getWkldSeries() {
        // Each non-cached getGraphData call replaces these objects, so references taken earlier
        // keep the old data.
        return wkldCollection;
    }
    
    public TimeSeriesData[] getPolicySeries() {
        return policyCollections;
    }
    
    public PolicyChangeCollection getActivePolicyColl() {
        return activePolicyCollection;
    }

    //===============================================================
    // getGraphData
    // Description: For a given workload and date range, get the 
    // historical data.
    //===============================================================
    public void getGraphData(long wkldId, long policyId, long sDateInMillis, 
                             long eDateInMillis, boolean useCache) {
        
        // If using the previous cached result, no need to go any further.
        if (useCache) {
            // useCache keeps every series, maximum, descriptor and mode flag from the last call.
            return;
        }
        
        // Track the max policy effective min/max, request/reading/target,
        // workload effective min/max allocation value for scaling the axis.
        maxWkldValue = 0;
        // The array itself is kept and only its elements are reset, so a reference returned
        // earlier by getMaxPolicyValues sees the new values. Maxima start at 0, so all-negative
        // values leave them at 0.
        maxPolicyValues[0] = 0;
        maxPolicyValues[1] = 0;
        maxPolicyValues[2] = 0;
        
        curPD = null;
        activePD = null;
        // -1 makes the first plotted sample record a policy change, unless a policy id is itself
        // -1.
        prevPolicyID = -1;
        activePolicyID = -1;
        
        wkldCollection = new RegularTimeData(1);
        policyCollections[0] = new RegularTimeData(1);
        policyCollections[1] = new RegularTimeData(1);
        
        activePolicyCollection = new PolicyChangeCollection(minutesPerYear);
        
        // These names are also the keys for getSeriesIndex below, so renaming one means changing
        // every lookup. Request, Allocation and Size each exist in more than one collection.
        wkldCollection.addSeries("Allocation", null);
        wkldCollection.addSeries("Size", null);
        wkldCollection.addSeries("Compartment Min", null);
        wkldCollection.addSeries("Compartment Max", null);
        wkldCollection.addSeries("Consumption", null);
        wkldCollection.addSeries("Utilization", null);
        policyCollections[0].addSeries("Request", null);
        policyCollections[0].addSeries("Allocation", null);
        policyCollections[0].addSeries("Size", null);
        policyCollections[0].addSeries("Owned", null);
        policyCollections[0].addSeries("Effective Min", null);
        policyCollections[0].addSeries("Effective Max", null);
        policyCollections[1].addSeries("Measured", null);
        policyCollections[1].addSeries("Target", null);
        policyCollections[1].addSeries("Request", null);
        
        // Set the number of 1-minute samples kept for each series.
        wkldCollection.setAllSeriesHistoryCount(minutesPerYear);
        policyCollections[0].setAllSeriesHistoryCount(minutesPerYear);
        policyCollections[1].setAllSeriesHistoryCount(minutesPerYear);
        

        DateRange givenRange = null;
        DateRange range = null;

        long rdInterval = 0;
        
        BasicResource pdMin = null;
        BasicResource pdMax = null;
        BasicResource pdOwned = null;
        BasicResource cdMin = null;
        BasicResource cdMax = null;
        BasicResource effMin = null;
        BasicResource effMax = null;
        BasicResource request = null;
        BasicResource size = null;
        BasicResource alloc = null;
        BasicResource measured = null;
        BasicResource target = null;
        BasicResource util = null;

        Workload wd = null;
        PolicyDescriptor pd = null;
        ContainerDescriptor cd = null;
        ResourceDomainDescriptor rd = null;
        ConfigTransport config = null;
       
        isAdvisory = false;
        isManaged = false;
        
        // Used to detect whether there is a "missing sample" between two samples.
        long oneMinute = 60 * 1000; 

        // Flush the node data cache when the range reaches into the last day.
        flushNodeIfNeeded(wkldId, policyId, eDateInMillis);
        
        // Get both config and history data.
        confData = null;
        histData = null;
        try {
            givenRange = new DateRange(sDateInMillis, eDateInMillis);
                                                               
            // If histMgr is still null, the NullPointerException is caught here like any other
            // failure, and the method returns with empty series.
            confData = histMgr.getConfigHistory(wkldId);
            histData = histMgr.getWorkloadHistory(wkldId, givenRange);
        } catch (Exception e) {
            Log.severe(MessageKey.NO_WKLD_HIST, new Object[]{new Long(wkldId)});
            Log.log(Level.SEVERE, e);
        }

        // Returns with the freshly emptied series and zeroed maxima, not with the previous report.
        if (histData == null || 
            histData.length == 0) {
            return;
        }

        Date prevSampleEndDate = null; 
        Calendar time;
        
        for (int i = 0; i < histData.length; i++) {
            time = Calendar.getInstance();
            
            // Cannot find matching configuration for that sample.
            config = ReportUtils.findConfigForSample(confData, histData[i]);
            if (config == null) {
                Log.warning(MessageKey.NO_CFG_FOR_SAMPLE, 
                            new Object[]{histData[i].getDateRange()});
                continue;
            }

            wd = config.getWorkload(histData[i].getWkldID());
            if (wd == null) {
                continue;
            }

            cd = config.findCDForWkld(wd.getID());
            if (cd == null) {
                continue;
            }

            pd = config.getPolicy(histData[i].getPDID());
            // activePD is overwritten before the null check. After the loop it may come from a
            // sample skipped here, and the label block at the end uses that value.
            activePD = config.getPolicy(histData[i].getAPID());
            if (pd == null || activePD == null) {
                continue;
            }

            // curPD is set before the resource domain check, so it can come from a sample that is
            // then skipped for lacking a domain.
            curPD = pd;

            rd = config.findRDForWkld(wd.getID());
            if (rd == null) {
                continue;
            }

            String mode = rd.getMode();
            
            // The flags accumulate over all samples in the range. Both true gives "Managed and
            // Advisory Modes".
            if (mode.equals("Advisory")) {
                isAdvisory = true;
            } else if (mode.equals("Managed")) {
                isManaged = true;
            } else {
                // Ignore other modes.
            }

            rdInterval = rd.getInterval();
            
            cdMin = cd.getMinimum();
            cdMax = cd.getMaximum();
            
            pdMin = pd.getMin();
            pdMax = pd.getMax();
            pdOwned = pd.getOwned();

            // The effective bounds are the narrower of container and policy. Example: container 1
            // to 8 CPU and policy 2 to 6 give 2 to 6, while container 1 to 4 gives 2 to 4.
            effMin = cdMin.max(pdMin);
            effMax = cdMax.min(pdMax);
            
            size = histData[i].getSize();
            range = histData[i].getDateRange();
            alloc = histData[i].getEntitlement();
            target = histData[i].getTarget();
            request = histData[i].getRequest();
            measured = histData[i].getReading();
            util = histData[i].getUtilization();

            Date sampleStart = range.getStartDate();
            Date sampleEnd = range.getStopDate();

            // If there is a gap between the previous sample and this one, add
            // empty (null) points after the previous sample so the gap is not
            // drawn as a line, and plot this sample from its start.
            boolean needToPlotSampleStart = false;
            
            try {
                // First sample of the series.
                if (prevSampleEndDate == null) {
                    // The first sample has no predecessor, so its start is plotted too.
                    needToPlotSampleStart = true;
                }

                if (prevSampleEndDate != null) {
                    // A gap exists when this sample starts later than the previous end plus the
                    // domain interval, in milliseconds. Example: an interval of 300000 (5 minutes)
                    // and a previous end of 10:00 give an expected start of 10:05.
                    Date prevSampleEndPlusInterval = new Date(prevSampleEndDate.getTime() + rdInterval);
                    long  expectedSampleStart = prevSampleEndPlusInterval.getTime();
                    
                    // Allow one extra minute when the interval is longer than a minute.
                    if (oneMinute < (expectedSampleStart - prevSampleEndDate.getTime())) {
                        expectedSampleStart += oneMinute;
                    }
                    long actualSampleStart = sampleStart.getTime();
                    
                    if (expectedSampleStart < actualSampleStart) {
                        // Sequence of new values starts later than expected.  Pad with nulls.
                        time.setTimeInMillis(expectedSampleStart);
                        needToPlotSampleStart = true;

	                    int currentIndex = wkldCollection.getSeriesIndex("Allocation");
	                    wkldCollection.addOneValue(currentIndex, time, null);

	                    currentIndex = wkldCollection.getSeriesIndex("Size");
	                    wkldCollection.addOneValue(currentIndex, time, null);

	                    currentIndex = wkldCollection.getSeriesIndex("Compartment Min");
	                    wkldCollection.addOneValue(currentIndex, time, null);

	                    currentIndex = wkldCollection.getSeriesIndex("Compartment Max");
	                    wkldCollection.addOneValue(currentIndex, time, null);

	                    currentIndex = wkldCollection.getSeriesIndex("Consumption");
	                    wkldCollection.addOneValue(currentIndex, time, null);

	                    currentIndex = wkldCollection.getSeriesIndex("Utilization");
	                    wkldCollection.addOneValue(currentIndex, time, null);
	
	                    // Policy series: request, allocation, size, owned, effective min and max
	                    currentIndex = policyCollections[0].getSeriesIndex("Request");
	                    policyCollections[0].addOneValue(currentIndex, time, null);
	
	                    currentIndex = policyCollections[0].getSeriesIndex("Allocation");
	                    policyCollections[0].addOneValue(currentIndex, time, null);
	
	                    currentIndex = policyCollections[0].getSeriesIndex("Size");
	                    policyCollections[0].addOneValue(currentIndex, time, null);
	
	                    currentIndex = policyCollections[0].getSeriesIndex("Owned");
	                    policyCollections[0].addOneValue(currentIndex, time, null);
	
	                    currentIndex = policyCollections[0].getSeriesIndex("Effective Min");
	                    policyCollections[0].addOneValue(currentIndex, time, null);
	
	                    currentIndex = policyCollections[0].getSeriesIndex("Effective Max");
	                    policyCollections[0].addOneValue(currentIndex, time, null);

	                    currentIndex = policyCollections[1].getSeriesIndex("Measured");
	                    policyCollections[1].addOneValue(currentIndex, time, null);
	
	                    currentIndex = policyCollections[1].getSeriesIndex("Target");
	                    policyCollections[1].addOneValue(currentIndex, time, null);
	
	                    currentIndex = policyCollections[1].getSeriesIndex("Request");
	                    policyCollections[1].addOneValue(currentIndex, time, null);
                    }

                    // End of gap padding.
                }

                // Plot the two points:  sampleStart and sampleEnd for this sample.
                //
                for (int pass = 0; pass < 2; pass++) {
                    if (pass == 0) {
                        time.setTime(sampleStart);
                    } else {
                        time.setTime(sampleEnd);
                    }
                    
                    // First sample (or first after a gap) is plotted at start and end time.  All
                    // other samples only at end time, since start time == stop time of previous sample.
                    if (pass != 0 || needToPlotSampleStart) {
                        // Workload series: allocation, size, compartment min, compartment max,
                        // consumption and utilization
                        //
                        int currentIndex = wkldCollection.getSeriesIndex("Allocation");
                        wkldCollection.addOneValue(currentIndex, time, Double.valueOf(alloc.get("CPU")));

                        currentIndex = wkldCollection.getSeriesIndex("Size");
                        wkldCollection.addOneValue(currentIndex, time, Double.valueOf(size.get("CPU")));

                        currentIndex = wkldCollection.getSeriesIndex("Compartment Min");
                        wkldCollection.addOneValue(currentIndex, time, Double.valueOf(cdMin.get("CPU")));

                        currentIndex = wkldCollection.getSeriesIndex("Compartment Max");
                        wkldCollection.addOneValue(currentIndex, time, Double.valueOf(cdMax.get("CPU")));

                        // Track this value for getMaxWkldValue.
                        if (cdMax.get("CPU") > maxWkldValue) {
                            // Only the compartment maximum feeds maxWkldValue, not allocation or
                            // size.
                            maxWkldValue = cdMax.get("CPU");
                        }

                        currentIndex = wkldCollection.getSeriesIndex("Consumption");
                        // Example: size 4 and utilization 0.25 give 1.0 here and 25 in the
                        // Utilization series below.
                        wkldCollection.addOneValue(currentIndex, time, Double.valueOf(size.get("CPU") *
                                                                   util.get("CPU")));

                        currentIndex = wkldCollection.getSeriesIndex("Utilization");
                        wkldCollection.addOneValue(currentIndex, time, Double.valueOf(util.get("CPU") * 100));

                        // Policy series: request, allocation, size, owned, effective min and max
                        currentIndex = policyCollections[0].getSeriesIndex("Request");
                        policyCollections[0].addOneValue(currentIndex, time, Double.valueOf(request.get("CPU")));

                        currentIndex = policyCollections[0].getSeriesIndex("Allocation");
                        policyCollections[0].addOneValue(currentIndex, time, Double.valueOf(alloc.get("CPU")));

                        currentIndex = policyCollections[0].getSeriesIndex("Size");
                        policyCollections[0].addOneValue(currentIndex, time, Double.valueOf(size.get("CPU")));

                        currentIndex = policyCollections[0].getSeriesIndex("Owned");
                        policyCollections[0].addOneValue(currentIndex, time, Double.valueOf(pdOwned.get("CPU")));

                        currentIndex = policyCollections[0].getSeriesIndex("Effective Min");
                        policyCollections[0].addOneValue(currentIndex, time, Double.valueOf(effMin.get("CPU")));

                        currentIndex = policyCollections[0].getSeriesIndex("Effective Max");
                        policyCollections[0].addOneValue(currentIndex, time, Double.valueOf(effMax.get("CPU")));
                        
                        // Track the getMaxPolicyValues[0] value.
                        if (effMax.get("CPU") > maxPolicyValues[0]) {
                            maxPolicyValues[0] = effMax.get("CPU");
                        }

                        // Plot three points:  measured (aka reading), target, request
                        currentIndex = policyCollections[1].getSeriesIndex("Measured");
                        policyCollections[1].addOneValue(currentIndex, time, Double.valueOf(measured.get("CPU")));

                        currentIndex = policyCollections[1].getSeriesIndex("Target");
                        policyCollections[1].addOneValue(currentIndex, time, Double.valueOf(target.get("CPU")));

                        currentIndex = policyCollections[1].getSeriesIndex("Request");
                        policyCollections[1].addOneValue(currentIndex, time, Double.valueOf(request.get("CPU")));

                        // Track the getMaxPolicyValues[1] and [2] values.
                        if (request.get("CPU") > maxPolicyValues[1]) {
                            maxPolicyValues[1] = request.get("CPU");
                        }
                        // Index 2 holds the larger of measured and target.
                        if (measured.get("CPU") > maxPolicyValues[2]) {
                            maxPolicyValues[2] = measured.get("CPU");
                        }
                        if (target.get("CPU") > maxPolicyValues[2]) {
                            maxPolicyValues[2] = target.get("CPU");
                        }

                        // Record a change whenever the policy or the active
                        // policy differs from the last recorded one.
                        //
                        if (pd.getID() != prevPolicyID) {
                            prevPolicyID = pd.getID();
                            activePolicyID = activePD.getID();
                            activePolicyCollection.add(time, pd, activePD);
                        } else {
                            if (activePD.getID() != activePolicyID) {
                                activePolicyID = activePD.getID();
                                activePolicyCollection.add(time, pd, activePD);
                            }
                        }
                    } // need to plot sampleStart or sampleEnd for this sample
                } // plot both sampleStart and sampleEnd dates for this sample

                // Keep track of the ending sample date, even if the sample
                // could not be added.
                prevSampleEndDate = sampleEnd;

            } // try
            catch (Exception e) {
                // The end date still advances after a failure, so the next sample is measured
                // against this one and not against an older end, which would insert a gap. rd, wd
                // and pd are non-null here because the checks above passed before the try.
                prevSampleEndDate = sampleEnd; // see above!!
                Log.warning(MessageKey.DUP_TIME_IN_SERIES,
                            new Object[]{range.getStopDate(), rd.getName(), wd.getName(), pd.getName()});
            }
        } // for each sample

        // Set the series labels from the active policy.
        if (curPD != null && activePD != null) {
            int currentIndex = policyCollections[0].getSeriesIndex("Request");
            policyCollections[0].setSeriesLabel(currentIndex, activePD.getRequestDataLabel());

            currentIndex = policyCollections[0].getSeriesIndex("Owned");
            policyCollections[0].setSeriesLabel(currentIndex, activePD.getOwnedDataLabel());

            currentIndex = policyCollections[1].getSeriesIndex("Measured");
            policyCollections[1].setSeriesLabel(currentIndex, activePD.getReadingDataLabel());
            
            currentIndex = policyCollections[1].getSeriesIndex("Target");
            policyCollections[1].setSeriesLabel(currentIndex, activePD.getTargetDataLabel());

            currentIndex = policyCollections[1].getSeriesIndex("Request");
            policyCollections[1].setSeriesLabel(currentIndex, activePD.getRequestDataLabel());
        }
     }


    public Date getLastSampleEnd(long wkldId, long policyId, Date sDate, Date eDate) {
        
        // eDate is returned whenever the history manager throws, including when histMgr has not
        // been set.
        Date lastSampleEnd = eDate;
        
        // Get the end of the last sample in the range; falls back to eDate on error.
        //
        try {
            lastSampleEnd = histMgr.getLastSampleEnd(wkldId, policyId, sDate, eDate);
        } catch (Exception e) {
            Log.severe(MessageKey.NO_WKLD_HIST, new Object[]{new Long(wkldId)});
            Log.log(Level.SEVERE, e);
        }

        return lastSampleEnd;
    }


    public PolicyDescriptor getPD() {
        return curPD;
    }


    public PolicyDescriptor getActivePD() {
        return activePD;
    }


    public String getModeText() {
        String text = null;
        
        // Without any Advisory or Managed sample the text is "<Unknown> Mode".
        if (isAdvisory && isManaged) {
           text = "Managed and Advisory Modes";
        } else if (isAdvisory) {
           text = "Advisory Mode";
        } else if (isManaged) {
           text = "Managed Mode";
        } else {
           text = "<Unknown> Mode";
        }
        
        return text;
    }
    
    private void flushNodeIfNeeded(long wkldId, long policyId, long eDateInMillis) {
        // Ranges ending before yesterday leave the node caches alone.
        if (ReportUtils.isEarlierThanYesterday(eDateInMillis)) {
            return;
        }
        
        Vector hostNames = getRecentHostNames(wkldId, policyId);
        for (int i = 0; i < hostNames.size(); i++) {
            ReportUtils.flushNodeDataCache((String) hostNames.get(i));
        }
    }

    public double getMaxWkldValue() {
        return maxWkldValue;
    }

    public double[] getMaxPolicyValues() {
        // Returns the internal array: [0] is the effective max, [1] the request, and [2] the
        // measured or target value.
        return maxPolicyValues;
    }
}
