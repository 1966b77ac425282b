package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.NoSuchCommandPlatformException;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Npar queries based on the "parstatus" command. The command path can be
 * supplied, which allows testing with a substitute command.
 */
class PlatformNparHelper {
    protected String cachedNparId = null;
    protected String cachedNparName = null;

    private final String parstatusPath;

    PlatformNparHelper() {
        parstatusPath = "/usr/sbin/parstatus";

    }

    PlatformNparHelper(String path) {
        parstatusPath = path;
    }
    
    boolean isSupported() {
        String[] cmd = { parstatusPath, "-s" };
        boolean supported = true;
        try {
            Util.runCmd(cmd);
        } catch (PlatformException e) {
            supported = false;
        }
        return supported;
    }

    String getMyNparId() throws PlatformException {
        if (cachedNparId == null) {
            cachedNparId = getNparId();
        }
        return cachedNparId;
    }

    private String getNparId() throws PlatformException {
        // parstatus -w returns the local partition id
        // Sample output:
        // [host]# parstatus -w
        // The local partition number is 1
        String[] cmd = { parstatusPath, "-w" };
        String stdout = Util.runCmd(cmd);
        String regexp = "^The local partition number is (\\d+)";
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(stdout);
        if (m.find()) {
            String parnumber = m.group(1);
            return parnumber;
        }
        throw new PlatformException(MessageKey.PARSTATUS_PARSE_OUTPUT, new Object[] { "local partition number: "
                + stdout });
    }

    String getMyNparName() throws PlatformException {
        if (cachedNparName == null) {
            cachedNparName = getNparName();
        }
        return cachedNparName;
    }

    // Returns the npar name: the seventh colon-separated field of the
    // machine-readable (-M) parstatus output.
    private String getNparName() throws PlatformException {
        String parnumber = getMyNparId();
        String[] cmd = { parstatusPath, "-M", "-p", parnumber };
        String stdout = parstatusFastPath(cmd);
        String regexp = "^.*:.*:.*:.*:.*:.*:(.*)$";
        Pattern p = Pattern.compile(regexp, Pattern.MULTILINE);
        Matcher m = p.matcher(stdout);
        if (m.find()) {
            String parname = m.group(1).trim();
            return parname;
        }
        throw new PlatformException(MessageKey.PARSTATUS_PARSE_OUTPUT, new Object[] { "npar name" });
    }

    private String parstatusFastPath(String[] cmd) throws PlatformException {
        /* attempt with -z */
        String[] zcmd = new String[cmd.length + 1];
        int i;
        for (i = 0; i < cmd.length; ++i) {
            zcmd[i] = cmd[i];
        }
        zcmd[i] = "-z";
        try {
            return Util.runCmd(zcmd);
        } catch (NoSuchCommandPlatformException e) {
            Log.fine(e);
        } catch (PlatformException e) {
            // ignore any other error
        }
        /* on failure, use simple fall back */
        return Util.runCmd(cmd);
    }

}
