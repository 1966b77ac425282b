package com.hp.gwlm.platform;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.util.ProcUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UnixOs is an shared interface class to support Unix like platforms
 * that share the similar abstraction layer.
 */
public abstract class UnixOs extends AbstractPlatform
{
    protected UnixOs(PlatformSession session)
    {
        super(session);
    }

   /**
    * @see PlatformOsInf#discoverHostname
    */
   public String discoverHostname()
       throws PlatformException
   {
       // Translate java.net.InetAddress exception to PlatformException
       try {
           InetAddress localAddr = InetAddress.getLocalHost();
           return localAddr.getCanonicalHostName().toLowerCase();
       }
       catch (UnknownHostException e)
       {
           throw new PlatformException(
              MessageKey.UNKNOWN_LOCAL_HOSTNAME,
              null,
              e
           );
       }
   }

   /**
    * @see PlatformOsInf#discoverNativeId
    */
   public String discoverNativeId()
       throws PlatformException
   {
       return discoverHostname();
   }
   
   /**
    * @see PlatformOsInf#fnmatch
    */
   public native boolean fnmatch(String pattern, String string, int options);

    /**
     * @see PlatformOsInf#getKey
     */
    public native void getKey(String user, String[] key)
        throws PlatformException;

    /**
     * @see PlatformOsInf#getUid
     */
    public native long getUid(String user)
        throws PlatformException;

    /**
     * @see PlatformOsInf#getUserShell
     */
    public native String getUserShell()
        throws PlatformException;

    /**
     * @see PlatformOsInf#hasValidGwlmOwner 
     */
    public native boolean hasValidGwlmOwner(String path, long uid)
        throws PlatformException;

    /**
     * @see PlatformOsInf#hasValidGwlmPerm 
     */
    public native boolean hasValidGwlmPerm(String path, long uid)
        throws PlatformException;

    /**
     * Process ID strings are not the same further the different
     * implementations, so the constant representation and parsing
     * functions are handled internally
     */
   public long parseProcessId(String pidString)
   {
      return Long.parseLong(pidString);
   }
   
   public String renderProcessId(long processID)
   {
      return Long.toString(processID);
   }
   
   /**
    * HP-UX, Linux and VMS have different forms of valid GWLM paths.
    * These functions check and change the path into the correct format.
    */
   public boolean isValidGwlmAppPath(String path)
   {
      if(path.indexOf(System.getProperty("file.separator")) != 0)
      {
         return false;
      }
      return true;
   }
   
   public boolean isValidGwlmAppAltPath(String altName)
   {
      if(altName.indexOf(System.getProperty("file.separator")) != -1)
      {
         return false;
      }
      return true;
   }
   
   public String getGwlmAppPath(String path)
   {
      return path;
   }

   private static final String AGENT_COMMAND = "/opt/gwlm/bin/gwlmagent";
   private static final String AGENT_RUNNING_OPT = "--is_running";
   private static final String AGENT_RUNNING_PATTERN = "Daemon is running";

    /**
     * Using the --is_running flag once the above message is returned for
     * any line, return true, false otherwise.
     */
   private static Pattern agentRunningPattern = Pattern.compile(AGENT_RUNNING_PATTERN);
   private static Matcher agentRunningMatcher = agentRunningPattern.matcher("");
   
   public boolean isRunning()
   {
      String[] command = 
      {
         AGENT_COMMAND, AGENT_RUNNING_OPT
      };
      int[] exitStatus = new int[1];
      
      ProcUtil agentCmd = new ProcUtil(command);
      String output = agentCmd.run(exitStatus);

      if (exitStatus[0] == 0 && output != null)
      {
         String[] lines = output.split(System.getProperty("line.separator"));
         for (int i = 0; i < lines.length; i++)
         {
            agentRunningMatcher.reset(lines[i]);
            if (agentRunningMatcher.find())
            {
               return true;
            }
         }
      }
      return false;
   }
}
