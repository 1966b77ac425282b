/*
 * Exposes Linux CPU and process data through the platform interface. The processor count, read by
 * LinuxUtil from /proc/cpuinfo, supplies the discovered CPU sizes and picks which CPUs' /proc/stat
 * usage is summed. Process listing works as a cursor: getFirstProcess loads a static Task array
 * shared by every instance and copies entry 0, then getNextProcess copies the entry at the index
 * it is passed. getFirstProcess must therefore run before getNextProcess.
 */
package com.hp.gwlm.platform.linux;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.PlatformOsInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.UnixOs;

import java.util.BitSet;

public class PlatformOs extends UnixOs implements PlatformOsInf {

  static {System.loadLibrary(LinuxUtil.SHLIB_NAME);}

  private static PlatformOs instance;

  /**
   * Lazily builds one shared instance with no session; synchronized so that concurrent first calls
   * cannot create two.
   */
  static synchronized PlatformOs getInstance() {
		if (instance == null) {
			instance = new PlatformOs(null);
		}
		return instance;
	}

  /**
   * A null session yields the shared singleton, while each non-null session gets a new instance on
   * every call.
   */
  public static PlatformOs getInstance(PlatformSession ps) {
  	if(ps == null)
  		return getInstance();
  	else
  		return new PlatformOs(ps);
  }

  private PlatformOs(PlatformSession ps) {

  	super(ps);

  }

  public void discoverCpu(long[] minimum, long[] maximum,
                          long[] current) throws PlatformException {

    if(minimum == null || minimum.length != 1) {
      throw new IllegalArgumentException("min argument incorrect size.");
    }

    if(maximum == null || maximum.length != 1) {
      throw new IllegalArgumentException("max argument incorrect size.");
    }

    if(current == null || current.length != 1) {
      throw new IllegalArgumentException("current argument incorrect size.");
    }

    // Min, max and current all take the same count, which computeNumProcs never returns below 1.
    long numCpus = LinuxUtil.computeNumProcs();
    minimum[0] = numCpus;
    maximum[0] = numCpus;
    current[0] = numCpus;

  }

  public void computeUtilization(long[] useful, long[] total)
  throws PlatformException {

    if(useful == null ||
       useful.length != PlatformPset.getInstance().getUtilizationSize()) {
      throw new IllegalArgumentException("useful array incorrect size.");
    }

    if(total == null ||
       total.length != PlatformPset.getInstance().getUtilizationSize()) {
      throw new IllegalArgumentException("total array incorrect size.");
    }

    // Sets bits 0 to numProcs-1, so 4 processors sets bits 0–3. getUsage adds to the existing
    // values in useful and total rather than overwriting them.
    int numProcs = LinuxUtil.computeNumProcs();
    BitSet cpus = new BitSet();
    for(int i = 0; i < numProcs; ++i) {
      cpus.set(i);
    }
    LinuxUtil.getUsage(cpus, useful, total);

  }

  public long computeSize() throws PlatformException {
    return (long)LinuxUtil.computeNumProcs();
  }

  public long getFirstProcess(long[] pid, long[] ppid, long[] uid,
                              String[] cmd, String[] key, String[] nativeid,
                              long[] startTime) throws PlatformException {

    // Replaces the shared snapshot that getNextProcess reads, then copies entry 0.
    appMgrTasks = Task.getAppMgrTasks();

    copyFromTask(appMgrTasks[0], pid, ppid, uid, cmd, key, nativeid, startTime);

    return 1; //0 was the last successful one

  }

  public long getNextProcess(
    long previous, long[] pid, long[] ppid, long[] uid, String[] cmd,
    String[] key, String[] nativeid,
    long[] startTime) throws PlatformException {

    // With 3 tasks, getFirstProcess returns 1, later calls return 2 and then 3, and a call with 3
    // returns -1.
    int iterator = (int)previous;
    if(iterator >= appMgrTasks.length) {
      return -1L;
    }

    copyFromTask(appMgrTasks[iterator], pid, ppid, uid, cmd, key, nativeid, startTime);

    return iterator+1; //index of the next task to copy

  }

  private static Task[] appMgrTasks;

  /**
   * Writes only slot 0 of each output array, so each array needs a length of at least 1.
   */
  private static void copyFromTask(Task t, long[] pid, long[] ppid, long[] uid, String[] cmd, String[] key, String[] nativeid, long[] startTime) {

  	pid[0] = t.getId();
    ppid[0] = t.getParentId();
    uid[0] = t.getUid();
    startTime[0] = t.getStartTime();
    cmd[0] = t.getCommand();
    key[0] = t.getKey();
    nativeid[0] = String.valueOf(t.getNativeId());

  }

  public int getUtilizationSize() throws PlatformException {
	  return PlatformPset.getInstance().getUtilizationSize();
  }
  
  /**
   * Takes no lock and returns null.
   */
  public String acquireWorkloadManagementLock() throws PlatformException {
    return null;
  }
 
  public void releaseWorkloadManagementLock() throws PlatformException {
    return;
  }
  
}
