package com.hp.gwlm.node;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.NodeInfo;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * Encapsulates a list of hosts which are preventing the node from being used in
 * the procrep window.  The list can be automatically or manually fixed.
 * 
 */
public class UnmanageableHosts implements Serializable {

	private static final long serialVersionUID = 2860084310869566079L;

	private HashMap hosts; // key: String (hostname)
						   // value: RepairInfo

	public UnmanageableHosts() {
		long serialVersionUID = 6475755660861350839L;
		hosts = new HashMap();
	}
	
	public void addHost( String host, GwlmException exception ) {
		hosts.put( host, new RepairInfo( host, exception ) );
	}
	
	public int getHostCount() {
		return hosts.size();
	}
	
	public Collection getRepairInfo() {
		return hosts.values();
	}

	/**
	 * Traverse the list of hosts, analyzing each for possible repair.
	 * 
	 * @return whether any recoverable errors were discovered.
	 */
	public boolean analyze()
	{
		NodeMgrs nms = null;
		NodeMgr[] mgr;
		Version minVer = NodeMgr.VERSION_02_05_00;
		boolean recoveryAvailable = false;
		
		for( Iterator iter = hosts.values().iterator();
			 iter.hasNext(); ) {
			
			RepairInfo ri = (RepairInfo)iter.next();
			
			// Attempt to determine the cause of the exception.
			// If the exception was an agent failure, it can be
			// restarted.  Otherwise try and retrieve node
			// information to find an rdd for forcing undeployment.
			if (ri.isAgentCommunicationsFailure()) { 
				ri.setRepairType( new RestartAgent() );
				recoveryAvailable = true;
			} else {
				// Try and retrieve basic node info for those hosts 
				// that are still running the agent at 2.5 or later 
				// version.
				try {
					nms = new NodeMgrs( new String[] { ri.getHostname() } );
					mgr = nms.getNodeMgrs();
					assert mgr.length == 1;
					ri.setMgr(mgr[0]);
					
					if (minVer.compareTo( nms.getVersion( mgr[0] ) ) > 0) {
						continue;
					}						
					ri.setNodeInfo( mgr[0].getNodeInfo() );
					
					if (ri.isForceUndeployAvailable()) {
						recoveryAvailable = true;
						ri.setRepairType( new ForceUndeploy() );
					}
				} catch (GwlmException e) {
					if (ri.getException() == null)
						// All initial errors should already 
						// have been recorded.
						ri.setException(e);
				} catch (Exception e) {
					// Do nothing for two reasons:
					// 1 - All initial ERROR errors should already 
					// have been recorded.
					// 2 - This is iterative analysis.  If we can't
					// prove that automatic recover isn't possible, it is 
					// assumed to be unexpected. 
				}
			}	
		}
		return recoveryAvailable;
	}
	
	public void repairAgent( String host ) throws NodeException, RemoteException {
		
		RepairInfo repair = (RepairInfo)hosts.get(host); 
		NodeInfo nodeInfo;
		NodeMgr mgr;
		
		if (repair == null) {
			assert repair != null: "No repair data found for host: " + host;
			return;  // don't wanna die...
		}
			
		if (repair.getRepairType() instanceof ForceUndeploy) {
			nodeInfo = repair.getNodeInfo();
			
			if (nodeInfo != null && nodeInfo.getRdd() != null) {					
				mgr = repair.getMgr();
				assert mgr != null;
				mgr.unDeploy( nodeInfo.getRdd(), false);
			}
		} else if (repair.getRepairType() instanceof RestartAgent) {
			// Need to add code here to automatically restart the agent
		} else
			assert false: "Unexpected repairType";
		
		hosts.remove(host);
	}

	public class RepairInfo implements Serializable {
		private static final long serialVersionUID = -572736294153822132L;
		private String hostname;
		private NodeInfo nodeInfo;
		private GwlmException exception;
		private NodeMgr mgr;
		private RepairType repairType;
		
		public String getHostname() {
			return hostname;
		}
		
		public NodeMgr getMgr() {
			return mgr;
		}

		public void setMgr( NodeMgr mgr ) {
			this.mgr = mgr;
		}

		public NodeInfo getNodeInfo() {
			return nodeInfo;
		}
		
		public void setNodeInfo( NodeInfo nodeInfo ) {
			this.nodeInfo = nodeInfo;
		}
		
		public GwlmException getException() {
			return exception;
		}
		
		public void setException( GwlmException exception ) {
			this.exception = exception;
		}
		
		public RepairInfo( String host, GwlmException exception ) {
			this.hostname = host;
			this.exception = exception;
		}
		
		public boolean isForceUndeployAvailable() {
			if( nodeInfo == null || nodeInfo.getRdd() == null )
				return false;
			else
				return true;
		}
		
		public RepairType getRepairType() {
			return repairType;
		}
		
		public void setRepairType( RepairType repairType ) {
			this.repairType = repairType;
		}
		
		public boolean isAgentCommunicationsFailure() {
			if( exception != null && ((exception instanceof AgentNotRunningException)) )
				return true;
			else
				return false;
		}

	}

	public abstract class RepairType implements Serializable {	
	}
	
	public class ForceUndeploy extends RepairType {
	}
	
	public class RestartAgent extends RepairType {
	}
}
