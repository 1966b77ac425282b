package com.hp.gwlm.controller;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Singleton complement to a data receiver.
 * This object keeps the binding between the underlying DataReceivers and their respective
 * metric names
 */
public final class DRMediator {
	
	private static DRMediator	instance = null;
	/**
	 * The directory name whre the metric files are place.
	 */
	final static String	METRIC_DIRECTORY_NAME		= "metric";
	private String				metricDirectoryPath = null;

	private Map regdMetrics;
	

	private DRMediator() {
	}


	private DRMediator(String dirPath) throws GwlmException {
    regdMetrics = new HashMap();
		metricDirectoryPath = dirPath;
		
  // find or make the data directory.
    boolean directoryReady = false;
    File md = new File(dirPath);
    if (md.exists()) {
      if (md.isDirectory() && md.canWrite() && md.canRead()) {
        directoryReady = true;
      }
      else if (md.delete()) {
        directoryReady = md.mkdirs();
      }
    }
    else {
      directoryReady = md.mkdirs();
    }
    if (!directoryReady) {
  		throw new GwlmException(MessageKey.METRIC_DIRECTORY_CREATE_FAILURE,
  			new Object[]{dirPath});
    }
	}


  public synchronized static DRMediator getInstance() throws GwlmException {
		if(instance == null) {
      String dirPath = new StringBuffer()
        .append(Utils.getGwlmVar())
        .append(File.separator)
        .append(METRIC_DIRECTORY_NAME)
        .append(File.separator)
        .toString();
      instance = new DRMediator(dirPath);
		}
		return instance;
	}
	
  // Clears the singleton. This is not synchronized!!
  static void destroyInstance() {
    instance = null;
  }
  

	/**
	 * This method assignes or increments the links assigned to the singular DataReceiver provided
	 * for each metric name. If the connection was already established,
   * then the same reference of DataReceiver is returned.
	 *
	 * @param  mName the metric name
	 * @return The DataReceiver assigned to a particular metric name
	 * @throws GwlmException
	 */
	synchronized DataReceiver registerMetricName(String mName)
    throws GwlmException {

		DataReceiver dreceiver = null;
		
    if (!regdMetrics.containsKey(mName)) {
			dreceiver = new DataReceiver(
        new StringBuffer().append(getMetricDirectoryPath()).append(mName).toString());
			regdMetrics.put(mName, new DRRecord(dreceiver));
		}
		else {  // There already is a receiver tied to this metric name
			DRRecord dr = (DRRecord) regdMetrics.get(mName);
			dr.incrementLinkCount();
			dreceiver = dr.getDataReceiver();
		}

		return dreceiver;
	}




	/**
	 * This method unassigns a link to the singular DataReceiver provided
	 * for each metric name. When no links remain, the DataReceiver is destroyed.
	 *
	 * @param  mName the metric name
	 */
	synchronized void deRegisterMetricName(String mName) throws GwlmException {
		assert regdMetrics.containsKey(mName);

    if (!regdMetrics.containsKey(mName)) {
      Log.info(MessageKey.METRIC_NAME_NOT_FOUND, new Object[]{mName});
    }
		else {
			DRRecord drecord = (DRRecord) regdMetrics.get(mName);
			if (drecord.decrementLinkCount() <= 0) {
				DataReceiver dreceiver = drecord.getDataReceiver();
				dreceiver.destruct();
				regdMetrics.remove(mName);
			}
		}
	}



	/**
	 * Provides the collection of metric names
	 *
	 * @return The registered metric names
	 */
	public synchronized String[] getMetricNames() {
	  Set metrics = regdMetrics.keySet();
	  return (String[]) metrics.toArray(new String[metrics.size()]);
	}


  /**
   * Get the storage location for all the metric data files used by the datareceivers. This
   * does not have a global audience. Rather, package only.
   *
   * @return the path of the metric file directory
   */
  String getMetricDirectoryPath() {
    return metricDirectoryPath;   
  }


  /**
   * Private wrapper class for the data receiver
   */
  private class DRRecord {
    
    private DataReceiver dreceiver;
    
    /** Number of links for a single metric.*/
    private int links ;
    
    /**
     *  This object wraps the DataReceiver by providing links() data
     */
    DRRecord(DataReceiver drNew) {
      dreceiver = drNew;
      links = 1;
    }

    void incrementLinkCount() {
      links++;
    }

    /**
     * Decrement the link counter
     * @return The current (after decrement) count of links
     */
    int decrementLinkCount() {
      return --links;
    }
    
    /**
     * Get the dataReceiver
     * @return A data receiver
     */
    DataReceiver getDataReceiver() {
      return dreceiver;
    }
  }

    
}
