package com.hp.gwlm.node;

import com.hp.gwlm.cms.CmsPort;
import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.storage.HistoryManager;
import com.hp.gwlm.storage.HistoryManagerFactory;
import com.hp.gwlm.storage.StorageException;
import com.hp.gwlm.storage.data.DataAggregator;
import com.hp.gwlm.storage.data.SimpleAggregator;
import com.hp.gwlm.storage.utils.SampleTransport;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * Receives real-time data & aggregates it into historical data.  Also wraps
 * a cache of historical data that can periodically be transmitted to one of 
 * the CMSs.
 */
class DataCacheMgr {
	/**
	 * How many real-time samples are aggregated into each historical sample.
	 */
	private int sampleSize;
	
	/**
	 * How long (in milliseconds) to wait before aggregating.
	 */
	private long sampleRate;
	
	/**
	 * The human-readable name of the CMS to which data is sent.
	 */
	private String cms;
	
	/**
	 * The timer for scheduling aggregation & transmission.
	 */
	private Timer timer;
	
	/**
	 * The actual transmition task.
	 */
	private TransmitTask transmit;
	
	/**
	 * The aggregation task. 
	 */
	private AggregateTask aggregate;
	
	/**
	 * The real-time data cache.
	 */
	private DataCache realtime;
	
	/**
	 * The historical aggregated data cache.
	 */
	private DataCache history;
	
	/**
	 * The actual data aggregator.
	 */
	private DataAggregator aggregator;
	
	/**
	 * The max number of samples handled in indiviual chunks when data is sent 
	 * to the persistent store (or CMS) 
	 */
	private static final int SEND_CHUNK = 256;
	
	/**
	 * Milliseconds per minute
	 */
	private static final int MILLIS_PER_MIN = 60000;
	
	/**
	 * The default amount of time to wait before sending data to the CMS
	 */
	private static final int DEF_SND_RATE = MILLIS_PER_MIN * 60 * 24;
	
	/**
	 * Creates a new data manager for the specified CMS.
	 * 
	 * @param cms The human-readable name of the CMS to connect to.  This 
	 * can be a tag or IP address.
	 * @param cSize Number of minutes to keep samples in the real time cache 
	 * @param sSize Number of minutes to take an average sample over 
	 * @param col_rate The interval (millisecond) used to collect raw samples 
	 */
	DataCacheMgr(String cms, long cSize, long sSize, long col_rate) {
		this.cms = cms;
		
		transmit = new TransmitTask();
		aggregate = new AggregateTask();
		history = new DataCache("history.dat");
		realtime = new DataCache("realtime.dat");
		
		setSize(cSize, sSize, col_rate);
		
		aggregator = new DataAggregator(new SimpleAggregator());
	}
	
	/**
	 * Adds a resource domain descriptor to the real-time cache.
	 * 
	 * @param rdd The information to add to the cache.
	 */
	void addData(ResourceDomainDescriptor rdd) {
		// Ensure this method is synchronized with the aggregate method because
		// events may come in while an aggregation is occurring.
		synchronized(realtime) {
			realtime.add(rdd, new Date(rdd.getTimeStamp()));
		}
	}
	
	/**
	 * Retrieves all of the data stored in the historical data cache.  This 
	 * method is used to get a snapshot of the cache on start-up when any 
	 * historical statistics are read into memory.  If the cache has not yet 
	 * been dumped to disk, an empty List is returned.
	 * 
	 * @return This method reads and returns the data from disk. The returned 
	 * list may be empty but will not be <code>null</code>
	 */
	List getHistoricalData() {
		List rval = new ArrayList();
		try {
			history.readCache();
			rval.addAll(history.getData());
		} catch(IOException ioe) {
			Log.severe(new GwlmException(MessageKey.CACHE_ERROR_READING_HISTORY, (Object [])null, ioe));
			return rval;
		} catch(ClassNotFoundException cnfe) {
			Log.severe(new GwlmException(MessageKey.CACHE_ERROR_READING_HISTORY, (Object [])null, cnfe));
			return rval;
		} finally {
			history.clear();
		}
		return rval;
	}
	
	List getRealTimeData() {
		synchronized(realtime) {
			return realtime.getData();
		}
	}

	/**
	 * Returns the maximum number of items in the real-time cache.
	 */
	long getRealTimeSize() {
		return realtime.capacity();
	}
	
	long getAggregationSize() {
		return sampleSize;
	}
	
	long getAggregationRate() {
		return sampleRate;
	}
	
	/**
	 * Starts up the data handling.
	 */
	synchronized void startup() {
		Log.fine("Starting data cache manager.");
		// We don't want all the nodes sending at the same time so we pick 
		// a random time to send the data.
		// As this is only used for load balancing of the CMS, and is not
		// a significant load, we use the 12 hour clock. 
		Random random = new Random();
		int hour = random.nextInt(4);
		int minute = random.nextInt(60);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, 1);
		calendar.set(Calendar.HOUR, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.AM_PM, Calendar.AM);
		
		timer = new Timer();
		timer.scheduleAtFixedRate(aggregate, sampleRate, sampleRate);
		timer.scheduleAtFixedRate(transmit, calendar.getTime(), DEF_SND_RATE);
	
		// If the cache is currently on disk, flush it to the CMS.
		if (history.isSerialized()) {
			transmit(cms);
		}
	}
	
	/**
	 * Shuts down the data handling.
	 */
	synchronized void shutdown() {
		Log.fine("Shutting down data cache manager.");
		// Cancel any future sheduled tasks.
		timer.cancel();
		
		// Aggregate the current contents of the real-time data cache. 
		// Buffer this into the start to avoid loosing values in the cache if 
		// the shutdown is called in the middle of the day, but do not expect 
		// non-aggregated data to remain on-disk.
		aggregate(new DateRange(aggregate.getIntervalStart(), new Date()));
		
		// Transmit the current contents of the historical data cache.
		transmit(cms);
	}
	
	/**
	 * Computes how many samples to take at the specified rate from the given 
	 * interval.
	 */
	private int computeSampleSize(long len, long rate) {
		// Figure out how many samples are collected per minute.
		double samplesPerMin = ((double)MILLIS_PER_MIN) / ((double)rate);
		
		// Take that rate & determine the maximum possible number of samples 
		// collected during the whole interval.
		double samplesTotal = samplesPerMin * (double)len;
		
		// Compute the actual sample size based on the total number of samples.
		return (int)Math.floor(samplesTotal);
	}
	
	/**
	 * Set the size of the data cache.
	 * 
	 * @param cSize Number of minutes to keep samples in the real time cache 
	 * @param sSize Number of minutes to take an average sample over 
	 * @param col_rate The interval (millisecond) used to collect raw samples 
	 */
	void setSize(long cSize, long sSize, long col_rate) { 
		// We want the cache size to be some multiple of the actual sample 
		// size.
		cSize = Math.max(1, cSize);
		sSize = Math.max(1, sSize);
		if (cSize < sSize*3) {
			cSize = sSize*3;
			
			Log.warning(MessageKey.CACHE_SIZE_TOO_SMALL, new Object [] { new Long(cSize) });
		}
		
		// Set the realtime cache size.
		synchronized(realtime) {
			realtime.setSize(computeSampleSize(cSize, col_rate));
		}
		
		// Compute the number of sample points to collect for each data sample.
		sampleSize = computeSampleSize(sSize, col_rate);
		if (sampleSize < 2) {
			sampleSize = 2;
			Log.warning(MessageKey.CACHE_SAMPLE_TOO_SMALL, new Object[] { new Long(col_rate/1000), new Long((col_rate/1000)*2) });
		}
		
		// The delay between collections is appended with a small amount of 
		// time (1 ms).
		sampleRate = sampleSize*col_rate+1;
		Log.fine("Aggregation interval: " + sampleRate + " ms.");

		// If we're already scheduled then we need to update the aggregation 
		// timer with the new interval.
		if (timer != null && aggregate != null) {
			// Cancel the old schedule
			aggregate.cancel();
			// Create a new task object.  We have to do this because cancelling 
			// the old one leaves the timer present in the object, so we're 
			// bound to throw an illegal state exception.
			aggregate = new AggregateTask();
			// Reschedule the new timer
			timer.scheduleAtFixedRate(aggregate, sampleRate, sampleRate);
		}
	}
	
	/**
	 * Force the data to be aggregated.
	 * 
	 * @param range The interval of time for which data is to be aggregated.  This
	 * allows users to skip the normal waiting period.
	 */
	void forceAggregate(DateRange range) {
		aggregate.run(range);
	}
	
	/**
	 * Force the data to be transmited.
	 * 
	 * @param cms The human-readable CMS name to send the data.
	 */
	void forceTransmit(String cms) {
		transmit.run(cms);
	}
	
	/**
	 * Reads the serialized historical data and prints it to standard output.
	 */
	void forceDump(){
		try {
			history.readCache();
			Iterator iter = history.getData().iterator();
			while (iter.hasNext()) {
				System.out.println((SampleTransport)iter.next());
			}
		}
		catch (IOException ioe) {
			System.err.println(ioe);
		}
		catch (ClassNotFoundException cnfe) {
			System.err.println(cnfe);
		}
	}
	
	/**
	 * Dumps any data from the real-time cache into the historical cache.
	 * 
	 * @param range The interval of time for which data is to be aggregated.
	 */
	private synchronized void aggregate(DateRange range) {
		List chunk;
		synchronized(realtime) {
			chunk = realtime.getData(range);
		}
		Log.fine("Aggregating real-time data.");
		Log.fine("Aggregating " + chunk.size() + " samples.");
		
		// Add the items to the aggregator.  If the number of items is more 
		// than the sample size, we must do the aggregation in chunks.
		int size;
		while (chunk.size() > 0) {
			if (chunk.size() > sampleSize) {
				size = sampleSize;
			} else {
				size = chunk.size();
			}
			
			Log.fine("Aggregating a chunk of size: " + size);
			for (int i = 0; i < size; i++) {
				aggregator.add((ResourceDomainDescriptor)chunk.remove(0));
			}
			
			SampleTransport [] average = aggregator.aggregate();
			for (int i = 0; i < average.length; i++) {
				history.add(average[i], new Date());
			}
			
			// clear the contents of the aggregator so we have room to process 
			// the next chunk.
			aggregator.clear();
		}
		
		// Serialize the data to disk so that it may be sent to the CMS.
		try {
			history.writeCache();
			history.clear();
		} catch (IOException ioe) {
			Log.severe(new GwlmException(MessageKey.CACHE_ERROR_HISTORY, (Object [])null, ioe));
			try {
				history.deleteCache();
			} catch(IOException ioe2) {
				Log.severe(new GwlmException(MessageKey.CACHE_ERROR_REMOVING_CACHE, (Object [])null, ioe2));
			}
		}
	}
	
	/**
	 * Sends any historical data that was restored from disk along with the data 
	 * that was collected in real-time and aggregated.  If there are any 
	 * problems storing the data on the CMS, then this method orders the data 
	 * and writes it back to the file.  If any of the data has been written 
	 * to the CMS then this data is not re-written if the storage of all the 
	 * data fails after this point.
	 * 
	 * @param hostname The name of the CMS to send the data.
	 */
	private synchronized void transmit(String hostname) {
		// Attempt to locate the CMS.
		HistoryManager hist;
		
		try {
			hist = HistoryManagerFactory.create(hostname, new CmsPort(Utils.getGwlmNodeProperties()));
		} catch (StorageException se) {
			Log.severe(new GwlmException(MessageKey.CACHE_ERROR_LOCATING_CMS, null, se));
			return;
		}
		
		// Set this to a known condition so the try..catch..finally can see if
		// we failed to send all the data or not.
		List chunk = null;
		
		try {
			if (history.isSerialized()) {
				// If we have historical data, this was on a previous instance of
				// this class & now in a file.  Restor it to memory.
				try {
					history.readCache();
					history.deleteCache();
				} catch(Exception e) {
				    if (!(e instanceof InterruptedIOException))
				        history.deleteCache();
				}
				
				// Transmit any old data in the cache.
				Log.fine("Transmitting historical data.");
				Log.fine("Sending " + history.size() + " data objects.");
				while (history.size() > 0) {
					try {
						// Ensure we transmit the data in blocks of at most
						// SEND_CHUNK objects.
						if (history.size() > SEND_CHUNK) {
							chunk = history.removeData(SEND_CHUNK);
						} else {
							chunk = history.removeData(history.size());
						}
						
						// Transmit the data chunk to the CMS for storage.
						Log.fine("Sending a chunk of size: " + chunk.size());
						hist.storeHistory(SampleTransport.toArray(chunk));

						// The storage succeeded so let chunk get garbage 
						// collected.
						chunk = null; 
					} catch (RemoteException re) {
						Log.severe(new GwlmException(MessageKey.CACHE_ERROR_STORING_ON_CMS, (Object [])null,re));
						
						// Issue: Any data processed up to this point may have
						// been successfully stored on the CMS.  In that case,
						// re-writing it won't be good because we'll throw off
						// the user's average values for future storage, and
						// the duplicated data won't be incorporated into the
						// weekly history.  If the data wasn't written, then we
						// need to either store or discard it.  If we discard
						// it we may be losing valuable data for the user.
						
						// Re-add this chunk to the history manager and stop
						// sending; the rest is re-serialized below.
						Iterator iter = chunk.iterator();
						while (iter.hasNext()) {
							history.add(iter.next(), new Date());
						}
						break;
					} catch (StorageException se) {
						Log.severe(new GwlmException(MessageKey.CACHE_ERROR_STORING_ON_CMS, (Object [])null, se));
					}
				}
				Log.fine("Finished transmitting historical data.");
			}
		} catch (RemoteException re) {
			Log.severe(new GwlmException(MessageKey.CACHE_ERROR_XMIT_TO_CMS, (Object [])null, re));
		} catch (IOException ioe2) {
			Log.severe(new GwlmException(MessageKey.CACHE_ERROR_REMOVING_CACHE, (Object[])null, ioe2));
		} finally {
			// If we:
			//	1) Don't have a serialized cache
			//	2) Haven't succesfully sent all the data
			// then let's re-serialize the data so we don't loose it.
			try {
				if (!history.isEmpty()) {
					history.writeCache();
					history.clear();
				}
			} catch(IOException ioe3) {
				Log.fine("Error re-serializing the history.");
				Log.log(Level.FINE, ioe3);
			}
		}
	}
	
	/**
	 * The task used to aggregate the real-time cache contents.
	 */
	class AggregateTask extends TimerTask {
		/** The start time of collection intervals. */
		private Date start = null;
		/** The end time of collection intervals. */
		private Date stop = null;
		
		/**
		 * Creates an aggregate task whose first interval starts now.
		 */
		public AggregateTask() {
			start = new Date();
		}
		
		/**
		 * What is the current starting point of the aggregation interval.
		 */
		public Date getIntervalStart() {
			return start;
		}
		
		/**
		 * Runs the aggregation.
		 */
		public void run() {
			synchronized(DataCacheMgr.this) {
				stop = new Date();
				aggregate(new DateRange(start, stop));
				
				// Crank one millisecond into the starting time so that we don't 
				// re-count the last sample in the current interval.
				start = new Date(stop.getTime()+1);
			}
		}
		
		/**
		 * Runs the aggregation with the specified range.
		 * 
		 * @param range The interval of time for which data is to be aggregated.
		 */
		public void run(DateRange range) {
			synchronized(DataCacheMgr.this) {
				aggregate(range);
				start = new Date();
			}
		}
		
	}
	
	/**
	 * The task used to send accumulated data to the CMS.
	 */
	class TransmitTask extends TimerTask {
		/**
		 * Runs the transmit task.
		 */
		public void run() {
			transmit(cms);
		}
		
		/**
		 * Forces the transmition of all data to the specified CMS.
		 * 
		 * @param hostname The CMS to send data to.
		 */
		public void run(String hostname) {
			transmit(hostname);
		}
	}
	
	/**
	 * For testing: dumps the serialized history to standard output.
	 */
	public static void main(String[] args) throws Exception {
		DataCacheMgr cache = new DataCacheMgr("localhost", 1, 1, 15*1000);
		
		cache.forceDump();
	}
	
}
