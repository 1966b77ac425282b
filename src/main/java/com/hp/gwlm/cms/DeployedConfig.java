/*
 * Serves one remote agent at a time a configuration edit session. acquireLock opens an edit
 * session through ConfigMediator, records the node and starts a WatchDog that releases the session
 * when the timeout runs out. Every later call must pass the same session id, which validateId
 * checks against the stored one. getDeployedRDD and getWorkloads read deployed resource domains.
 * updateDB copies container native ids reported by the node into the database within the session.
 * Release, by releaseLock or by the watchdog, ends the session and clears the shared state.
 */
package com.hp.gwlm.cms;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;
import com.hp.gwlm.util.WatchDog;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.logging.Level;

/** DeployedConfig advises a requesting agent of requested deployed resource domain
 * 
 */
public class DeployedConfig extends GwlmCmsRemoteObject implements
        DeployedConfigMgr {
    
    /**
     * Milliseconds an edit session may stay open before the watchdog releases it. It is static, so
     * it applies to every instance, and it is read when acquireLock runs.
     */
    private static long timeout = 120000; // 2 mins
    
    /**
     * A value of 0 means no session is held, and validateId rejects 0 outright.
     */
    private long sessionId;
    
    private InetAddress node;
    
    private WatchDog watchdog;
    
    /**
     * Set by updateDB after a save and reset by acquireLock; it tells doReleaseLock to remove the
     * session rather than discard it.
     */
    private boolean dbNeedsUpdate;
    
    public DeployedConfig() throws RemoteException {
        super();
    }
    
    static void setTimeoutForUnitTest( long t ) {
        timeout = t;
    }
    
    static long getTimeout() {
        return timeout;
    }

    public synchronized long acquireLock( InetAddress node )
    throws ConfigException {
        // If createEditSession throws, the ConfigException propagates before any field or watchdog
        // is changed.
        this.sessionId = ConfigMediator.createEditSession( Utils
                .getMessageText( MessageKey.SRD_CONFIG_LOCK_BY_AGENT,
                        new Object[] { node } ) );

        /* Make sure locks don't stay around forever.
         * Set up a WatchDog to release lock after timeout
         */
        watchdog = new WatchDog( new Runnable() {
            public void run() {
                doReleaseLock();
            }
        }, timeout );
        this.node = node;
        this.dbNeedsUpdate = false;
        return sessionId;
    }
    
    public synchronized ResourceDomainDescriptor getDeployedRDD( long sessionId,
            long rddId, InetAddress node ) {
        this.validateId( sessionId );
        try {
            ResourceDomainDescriptor rdd = ConfigMediator.getRDD( rddId );
            // The requested domain is preferred when it is deployed and one of its hosts resolves
            // to node; otherwise the first deployed domain in listRDDs order that contains node is
            // returned.
            if ( rdd != null && rdd.isDeployed() && containsAddress( rdd, node ) ) {
                return rdd;
            } else {
                // search for any other RDD on this node.
                ResourceDomainDescriptor[] rdds = ConfigMediator.listRDDs();
                for ( int i = 0; i < rdds.length; i++ ) {
                    if ( rdds[i].isDeployed() && containsAddress( rdds[i], node ) ) {
                        return rdds[i];                    
                    }
                }
                return null;
            }
        } catch ( Exception e ) {
            // Any failure is logged at FINE and reported as null, the same result as no deployed
            // domain.
            Log.log( Level.FINE, e );
            return null;
        }
    }


    public synchronized Workload[] getWorkloads( long sessionId,
            long resourceDomainId ) {
        validateId( sessionId );
        try {
            ResourceDomainDescriptor rdd = ConfigMediator.getRDD( resourceDomainId );
            assert rdd == null || rdd.isDeployed();
            return ConfigMediator.getWklds( rdd );
        } catch ( Exception e ) {
            Log.log( Level.FINE, e );
            // Failures yield an empty array rather than null.
            return new Workload[0];
        }
    }

    /**
     * Runs on the watchdog's thread or from releaseLock; synchronized so it cannot interleave with
     * other session calls. The finally block clears the session even if the mediator throws, and a
     * second call sees sessionId 0 and skips the mediator.
     */
    private synchronized void doReleaseLock() {
        try {
            if ( sessionId != 0 ) {
                if ( dbNeedsUpdate ) {
                    ConfigMediator.removeEditSession( sessionId );
                } else {
                    ConfigMediator.discardEditSession( sessionId );
                }
            }
        } catch ( Exception e ) {
            Log.log( Level.FINE, e );
        } finally {
            sessionId = 0;
            node = null;
        }
        if ( watchdog != null ) {
            watchdog.destruct();
            watchdog = null;
        }
    }

    public synchronized void releaseLock( long sessionId ) {
        validateId( sessionId );
        doReleaseLock();
    }
    
    /**
     * Containers are matched by ID in any order. Example: database {1:"a", 2:"b"}, node {2:"b",
     * 1:"x"}; container 1 gets native id "x" and the domain is saved. A node container with ID 3
     * instead of 2 throws a mismatch.
     */
    public void updateDB( long sessionId, ResourceDomainDescriptor rdd )
    throws ConfigException {
        validateId( sessionId );
        
        ResourceDomainDescriptor dbRdd = ConfigMediator.getRDD( rdd.getID() );
        if ( dbRdd == null || !dbRdd.isDeployed() ) {
            throw new ConfigException( MessageKey.SRD_AGENT_CMS_MISMATCH,
                    new Object[] { node } );
        }
        
        ContainerDescriptor[] dbCntrs = dbRdd.getContainerDescriptors();
        ContainerDescriptor[] cntrs = rdd.getContainerDescriptors();
        if ( cntrs.length != dbCntrs.length ) {
            // Container counts differ. Mismatch can't be resolved.
            throw new ConfigException( MessageKey.SRD_AGENT_CMS_MISMATCH,
                    new Object[] { node } );
        }
        
        boolean needsUpdate = false;
        // Check if each container in DB has matching container on node.
        for ( int idb = 0; idb < dbCntrs.length; idb++ ) {
            int inode;
            for ( inode = 0; inode < cntrs.length; inode++ ) {
                if ( cntrs[ inode ].getID() != dbCntrs[ idb ].getID() )
                    continue;
                // Compare Native Id only.
                String dbNative = dbCntrs[ idb ].getNativeId();
                String nodeNative = cntrs[ inode ].getNativeId();
                if ( !dbNative.equals( nodeNative ) ) {
                    needsUpdate = true;
                    dbCntrs[ idb ] = new ContainerDescriptor( dbCntrs[ idb ],
                            dbCntrs[ idb ].getID(), dbCntrs[ idb ].getName(),
                            nodeNative );
                }
                break;
            }
            // inode reaches cntrs.length only when the inner loop ended without a matching ID.
            if ( inode == cntrs.length ) {
                // no matching container in node. Mismatch can't be resolved
                throw new ConfigException( MessageKey.SRD_AGENT_CMS_MISMATCH,
                        new Object[] { node } );
            }
        }
        if ( needsUpdate ) {
            // The saved descriptor keeps the database copy's timestamp, with only the corrected
            // containers changed.
            rdd = new ResourceDomainDescriptor( dbRdd, dbCntrs, dbRdd
                    .getTimeStamp() );
            ConfigMediator.saveNoRedeploy( rdd, sessionId );
            dbNeedsUpdate = true;
        }
    }
    
    /**
     * Each host name is resolved and compared with node; a name that fails to resolve is logged
     * and skipped.
     */
    private boolean containsAddress( ResourceDomainDescriptor rdd, InetAddress node ) {
        String[] hosts = rdd.getAllHosts();
        for ( int i = 0; i < hosts.length; i++ ) {
            try {
                if ( InetAddress.getByName( hosts[ i ] ).equals( node ) ) {
                    return true;
                }
            } catch ( Exception e ) {
                Log.severe( new GwlmException( hosts[ i ], e ) );
            }
        }
        return false;
    }
    
    private void validateId( long sessionId ) {
        if ( sessionId == 0 || sessionId != this.sessionId ) {
            throw new IllegalArgumentException( "Invalid sessionId: "
                    + sessionId );
        }
    }
    
}
