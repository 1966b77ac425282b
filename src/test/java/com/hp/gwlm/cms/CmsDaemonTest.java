package com.hp.gwlm.cms;

import java.net.InetAddress;
import java.rmi.Remote;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.events.EventHandlerMgr;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.storage.ConfigManager;
import com.hp.gwlm.storage.HistoryManager;
import com.hp.gwlm.storage.StatisticsManager;

/**
 * The CMS started in the test JVM, reached as the CLI, the agents and the
 * event senders reach it: its six objects through Security on the CMS port.
 */
public class CmsDaemonTest extends TestCase {

    protected void setUp() throws Exception {
        // Starts the CMS only once; later test methods reuse it.
        TestEnv.startCms();
    }

    public void testAllSixObjectsAreBound() throws Exception {
        String[] names = { ConfigManager.NAME, HistoryManager.NAME, StatisticsManager.NAME,
            DeployedConfigMgr.NAME, MonitoringMgr.NAME, EventHandlerMgr.NAME };
        Class[] types = { ConfigManager.class, HistoryManager.class, StatisticsManager.class,
            DeployedConfigMgr.class, MonitoringMgr.class, EventHandlerMgr.class };
        Remote[] objs = new Remote[names.length];
        for (int i = 0; i < names.length; i++) {
            // Looked up on this host's name, where the CMS runs in the test JVM.
            objs[i] = Security.lookup(TestEnv.host(), names[i], new CmsPort());
            assertTrue(names[i], types[i].isInstance(objs[i]));
        }
        // one storage object serves the three storage names
        assertEquals(objs[0], objs[1]);
        assertEquals(objs[0], objs[2]);
        assertTrue(((StatisticsManager) objs[2]).getCacheStatistics().length > 0);
        // the lock an agent takes on the configuration to record its SRD
        DeployedConfigMgr dcm = (DeployedConfigMgr) objs[3];
        // A positive session id stands for a lock that was taken.
        long sid = dcm.acquireLock(InetAddress.getLocalHost());
        assertTrue(sid > 0);
        try {
            // sid + 1 is never the id of the held lock.
            dcm.releaseLock(sid + 1);
            fail("released with a wrong session id");
        } catch (IllegalArgumentException e) {
            // the caller does not learn the id of the lock's holder
            assertEquals(-1, e.getMessage().indexOf(String.valueOf(sid)));
        }
        // Released so the lock is free for later tests in this JVM.
        dcm.releaseLock(sid);
    }
}
