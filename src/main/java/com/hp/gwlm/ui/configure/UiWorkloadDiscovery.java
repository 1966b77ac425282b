/*
 * Runs discovery over a set of hosts, checks the result, and turns the discovered containers of
 * one host into a UiWorkload. discover must run first: it stores the discovery tree in discoTree
 * and, when nested partitions are off, the allowed container types, and getUIWorkload,
 * isAvailableContainerType and isAllowedIcap later read that state. getUIWorkload builds a
 * CompartmentCollector over the stored tree. The collector keeps the manageable compartments of
 * the requested host, drops npar ones when a vpar is also present, and passes the fss ones through
 * UiUtils.hideFSS0. Failures surface as GwlmException carrying a message key and the hosts
 * involved.
 */
package com.hp.gwlm.ui.configure;

import com.hp.gwlm.cms.Discovery;
import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.ui.res.GuiMessageKey;
import com.hp.gwlm.util.BundleKey;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;

/**
 *  Discovery 
 *
 */
public class UiWorkloadDiscovery {

	/**
	 * Holds the root trees from the last discover call; it is reset to null at the start of each
	 * call and stays null if Discovery throws.
	 */
	private MultiwayTree[] discoTree = null;
	// Container types allowed for import when nested partitions are disabled
    private ArrayList allowedContainerTypes = null;

	public UiWorkloadDiscovery() {
	}

    /**
     * Canonicalizes and de-duplicates ncHosts, then appends allOtherHosts as given, and runs one
     * discovery over the combined array. Only the de-duplicated canonical ncHosts are returned;
     * allOtherHosts take part in discovery and error text but not in the result.
     */
    public Collection discover(Collection ncHosts, String[] allOtherHosts, String containerType, String containerParent) throws GwlmException{
        discoTree = null;
	    
        //fall back to the given hostname if canonicalization fails

        int i = 0;
        String[] tmpHosts = new String[ncHosts.size()];
        // Collects every canonical name followed by a space, duplicates included; it is used only
        // in error messages.
        String inStr = "";
        String host;

        for (Iterator iter=ncHosts.iterator(); iter.hasNext(); i++) {

        	host = (String) iter.next();

            try {
            	tmpHosts[i] = Utils.getCanonicalHostName(host);
            } catch (UnknownHostException ex) {
                tmpHosts[i] = new String(host);
            }

            inStr += tmpHosts[i] + " ";
        }
 
		Collection newHosts;
                //remove duplicates from the incoming list of hostnames
                ArrayList arrList = new ArrayList();
                for (i=0; i<tmpHosts.length; i++) {
                    if (!arrList.contains(tmpHosts[i])) {
                        arrList.add(tmpHosts[i]);
                    }
                }
                int newCount = arrList.size();
                // With 2 unique names and 3 other hosts the array has 5 slots. toArray fills slots
                // 0 to 1 and nulls slot 2, which the loop below then overwrites.
                String[] allHosts = new String[newCount + allOtherHosts.length];
                arrList.toArray(allHosts);

                for(i = 0; i < allOtherHosts.length; i++) {
                    allHosts[i + newCount] = allOtherHosts[i];
                }
                // The list itself is returned, so names that two inputs shared appear once.
                newHosts = arrList;

        try {
        	Discovery discovery = new Discovery(allHosts);
        	discoTree = discovery.get();

        } catch (com.hp.gwlm.common.GwlmException ex) {
            // A GwlmException passes through unchanged so its own message key survives; any other
            // failure is logged and wrapped with the host list.
            throw ex;
        } catch (Exception ex) {
        	Log.log(Level.WARNING, ex);
            throw new GwlmException(MessageKey.SRDEDIT_DISCO_ERR, new Object[]{UiUtils.getMessage(ex), inStr});
        }

	    
        // Rejects an empty result and one with none of the npar, vpar, hpvm, pset or fss types.
        if (discoTree == null || discoTree.length == 0 || !hasManagableContainers()) {
            throw new GwlmException(MessageKey.GUI_DISCO_ERR, new Object[]{inStr});
        }

        // More than one root means the hosts did not join into one tree; the error lists the host
        // name of each root's descriptor.
        if (discoTree.length > 1) {
            String incompatibleHosts = "";
            for (int j = 0; j < discoTree.length; j++) {
            	if (incompatibleHosts.length() != 0) {
            		incompatibleHosts += " ";
                }
            	ContainerDescriptor cd = (ContainerDescriptor) discoTree[j].getUserObject();
            	incompatibleHosts += cd.getHostName();
            }
            throw new GwlmException(MessageKey.VSE_EMPTY_MESSAGE, 
            	new Object[]{Utils.getGUIMessageText(GuiMessageKey.GUI_DISCO_INCOMPATIBLE, new Object[] {incompatibleHosts}, Locale.getDefault())});
        }


	//check for compatible hosts here
		    if(!UiUtils.isNestedPartitionsEnabled()) {
		        // Stored in the field so getUIWorkload can later skip compartments whose type is
		        // not in this list.
		        allowedContainerTypes = UiUtils.getManageableContainerTypes(allHosts, discoTree, containerType, containerParent);
		        if (allowedContainerTypes == null || allowedContainerTypes.size() == 0) {
		            // With no requested type, a single host gets the generic discovery error, and
		            // several hosts get the incompatible-hosts message listing all of them.
		            if (containerType == null) {
		                if (allHosts.length == 1) {
		                        throw new GwlmException(MessageKey.GUI_DISCO_ERR, new Object[]{inStr});
		                } else {
		                    String incompatibleHosts = "";
		                    for (int j = 0; j < allHosts.length; j++) {
		                        if (incompatibleHosts.length() != 0) {
		                            incompatibleHosts += " ";
		                        }
		                        incompatibleHosts += allHosts[j];
		                    }
		                    throw new GwlmException(MessageKey.VSE_EMPTY_MESSAGE, 
		                        new Object[]{Utils.getGUIMessageText(GuiMessageKey.GUI_DISCO_INCOMPATIBLE, new Object[] {incompatibleHosts}, Locale.getDefault())});
		                }
		            }
	            
		            // A type was requested but none qualified, so a single host gets an error
		            // naming that type.
		            if (allHosts.length == 1) {
		                throw new GwlmException(MessageKey.GUI_DISCO_TYPE_ERR, new Object[]{containerType, inStr});
		            } else {
		                String incompatibleHosts = "";
		                for (int j = 0; j < allHosts.length; j++) {
		                    if (incompatibleHosts.length() != 0) {
		                        incompatibleHosts += " ";
		                    }
		                    incompatibleHosts += allHosts[j];
		                }
		                throw new GwlmException(MessageKey.VSE_EMPTY_MESSAGE, 
		                    new Object[]{Utils.getGUIMessageText(GuiMessageKey.GUI_DISCO_INCOMPATIBLE, new Object[] {incompatibleHosts}, Locale.getDefault())});
		            }
		        }
            }

        
        return newHosts;
    }    
    
    // Collect the manageable compartments of a host into an ArrayList
    public static class CompartmentCollector implements UiUtils.CdTreeVisitor {
        /**
         * Only descriptors whose host name equals this string exactly, by case-sensitive equals,
         * are collected.
         */
        private String host;
        /**
         * If several collected compartments are managed, the last one visited is kept.
         */
        private ContainerDescriptor managedCd;
        private ContainerDescriptor defaultContainer;
        private ArrayList compartments;
        /**
         * Set for any descriptor that fails the compartment test and has a whole-OS, hpvmhost or
         * os type; the last such descriptor visited is kept.
         */
        private ContainerDescriptor unmanageableWholeOS;
        /**
         * Sizes the array in fixDefaultFssContainer. npar deletion never removes fss entries, so
         * the count still matches the list.
         */
        private int fssCompartmentCount;
        private boolean foundNpar = false;
        private boolean foundVpar = false;
        
        /**
         * The whole tree is walked here, so the getters are complete as soon as construction
         * returns.
         */
        public CompartmentCollector( String host, MultiwayTree[] discoTree) {
            this.host = host;
            compartments = new ArrayList();
            UiUtils.visitCdTree(discoTree, this);

            // If both npar and vpar were found on this host, delete the npar and keep the vpar.
            if (foundNpar && foundVpar) {
                deleteCompartments("npar");
            }
            
            // Hide the default fss container among the fss compartments
            if(fssCompartmentCount > 0) {
		        fixDefaultFssContainer();
            }
        }

        /**
         * Pulls the fss compartments out in their visit order, lets hideFSS0 process them, and
         * appends the result after all other compartments. So fss entries always end up last in
         * the list.
         */
        private void fixDefaultFssContainer() {
            int fssIndex = 0;
            ContainerDescriptor[] fsscds = new ContainerDescriptor[fssCompartmentCount];
            ContainerDescriptor cd;

            for (Iterator iter=compartments.iterator(); iter.hasNext();) {
            	cd = (ContainerDescriptor) iter.next();

            	if ("fss".equals(cd.getType())) {
                    fsscds[fssIndex++] = cd;
                    iter.remove();
                }
            }
            // The one-element outer array lets hideFSS0 replace the inner array; the possibly new
            // array is read back below.
            ContainerDescriptor [][] cds = new ContainerDescriptor[1][];
            cds[0] = fsscds;
            UiUtils.hideFSS0(cds);
                    
            fsscds = cds[0];
            for (int i = 0; i < fsscds.length; i++) {
                compartments.add(fsscds[i]);
            }    
        }

		/**
		 * Removes matches through the iterator so the list can shrink while it is being walked.
		 */
		private void deleteCompartments(String cdType) {
            ContainerDescriptor compartment;
            for (Iterator iter=compartments.iterator(); iter.hasNext();) {
            	compartment = (ContainerDescriptor) iter.next();

            	if (cdType.equals(compartment.getType())) {
                    iter.remove();
                }
            }
        }

        public boolean visitCD(ContainerDescriptor cd) {
            // npar counts only when iCAP is supported, as isManagableContainer requires.
            if (host.equals(cd.getHostName()) && isManagableContainer(cd.getType(), cd.isIcapSupported())) {
                compartments.add(cd);
                if(defaultContainer == null) {
                	defaultContainer = cd;
                }
                if (cd.isManaged()) {
                    managedCd = cd;
                }
                // count fss compartments
                if ("fss".equals(cd.getType())) {
                    fssCompartmentCount++;
                }
                if ("npar".equals(cd.getType())) {
                    foundNpar = true;
                }
                if ("vpar".equals(cd.getType())) {
                    foundVpar = true;
                }
            } else if (ContainerTypes.isWholeOS(cd.getType()) || "hpvmhost".equals(cd.getType()) ||
                    "os".equals(cd.getType())) {
                unmanageableWholeOS = cd;
            }
            // Returns false for every node.
            return false;
        }
        
        public ArrayList getCompartments() {
            return compartments;
        }
        
        public ContainerDescriptor getUnmanagedWholeOs() {
            return unmanageableWholeOS;
        }

        public ContainerDescriptor getManagedCd() {
            return managedCd;
        }

        
		/**
		 * Adds each workload that ConfigMediator holds for the given host, which may differ from
		 * the collector's own host, as a potential workload.
		 */
		public void addPotentialWorkloads(String host, UiWorkload primaryUiWorkload) throws ConfigException {

			Workload[] wklds = ConfigMediator.getWklds(host);
			for (int i = 0; i < wklds.length; i++) {
				primaryUiWorkload.addPotentialWorkload(wklds[i]);
			}

		}       
    }
    
    
    
    
    /**
     * Needs a prior discover call for discoTree. It fails when the host has no manageable
     * compartment, and, unless updating, when one is already managed; that error names it as "type
     * (name)".
     */
    public UiWorkload getUIWorkload(String host, boolean updating) throws GwlmException {
        CompartmentCollector cds = new CompartmentCollector(host, discoTree);
        if (cds.getCompartments().size() == 0) {
            throw new GwlmException(MessageKey.SRDEDIT_FOUND_NOTHING, new Object[]{host});
        }

        if (!updating && cds.getManagedCd() != null) {
            throw new CompartmentManagedException(MessageKey.SRDEDIT_ALREADY_MANAGED,
                    new Object[]{cds.getManagedCd().getType() + " (" + cds.getManagedCd().getName() + ")", host});
        }
        

        // Starts from a default workload; each compartment then enables its type on it.
        UiWorkload primaryUiWorkload = new UiWorkload(null, null);
        primaryUiWorkload.setDefault();

        cds.addPotentialWorkloads(host, primaryUiWorkload);

        // With nested partitions on, every collected compartment is enabled.
        if(UiUtils.isNestedPartitionsEnabled()) {
	        for (Iterator i = cds.getCompartments().iterator(); i.hasNext(); ) {
	            ContainerDescriptor cd = (ContainerDescriptor)i.next();
	            primaryUiWorkload.enableType(cd);
	        }
        } else {
	        for (Iterator i = cds.getCompartments().iterator(); i.hasNext(); ) {
	            ContainerDescriptor cd = (ContainerDescriptor)i.next();
	            // Without nested partitions support, import only
	            // the container types allowed by discovery
	
	            if (allowedContainerTypes != null && !allowedContainerTypes.contains(cd.getType())) {
	        	continue;
	            }

                    Log.finer("  Importing potential cd: "+cd.getName()+" t: "+cd.getType());

	            primaryUiWorkload.enableType(cd);
	
	        }
        }

        // May be null if no such descriptor was visited.
        primaryUiWorkload.setUnmanageableWholeOsCD(cds.getUnmanagedWholeOs());

        return primaryUiWorkload; 
    }
    
    public MultiwayTree[] getDiscoTree() {
        return discoTree;
    }

	/**
	 * Exact, case-sensitive matching: for example, "fss" returns true while "FSS" returns false,
	 * and "npar" returns true only when isIcapAvail is true.
	 */
	public static boolean isManagableContainer(String cdType, boolean isIcapAvail) {
	    if(cdType.equals("npar") && isIcapAvail) {
	        return true;
	    } else if(cdType.equals("vpar")) {
	        return true;
	    } else if(cdType.equals("pset")) {
	        return true;
	    } else if(cdType.equals("fss")) {
	    	return true;
	    } else if(cdType.equals("hpvm")) {
	        return true;
	    }
 	    return false;
	}

	 public boolean isAvailableContainerType(String type) {
		 return UiUtils.isAvailableContainerType(discoTree, type);
	 }
	
	 public boolean isAllowedIcap() {
		 return UiUtils.isAllowedIcap(discoTree);
	 }
	
	 /**
	  * Checks the same five types as isManagableContainer, but npar passes here without the iCAP
	  * condition.
	  */
	 private boolean hasManagableContainers() {
		 if (isAvailableContainerType("npar")) {
			 return true;
		 }
		 if (isAvailableContainerType("vpar")) {
			 return true;
		 }
		 if (isAvailableContainerType("hpvm")) {
			 return true;
		 }
		 if (isAvailableContainerType("pset")) {
			 return true;
		 }
		 if (isAvailableContainerType("fss")) {
			 return true;
		 }
		 return false;
	 }


	/**
	 * A distinct subclass so callers can tell an already-managed compartment apart from other
	 * discovery failures. As an inner class, it is created with an enclosing UiWorkloadDiscovery.
	 */
	public class CompartmentManagedException extends GwlmException {
		
		public CompartmentManagedException(BundleKey key, Object[] args) {
			super(key, args);
		}

	}

	/**
	 * Looked up once from ContainerTypes when the class loads.
	 */
	private static final BasicResource GRANULARITY = ContainerTypes.getGranularity( "fss" );
	
	private static final String DEFAULT_FSS = ContainerTypes.getDefaultNativeID( "fss" );
	private static final String DEFAULT_PSET = ContainerTypes.getDefaultNativeID( "pset" );

}
