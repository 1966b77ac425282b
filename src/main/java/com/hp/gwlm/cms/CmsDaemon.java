package com.hp.gwlm.cms;

import com.hp.gwlm.events.EventDispatcher;
import com.hp.gwlm.events.EventHandler;
import com.hp.gwlm.events.EventHandlerMgr;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.storage.ConfigManager;
import com.hp.gwlm.storage.DataManager;
import com.hp.gwlm.storage.HistoryManager;
import com.hp.gwlm.storage.StatisticsManager;
import com.hp.gwlm.util.Log;

import java.net.InetAddress;
import java.rmi.Remote;
import java.util.logging.Level;

/**
 * CmsDaemon is the start of the GWLM CMS daemon (gwlmcmsd). It creates the
 * CMS remote objects and binds them on the CMS port: the storage facade
 * under the configuration, history and statistics names, the deployed
 * configuration manager, the monitoring multiplexor and the event handler.
 * A shutdown hook unbinds them and shuts the storage down.
 */
public class CmsDaemon {

    private static final String[] NAMES = {
        ConfigManager.NAME, HistoryManager.NAME, StatisticsManager.NAME,
        DeployedConfigMgr.NAME, MonitoringMgr.NAME, EventHandlerMgr.NAME };

    private final DataManager data;

    /**
     * Create the CMS objects, bind them and register the shutdown hook.
     * @throws Exception if an object cannot be created or bound
     */
    public CmsDaemon() throws Exception {
        data = new DataManager();
        Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() { shutdown(); }
            });
        // the storage first: the other objects read the configuration
        // through the bound ConfigManager when they are created
        for (int i = 0; i < 3; i++) {
            Security.bind(NAMES[i], data, new CmsPort());
        }
        Remote[] objs = { new DeployedConfig(), new MonitoringMultiplexor(),
                          new EventHandler() };
        for (int i = 0; i < objs.length; i++) {
            Security.bind(NAMES[i + 3], objs[i], new CmsPort());
        }
        new EventDispatcher(InetAddress.getLocalHost().getHostName());
    }

    /**
     * Unbind the CMS names and shut the storage down; run from the
     * shutdown hook.
     */
    private void shutdown() {
        for (int i = 0; i < NAMES.length; i++) {
            try {
                Security.unbind(NAMES[i], new CmsPort());
            } catch (Throwable e) {
                Log.log(Level.FINE, e);
            }
        }
        try {
            data.shutdown();
        } catch (Throwable e) {
            Log.log(Level.FINE, e);
        }
    }

    /**
     * Run the CMS daemon.
     */
    public static void main(String[] args) {
        Log.setLogger(Log.LOG_CMSD);
        try {
            new CmsDaemon();
        } catch (Throwable e) {
            Log.log(Level.SEVERE, e);
            System.exit(1);
        }
    }
}
