/*
 * Checks workload scripts on this host: the shared user script directory and each script file must
 * pass owner, permission, location and existence tests, and each failure becomes localized message
 * text. The constructor records whether any workload has a script, and every public validator
 * returns an empty list at once when none does. validateScriptDirs checks the directory,
 * validateScriptFileErr collects errors for each script, and validateScriptFileWarn collects
 * warnings only for missing files. Each val helper returns null on success or one message that
 * includes the host name.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.Script;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.platform.PlatformOsInf;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ValidateScriptUtil
{
    /**
     * Workloads to scan; may be null, in which case needValidation stays false and the loops in
     * the public validators are never reached.
     */
    private Workload wklds[];
    private PlatformOsInf os;
    /**
     * Set only in the constructor, and true when at least one workload reports a script. It guards
     * every later use of wklds, so the public methods never index a null array.
     */
    private boolean needValidation = false;
    /**
     * Octal mode passed to the platform permission test: read, write and execute for the owner,
     * and read and execute for group and others.
     */
    public static final long SCRIPT_PERMS = 0755;
    private String hostname;

    public ValidateScriptUtil(Workload[] wklds)
    {
        this.wklds = wklds;
        this.os = Platform.os();

        // Captured once so every message names the host the checks ran on.
        hostname = Log.getHostname();

        // The null test comes first so a null array yields no validation instead of an exception.
        for (int i = 0; (wklds != null) && (i < wklds.length); i++)
        {
            if (wklds[i].hasScript())
            {
                needValidation = true;
            }
        }
    }

    /**
     * Accepts the path if the platform reports it owned by either the root or the bin account,
     * trying root first and stopping at the first match. Returns an owner message if neither
     * matches, an owner-error message with the platform text if a lookup fails, and null
     * otherwise.
     */
    protected String valScriptOwner(String scriptPath)
    {
        long gwlmOwners[] = new long[2];
        boolean validOwner = false;
        try
        {
            // Both user ids are resolved before any ownership test, so failing to look up either
            // account ends in the error message even when the path is owned by root.
            gwlmOwners[0] = os.getUid("root");
            gwlmOwners[1] = os.getUid("bin");
            for (int i = 0; i < gwlmOwners.length; i++)
            {
                if ( os.hasValidGwlmOwner(scriptPath, gwlmOwners[i]) == true)
                {
                    validOwner = true;
                    break;
                }
            }
            if ( validOwner == false)
            {
                return Utils.getMessageText(MessageKey.VALIDATE_SCRIPT_OWNER,
                        new Object[] { scriptPath, hostname});
            }
        }
        catch (PlatformException e)
        {
            return Utils.getMessageText(MessageKey.VALIDATE_SCRIPT_OWNER_ERR,
                    new Object[] { scriptPath, hostname, e.getMessage()});
        }

        return null;
    }

    /**
     * Delegates the mode test to the platform with SCRIPT_PERMS. Returns null when acceptable, a
     * permission message when not, or a permission-error message carrying the platform exception
     * text.
     */
    protected String valScriptPerm(String scriptPath)
    {

        try
        {
            if (os.hasValidGwlmPerm(scriptPath, SCRIPT_PERMS) == true)
            {
                return null;
            }
            else
                return Utils.getMessageText(MessageKey.VALIDATE_SCRIPT_PERM,
                        new Object[] { scriptPath, hostname});
        }
        catch (PlatformException e)
        {
            return Utils.getMessageText(MessageKey.VALIDATE_SCRIPT_PERM_ERR,
                    new Object[] { scriptPath, hostname, e.getMessage()});
        }

    }

    /**
     * Accepts the file when its canonical path, with . and .. resolved, starts with the configured
     * path string; otherwise the message reports where the file actually resolves. The comparison
     * is a plain string prefix test, so a path configured without a trailing separator also
     * matches sibling directories that share its prefix.
     */
    protected String valCorrectScriptDir(File scriptFile, String path,
    									  String script, String wkld)
    {
    	
        try
        {
            if (scriptFile.getCanonicalPath().startsWith(path) == true)
            {
            	return null;
            }
            else
            {
            	return Utils.getMessageText( MessageKey.VALIDATE_SCRIPT_PATH,
            			new Object[] { script, wkld, hostname, scriptFile.getCanonicalPath()}); 
            }
        }
        catch (IOException ioe)
        {
                return Utils.getMessageText( MessageKey.VALIDATE_SCRIPT_PATH_ERR,
                		    new Object[] { script, hostname, wkld, ioe.toString()}); 
           
        }
    }

    /**
     * Returns a not-found message for a missing file, naming it by canonical path when that can be
     * computed, and null when the file exists.
     */
    protected String valScriptExist(File scriptFile, String wkld)
    {
        if (!scriptFile.exists())
        {
            String script;
            try
            {
                script = scriptFile.getCanonicalPath();
            }
            catch (java.io.IOException ioe)
            {
                // A failing canonical lookup must not suppress the warning, so a placeholder name
                // is used instead.
                script = "unknown";
            }
            return Utils.getMessageText(MessageKey.VALIDATE_SCRIPT_EXISTS,
                    new Object[] { script, wkld, hostname});
            
        }
        return null;
    }

    /**
     * Checks only the directory given by Utils.getUserScript. If it does not exist, returns just
     * that one message, since permission and owner tests would be meaningless; otherwise returns
     * up to two messages, permission first, then owner.
     */
    public List validateScriptDirs()
    {
        // return the error messages.
        ArrayList errMsgs = new ArrayList(1);
        String msg = null;
        
        if ( needValidation == false)
        	return errMsgs;
        
        // Get the gwlm script directory path
        String userScriptDir = Utils.getUserScript();

        File userScriptDFile = new File(userScriptDir);

        // Check whether the script dir exists
        if ( userScriptDFile.exists() == false)
        {
            errMsgs.add(Utils.getMessageText( MessageKey.VALIDATE_USER_SCRIPT_DIR_EXISTS,
                    new Object[] { userScriptDir, hostname} ) );
            return errMsgs;
        }
        
        // Check the permission of the script directory
	    msg = valScriptPerm( userScriptDir);
	    if ( msg != null)
	    {
	        errMsgs.add( msg);     
	    }
	    
	    // Check the script directory owner
	    msg = valScriptOwner( userScriptDir);
	    if ( msg != null)
	    {
	        errMsgs.add( msg);     
	    }

        return errMsgs;
    }
    
    /**
     * For each script of each workload, builds the file by joining the path string directly to the
     * script name, so the path must already end with a separator: /opt/s/ plus run.sh gives
     * /opt/s/run.sh. Location is checked for every script, but owner and permission only for files
     * that exist, because missing files are reported by validateScriptFileWarn. One script can add
     * up to three messages.
     */
    public List validateScriptFileErr()
    {
        ArrayList errMsgs = new ArrayList();

        Script scripts[] = null;
        
        if ( needValidation == false)
        	return errMsgs;

        // Get all the workload scripts and check whether the file exists and
        // it is correct. 
        for (int i = 0; i < wklds.length; i++)
        {
            scripts = wklds[i].getScripts();
            if (scripts != null)
            {
                for (int j = 0; j < scripts.length; j++)
                {
                    File scriptFile = new File(scripts[j]
                            .getPath()
                            + scripts[j].getScript());
                    String valMsg = null;

                    //
                    // Check whether the file is in the right directory tree
                    //
                    valMsg = valCorrectScriptDir(scriptFile, 
                    				scripts[j].getPath(),
                    				scripts[j].getScript(),
                    				wklds[i].getName() );
                    
                    if ( valMsg != null)
                    {
                        errMsgs.add(valMsg);
                    }

                    // Check the permissions and ownerships of the scripts only when it
                    // exists
                    if (scriptFile.exists() == true)
                    {
                        // Owner and permission checks take the concatenated string rather than the
                        // File, so both see the path as configured, not its canonical form.
                        valMsg = valScriptOwner(scripts[j]
                                .getPath()
                                + scripts[j].getScript());
                        if ( valMsg != null)
                        {
                            errMsgs.add(valMsg);
                        }                            
                        valMsg = valScriptPerm(scripts[j]
                                .getPath()
                                + scripts[j].getScript());
                        if (  valMsg != null)
                        {
                            errMsgs.add(valMsg);
                        }
                    }
                }
            }
        }
        return errMsgs;
    }

    /**
     * Walks the same workloads and scripts as validateScriptFileErr but reports only missing
     * files, at most one message per script.
     */
    public List validateScriptFileWarn()
    {
        ArrayList warnMsgs = new ArrayList();
        Script scripts[] = null;

        if ( needValidation == false)
        	return warnMsgs;

        // Get all the workload scripts and check whether the file exists and
        // it is correct. 
        for (int i = 0; i < wklds.length; i++)
        {
            scripts = wklds[i].getScripts();
            if (scripts != null)
            {
                for (int j = 0; j < scripts.length; j++)
                {
                    File scriptFile = new File(scripts[j]
                            .getPath()
                            + scripts[j].getScript());
                    String valMsg = null;

                    //
                    // Check whether the file exists, only look for its
                    // existence since
                    // the other validation has already been done.
                    //
                    valMsg = valScriptExist(scriptFile, wklds[i].getName());
                    if (valMsg != null )
                    {
                        warnMsgs.add( valMsg);
                    }
                }
            }
        }
        return warnMsgs;
    }

}
