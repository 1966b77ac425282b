/*
 * Holds one timestamped snapshot of a configuration: workloads, policies and resource domains
 * (SRDs), each kept in its own map keyed by the object's ID. Adding a policy also pushes it into
 * every conditional policy already stored, so those stay in step with the policies they refer to.
 * Lookups either read a map directly or search the deployed domains for the container bound to a
 * workload, and strip builds a smaller snapshot around one workload. getDifference compares this
 * snapshot with an older one and builds a text report with policy, workload and SRD sections, each
 * split into new, deleted and edited parts; toString prints the whole snapshot in the same style.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.policy.ConditionalPD;
import com.hp.gwlm.ui.advrep.AdvRepFormats;
import com.hp.gwlm.ui.advrep.Cmd;
import com.hp.gwlm.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements Serializable, so every field and every stored workload, policy and domain must be
 * serializable for an instance to be written out.
 */
public class ConfigTransport implements Serializable {

	/**
	 * Creation time in milliseconds, since toString turns it into a Date; the no-argument
	 * constructor leaves it at 0, and getDifference uses it to order two snapshots.
	 */
	private long        date;
	/**
	 * Policies keyed by a Long of their ID; putting a second policy with the same ID replaces the
	 * first.
	 */
	private HashMap     pds = new HashMap(1);
	/**
	 * Workloads keyed by a Long of their ID, created in the no-argument constructor rather than at
	 * the declaration.
	 */
	private HashMap     wklds;
	/**
	 * Resource domains keyed by a Long of their ID.
	 */
	private HashMap     rdds = new HashMap(1);
	
	public ConfigTransport() {
		wklds = new HashMap(1);
	}
	
	public ConfigTransport(long date) {
		// Must run first, because the workload map is only created in the no-argument constructor;
		// without it addWorkload would throw.
		this();
		this.date = date;
	}
	
	public void addWorkload(Workload wkld) {
		// A null workload is ignored; a workload whose ID is already present replaces the stored
		// one.
		if (wkld != null) {
			wklds.put(new Long(wkld.getID()), wkld);
		}
	}
	
    public void addWorkloads(Workload[] wklds) {
        
        // The array itself must not be null, but null elements are skipped by addWorkload.
        for (int i = 0; i < wklds.length; i++) {
            addWorkload(wklds[i]);
        }
    }
    
	public void addPolicy(PolicyDescriptor pd) {
	    
	    PolicyDescriptor[] list;
	    
		if (pd != null) {
			// Stored before the scan below, so the returned list includes pd itself.
			pds.put(new Long(pd.getID()), pd);

			// Update all conditional policies with this policy
			list = getAllPolicies();
	        for (int i = 0; i < list.length; i++) {
				// The type string decides the cast, so any policy reporting "Conditional" must
				// really be a ConditionalPD or the cast throws ClassCastException.
				if (list[i].getType().equals("Conditional")) {
	                ConditionalPD cond = (ConditionalPD) list[i];
	                // Re-stored only when update reports a change; the key is unchanged, so this
	                // replaces the entry in place.
	                if (cond.update(pd)) {
	                    pds.put(new Long(cond.getID()), cond);
	                }
	            }
	        }			
        }
	}
	
    public void addPolicies(PolicyDescriptor[] policies) {
        
        // A null array throws; null elements are skipped by addPolicy, which also refreshes
        // conditional policies once for each element.
        for (int i = 0; i < policies.length; i++) {
            addPolicy(policies[i]);
        }
    }
    
	public void addResourceDomain(ResourceDomainDescriptor rdd) {
		if (rdd != null) {
			rdds.put(new Long(rdd.getID()), rdd);
		}
	}
	
    public void addResourceDomains(ResourceDomainDescriptor[] rdds) {
        
        // Unlike the workload and policy variants, a null array is tolerated here and adds
        // nothing.
        if (rdds != null) {
            for (int i = 0; i < rdds.length; i++) {
                addResourceDomain(rdds[i]);
            }
        }
    }
    
	public long getDate() {
		return date;
	}
	
	public Workload getWorkload(long id) {
		return (Workload) wklds.get(new Long(id));
	}
	
	public PolicyDescriptor getPolicy(long id) {
		return (PolicyDescriptor) pds.get(new Long(id));
	}
	
	/**
	 * Scans every domain, deployed or not, and returns the first container with this ID, or null
	 * if none has it; HashMap order is unspecified, so if two domains hold the same container ID,
	 * which one wins is not fixed.
	 */
	public ContainerDescriptor getContainer(long id) {
	    Iterator             iter = rdds.values().iterator();
	    ResourceDomainDescriptor rd;
	    ContainerDescriptor  cd;
	
	    while (iter.hasNext()) {
	        rd = (ResourceDomainDescriptor) iter.next();
	        cd = rd.getContainerDescriptor(id);
	        if (cd != null) {
	            return cd;
	        }
		}
		return null;
	}
    
	public ResourceDomainDescriptor getResourceDomain(long id) {
		return (ResourceDomainDescriptor) rdds.get(new Long(id));
	}
	
	public ContainerDescriptor findCDForWkld(long id) {
	    // One-element array used as an out parameter, so the search can hand back the container
	    // alongside its boolean result.
	    ContainerDescriptor[] cd = new ContainerDescriptor[1];
	    
	    searchDeployedRddsForWkld(id, null, cd);
	    
	    return cd[0];
    }

	public ResourceDomainDescriptor findRDForWkld(long id) {
	    ResourceDomainDescriptor[] rdd = new ResourceDomainDescriptor[1];
	    
	    searchDeployedRddsForWkld(id, rdd, null);
	    
	    return rdd[0];
    }

	public boolean isWkldDeployed(long id) {
	    // Passing null for both references makes the search report only whether a match exists.
	    return searchDeployedRddsForWkld(id, null, null);
	}
	
    /**
     * Looks only in deployed domains and stops at the first container whose workload ID matches.
     * The inner break ends the container loop, and the found flag ends the domain loop. Each
     * non-null reference array receives the match, or null when nothing matched. For example, if
     * workload 7 sits only in an undeployed domain, the result is false and both references get
     * null.
     */
    private boolean searchDeployedRddsForWkld(long id, ResourceDomainDescriptor[] rddRef, ContainerDescriptor[] cdRef) {
        boolean                  found = false;
        ContainerDescriptor      retCd = null;
        ResourceDomainDescriptor retRdd = null;
        Iterator                 iter = rdds.values().iterator();
        ResourceDomainDescriptor rd;

        while (iter.hasNext() && !found) {
            rd = (ResourceDomainDescriptor) iter.next();
            
            if (rd.isDeployed()) {
                ContainerDescriptor[] cds = rd.getContainerDescriptors();
                
                for (int i = 0; i < cds.length; i++) {
                    if (cds[i].getWkldID() == id) {
                        retCd = cds[i];
                        retRdd = rd;
                        found = true;
                        break;
                    }
                }
            }
        }
        if (cdRef != null) {
            cdRef[0] = retCd;
        }
        if (rddRef != null) {
            rddRef[0] = retRdd;
        }
            
        return found;
    }
    
    /**
     * Reads the domain and workloads from cfg, not from this instance, so the same code serves
     * either snapshot. It returns an empty list when cfg has no domain with this ID. It keeps only
     * the workload IDs of containers whose workload exists in cfg, and an ID appears once per
     * container that refers to it.
     */
    public List getAllWkldIDsForSRD(long rdid, ConfigTransport cfg) {
        
        List  wkids = new ArrayList();
        ResourceDomainDescriptor srd = cfg.getResourceDomain(rdid);
        ContainerDescriptor[] compartments;
        long  wkid;
        
        if (srd == null) {
            return wkids;
        }
        
        compartments = srd.getContainerDescriptors();
        for (int i = 0; i < compartments.length; i++) {
            wkid = compartments[i].getWkldID();
            Workload wkld = cfg.getWorkload(wkid);
            if (wkld != null) {
                wkids.add(new Long(wkid));                
            }
        }
        return wkids;
    }
    
	public Workload[] getAllWorkloads() {
	    return Workload.toArray(wklds.values());
	}
	
	public PolicyDescriptor[] getAllPolicies() {
	    return PolicyDescriptor.toArray(pds.values());
	}
	
	public ResourceDomainDescriptor[] getAllResourceDomains() {
	    return ResourceDomainDescriptor.toArray(rdds.values());
	}
	
	/**
	 * The copy keeps this snapshot's date. The domain lookup searches deployed domains only, and
	 * addResourceDomain ignores the null it returns when the workload is not deployed.
	 */
	public ConfigTransport strip(long wkid) {
		ConfigTransport cfg = new ConfigTransport(getDate());
		PolicyDescriptor[] pds;
		Workload wkld = getWorkload(wkid);
		
		cfg.addWorkload(wkld);
		cfg.addResourceDomain(findRDForWkld(wkid));
		
		// Each added policy is pushed into any conditional policies already in the copy; a
		// conditional policy also brings in the policies it contains.
		pds = wkld.getPolicyDescriptors();
		for (int i = 0; i < pds.length; i++) {
			cfg.addPolicy(pds[i]);
			if (pds[i].getType().equals("Conditional")) {
				cfg.addPolicies(((ConditionalPD) pds[i]).getPolicies());
			}
		}
		return cfg;
	}
	
     public String getDifference(ConfigTransport prevCfg) throws GwlmException {
        
        StringBuffer     sb = new StringBuffer("");
        
        // The comparison needs this snapshot to be strictly newer; equal dates are rejected as
        // well.
        if (date <=  prevCfg.getDate()) {
            throw new GwlmException(MessageKey.CFG_TRANSPORT_DIFF_DATE_ERROR, (Object[]) null);
        }
        
        // Section order is fixed: policies, then workloads, then SRDs. The latter two start with a
        // newline only when they have content.
        sb.append(getPolicyDiff(prevCfg));
        sb.append(getWorkloadDiff(prevCfg));
        sb.append(getSRDDiff(prevCfg));
        
        return sb.toString();
    }
    
    /**
     * Sorts policy IDs into three groups: only in this snapshot (new), only in prevCfg (deleted),
     * and in both with a non-empty diff string (edited). For example, with current IDs {1,2} and
     * previous IDs {2,3}, policy 1 is new, 3 is deleted, and 2 is edited only if toReportStrDiff
     * returns text. Returns an empty string when nothing changed.
     */
    public String getPolicyDiff( ConfigTransport prevCfg) {
        
        StringBuffer         sb = new StringBuffer("");
        StringBuffer         addBuff = new StringBuffer("");
        StringBuffer         delBuff = new StringBuffer("");
        StringBuffer         editBuff = new StringBuffer("");
        PolicyDescriptor[]   prevPolicies = prevCfg.getAllPolicies();
        PolicyDescriptor[]   curPolicies = getAllPolicies();
        List                 policies = new ArrayList();
        List                 polEditStr = new ArrayList();
        long                 pdid;
         
        for (int i =0; i < curPolicies.length; i++) {
            pdid = curPolicies[i].getID();
            if (null == prevCfg.getPolicy(pdid)) {
                policies.add(new Long(pdid));
            }
        }
        
        for (int i =0; i < policies.size(); i++) {
            // The group heading is written only before the first entry, so an empty group adds
            // nothing to the report.
            if (i == 0) {
                addBuff.append(Utils.getMessageText(MessageKey.ADVREP_NEW));
            }
            pdid = ((Long)policies.get(i)).longValue();
            addBuff.append(ConfigReportUtils.toReportStr(getPolicy(pdid)));
        }
        policies.clear();
        
        for (int i =0; i < prevPolicies.length; i++) {
            pdid = prevPolicies[i].getID();
            if (null == getPolicy(pdid)) {
                policies.add(new Long(pdid));
            }
        }
        
        for (int i =0; i < policies.size(); i++) {
            if (i == 0) {
                delBuff.append(Utils.getMessageText(MessageKey.ADVREP_DELETED));
            }
            pdid = ((Long)policies.get(i)).longValue();
            // Deleted policies exist only in the older snapshot, so they are rendered from
            // prevCfg.
            delBuff.append(ConfigReportUtils.toReportStr(prevCfg.getPolicy(pdid)));
        }
        policies.clear();
        
        // check the policies that are different
        for (int i =0; i < curPolicies.length; i++) {
            pdid = curPolicies[i].getID();
            PolicyDescriptor prevPD = prevCfg.getPolicy(pdid);
            if (prevPD != null) {
                String editStr = ConfigReportUtils.toReportStrDiff(getPolicy(pdid), prevPD);
                if (!editStr.equals("")) {
                    polEditStr.add(editStr);
                }
            }
        }
        
        for (int i =0; i < polEditStr.size(); i++) {
            if (i == 0) {
                editBuff.append(Utils.getMessageText(MessageKey.ADVREP_EDITED));
            }
            editBuff.append((String) polEditStr.get(i));
        }
        // The section heading appears only when at least one group has entries.
        if ((addBuff.length() > 0) || (delBuff.length() > 0) || (editBuff.length() > 0)) {
            sb.append(Utils.getMessageText(MessageKey.ADVREP_POL_CHANGES));        
        }
        sb.append(addBuff);
        sb.append(delBuff);
        sb.append(editBuff);
        
        return sb.toString();
    }
    

    /**
     * Same three-group comparison as getPolicyDiff, applied to workloads.
     */
    public String getWorkloadDiff(ConfigTransport prevCfg) {
        
        StringBuffer sb = new StringBuffer("");
        StringBuffer			addBuff = new StringBuffer("");
        StringBuffer			delBuff = new StringBuffer("");
        StringBuffer			editBuff = new StringBuffer("");
        Workload[]              prevWklds = prevCfg.getAllWorkloads();
        Workload[]              curWklds = getAllWorkloads();
        List                    workloads = new ArrayList();
        List                    wkldEditStr = new ArrayList();
        long 					wkid;
         
        for (int i =0; i < curWklds.length; i++) {
            wkid = curWklds[i].getID();
            if (null == prevCfg.getWorkload(wkid)) {
                workloads.add(new Long(wkid));
            }
        }
        
        for (int i =0; i < workloads.size(); i++) {
            if (i == 0) {
                addBuff.append(Utils.getMessageText(MessageKey.ADVREP_NEW));
            }
            wkid = ((Long)workloads.get(i)).longValue();
            addBuff.append(ConfigReportUtils.toReportStr(getWorkload(wkid)));
        }
        
        workloads.clear();
        for (int i =0; i < prevWklds.length; i++) {
            wkid = prevWklds[i].getID();
            if (null == getWorkload(wkid)) {
                workloads.add(new Long(wkid));
            }
        }
        
        for (int i =0; i < workloads.size(); i++) {
            if (i == 0) {
                delBuff.append(Utils.getMessageText(MessageKey.ADVREP_DELETED));
            }
            wkid = ((Long)workloads.get(i)).longValue();
            // Rendered from prevCfg because the workload is absent from this snapshot.
            delBuff.append(ConfigReportUtils.toReportStr(prevCfg.getWorkload(wkid)));
        }
        workloads.clear();
        for (int i =0; i < curWklds.length; i++) {
            wkid = curWklds[i].getID();
            Workload prevWkld = prevCfg.getWorkload(wkid);
            if (prevWkld != null) {
                String editStr = ConfigReportUtils.toReportStrDiff(getWorkload(wkid), prevWkld);
                if (!editStr.equals("")) {
                    wkldEditStr.add(editStr);
				}
            }
        }
        
		for (int i =0; i < wkldEditStr.size(); i++) {
            if (i == 0) {
                editBuff.append(Utils.getMessageText(MessageKey.ADVREP_EDITED));
            }
            editBuff.append((String) wkldEditStr.get(i));
        }
        
        if ((addBuff.length() > 0) || (delBuff.length() > 0) || (editBuff.length() > 0)) {
            // The leading newline separates this section from whatever precedes it in the combined
            // report.
            sb.append(Cmd.NL);
            sb.append(Utils.getMessageText(MessageKey.ADVREP_WKLD_CHANGES));        
        }
        sb.append(addBuff);
        sb.append(delBuff);
        sb.append(editBuff);
		return sb.toString();
	}
    
    /**
     * Same new, deleted and edited grouping as the other sections. For an edited domain, the
     * attribute diff is joined with a list of workloads added, removed or moved to another policy
     * inside it, taken from getDiffForWkldInSRD.
     */
    public String getSRDDiff( ConfigTransport prevCfg) {
        
        StringBuffer      sb = new StringBuffer("");
        StringBuffer      addBuff = new StringBuffer("");
        StringBuffer      delBuff = new StringBuffer("");
        StringBuffer      editBuff = new StringBuffer("");
        
        ResourceDomainDescriptor[] prevSRDs = prevCfg.getAllResourceDomains();
        ResourceDomainDescriptor[] curSRDs = getAllResourceDomains();
        List                 srds = new ArrayList();
        List                 srdEditStr = new ArrayList();
        long 				 rdid;
                
        for (int i =0; i < curSRDs.length; i++) {
            rdid = curSRDs[i].getID();
            if (null == prevCfg.getResourceDomain(rdid)) {
                srds.add(new Long(rdid));
            }
        }
        
        for (int i =0; i < srds.size(); i++) {
            if (i == 0) {
                addBuff.append(Utils.getMessageText(MessageKey.ADVREP_NEW));
            }
            
            rdid = ((Long)srds.get(i)).longValue();
            // New domains are rendered with this snapshot's workloads.
            addBuff.append(getSRDString(getResourceDomain(rdid)));
        }
        srds.clear();
        
        for (int i =0; i < prevSRDs.length; i++) {
            rdid = prevSRDs[i].getID();
            if (null == getResourceDomain(rdid)) {
                srds.add(new Long(rdid));
            }
        }
        
        for (int i =0; i < srds.size(); i++) {
            if (i == 0) {
                delBuff.append(Utils.getMessageText(MessageKey.ADVREP_DELETED));
            }
            rdid = ((Long)srds.get(i)).longValue();
            // Deleted domains are rendered through prevCfg so their workloads are looked up in the
            // older snapshot, where they still exist.
            delBuff.append(prevCfg.getSRDString(prevCfg.getResourceDomain(rdid)));
        }
        srds.clear();
        
        for (int i =0; i < curSRDs.length; i++) {
            rdid = curSRDs[i].getID();
            String editStr = "";
            ResourceDomainDescriptor curSRD = getResourceDomain(rdid);
            ResourceDomainDescriptor prevSRD = prevCfg.getResourceDomain(rdid);
            if (prevSRD != null) {
                String srdAttribEditStr = ConfigReportUtils.toReportStrDiff(getResourceDomain(rdid), prevSRD);
                String srdWkldEditStr   = getDiffForWkldInSRD(rdid, prevCfg);
                
                // When only membership changed, a heading with the domain name is put in front so
                // the workload lines are not left without one; when the attribute diff has text,
                // no such heading is added here.
                if (srdAttribEditStr.equals("") && !srdWkldEditStr.equals("")) {
                    editStr = new StringBuffer().append(Cmd.NL).append("  SRD - ").append(curSRD.getName()).toString();
                }
               
                editStr =  new StringBuffer().append(editStr).append(srdAttribEditStr).append(srdWkldEditStr).toString();
                // A domain with neither attribute nor membership changes produces an empty string
                // and is left out.
                if (!editStr.equals("")) {
                    srdEditStr.add(editStr);
				}
            }
        }
        
		for (int i =0; i < srdEditStr.size(); i++) {
            if (i == 0) {
                editBuff.append(Utils.getMessageText(MessageKey.ADVREP_EDITED));
            }
            editBuff.append((String) srdEditStr.get(i));
        }
        
        if ((addBuff.length() > 0) || (delBuff.length() > 0) || (editBuff.length() > 0)) {
            sb.append(Cmd.NL);
            sb.append(Utils.getMessageText(MessageKey.ADVREP_SRD_CHANGES));        
        }
        sb.append(addBuff);
        sb.append(delBuff);
        sb.append(editBuff);
        
        return sb.toString();
    }
    
    /**
     * Compares the workloads linked to the same domain ID in both snapshots. IDs only in the
     * current list are reported as added, IDs only in the previous list as deleted, and IDs in
     * both as modified when their first policy's ID differs. List.contains compares Long values
     * with equals, so boxed IDs match by value.
     */
    public String getDiffForWkldInSRD(long rdid, ConfigTransport prevCfg) {
        
        StringBuffer sb = new StringBuffer();
        List         curWkids = getAllWkldIDsForSRD(rdid, this);
        List         prevWkids = getAllWkldIDsForSRD(rdid, prevCfg);
        List         wkids = new ArrayList();
        
        for (int i = 0; i < curWkids.size(); i++) {
            Long wkid = (Long) curWkids.get(i);
            if (!prevWkids.contains(wkid)) {
                wkids.add(wkid);
            }
        }
        
        for (int i = 0; i < wkids.size(); i++) {
            // Cannot be null, because getAllWkldIDsForSRD kept only IDs present in this snapshot.
            Workload wkld = getWorkload(((Long) wkids.get(i)).longValue());
            PolicyDescriptor[] pols = wkld.getPolicyDescriptors();
            // only workloads with policies will be displayed
            if (pols.length != 0) {
                sb.append(new StringBuffer().append(Cmd.NL).append("    Workload - ").append(wkld.getName())
                                            .append(" (Added)").append(Cmd.NL)
                                            .append("      Policy          : ")
                                            .append(pols[0].getName()).toString());
            }
        }
        
        wkids.clear();
        for (int i = 0; i < prevWkids.size(); i++) {
            Long wkid = (Long) prevWkids.get(i);
            if (!curWkids.contains(wkid)) {
                wkids.add(wkid);
            }
        }
        
        for (int i = 0; i < wkids.size(); i++) {
            // Looked up in prevCfg, since the workload is no longer part of this domain in the
            // current snapshot.
            Workload wkld = prevCfg.getWorkload(((Long) wkids.get(i)).longValue());
            PolicyDescriptor[] pols = wkld.getPolicyDescriptors();
            // only workloads with policies will be displayed
            if (pols.length != 0) {
                sb.append(new StringBuffer().append(Cmd.NL).append("    Workload - ").append(wkld.getName())
                                            .append(" (Deleted)").append(Cmd.NL)
                                            .append("      Policy          : ")
                                            .append(pols[0].getName()).toString());
            }
        }
        wkids.clear();
        for (int i = 0; i < curWkids.size(); i++) {
            Long wkid = (Long) curWkids.get(i);
            if (prevWkids.contains(wkid)) {
                wkids.add(wkid);
            }
        }
        
        for (int i = 0; i < wkids.size(); i++) {
            // The previous workload is read first; wkld is then reassigned to the current one, so
            // the printed name is the current name.
            Workload wkld = prevCfg.getWorkload(((Long) wkids.get(i)).longValue());
            PolicyDescriptor[] prevPols = wkld.getPolicyDescriptors();
            wkld = getWorkload(((Long) wkids.get(i)).longValue());
            PolicyDescriptor[] curPols = wkld.getPolicyDescriptors();
            // -1 marks a workload without policies. For example, a previous first policy with ID 5
            // named A and no current policy gives 5 against -1, which prints "A -> " with an empty
            // right side.
            long curPolID = -1;
            long prevPolID = -1;
            String curPolName = "";
            String prevPolName = "";
            if (curPols.length > 0) {
                curPolID = curPols[0].getID();
                curPolName = curPols[0].getName();
            }
            if (prevPols.length > 0) {
                prevPolID = prevPols[0].getID();
                prevPolName = prevPols[0].getName();
            }
            if (curPolID != prevPolID) {
                sb.append(new StringBuffer().append(Cmd.NL).append("    Workload - ").append(wkld.getName())
                                            .append(" (Modified)").append(Cmd.NL)
                                            .append("      Policy          : ")
                                            .append(prevPolName).append(" -> ")
                                            .append(curPolName).toString());
            }
        }
        return sb.toString();
    }
   
    /**
     * Renders the domain's attributes, then one block for each compartment whose workload exists
     * in this instance and has at least one policy, showing that workload's first policy and the
     * compartment type. Workloads are resolved against the instance the method is called on, so
     * callers choose the snapshot by choosing the receiver.
     */
    public String getSRDString(ResourceDomainDescriptor srd) {
        
        StringBuffer sb = new StringBuffer();
        
        sb.append(ConfigReportUtils.toReportStr(srd));
        ContainerDescriptor[] compartments = srd.getContainerDescriptors();
        // The early return gives the same result the loop would give with zero iterations.
        if (compartments.length == 0) {
            return sb.toString();
        }
        
        for (int j = 0; j < compartments.length; j++) {
            long wkid = compartments[j].getWkldID();
            Workload wkld = getWorkload(wkid);
            // A compartment whose workload is missing from this snapshot is skipped instead of
            // failing.
            if (wkld != null) {
                PolicyDescriptor[] pols = wkld.getPolicyDescriptors();
            // only workloads with policies will be displayed
                if (pols.length != 0) {
                    sb.append(new StringBuffer().append(Cmd.NL).append("    Workload - ").append(wkld.getName())
                                                .append(Cmd.NL)
                                                .append("      Policy          : ")
                                                .append(pols[0].getName()).append(Cmd.NL)
                                                .append("      Compartment Type: ")
                                                .append(compartments[j].getType()).toString());
                }
            }
        }
        return sb.toString();
    }
   
	/**
	 * Prints the date line, then policies, workloads and SRDs; each heading appears only when its
	 * list is non-empty, and each entry starts on a new line.
	 */
	public String toString() {
		StringBuffer  sb = new StringBuffer("");

		sb.append(Utils.getMessageText(MessageKey.ADVREP_CFG_DATE, new Object[] {
			AdvRepFormats.date2ymdhmszWWS(new Date(getDate()))}));

		PolicyDescriptor[] policies = getAllPolicies();
		if (policies.length > 0) {
			sb.append(Utils.getMessageText(MessageKey.ADVREP_POLICIES));
		}
	    for (int i = 0; i < policies.length; i++) {
            sb.append(new StringBuffer().append(Cmd.NL).append(ConfigReportUtils.toReportStr(policies[i])).toString());
        }
		
		Workload[] workloads = getAllWorkloads();
		if (workloads.length > 0) {
			sb.append(Cmd.NL);
			sb.append(Utils.getMessageText(MessageKey.ADVREP_WKLDS));
		}
	    for (int i = 0; i < workloads.length; i++) {
            sb.append(new StringBuffer().append(Cmd.NL).append(ConfigReportUtils.toReportStr(workloads[i])).toString());
        }

		ResourceDomainDescriptor[] srds = getAllResourceDomains();
		if (srds.length > 0) {
			sb.append(Cmd.NL);
			sb.append(Utils.getMessageText(MessageKey.ADVREP_SRDS));
		}
	    for (int i = 0; i < srds.length; i++) {
	        // Each domain is expanded through getSRDString, so its workloads and policies are
	        // resolved against this snapshot.
	        sb.append(new StringBuffer().append(Cmd.NL).append(getSRDString(srds[i])).toString());
        }
		
  		return sb.toString();
                                                            
    }
	
	/**
	 * Builds a typed array sized to the list; a null list throws, and an element that is not a
	 * ConfigTransport causes an ArrayStoreException.
	 */
	public static ConfigTransport[] toArray(List list) {
		return (ConfigTransport[]) list.toArray(new ConfigTransport[list.size()]);
	}
}
