package com.hp.gwlm.node;

import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a cache of data that is stored in memory & can be serialized to 
 * disk.
 */
@SuppressWarnings("unchecked") //some methods use linked list in non-generic ways...
class DataCache {
	/** The list of data in the cache. */
	private LinkedList data = new LinkedList();
	
	/** The maximum number of items allowed in the cache. */
	private long capacity = -1;
	
	/** The name of the file to which the cache is dumped. */
	private String filename;
	
	/**
	 * Creates a new data cache.
	 * 
	 * @param filename The name of the file to which this cache is dumped.
	 */
	DataCache(String filename) {
		// Negative capacity indicates an arbitrary number of items.
		capacity = -1;
		this.filename = filename;
	}
	
	/**
	 * Sets the cache size.
	 * 
	 * @param newCapacity The number of items allowed in the cache; store all 
	 * items if zero or negative.
	 */
	void setSize(int newCapacity) {
		// Trims only when shrinking to a positive limit. The oldest entries sit at the front of
		// the list and are dropped first. A zero or negative size just records that the cache is
		// unbounded.
		if (newCapacity > 0 && newCapacity < capacity) {
			while (data.size() > newCapacity) {
				data.removeFirst();
			}
		}
		capacity = newCapacity;
	}
	
	/**
	 * Adds a new object to the cache.
	 * 
	 * @param obj What is to be added to the cache.
	 * @param date When this object was added to the cache.
	 */
	void add(Object obj, Date date) {
		// Evicts at most one entry, the oldest, so a full cache stays at capacity. With capacity 3
		// and 3 entries, adding drops the first entry and appends the new one.
		if (capacity > 0 && data.size() >= capacity) {
			data.removeFirst();
		}
		// Entries are kept oldest first. The date is stored so getData(DateRange) can filter on
		// it.
		data.add(new CacheEntry(obj, date));
	}
	
	/**
	 * Retrieves all of the data stored in this cache.
	 *  
	 * @return a list containing all of the cached items.
	 */
	List getData() {
		List rval = new ArrayList();
		Iterator iter = data.iterator();
		while(iter.hasNext()) {
			CacheEntry entry = (CacheEntry)iter.next();
			rval.add(entry.getCachedObject());
		}
		return rval;
	}
	
	/**
	 * Returns the desired number of most recent items from the cache, newest 
	 * first.
	 * @param size Number of items to be returned; must not exceed the number 
	 * of items in the cache.
	 * @return A list of the last size cached objects.
	 */
	List getData(int size) {
		List rval = new ArrayList();
		for (int i = 1; i < size+1; i++) {
			// Index size()-i walks back from the newest entry: with 5 entries and size 2 this
			// reads indices 4 and 3. A size larger than the cache throws
			// IndexOutOfBoundsException.
			CacheEntry entry = (CacheEntry) data.get(data.size()-i);
			rval.add(entry.getCachedObject());
		} 
		return rval;
	}
	
	
	/**
	 * Retrieves any items in the cache with timestamps in the specified range.
	 * 
	 * @param range The interval of time to retrieve data.
	 * @return a List of items stored in the cache in that range.
	 */
	List getData(DateRange range) {
		List rval = new ArrayList();
		Iterator iter = data.iterator();
		while (iter.hasNext()) {
			CacheEntry entry = (CacheEntry)iter.next();
			if (entry.addedInRange(range)) {
				rval.add(entry.getCachedObject());
			}
		}
		return rval;
	}
	
	/**
	 * Returns and removes the desired number of most recent items from the 
	 * cache.
	 * @param size Number of items to be returned.
	 * @return A list of size cached objects, or an empty list if the cache 
	 * holds fewer than size items.
	 */
	List removeData(int size) {
		List rval = new ArrayList();
		// All or nothing: if fewer than size items are held, nothing is removed and the returned
		// list is empty.
		if (size <= data.size()) {
			for (int i = 0; i < size; i++) {
				// Newest entries come off the end first, so the result is ordered newest first.
				CacheEntry entry = (CacheEntry)data.removeLast();
				rval.add(entry.getCachedObject());
			}
		}
		return rval;
	}
	
	/**
	 * Returns the size of the current data cache
	 */
	int size() {
		return data.size();
	}
	
	/**
	 * Return the configured maximum number of items.
	 * 
	 * @return maximum number of items allowed in the cache.
	 */
	long capacity() {
		return capacity;
	}
	
	/**
	 * Clears out the contents of this cache.
	 */
	void clear() {
		data.clear();
	}
	
	/**
	 * Is this cache currently empty.
	 * 
	 * @return <code>true</code> if the cache is empty; 
	 *    <code>false</code> otherwise.
	 */
	boolean isEmpty() {
		return data.isEmpty();
	}
	
	/**
	 * Is the cache currently serialized.
	 * 
	 * @return <code>true</code> if the cache in on disk; 
	 *    <code>false</code> otherwise.
	 */
	boolean isSerialized() {
		File file = new File(Utils.getGwlmVar()+"/"+filename);
		return file.exists();
	}
	
	/**
	 * Delete the cache file from disk, if it exists.
	 * 
	 * @throws IOException declared for callers; a failed delete is ignored.
	 */
	void deleteCache() throws IOException {
		File file = new File(Utils.getGwlmVar()+"/"+filename);
		if (file.exists()) {
			// The result of delete is not checked, so a file that cannot be removed stays in place
			// without an error.
			file.delete();
		}
	}
	
	/**
	 * Reads the serialized cache into memory.
	 * 
	 * @throws IOException if the cache cannot be read or deserialized.
	 * @throws ClassNotFoundException if any object de-serialized does not 
	 * currently exist in the JVM's class loader.
	 */
	void readCache() throws IOException, ClassNotFoundException {
		// Open the file for reading.
		ObjectInputStream is = null;
		File file = new File(Utils.getGwlmVar()+"/"+filename);
		is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			
			// Read all the objects in the file. 
			while(true) {
				// Objects are added as read, after any entries already in memory. They are the
				// CacheEntry objects written by writeCache. Only EOFException ends the loop
				// normally.
				data.add(is.readObject());
			}
			
		} catch(EOFException eofe) {
			
			// The expected way every file read will end - let it drop through.
			
		} finally {
			
			// Ensure the stream is closed.
			if (is != null) {
				is.close();
			}
			
		}
		
	}
	
	/**
	 * Write the cache out to the file.
	 * @throws IOException if the cache cannot be serialized.
	 */
	void writeCache() throws IOException {
		// Ensure the file exists.
		File file = new File(Utils.getGwlmVar()+"/"+filename);
		if (file.exists()) {
			try {
				// If it does, re-write the previous cache. 
				LinkedList current = data;
				// The file's old entries are read into an empty list first, so the current entries
				// follow them and the order stays oldest first.
				data = new LinkedList();
				try {
					readCache();
				} finally {
					// Runs even if reading fails, so in-memory entries are kept. An IOException
					// still propagates and leaves the file in place.
					data.addAll(current);
				}
				// Reached only after a successful read. A ClassNotFoundException skips this, and
				// the existing file is overwritten.
				deleteCache();
			} catch (ClassNotFoundException cnfe) {
				// If the cache cannot be read then ignore it & overwrite.
				// Do nothing.
			}
		}
		
		// Now that we're sure the previous cache has been re-written, create
		// a new file for the cache data.
		if (!file.exists()) {
			file.createNewFile();
		}
		
		// Write out the cache to disk to serialized objects. 
		ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			assert(os != null);
			// Writes whole CacheEntry objects rather than the cached values, so readCache restores
			// their dates.
			Iterator iter = data.listIterator();
			while(iter.hasNext()) {
				os.writeObject(iter.next());
			}
		} finally {
			os.flush();
			os.close();
			os = null;
			// clear the data in memory, this will occur even if write fails
			data.clear();
		}
		
	}
	
	
}
