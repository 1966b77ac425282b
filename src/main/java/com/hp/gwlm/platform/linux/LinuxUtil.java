package com.hp.gwlm.platform.linux;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LinuxUtil {

  /**
   * The name of the library the class depends on.
   */
  static final String SHLIB_NAME = "gwlmos";

  /**
   * The pathname to the file that contains the number of processor
   * information.
   */
  private static final String NUM_CPU_FILE = "/proc/cpuinfo";

  /**
   * The pathname to the file that contains CPU usage info.
   */
  private static final String CPU_STAT_FILE = "/proc/stat";

  /**
   * Boot time
   */
  private static long bootTime = -99L;

  /**
   * There are 1000 clicks (jiffies) per second.
   */
  final static long JIFFIES_PER_SECOND = 1000L;

  /**
   * Uses the /proc filesystem to determine how many processors are
   * available.
   * @return the number of processors on the system.
   * @throws PlatformException
   */
  protected static int computeNumProcs() throws PlatformException {

    //set up for reading the file
    int numProcs = 0;
    File cpuInfoFile = new File(NUM_CPU_FILE);
    FileInputStream cpuInfoStream;
    try {
      cpuInfoStream = new FileInputStream(cpuInfoFile);
    }
    catch(FileNotFoundException fnfe) {
      throw new PlatformException(MessageKey.FILE_NOT_FOUND,
                                  new Object[] {NUM_CPU_FILE});
    }
    BufferedReader cpuInfoReader =
      new BufferedReader(new InputStreamReader(cpuInfoStream));

    //add up the number of processors
    Pattern pattern = Pattern.compile("processor\\s+:\\s+\\d+");
    Matcher matcher = pattern.matcher("");
    String line = null;
    try {
      while((line = cpuInfoReader.readLine()) != null) {
        matcher.reset(line);
        if(matcher.find()) {
          numProcs++;
        }
      }
    }
    catch(IOException ioe) {
      throw new PlatformException(MessageKey.FILE_NO_READ,
                                  new Object[] {NUM_CPU_FILE});
    }
    finally {
      Utils.closeNoThrow(cpuInfoReader);
    }

    //adjust return as an assumed single processor if no matches
    if(numProcs == 0) {
    	++numProcs;
    }

    return numProcs;

  }

  /**
   * Get usage metrics from the /proc/stat file.
   *
   * @param cpus the set of processor indices to return metrics for
   * @param useful accumulated useful time per processor
   * @param total accumulated total time per processor
   * @throws PlatformException
   */
  protected static void getUsage(BitSet cpus, long[] useful, long[] total)
  throws PlatformException {

    File statFile = new File(CPU_STAT_FILE);

    if(useful == null || useful.length == 0) {
      throw new IllegalArgumentException("useful array not correct size.");
    }
    if(total == null || total.length == 0) {
      throw new IllegalArgumentException("total array not correct size.");
    }
    if(cpus == null || cpus.cardinality() < 1) {
      return;
    }

    FileInputStream cpuStatStream;
    try {
      cpuStatStream = new FileInputStream(statFile);
    }
    catch(FileNotFoundException fnfe) {
      throw new PlatformException(MessageKey.FILE_NOT_FOUND,
                                  new Object[] {CPU_STAT_FILE});
    }

    String regString = "^cpu(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)";
    Pattern pattern = Pattern.compile(regString);
    Matcher matcher = pattern.matcher("");
    BufferedReader cpuStatReader =
      new BufferedReader(new InputStreamReader(cpuStatStream));

    String line = null;
    try {
      while((line = cpuStatReader.readLine()) != null) {
        matcher.reset(line);
        if (matcher.find()) {
          int currentCpu = Integer.parseInt(matcher.group(1));
          if (cpus.get(currentCpu)) {
            long user = Long.parseLong(matcher.group(2));
            long nice = Long.parseLong(matcher.group(3));
            long system = Long.parseLong(matcher.group(4));
            long idle = Long.parseLong(matcher.group(5));
            long ioWait = Long.parseLong(matcher.group(6));
            useful[currentCpu] += (user + nice + system);
            total[currentCpu] += (user + nice + system +
                                  idle + ioWait);
          }
        }
      }
    }
    catch (IOException ioe) {
      return;
    }
    finally {
      Utils.closeNoThrow(cpuStatReader);
    }
    return;

  }

  /**
   * Get the system boot time in seconds
   */
  protected static long getBootTime() {

    if (bootTime > 0) {
      return bootTime;
    }

    File bootFile = new File(CPU_STAT_FILE);

    long bootTemp = 0L;

    FileInputStream bootTimeStream;
    try {
      bootTimeStream = new FileInputStream(bootFile);
    }
    catch(FileNotFoundException fnfe) {
      return -1L;
    }

    String regString = "^btime\\s(\\d+)$";
    Pattern pattern = Pattern.compile(regString);
    Matcher matcher = pattern.matcher("");
    BufferedReader bootTimeReader =
      new BufferedReader(new InputStreamReader(bootTimeStream));

    String line = null;
    try {
      while((line = bootTimeReader.readLine()) != null) {
        matcher.reset(line);
        if (matcher.find()) {
          bootTemp = Long.parseLong(matcher.group(1));
        }
      }
    }
    catch (IOException ioe) {
      return -1L;
    }
    finally {
      Utils.closeNoThrow(bootTimeReader);
    }

    bootTime = bootTemp;

    return bootTime;

  }

}
