package com.hp.gwlm.ui.reports;

import com.hp.gwlm.cms.DataCollection;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.NodeMgrCollection;
import com.hp.gwlm.security.GwlmUnicastRemoteObject;
import com.hp.vse.ui.glib.datamodel.RegularTimeData;
import com.hp.vse.ui.glib.datamodel.TimeSeriesData;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TreeMap;

public class RealtimeCollection extends GwlmUnicastRemoteObject implements DataCollection, Serializable{

// For each Resource Domain this tree map holds the last ResourceDomainDescriptor sample, the key
// is the Resource Domain ID
private TreeMap rdSamples = new TreeMap();

// For each Resource Domain this hashtable holds the timing state used to detect stale samples
// key = Resource Domain ID, value = NodeSession
private Hashtable nodeMap = new Hashtable();

// For each Workload, this hashtable holds time sequenced TimeSeriesData instances
// key is
//      wkldID
// value is TimeSeriesData which is the main RD graph. TimeSeries are:
//      "Allocation"
//      "Size"
//      "Compartment Min"
//      "Compartment Max"
//      "Consumption"
//      "Utilization"
private Hashtable wkldSamples = new Hashtable();

// For each Workload this hashtable holds time sequenced TimeSeriesData instances
// key is:
//      wkldID
// value is TimeSeriesData and represents the active Policy graph #1. At construction its TimeSeries have null labels
// and its TimeSeries are:
//      "Request"
//      "Allocation"
//      "Size"
//      "Owned"
//      "Effective Min"
//      "Effective Max"
private Hashtable policyGraph1Samples = new Hashtable();

// For each Workload this hashtable holds time sequenced TimeSeriesData instances
// key is:
//      wkldID
// value is TimeSeriesData and represents the active Policy graph #2. At construction its TimeSeries have null labels
// and its TimeSeries are:
//      "Measured"
//      "Target"
//      "Request"
private Hashtable policyGraph2Samples = new Hashtable();

// stores the maximum value of the "Compartment Max" TimeSeries in the wkldSamples collection for the workload
// key = wkldID, value = Double
private Hashtable maxWkldValue = new Hashtable();

// store the maximum effective max, request and measured/target values for the workload
// key = wkldID, value = Double
private Hashtable maxPolicyEffMax = new Hashtable();
private Hashtable maxPolicyRequest = new Hashtable();
private Hashtable maxPolicyEffTarget = new Hashtable();

// the number of samples to keep for each workload
// set is cacheSize * 60
private int historySeconds;

// holds the active policy ID for each Workload in a given Resource Domain, this is cached locally so that the
// comparison to detect active policy change is faster
// key = wkldID, value = active policy ID
private Hashtable activePolicy = new Hashtable();

// for each Workload in a given Resource Domain, this hashtable holds an instance of PolicyChangeCollection
// key is wkldID, value is PolicyChangeCollection instance
private Hashtable wkldPolicyChangeColl = new Hashtable();

public RealtimeCollection() throws RemoteException{
    GraphSupport.cacheProps();
    historySeconds = GraphSupport.getCacheSize() * 60;    // x number of minutes worth of seconds
}

// implementation of DataCollection
public void update(ResourceDomainDescriptor[] rdds) {
    assert rdds != null;
    assert (rdds.length > 0);
        // receives a list of ResourceDomainDescriptor entries, each represents
        // a single sample

    synchronized(rdSamples){
        ResourceDomainDescriptor lastRdd = rdds[rdds.length -1];

            // only keep one sample for rdSamples
        rdSamples.put(new Long(lastRdd.getID()), lastRdd);
    }

        // all samples need to be applied
    for (int rdd = 0; rdd < rdds.length; rdd++) {
        update(rdds[rdd]);
    }
}

// implementation of DataCollection
public void shutdown(ResourceDomainDescriptor rdd) {
    String rKey = new String(rdd.getID() + "");
    synchronized(rdSamples){
        rdSamples.remove(new Long(rdd.getID()));
    }

    ContainerDescriptor[] cds = rdd.getContainerDescriptors();
    for (int i = 0; i < cds.length; i++) {
        String cKey = new String(cds[i].getWkldID() + "");

        // remove all of the map values associated with workload
        synchronized (wkldSamples){
            wkldSamples.remove(cKey);
        }

        synchronized(policyGraph1Samples){
            policyGraph1Samples.remove(cKey);
        }

        synchronized(policyGraph2Samples){
            policyGraph2Samples.remove(cKey);
        }

        synchronized(wkldPolicyChangeColl){
            wkldPolicyChangeColl.remove(cKey);
        }

        synchronized(activePolicy){
            activePolicy.remove(cKey);
        }
    }

}

private void update(ResourceDomainDescriptor rdd) {
    if (rdd.getFailure() != null) return;

    ContainerDescriptor[] cds = rdd.getContainerDescriptors();
    for (int i = 0; i < cds.length; i++) {
        ContainerDescriptor cd = cds[i];
        PolicyDescriptor[] pds = cd.getPolicyDescriptors();
        PolicyDescriptor pd = pds[0];

        String cKey = new String(cd.getWkldID() + "");

            // inject data to the wkldSamples collection
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(cd.getTimeStamp());

        double pdMax = pd.getMax().get("CPU");
        double cdMax = cd.getMaximum().get("CPU");
        double effMax = ((pdMax > cdMax) ? cdMax : pdMax);

        double pdMin = pd.getMin().get("CPU");
        double cdMin = cd.getMinimum().get("CPU");
        double effMin = ((pdMin < cdMin) ? cdMin : pdMin);

        synchronized(wkldSamples){
            TimeSeriesData wkldSeriesCollection = (TimeSeriesData) wkldSamples.get(cKey);
            int currentIndex;

            if (wkldSeriesCollection == null) {
                wkldSeriesCollection = new RegularTimeData(0);
                wkldSeriesCollection.addSeries("Allocation", null);
                wkldSeriesCollection.addSeries("Size", null);
                wkldSeriesCollection.addSeries("Compartment Min", null);
                wkldSeriesCollection.addSeries("Compartment Max", null);
                wkldSeriesCollection.addSeries("Consumption", null);
                wkldSeriesCollection.addSeries("Utilization", null);
                wkldSeriesCollection.setAllSeriesHistoryCount(historySeconds);

                wkldSamples.put(cKey, wkldSeriesCollection);
            }

            currentIndex = wkldSeriesCollection.getSeriesIndex("Allocation");
            wkldSeriesCollection.addOneValue(currentIndex, time, cd.getEntitlement().get("CPU"));

            currentIndex = wkldSeriesCollection.getSeriesIndex("Size");
            wkldSeriesCollection.addOneValue(currentIndex, time, cd.getSize().get("CPU"));

            currentIndex = wkldSeriesCollection.getSeriesIndex("Compartment Min");
            wkldSeriesCollection.addOneValue(currentIndex, time, cdMin);

            currentIndex = wkldSeriesCollection.getSeriesIndex("Compartment Max");
            wkldSeriesCollection.addOneValue(currentIndex, time, cdMax);

                // get the maximum value of any isodata in "Compartment Max" time series
            Double maxValue = (Double) maxWkldValue.get(cKey);
            if (maxValue == null) {
                maxValue = new Double(0d);
            }
            if (cdMax > maxValue.doubleValue()) {
                maxValue = new Double(cdMax);
                maxWkldValue.put(cKey, maxValue);
            }

                // have to manage the policy change collection
            long curActivePolicy = pd.getActive().getID();
            Long activeId = (Long) activePolicy.get(cKey);
            if (activeId == null) {
                activeId = new Long(-1l);
            }
            if (activeId.longValue() != curActivePolicy) {
                activeId = new Long(curActivePolicy);
                activePolicy.put(cKey, activeId);

                PolicyChangeCollection policyColl = (PolicyChangeCollection) wkldPolicyChangeColl.get(cKey);
                if (policyColl == null) {
                    policyColl = new PolicyChangeCollection(historySeconds);
                }

                policyColl.add(time, pd, pd.getActive());
                wkldPolicyChangeColl.put(cKey, policyColl);
            }

            currentIndex = wkldSeriesCollection.getSeriesIndex("Consumption");
            wkldSeriesCollection.addOneValue(currentIndex, time, cd.getUtilization().get("CPU") * cd.getSize().get("CPU"));

            currentIndex = wkldSeriesCollection.getSeriesIndex("Utilization");
            wkldSeriesCollection.addOneValue(currentIndex, time, cd.getUtilization().get("CPU") * 100);
        } // end sync wkldSamples

        double request = pd.getRequest().get("CPU");
        double measured = pd.getReading().get("CPU");
        double target = pd.getTarget().get("CPU");
        int currentIndex;

            // Policy graph 1 is description below:
            //          TS 0    "Request"         = pd.getRequest()
            //          TS 1    "Allocation"      = cd.getEntitlement()
            //          TS 2    "Size"            = cd.getSize()
            //          TS 3    "Owned"           = pd.getOwned()
            //          TS 4    "Effective Min"   = max (cd.getMinimum(), pd.getMin())
            //          TS 5    "Effective Max"   = min (cd.getMaximum(), pd.getMax())
        synchronized(policyGraph1Samples){
            TimeSeriesData policySeriesCollection = (TimeSeriesData) policyGraph1Samples.get(cKey);
            int currentIndex2;

            if (policySeriesCollection == null) {
                policySeriesCollection = new RegularTimeData(0);
                policySeriesCollection.addSeries("Request", null);
                policySeriesCollection.addSeries("Allocation", null);
                policySeriesCollection.addSeries("Size", null);
                policySeriesCollection.addSeries("Owned", null);
                policySeriesCollection.addSeries("Effective Min", null);
                policySeriesCollection.addSeries("Effective Max", null);
                policySeriesCollection.setAllSeriesHistoryCount(historySeconds);

                policyGraph1Samples.put(cKey, policySeriesCollection);
            }

            currentIndex2 = policySeriesCollection.getSeriesIndex("Request");
            policySeriesCollection.addOneValue(currentIndex2, time, request);

            currentIndex2 = policySeriesCollection.getSeriesIndex("Allocation");
            policySeriesCollection.addOneValue(currentIndex2, time, cd.getEntitlement().get("CPU"));

            currentIndex2 = policySeriesCollection.getSeriesIndex("Size");
            policySeriesCollection.addOneValue(currentIndex2, time, cd.getSize().get("CPU"));

            currentIndex2 = policySeriesCollection.getSeriesIndex("Owned");
            policySeriesCollection.addOneValue(currentIndex2, time, pd.getOwned().get("CPU"));

            currentIndex2 = policySeriesCollection.getSeriesIndex("Effective Min");
            policySeriesCollection.addOneValue(currentIndex2, time, effMin);

            currentIndex2 = policySeriesCollection.getSeriesIndex("Effective Max");
            policySeriesCollection.addOneValue(currentIndex2, time, effMax);

                // get the maximum "Effective Max" value in policyGraph1Samples collection
                // for the workload
                // key = wkldID, value = Double
            Double maxValue = (Double) maxPolicyEffMax.get(cKey);
            if (maxValue == null) {
                maxValue = new Double(0d);
            }
            if (effMax > maxValue.doubleValue()) {
                maxValue = new Double(effMax);
                maxPolicyEffMax.put(cKey, maxValue);
            }
        } // end sync policyGraph1Samples

            // Policy graph 2 is description below:
            //          TS 0    "Measured"        = pd.getReading()
            //          TS 1    "Target"          = pd.getTarget()
            //          TS 2    "Request"         = pd.getRequest()
        synchronized (policyGraph2Samples) {
            TimeSeriesData policySeriesCollection = (TimeSeriesData) policyGraph2Samples.get(cKey);

            if (policySeriesCollection == null) {
                policySeriesCollection = new RegularTimeData(0);
                policySeriesCollection.addSeries("Measured", null);
                policySeriesCollection.addSeries("Target", null);
                policySeriesCollection.addSeries("Request", null);
                policySeriesCollection.setAllSeriesHistoryCount(historySeconds);

                policyGraph2Samples.put(cKey, policySeriesCollection);
            }

            currentIndex = policySeriesCollection.getSeriesIndex("Measured");
            policySeriesCollection.addOneValue(currentIndex, time, measured);

            currentIndex = policySeriesCollection.getSeriesIndex("Target");
            policySeriesCollection.addOneValue(currentIndex, time, target);

            currentIndex = policySeriesCollection.getSeriesIndex("Request");
            policySeriesCollection.addOneValue(currentIndex, time, request);

            // get the maximum values of any instance of any TimeSeries in policyGraph2Samples collection
            // for the workload
            Double maxValue = (Double) maxPolicyRequest.get(cKey);
            if (maxValue == null) {
                maxValue = new Double(0d);
            }
            if (request > maxValue.doubleValue()) {
                maxValue = new Double(request);
                maxPolicyRequest.put(cKey, maxValue);
            }

            maxValue = (Double) maxPolicyEffTarget.get(cKey);
            if (maxValue == null) {
                maxValue = new Double(0d);
            }
            if (measured > maxValue.doubleValue()) {
                maxValue = new Double(measured);
                maxPolicyEffTarget.put(cKey, maxValue);
            }

            if (target > maxValue.doubleValue()) {
                maxValue = new Double(target);
                maxPolicyEffTarget.put(cKey, maxValue);
            }
        }// end sync policyGraph2Samples 
    } // end for
}

public double getMaxWkldValue(long wkldID) {
    String searchKey = wkldID + "";

    Double retValue = (Double) maxWkldValue.get(searchKey);
    if (retValue == null) {
        retValue = 0.0d;
    }

    return retValue.doubleValue();
}

public double[] getMaxPolicyValues(long wkldID) {
    String searchKey = wkldID + "";
    double[] retValue = new double[3];

    Double value = (Double) maxPolicyEffMax.get(searchKey);
    if (value == null) {
        retValue[0] = 0.0d;
    } else {
        retValue[0] = value.doubleValue();
    }

    value = (Double) maxPolicyRequest.get(searchKey);
    if (value == null) {
        retValue[1] = 0.0d;
    } else {
        retValue[1] = value.doubleValue();
    }

    value = (Double) maxPolicyEffTarget.get(searchKey);
    if (value == null) {
        retValue[2] = 0.0d;
    } else {
        retValue[2] = value.doubleValue();
    }

    return retValue;
}

public synchronized TimeSeriesData getWkldSeries(long wkldID) {

    String searchKey = wkldID + "";

    TimeSeriesData returnVal = null;
    synchronized( wkldSamples ) {
        TimeSeriesData tsd = (TimeSeriesData) wkldSamples.get(searchKey);
        if (tsd != null) {
            returnVal = (TimeSeriesData) tsd.clone();
        }
    }
    return returnVal;
}

public synchronized TimeSeriesData[] getPolicySeries(long wkldID) {
    String searchKey = wkldID + "";

    PolicyDescriptor lastPD = null;
    PolicyChangeCollection coll = (PolicyChangeCollection) wkldPolicyChangeColl.get(searchKey);
    if (coll != null) {
        lastPD = coll.getLastActivePolicy();
    }

    TimeSeriesData[] returnVal = new TimeSeriesData[2];
    returnVal[0] = null;
    returnVal[1] = null;

    synchronized(policyGraph1Samples){
        TimeSeriesData tsd = (TimeSeriesData) policyGraph1Samples.get(searchKey);
        if (tsd != null) {
            returnVal[0] = (TimeSeriesData) tsd.clone();

                // update the current labels since the active policy might have changed
            if (lastPD != null) {
                int currentIndex = returnVal[0].getSeriesIndex("Request");
                returnVal[0].setSeriesLabel(currentIndex, lastPD.getRequestDataLabel());

                currentIndex = returnVal[0].getSeriesIndex("Owned");
                returnVal[0].setSeriesLabel(currentIndex, lastPD.getOwnedDataLabel());
            }
        }
    }

    synchronized (policyGraph2Samples)
    {
        TimeSeriesData tsd = (TimeSeriesData) policyGraph2Samples.get(searchKey);
        if (tsd != null) {
            returnVal[1] = (TimeSeriesData) tsd.clone();

                // update the current labels since the active policy might have changed
            if (lastPD != null) {
                int currentIndex = returnVal[1].getSeriesIndex("Measured");
                returnVal[1].setSeriesLabel(currentIndex, lastPD.getReadingDataLabel());

                currentIndex = returnVal[1].getSeriesIndex("Target");
                returnVal[1].setSeriesLabel(currentIndex, lastPD.getTargetDataLabel());

                currentIndex = returnVal[1].getSeriesIndex("Request");
                returnVal[1].setSeriesLabel(currentIndex, lastPD.getRequestDataLabel());
            }
        }
    } // end sync policyGraph2Samples
    return returnVal;
}

public PolicyChangeCollection getActivePolicyCollForWkld(long wkldID) {
    String searchKey = wkldID + "";

    PolicyChangeCollection retValue = (PolicyChangeCollection) wkldPolicyChangeColl.get(searchKey);

    return retValue;
}

public synchronized ResourceDomainDescriptor[] getLastSample() {
    Object[] objs;
    synchronized(rdSamples){
        objs = rdSamples.values().toArray(new ResourceDomainDescriptor[rdSamples.size()]);
    }
    return (ResourceDomainDescriptor[]) objs;
}

public synchronized  ResourceDomainDescriptor getLastSample(Workload wkld){

    ResourceDomainDescriptor[] rdds = getLastSample();

    for( int i=0; i<rdds.length; i++ ){
        if(rdds[i].hasWorkload(wkld))
            return rdds[i];
    }

    return null;
}

public boolean isSampleStale(ResourceDomainDescriptor rdd){
    assert rdd != null;

    long maxInterval = (long)(rdd.getInterval() * 2.2);  // 10% more slack
    long sampleTime = rdd.getTimeStamp();
    long cmsTime = System.currentTimeMillis();

// detect stale ResourceDomainDescriptor instances
    long delta = Math.abs(sampleTime - cmsTime);

    String rKey = new String(rdd.getID() + "");
    RealtimeCollection.NodeSession nodeSession = (RealtimeCollection.NodeSession) nodeMap.get(rKey);
    if( nodeSession == null )
        nodeSession = new NodeSession(sampleTime, delta);
    else if( sampleTime != nodeSession.getTimestamp() ){
        nodeSession.setTimestamp(sampleTime);
        nodeSession.setDelta(delta);
    }

    long curInterval = Math.abs(delta - nodeSession.getDelta());
    nodeMap.put(rKey, nodeSession);
	return curInterval >= maxInterval;
}

public boolean restartStale(ResourceDomainDescriptor rdd, NodeMgrCollection nmc){
    assert rdd != null && nmc != null;

    if( !isSampleStale(rdd) )
        return false;

    nmc.restart(rdd);
    return true;
}

class NodeSession{
    private long timestamp;
    private long delta;

    public NodeSession(long timestamp,  long delta ){
        this.timestamp = timestamp;
        this.delta = delta;
    }

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setDelta(long delta) {
		this.delta = delta;
	}

	public long getDelta() {
		return delta;
	}
}

public int getSampleCount(long wkldId)
{
   return 100;
}
}
