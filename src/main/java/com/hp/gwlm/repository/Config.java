package com.hp.gwlm.repository;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * <h2>
 * Synchronized, lockable, object serialization-based
 * data store and locking mechanism
 * </h2>
 * 
 * <p>
 * Config is a class for handling the reading and writing of the Config
 * serialized file containing the configuration objects.
 * </p>
 * 
 * <ul>
 * <li>existence
 *          -- the config class will ensure existence at class/static
 *          initialization time, initializing the file if it is empty.
 *   </li>
 * 
 * 
 * <li>
 *          interprocess locking
 *          -- the Config class handles the locking of the config
 *          file for internal use.
 *   </li>
 * 
 * 
 * <li>interthread synchronization
 *          -- an exclusive lock is obtained when a thread
 *          calls a synchronized method, ensuring that only one thread
 *          can be obtaining any kind of access to the config file at
 *          a time.
 *   </li>
 * 
 * 
 * <li>simple data store
 *          -- presents methods that hide the mechanics of accessing
 *          the underlying store and provide only access to
 *          well-defined concepts
 *          (e.g. <i>uniquePDID()</i>)
 *   </li>
 * 
 * 
 * <li> clearing operation -- resets the config object to its initial state.
 *   </li>
 * 
 * </ul>
 * 
 * @see com.hp.gwlm.common.Workload Workload
 * @see com.hp.gwlm.common.ResourceDomainDescriptor
 *          ResourceDomainDescriptor
 */
class Config {

 
  private static String fileName;
  private static TreeMap rdds;
  
  /**
   * Lock on the config file.  Non-null while the lock is held.
   */
  private static FileLock fileLock; 
  /** The read/write random access to the file for all I/O. */
  private static RandomAccessFile raf;
  /** The input stream for reading the config file. */
  private static FileInputStream fis;
  /** The output stream for writing the config file. */
  private static FileOutputStream fos;

  private static TreeMap pds;
  private static TreeMap wklds;
  private static Exception initEx = null;
  
  /** The highest container descriptor id handed out or stored. */
  private static long nextCDID = 1;

  static {
    fileName = Utils.getGwlmEtc() + "/config.serialized";
    rdds = new TreeMap();
    pds = new TreeMap();
    wklds = new TreeMap();

    try {
      File file = new File(fileName);
      raf = new RandomAccessFile(file, "rw");
      fis = new FileInputStream(raf.getFD());
      fos = new FileOutputStream(raf.getFD());
      if (file.length() == 0)
        initialize();
    } catch (Exception e) {
      Log.log(Level.SEVERE, e);
      initEx = e;
    }
  }
  
  
  
  // Config is a utility class.
  // It provides static methods only -- it can't be instantiated.
  private Config() {
    // prevent instantiation
  }
  
  
  /** acquire the config file lock */
  private static synchronized void lock() throws IOException {
    if (null == raf && initEx != null) {
      if (initEx instanceof IOException)
        throw (IOException) initEx;
      if (initEx instanceof RuntimeException)
        throw (RuntimeException) initEx;
      throw new ExceptionInInitializerError(initEx);
    }
    raf.getChannel().position(0);
    fileLock = raf.getChannel().lock(0, 1, false);
  }
  
  /** release the config file lock */
  private static synchronized void release() throws IOException {
    assert fileLock != null;
    fileLock.release();
    fileLock = null;  
  }
  

  /** is the config file access locked? */
  private static synchronized boolean isLocked() throws IOException {
    try {
      return (raf == null) || 
             (fileLock != null) ||
             (raf.getChannel().tryLock(0, 1, false) == null);
    } catch (OverlappingFileLockException e)
    {
      return true;
      // can't re-lock; we own it. 
    } finally {
      raf.getChannel().position(0);
    }
  }
  
  /**
   * clear()
   * @throws IOException -- if the file cannot be locked or written
   */
  static synchronized void clear()
  throws IOException
  {
    lock();
    try {
      rdds = new TreeMap();
      pds = new TreeMap();   
      wklds = new TreeMap();
      write();
    } finally {
      release();
    }
  }

  
  private static synchronized void write() 
    throws FileNotFoundException, IOException 
  {
    assert (rdds != null) && (pds != null) && (raf != null) && (fos != null); 
    raf.getChannel().position(0);
    ObjectOutputStream oos = 
        new ObjectOutputStream(new BufferedOutputStream(fos));
    oos.writeObject(rdds);
    oos.writeObject(pds);
    oos.writeObject(wklds);
    oos.flush();
  }
    
  private static synchronized void read() 
  throws IOException, ClassNotFoundException 
  {
    assert (raf != null) && (fis != null);
    raf.getChannel().position(0);
    ObjectInputStream ois = 
        new ObjectInputStream(new BufferedInputStream(fis));
    rdds = (TreeMap) ois.readObject();
    pds = (TreeMap) ois.readObject();
    wklds = (TreeMap) ois.readObject();
  }

  
  private static synchronized long uniqueIDWithMap(Map map)
    throws IOException, ClassNotFoundException 
  {
    long id = -1;
    lock(); // lock to atomically get a unique id
    
    /**
     * Algorithm:
     * bail out after first int that is not contained.
     */
    assert (map == rdds) || (map == pds) || (map == wklds);
    boolean pdsIsMap = map == pds;
    boolean wkldIsMap = map == wklds;
    
    try {
      read();
      Map localMap = pdsIsMap? pds : (wkldIsMap?wklds:rdds);
      // The lowest unused id is never above the number of entries.
      for (int pid = 0, end = localMap.size() + 1; pid <= end; pid++) {
        Long key = new Long(pid);
        if (!localMap.containsKey(key)) {
          id = pid;
          break;
        }
      }  
      write();
    } finally {
      release();
    }
    return id;
  }


  private static synchronized void putWithMap(Long key, Object value, Map map)
    throws IOException, ClassNotFoundException 
  {   
    lock();
    assert (map == rdds) || (map == pds) || (map == wklds);
    boolean pdsIsMap = map == pds;
    boolean wkldIsMap = map == wklds;
    try 
    {
      read();
      TreeMap selected = pdsIsMap? pds : (wkldIsMap?wklds:rdds);
      selected.put(key, value);
      write();    
    } finally 
    {
      release();
    }
  }
  



  private static synchronized void removeWithMap(Map map,
                                                                           Long key) 
  throws IOException, ClassNotFoundException {
    lock();
    assert (map == pds) || (map == rdds) || (map == wklds);
    boolean pdsIsMap = map == pds;
    boolean wkldIsMap = map == wklds;
    try {
      read();
      TreeMap selected = pdsIsMap? pds : (wkldIsMap?wklds:rdds);         
      selected.remove(key);
      
      write();
    } finally {
      release();
    }
  }
  
  /**
   * initialize() resets the store to empty and writes the
   * default policy descriptors.
   * @throws IOException -- if the file cannot be locked or written
   */
  static void initialize()
  throws IOException, ClassNotFoundException {
    clear();
    
    
    
    // Do this separate from read, write.
    // clear should only reset configuration
    // to empty.
    PolicyDescriptor[] pdDflts = PDFactory.getDefaults();
          
    for (int i=0; i<pdDflts.length; i++) 
      putWithMap(new Long(pdDflts[i].getID()), pdDflts[i], pds);  
    lock();
    try {
        write();
    } finally {
      release();
    }
   
  }
  
  
  static synchronized void putDescriptor(PolicyDescriptor pd)
    throws IOException, ClassNotFoundException 
  {     
      putWithMap(new Long(pd.getID()), pd, pds);   
  }
  
  static synchronized void putDescriptor(ResourceDomainDescriptor rdd)
    throws IOException, ClassNotFoundException {
        putWithMap(new Long(rdd.getID()), rdd, rdds);  
  }
  
  static synchronized void putDescriptor(Workload wkld)
    throws IOException, ClassNotFoundException {
        putWithMap(new Long(wkld.getID()), wkld, wklds);    
  }
  
  
  
  static synchronized void removeDescriptor(PolicyDescriptor pd)
    throws IOException, ClassNotFoundException 
  {
    removeWithMap(pds, new Long(pd.getID()));
  }
    
  static synchronized void removeDescriptor(ResourceDomainDescriptor rdd)
    throws IOException, ClassNotFoundException 
  {
    removeWithMap(rdds, new Long(rdd.getID()));
  }
  
  static synchronized void removeDescriptor(Workload wkld)
    throws IOException, ClassNotFoundException 
  {
    removeWithMap(wklds, new Long(wkld.getID()));
  }
    
  static synchronized long uniquePDID()
    throws IOException, ClassNotFoundException 
  {
    return uniqueIDWithMap(pds);  
  }
  
  static synchronized long uniqueRDDID()
    throws IOException, ClassNotFoundException 
    {
      return uniqueIDWithMap(rdds);  
    }
  
  static synchronized long uniqueCDID()
    throws IOException, ClassNotFoundException 
  {
    lock();
    try {
      read();
      // Above every container id stored, by this process or an earlier one.
      Iterator it = rdds.values().iterator();
      while (it.hasNext()) {
        ContainerDescriptor[] cds = ((ResourceDomainDescriptor) it.next()).getContainerDescriptors();
        for (int i = 0; i < cds.length; i++)
          nextCDID = Math.max(nextCDID, cds[i].getID());
      }
    } finally {
      release();
    }
    return ++nextCDID;  
  }
  
  static synchronized long uniqueWkldID()
    throws IOException, ClassNotFoundException 
  {
    return uniqueIDWithMap(wklds);  
  }
  
  static synchronized PolicyDescriptor[] readAllPDs()
    throws IOException, ClassNotFoundException 
  {
      lock();
      try {
        read();
    return (PolicyDescriptor[])
    pds.values().toArray(new PolicyDescriptor[pds.size()]);
      } finally {
          release();
      }
  }
  
  static synchronized ResourceDomainDescriptor[] readAllRDDs()
    throws IOException, ClassNotFoundException 
  {
      lock();
      try {
          read();
          // check out policies in PDs sense to make sure they refer to 
      // the right objects
    Iterator it = rdds.entrySet().iterator();
    Stack rStack = new Stack();
    while (it.hasNext()) {
            ResourceDomainDescriptor rdd = (ResourceDomainDescriptor) ((Map.Entry)it.next()).getValue();
      ContainerDescriptor[] containers = rdd.getContainerDescriptors();
      for (int j=0; j<containers.length; j++) {
              PolicyDescriptor[] policies = containers[j].getPolicyDescriptors();
        for (int k=0; k<policies.length; k++) {
          assert pds.containsKey(new Long(policies[k].getID()));
          containers[j].detachPolicy(policies[k]);
          containers[j].attachPolicy((PolicyDescriptor)pds.get(new Long(policies[k].getID())));
        }
      }
      rStack.push(rdd);
    }
    return (ResourceDomainDescriptor[]) rStack.toArray(new ResourceDomainDescriptor[rStack.size()]);
      } finally {
          release();
      }
  }
  
  static synchronized Workload[] readAllWklds() throws IOException, ClassNotFoundException {
      lock();
      try {
          read();
          
          // check out policies in PDs sense to make sure they refer to 
          // the right objects
          Iterator it = wklds.entrySet().iterator();
          Stack wStack = new Stack();
          while (it.hasNext()) {
              Workload w = (Workload) ((Map.Entry)it.next()).getValue();
              PolicyDescriptor[] policies = w.getPolicyDescriptors();
              for (int k=0; k<policies.length; k++) {
                  assert pds.containsKey(new Long(policies[k].getID()));
                  w.detachPolicy(policies[k]);
                  w.attachPolicy((PolicyDescriptor)pds.get(new Long(policies[k].getID())));
              }
              wStack.push(w);
          }
          return (Workload[]) wStack.toArray(new Workload[wStack.size()]);
          
      } finally {
          release();
      }
  }

}
