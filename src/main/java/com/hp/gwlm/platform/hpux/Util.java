package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.NoSuchCommandPlatformException;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.ProcUtil;

/**
 * Runs HP-UX commands for the platform classes of this package.
 */
class Util {

    /**
     * Joins the strings with the given separator; null entries count as empty.
     * @return the joined string, or null for a null or empty array
     */
    static String stringJoin(String[] strings, String joint) {
        if (strings == null || strings.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            if (i > 0 && joint != null) {
                sb.append(joint);
            }
            if (strings[i] != null) {
                sb.append(strings[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Runs a command (no shell) and returns its standard output.
     * @throws NoSuchCommandPlatformException the command could not be started
     * @throws PlatformException the command exited with a non-zero status
     */
    static String runCmd(String[] cmd)
        throws NoSuchCommandPlatformException, PlatformException {
        ProcUtil cmdObj = new ProcUtil(cmd);
        int[] exitStatus = new int[1];
        String stdout = cmdObj.run(exitStatus);
        Log.finer("Util.runCmd(" + stringJoin(cmd, " ") + ").exitStatus: " + exitStatus[0]);
        if (stdout == null) {
            throw new NoSuchCommandPlatformException(cmd[0]);
        }
        if (exitStatus[0] != 0) {
            throw new PlatformException(MessageKey.PLATFORM_COMMAND_FAILED,
                new Object[] { stringJoin(cmd, " "), cmdObj.getStderr() + stdout },
                exitStatus[0]);
        }
        return stdout;
    }
}
