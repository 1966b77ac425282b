package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.events.EventDispatcher;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigLockException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.net.UnknownHostException;

/**
 * A collection of utility functions for command line functions.
 */
public class CliUtils {

    /**
     * Exit cli program and deliver any pending events.
     * @param key message key.
     * @param args arguments referenced by the key.
     */
    static void errExit( MessageKey key, Object args[] ) {
        if( key != null ) {
            System.err.println(Utils.getMessageText(key, args));
        }
        waitForEventDelivery();
        System.exit(1);
    }

    /**
     * Exit cli program and deliver any pending events.
     * Unlock the config repository if requested.
     * @param key message key.
     * @param args arguments referenced by the key.
     */
    static void errExit( MessageKey key, Object args[], long sid ) {
        if( sid > 0 ) {
            // discard any changes and unlock the repository
            discardConfig(sid);
        }
        errExit( key, args );
    }

    /**
     * Look up the canonical host name.
     * @param inStr host name or ip.
     * @returns canonical host name; exits if the host is unknown.
     */
    static String lookupHost(String inStr) {

        try {
            return Utils.getCanonicalHostName(inStr);
        } catch( UnknownHostException e ) {

            CliUtils.errExit(MessageKey.CLI_UNKNOWN_HOST, new Object[] {inStr});
            CliUtils.errExit(MessageKey.CLI_UNKNOWN_HOST, new Object[] {inStr});
            return null;
        }
    }


    /**
     * Wait for event dispatch thread to deliver all events it's
     * currently queued up.
     */
    static void waitForEventDelivery() {

        new EventDispatcher().waitForEventDelivery(1000);
    }
    
    static PolicyDescriptor getPD(String name) {
    	try {
    		PolicyDescriptor pd = ConfigMediator.getPD(name);
	    	return pd;
    	} catch (Exception e) {
    		//ignore
    	}
		return null;
    }

    static Workload getWL(String name){
    	try {
    		Workload wl = ConfigMediator.getWkld(name);
	    	return wl;
    	} catch (Exception e) {
    		//ignore
    	}
		return null;
    }

    static ResourceDomainDescriptor getRDD(String name){
    	try {
    		ResourceDomainDescriptor rdd = ConfigMediator.getRDD(name);
	    	return rdd;
    	} catch (Exception e) {
    		//ignore
    	}
		return null;
    }

    static Workload getWL(ContainerDescriptor cd){
	     long wkldID = cd.getWkldID();
	     assert wkldID >= 0;        
    	try {
    		Workload wl = ConfigMediator.getWkld(wkldID);
	    	return wl;
    	} catch (Exception e) {
    		//ignore
    	}
		return null;
    }
    
    static ResourceDomainDescriptor findRDD(Workload wl) {
        ResourceDomainDescriptor rddLst[];

        try {
            rddLst = ConfigMediator.listRDDs();
        } catch (ConfigException e) {
            String detail = UiUtils.getMessage(e);
            System.err.println(Utils.getMessageText(MessageKey.CLI_CFG_READ_ERR,
                    new Object[] {detail}));
            Log.warning(e);
            return null;
        }

        for (int i=0; i<rddLst.length; i++) {
            ResourceDomainDescriptor rdd = rddLst[i];
            if (rdd.isDeployed() && rdd.hasWorkload(wl)) {
                return rdd;
            }
        }
        return null;
    }
    
    /**
     * Lock config server.
     * @returns session id.
     */
    static long lockConfig(String msg) {
        long sid = -1;

        try {
            sid = ConfigMediator.createEditSession(msg);
        } catch (ConfigLockException e) {
            // user attempting to lock again in this thread,
            // or another user holds the lock.
            System.err.println(UiUtils.getMessage(e));

            CliUtils.errExit(MessageKey.CLI_REPO_BUSY, null, sid);
        } catch (Exception e) {
            // unanticipated exception
            CliUtils.errExit(MessageKey.CLI_LOCK_ERR,
                             new Object[] {UiUtils.getMessage(e)}, sid);
        }
        return sid;
    }

    /**
     * Unlock the config repository.  Save changes unless there are
     * problems.
     * @param sid config session id.
     * @returns warnings generated during save operation.
     */
    static String[] unlockConfig(long sid) {
        String[] warnings = null;

        try {
            warnings = ConfigMediator.removeEditSession(sid);
        } catch (NodeException e) {
            // validation errors or other node error occurred
            System.err.println(UiUtils.getMessage(e));
        } catch (Exception f) {
            // unanticipated exception
            System.err.println(Utils.getMessageText(MessageKey.CLI_UNLOCK_ERR, null));
            System.err.println(UiUtils.getMessage(f));
        }

        if (warnings == null) {
            warnings = new String[0];
        }
        return warnings;
    }

    /**
     * Abort a lock without saving any changes.
     * @param sid config session id.
     */
    static void discardConfig(long sid) {
        try {
            ConfigMediator.discardEditSession(sid);
        } catch (Exception f) {
            // unanticipated exception
            System.err.println(Utils.getMessageText(MessageKey.CLI_UNLOCK_ERR, null));
            System.err.println(UiUtils.getMessage(f));
        }
    }

    /**
     * Display config validation errors and warnings.
     * @param errors validation error messages.
     * @param warnings validation warning messages.
     */
    static void dumpValidationMessages(String[] errors, String[] warnings) {

        if (errors != null && errors.length > 0) {
            System.err.println(Utils.getMessageText(MessageKey.VALIDATION_ERRORS, null) + ":");
            for (int i=0; i<errors.length; i++) {
                System.err.println(" " + errors[i]);
            }
            System.err.println();
        }
        if (warnings != null && warnings.length > 0) {
            System.err.println(Utils.getMessageText(MessageKey.VALIDATION_WARNINGS, null) + ":");
            for (int i=0; i<warnings.length; i++) {
                System.err.println(" " + warnings[i]);
            }
            System.err.println();
        }
    }

    /**
     * Transform a command line shorthand container type into a container type.
     * @returns the container type, or null if the argument is not recognized.
     */
    static String argToContainerType(final String arg) {
        if (arg.equals("fss")) { return "fss"; }
        if (arg.equals("pset")) { return "pset"; }
        if (arg.equals("vpar")) { return "vpar"; }
        if (arg.equals("npar")) { return "npar"; }
        if (arg.equals("hpvm")) { return "hpvm"; }
        return null;
    }

}
