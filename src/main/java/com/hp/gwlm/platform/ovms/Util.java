/*
 * Runs DCL commands through ProcUtil and turns missing-command and failure statuses into platform
 * exceptions. It joins the command words for error messages and condenses blank-line-spaced output
 * before returning it.
 */
package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.NoSuchCommandPlatformException;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.ProcUtil;

class Util {
  private static final int
    DCL_IMAGEFNF = 0x388B2;

  /**
   * Returns null for a null or empty array. Null elements add nothing, but the joint is still
   * added, so {"a", null, "b"} joined with " " gives "a  b".
   */
  static String stringJoin(String[] strings, String joint) {
    if (strings == null || strings.length == 0) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    if (strings[0] != null) {
      sb.append(strings[0]);
    }
    for (int i = 1; i < strings.length; i++) {
      if (joint != null) {
        sb.append(joint);
      }
      if (strings[i] != null) {
          sb.append(strings[i]);
      }
    }
    return sb.toString();
  }

  private static String reformedOutput(String output) {
    // Output with no double newline is returned unchanged. Otherwise a newline is kept only when
    // the character before it is a newline, so "a\n\nb" becomes "a\nb", and single newlines and a
    // leading newline are dropped.
    if (output.indexOf("\n\n") == -1) {
      return output;
    }
    StringBuffer sb = new StringBuffer(output.length());
                                                                                
    for (int i = 0; i < output.length(); i++) {
      char nextChar = output.charAt(i);
      if (nextChar != '\n' || i != 0 && output.charAt(i - 1) == '\n') {
        sb.append(nextChar);
      }
    }
    String result = sb.toString();
    Log.finer("Command result string: \n" + result);
    return result;
  }

  /**
   * Run a DCL command.
   * @throws PlatformException thrown only if command failed.
  */
  static String runCmd(String[] cmd)
    throws NoSuchCommandPlatformException, PlatformException {
    ProcUtil cmdObj = new ProcUtil(cmd);
    int []exitStatus = new int[1];
    String stdout = cmdObj.run(exitStatus);
    Log.finer("Util.runCmd.exitStatus: " + exitStatus[0]);
    // No captured output is treated as a missing command, as is the DCL_IMAGEFNF exit status.
    if (stdout == null) {
      throw new NoSuchCommandPlatformException(cmd[0]);
    } else if (exitStatus[0] == DCL_IMAGEFNF) {
      throw new NoSuchCommandPlatformException(cmd[0]);
    } else if ((exitStatus[0] & 0x1) != 1) {
        throw new PlatformException(MessageKey.PLATFORM_COMMAND_FAILED, new Object[] {stringJoin(cmd, " "),
             cmdObj.getStderr() + stdout}, exitStatus[0]);
    }
    return reformedOutput(stdout);
  }
}
