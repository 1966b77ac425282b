package com.hp.gwlm.cms;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.GwlmOnOffProperty;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.MultiwayTreeVisitor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodeMgrs;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;

import java.net.InetAddress;
import java.rmi.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Front end to discovery services for configuration mgr
 */
public class Discovery {
    /*
     * Implementation note:
     * Discovery may be invoked on multiple nodes in parallel.
     */
    private MultiwayTree coalescedTree = new MultiwayTree( DUMMY_ROOT );
    
    private static final String DUMMY_ROOT = "Dummy root";
    
    /**
     * Default number of threads to use when doing discovery on multiple nodes
     */
    private static final int DEFAULT_THREADS = 3;
    
    /** 
     * Property name for whether discovery operations will be done in parallel.
     * Possible values are true and false.
     */
    final static String PARALLEL_DISCOVERY_PROP_NAME =
            "com.hp.gwlm.cms.discovery.parallel";
    
    /**
     * The parallel on/off property which defaults to on.
     */
    private static ParallelDiscoveryProperty parallelProp =
            new ParallelDiscoveryProperty();
            
    /**
     * Returns the number of concurrent discovery threads.
     * @return the number of concurrent discovery threads, where 1 really means serial.
     * (This is never zero.)
     */
    static int getParallelism() {
        return parallelProp.getValue() ? DEFAULT_THREADS : 1;
    }
    
    /**
     * Ensure the fully qualified domain name of the host of each
     * container in tree matches the fully qualified domain name of
     * inet address. The "fully qualified" domain name is the name as
     * returned by
     *   inet.getCanonicalHostName()
     * Note that InetAddress.getHostName() might return only a short name.
     * @param tree 
     * @param inet InetAddress
     * @throws GwlmException if tree does not follow this rule
     */
    static void validateContainerFQDN( MultiwayTree tree, InetAddress inet )
    throws GwlmException {
        if ( !inet.isLoopbackAddress() ) {
            // Loopback addresses are not validated.
            FqdnVisitor visitor = new FqdnVisitor( inet );
            tree.traverseBreadthFirst( visitor );
            if ( visitor.getException() != null )
                throw visitor.getException();
        }
    }
    
    /**
     * Tree Visitor for container fully qualified host name.
     */
    private static class FqdnVisitor extends MultiwayTreeVisitor {
        private String fqdn;
        private String ip;
        private GwlmException ex;
        
        FqdnVisitor( InetAddress inet ) {
            // The fqdn is the lower-cased form returned by inet.getCanonicalHostName().
            fqdn = inet.getCanonicalHostName().toLowerCase();
            ip = inet.getHostAddress();
        }
        
        public boolean accept( MultiwayTree node ) {
            if ( node.getUserObject() != null
                    && node.getUserObject() instanceof ContainerDescriptor ) {
                ContainerDescriptor cd =
                        (ContainerDescriptor) node.getUserObject();
                if ( !fqdn.equalsIgnoreCase( cd.getHostName() ) ) {
                    ex = new GwlmException( MessageKey.DISCOVERY_MISMATCH,
                            new Object[] { ip, cd.getHostName(), fqdn } );
                    return false;
                }
            }
            return true;
        }
        
        GwlmException getException() {
            return ex;            
        }
    }
                
    /**
     * Looks up all the workloads corresponding to the containers
     * in tree, and links the containers to the workloads.
     *
     * @param tree The system configuration, without the workloads linked
     * to the container descriptors.
     */
    static void attachWorkloads( MultiwayTree tree )
    throws ConfigException {
        WorkloadVisitor visitor = new WorkloadVisitor();
        tree.traverseBreadthFirst( visitor );
    }
    
    private static class WorkloadVisitor extends MultiwayTreeVisitor {
        
        protected Workload[] allWklds;
        
        WorkloadVisitor() throws ConfigException {
            allWklds = ConfigMediator.listWklds();
        }
        
        public boolean accept( MultiwayTree node ) {
            if ( node.getUserObject() != null 
                    && node.getUserObject() instanceof ContainerDescriptor ) {
                ContainerDescriptor cd =
                        (ContainerDescriptor) node.getUserObject();
                
                ConfigMediator.link( cd, allWklds );
            }
            return true;
        }        
    }

    /**
     * Coalesce the subtrees of trees.
     * Children whose containers have the same native id and type
     * are merged into one subtree; the merge is then applied
     * recursively to the remaining children.
     *
     * @effects Modifies trees.
     */
    static void coalesceTrees( MultiwayTree trees ) {
        MultiwayTree[] sourceChildren = trees.getChildren();

        /*
         * Instead of adjusting the index each time we coalesce,
         * create an empty destination and add the source values after
         * combining with previous matches, and then swap source with
         * destination when done.
         */
        ArrayList destTrees = new ArrayList();
        for ( int i = 0; i < sourceChildren.length; i++ ) {
            MultiwayTree complexNode = sourceChildren[i];
            ContainerDescriptor cd =
                    (ContainerDescriptor) complexNode.getUserObject();
            MultiwayTree targetNode = findMatch( destTrees, cd );
            if ( targetNode == null ) {
                // No match yet; keep this subtree.
                destTrees.add( complexNode );
            } else {
                targetNode.addAllChildren( complexNode );
            }
        }
        trees.removeAllChildren();
        for ( Iterator iter = destTrees.iterator(); iter.hasNext(); ) {
            trees.add( (MultiwayTree) iter.next() );
        }
        
        sourceChildren = trees.getChildren();
        for ( int i = 0; i < sourceChildren.length; i++ ) {
            coalesceTrees( sourceChildren[i] );
        }
    }
    
    /**
     * Searches destTrees for a tree whose container has the same
     * native id and type as tcd. Returns the match, or null if
     * there is none.
     */
    private static MultiwayTree findMatch( ArrayList destTrees,
            ContainerDescriptor tcd ) {
        for ( Iterator i = destTrees.iterator(); i.hasNext(); ) {
            MultiwayTree tree = (MultiwayTree) i.next();
            ContainerDescriptor cd = (ContainerDescriptor) tree.getUserObject();
            if ( cd.getNativeId().equals( tcd.getNativeId() )
                    && cd.getType().equals( tcd.getType() ) ) {
                return tree;
            }
        }
        return null;
    }
    
    private static class NodeDiscovery implements Runnable {
        private NodeMgr nodeMgr;
        private MultiwayTree savedResult = null;
        private Exception savedException = null;

        NodeDiscovery( NodeMgr nodeMgr ) {
            this.nodeMgr = nodeMgr;
        }

        public synchronized void run() {
            try {
                savedResult = nodeMgr.discover();
            } catch ( Exception e ) {
                savedResult = null;
                savedException = e;
            }
        }
        
        synchronized MultiwayTree getResult() throws Exception {
            if ( savedResult == null )
                throw this.savedException;
            return savedResult;
        }

    }

    /**
     * Constructs system configuration containing the given hosts.
     */
    public Discovery( String[] hosts )
    throws UnknownHostException, NodeException, Exception {
        this( new NodeMgrs( hosts ) );
    }
    
    /**
     * Constructs system configuration from the given node managers.
     * @param mgrs
     * @throws UnknownHostException
     * @throws NodeException
     */
    Discovery( NodeMgrs mgrs )
    throws UnknownHostException, NodeException, Exception {
        NodeMgr[] nmarray = mgrs.getNodeMgrs();
        ArrayList ipAddrs = mgrs.getIPaddrs();
        
        // Do Discovery in parallel
        NodeDiscovery[] nodes = new NodeDiscovery[ nmarray.length ];
        for ( int i=0; i < nmarray.length; i++ )
            nodes[i] = new NodeDiscovery( nmarray[i] );
        
        ParallelDiscovery pd = new ParallelDiscovery( getParallelism(), nodes );
        pd.go();
        for ( int i=0; i < nmarray.length; i++ ) {
            MultiwayTree mt = nodes[i].getResult();
            validateContainerFQDN( mt, (InetAddress) ipAddrs.get(i) );
            attachWorkloads( mt );
            this.coalescedTree.add( mt );
        }
        
        coalesceTrees( coalescedTree );
    }
    

    /**
     * Get the coalesced system configuration.
     * <p>
     * All duplicate containers across NodeDescriptors 
     * have been coalesced.
     */
    public MultiwayTree[] get() {
        assert this.coalescedTree != null;
        return this.coalescedTree.getChildren();
    }
    
    /**
     * Runs the given runnables, each in its own thread, with at most
     * maxParallel threads active at a time.
     */
    private static class ParallelDiscovery {

        private Runnable[] runnables;
        private int maxParallel;
        private LinkedList activeThreads;
        private int nextRunnable;

        ParallelDiscovery( int maxParallel, Runnable[] runnables) {
            this.runnables = runnables;
            this.maxParallel = maxParallel;
            this.activeThreads = new LinkedList();
            nextRunnable = 0;
        }

        void go() {
            int i, nthreads;
            nthreads = Math.min( maxParallel, runnables.length );
            for ( i = 0; i < nthreads; i++ ) {
                Thread t = new Thread( runnables[nextRunnable++] );
                activeThreads.add( t );
                t.start();
            }
            while ( nextRunnable < runnables.length ) {
                for ( ListIterator activeIter = activeThreads.listIterator();
                activeIter.hasNext();
                ) {
                    Thread t = (Thread) activeIter.next();

                    try {
                        t.join( 200 );
                    } catch ( InterruptedException e ) {
                        ;
                    }

                    if ( !t.isAlive() ) {
                        activeIter.remove();

                        Thread nt = new Thread( runnables[nextRunnable++] );
                        activeIter.add( nt );
                        nt.start();
                        break;
                    }
                }
            }

            for ( ListIterator li = activeThreads.listIterator();
            li.hasNext();
            ) {
                Thread t = (Thread) li.next();
                for ( boolean done = false; !done; ) {
                    try {
                        t.join();
                        done = true;
                    } catch ( InterruptedException e ) {
                        ;
                    }
                }

                li.remove();
            }
        }
    }
    
    private static class ParallelDiscoveryProperty extends GwlmOnOffProperty {
        
        ParallelDiscoveryProperty() {
            super( "CMS",
                    PARALLEL_DISCOVERY_PROP_NAME, true );
        }        
    }
    
}
