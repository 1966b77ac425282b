package com.hp.gwlm.node;

import com.hp.gwlm.common.DeployResult;
import com.hp.gwlm.common.LicenseResult;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.NodeInfo;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.util.RemoteObserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Interface for all remote access into a Node Manager. This is the primary contract
 * between the GWLM clients and the GWLM platform independent implementation of the
 * node manager.
 *
 */
public interface NodeMgr extends Remote {

    //NodeManager name.
	public static final String SERVER_NAME = "GWLMNodeManager";
    
    /**
     * A constant that indicates version 3.0 update 1 of the agent.
     */
    public static final Version VERSION_03_00_01 =  new Version(3, 0, 1);

    /**
     * A constant that indicates version 3.0 of the agent.
     */
    public static final Version VERSION_03_00_00 =  new Version(3, 0, 0);

    /**
     * A constant that indicates version 2.5 of the agent.
     */
    public static final Version VERSION_02_05_00 =  new Version(2, 5, 0);
    
	/**
	 * A  constant that indicates version 2.0.1 of the node manager.
	 */
	public static final Version VERSION_02_00_01 =  new Version(2, 0, 1);

	/**
	 * A constant that indicates version 2.0.0 of the node manager.
	 */
	public static final Version VERSION_02_00_00 =  new Version(2, 0, 0);

	/**
	 * A constant that indicates version 1.1.1 of the node manager.  If the
	 * node manager is a 1.1.1 node manager, the versioning package will return an object
	 * that equals this.
	 */
	public static final Version VERSION_01_01_01 =  new Version(1, 1, 1);

	/**
	 * A constant representing the current version of the node manager.
	 */
	public static final Version CURRENT_VERSION =  new Version();




	/**
	 * Enforces a descriptor on the
	 * multiple workloads. If the descriptor states that there
	 * should be only one cluster manager and necessary cluster
	 * member, this method can be used to enforce that situation
     * by starting  a cluster manager and cluster members on the node.
     * Before doing this, it will first undeploy all other cluster managers and 
     * their cluster members that do not match the descriptor.
	 * @param d  resource domain descriptor containing the
	 *           particular combination of clusters
	 * @param  workloads containing compute CPU entitlements
	 * @return a result object indicating the results of the deployment
	 *         and the number of processes that have been moved.
	 */
	public DeployResult deploy(ResourceDomainDescriptor d, Workload[] workloads) 
	    throws NodeException, RemoteException, ValidationException ;

    
	/**
	 * Undeploy the current configuration of managers and cluster member on the Node Manager
	 * This means that any existing cluster managers that match the given 
	 * backup id will have all of its  cluster members undeployed.
	 * @param id the backup identifier
	 * @param complete indicates if this is a complete fallback 
	 */
	public void unDeploy(ResourceDomainDescriptor id, boolean complete) 
	    throws NodeException, RemoteException;
    
	/**
	 * This method is used to register an observer for the
	 * cluster manager that joins the node who is participating
	 * in the resource domain descriptor.
	 * @param o the observer
	 * @param id the RD Descriptor that identifies our RD
	 */
	public void addObserver(RemoteObserver o, ResourceDomainDescriptor id) 
	    throws NodeException, RemoteException;
    
	/**
	 * Delete a remote observer
	 */
	public void deleteObserver(RemoteObserver o, ResourceDomainDescriptor id) 
	    throws RemoteException, NodeException;


	/**
	 * This method discovers the current configuration of managers and cluster 
	 * member reachable through this Node Manager. If a node manager is not 
	 * reachable for some reason, it
	 * will not be represented in the tree.
	 */
	public MultiwayTree discover() throws RemoteException, NodeException;

	/**
	 * Method to add a new cluster member.  The descriptor that was
	 * passed to deploy is also passed here.  If no
	 * Cluster Manager exists on this node with the supplied BackupID,
	 * a cluster manager is automatically started.  The use of this method
	 * is intended to provide an additional cluster member "after the fact"
	 * and such a cluster manager that was automatically started will not be
	 * cleared or undeployed with cluster manager.
	 * @param id  Resource domain descriptor that identifies the resource domain
	 * @param clusterMembers the cluster members that need to be dynamically added
	 * @param  autoStart true if you want the cluster manager 
	 *                   to automatically start a cluster member
	 * @param hostName  the name of the host we use
	 */
	public ClusterMemberOps newClusterMember(ResourceDomainDescriptor id, 
		Workload[] clusterMembers, boolean autoStart, String hostName) 
		throws RemoteException, NodeException, ValidationException;




	/**
	 * Clear a Cluster Manager and set the local config to that of the local node.
	 * @param id the resource domain descriptor that describes the resource domain
	 */
	public void clearClusterMember(ResourceDomainDescriptor id) 
	    throws RemoteException, NodeException ;
	
	/**
	 * Push the event configuration file for the node to the node manager.
	 * @param eventConfig the properties for the event config
	 */
	public void pushEventConfig(Properties eventConfig) throws RemoteException;
	
	/**
	 *This method is intended to return a ClusterMemberOps instance so that the client
	 * can run operations on the local cluster member. The client must supply
	 * a quasi-unique ID (for instance, backup CM id, backup CM name plus node-name, 
	 * IP, more?) in order to identify the reference of the CM that the user is refering to
	 * @param id the id of the resounce domain 
	 */
	public ClusterMemberOps getClusterMember(ResourceDomainDescriptor id) 
	    throws RemoteException, NodeException;

    void flushLocalDataCache() throws RemoteException, NodeException;

    void moveProcessesToWorkload(ArrayList pids, String targetWorkload,
			boolean AllowGlobalPrivMove) throws RemoteException, NodeException;

	void pushLocalCache(Properties data) throws RemoteException, NodeException;

	LicenseResult checkLicense()
    	throws NodeException, RemoteException ;

    /**
     * Gets the version of the Node Manager (and agent).
     * @return the version
     * @throws RemoteException
     */
    Version getVersion() throws RemoteException;

	void setLoggingLevel(String level) throws RemoteException;
    
	/**
	 * Method to obtain information about the node the nodemgr is running on.
	 * @return the node info data structure
	 * @throws RemoteException
	 */
	public NodeInfo getNodeInfo() throws RemoteException;

    /**
     * Gets the current state of the node manager.
     * @return the node manager state
     * @throws RemoteException
     */
    public NodeMgrState getNodeMgrState() throws RemoteException;


}
