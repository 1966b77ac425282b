package com.hp.gwlm.platform;

import com.hp.gwlm.common.PlatformException;

/**
 * This interface acts as the shim between Java and the native Operating
 * System API calls.
 */
public interface PlatformOsInf
{
   /**
    * Discovers the number of active, inactive and total CPUs.
    *
    * @param active The number of active CPUs.
    * @param inactive The number of inactive CPUs.
    * @param total The total number of CPUs.
    *
    * @exception PlatformException The native discovery operation failed.
    */
   void discoverCpu(long[] active, long[] inactive, long[] total)
      throws PlatformException;

   /**
    * @return Hostname
    * @throws PlatformException
    */
   String discoverHostname()
      throws PlatformException;
   
   /**
    * @return Nativeid of the platform usually the same as the hostname.
    * @throws PlatformException
    */
   String discoverNativeId()
      throws PlatformException;

   /**
    * @return integer specifying the size of the long array
    *              used by computeUtilization().
    */
   int getUtilizationSize()
      throws PlatformException;

   /**
    * Computes the current utilization of this platform.
    *
    * @param utilization Must have getUtilizationSize entries.
    *              The long values will be populated with correct
    *              values corresponding to OS interface array
    *              definitions.
    * @exception PlatformException
    */
   void computeUtilization(long[] utilization, long[] timestamps)
      throws PlatformException;

   /**
    * Compute this platform's size in terms of number of CPUs allocated.
    *
    * @return number of CPUs allocated to this platform.
    * @exception PlatformException
    */
   long computeSize()
      throws PlatformException;

   /**
    * Checks if the supplied string matches the pattern.
    */
   boolean fnmatch(String pattern, String string, int options);

   /**
    * Returns the key associated with the user.
    */
   void getKey(String user, String[] key)
      throws PlatformException;

   /**
    * Returns the UID when given a valid user name.
    *
    * @pre if user is a valid user name.
    */
   long getUid(String user)
      throws PlatformException;

   /**
    * Gets all the process attributes for the first active process.
    * @return the pid or -1 if no processes are active on the host.
    */
   long getFirstProcess(long[] pid, long[] ppid, long[] uid, String[] cmd,
         String[] args, String[] tty,
         long[] times)
      throws PlatformException;

   /**
    * Gets all the process attributes for the process following prevPid.
    * @return the next pid or -1 if the are no more active processes on
    *              the host.
    * @exception PlatformException
    */
   long getNextProcess(long prevPid, long[] pid, long[] ppid, long[] uid, String[] cmd,
         String[] args, String[] tty,
         long[] times)
      throws PlatformException;

   /**
    * Returns the user's shell path.
    */
   String getUserShell()
      throws PlatformException;

   /**
    * Process ID strings are not the same further the different
    * implementations, so the constant representation and parsing
    * functions are handled internally
    */
   long parseProcessId(String pid);
   String renderProcessId(long pid);

   /**
    * HP-UX, Linux and VMS have different forms of valid GWLM paths.
    * These functions check and change the path into the correct format.
    */
   boolean isValidGwlmAppPath(String path);
   boolean isValidGwlmAppAltPath(String path);
   String getGwlmAppPath(String path);

   /**
    * Checks if the provided owner has resource management authority.
    *
    * @return true if the user has control over a specified path
    */
   boolean hasValidGwlmOwner(String path, long uid)
      throws PlatformException;

   /**
    * Acquires the lock to allow resource management to occur though
    * this instance of the gwlm agent.
    *
    * @return the lock if it was acquired else null
    */
   String acquireWorkloadManagementLock()
      throws PlatformException;

   void releaseWorkloadManagementLock()
      throws PlatformException;

    /**
     * Checks if the provided permissions has resource management authority.
     *
     * @return true if the user has control over a specified path
     */
   boolean hasValidGwlmPerm(String path, long user)
      throws PlatformException;
}
