/*
 * Builds a report status summary: a severity, a flyover text, a failure message, localized
 * diagnostic messages grouped as critical, warning and info, and TiCAP flags. It can be built for
 * one container and its policy, for a whole resource domain, for a workload, or from a given
 * level. The domain constructor builds a container-level instance for each container and adopts
 * the severity, failure and message collections of the worst one, then folds in the host event
 * summary. Severity is raised through updateSeverity, but several early exits assign it directly
 * and can lower it.
 */
package com.hp.gwlm.ui.reports;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.Diagnostic;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.ui.configure.UiWorkload;
import com.hp.gwlm.ui.events.MxReportedEvents.HostEventSummary;
import com.hp.gwlm.ui.res.GuiMessageKey;
import com.hp.gwlm.util.StatusTypeUtils;
import com.hp.gwlm.util.Utils;
import com.hp.vse.ui.glib.StatusIconG;
import com.hp.vse.ui.glib.StatusIconG.StatusType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;

public class PolicyStatusInfo {
    
    /**
     * Starts at UNKNOWN. updateSeverity raises it only when StatusTypeUtils ranks the new level
     * strictly higher.
     */
    private StatusType severity = StatusType.UNKNOWN;
    private String flyoverText = null;
    private String failure = null;
    private boolean ticapActive = false;
    private boolean ticapSpending = false;
    /**
     * The domain constructor replaces these three lists with the chosen container instance's own
     * collections. Event messages added afterwards therefore go into that instance's lists too.
     */
    private Collection critical = new ArrayList();
    private Collection warning = new ArrayList();
    private Collection info = new ArrayList();
    private HostEventSummary evtSummary;
    private boolean rddStale;
    
    /**
     * Checks run in a fixed order of precedence, and each early return keeps whatever has been set
     * so far. The order is failure, staleness, diagnostics, stopped hpvm, stopped with zero size,
     * then CPU request and allocation checks.
     */
    public PolicyStatusInfo(Locale locale, PolicyDescriptor pd, ContainerDescriptor cd, ResourceDomainDescriptor rdd, boolean stale) {
        
        this.rddStale = stale;
        
        if (cd.getFailure() != null) {
            severity = StatusType.CRITICAL;
            failure = UiUtils.getMessage(cd.getFailure());
        }
        
        // This check comes after the failure check, so a failure message is kept while the flyover
        // explains the staleness.
        if (stale) {
            severity = StatusType.CRITICAL;
            flyoverText = Utils.getGUIMessageText(GuiMessageKey.VCM_SRD_POLICYSTATUS_CRITICAL_STALE, locale);

            return;
        }
        
        
            Collection diags = cd.getDiagnostics();
            if (diags != null) {   
                Iterator iter = diags.iterator();
                while (iter.hasNext()) {
                    Diagnostic diag = (Diagnostic) iter.next();
                    addDiagnostic(locale, diag);
                }
            }
            // Raises severity to NORMAL only if no diagnostic already set a higher level.
            updateSeverity(StatusType.NORMAL);
        
        
        
        // DISABLED is assigned directly rather than through updateSeverity. It therefore replaces
        // even a CRITICAL level set by a failure or a SEVERE diagnostic.
        if ("hpvm".equals(cd.getType()) && cd.isStopped() && !cd.isDefault()) {
            severity=StatusType.DISABLED;
            flyoverText = Utils.getGUIMessageText(GuiMessageKey.VCM_POLICYSTATUS_HPVM_STOPPED, locale);
            
            return;
        }
        
        double nextRequest = pd.getRequest().get("CPU");
        double nextAlloc = cd.getNextEntitlement().get("CPU");
        double allocation = cd.getEntitlement().get("CPU");
        double size = cd.getSize().get("CPU");
        double granularity = ContainerTypes.getGranularity(cd.getType()).get("CPU");
        // Differences within half a granularity step are treated as equal. For example, with a
        // granularity of 0.05 the tolerance is 0.025: a request of 2.02 against an allocation of
        // 2.00 is not flagged, but 2.03 is.
        double tolerance = granularity / 2;
        
        
        // A stopped container whose CPU size is below the tolerance is reported as critical, with
        // the stale text.
        if (cd.isStopped() && size < tolerance) {        
            severity=StatusType.CRITICAL;
            flyoverText = Utils.getGUIMessageText(GuiMessageKey.VCM_SRD_POLICYSTATUS_CRITICAL_STALE, locale);
            
            return;
        }
        
        if (pd.isTicapActive()) {
            ticapActive = true;
            // Spending is set only when the domain reports TiCAP in use and this container is
            // itself using TiCAP.
            if (rdd !=null && (cd != null && rdd.getTicapUsed() > 0 && cd.isCdUsingTicap() ||
                cd == null && rdd.getTicapUsed() > 0)) {
                ticapSpending = true;
            }
        }

            
        // In Advisory mode, both problems are MINOR and a clipped request is checked first.
        // Otherwise, allocation above size is MAJOR and checked first. Example: allocation 4.0,
        // size 3.0, tolerance 0.5 gives 1.0 > 0.5, so MAJOR.
        if (rdd.getMode().equals("Advisory")) {
            if (nextRequest - nextAlloc > tolerance) {
                updateSeverity(StatusType.MINOR);
                // The flyover shows the next allocation formatted with the pattern "##.##".
                flyoverText = Utils.getGUIMessageText(GuiMessageKey.VCM_SRD_POLICYSTATUS_MINOR_REQ_CLIPPED, 
                                                      new Object[] {Utils.customFormat("##.##", nextAlloc)}, 
                                                      locale);

                return;
            }
            
            if (allocation - size > tolerance) {
                updateSeverity(StatusType.MINOR);
                flyoverText = Utils.getGUIMessageText(GuiMessageKey.VCM_SRD_POLICYSTATUS_MINOR_ALLOC_GT_SIZE, 
                                                      locale);

                return;
            }
            
        } else {
            if (allocation - size > tolerance) {
                
                updateSeverity(StatusType.MAJOR);
                flyoverText = Utils.getGUIMessageText(GuiMessageKey.VCM_SRD_POLICYSTATUS_MAJOR_ALLOC_GT_SIZE, 
                                                      locale);

                return;
            } else if (nextRequest - nextAlloc > tolerance) {
                
                updateSeverity(StatusType.MINOR);
                flyoverText = Utils.getGUIMessageText(GuiMessageKey.VCM_SRD_POLICYSTATUS_MINOR_REQ_CLIPPED, 
                                                      new Object[] {Utils.customFormat("##.##", nextAlloc)}, 
                                                      locale);

                return;
                
            }
        }
    }

    /**
     * Maps logging levels to a list and a severity: SEVERE gives CRITICAL, WARNING gives MINOR,
     * INFO gives NORMAL. Any other level, such as FINE, is dropped without changing severity.
     */
    private void addDiagnostic(Locale locale, Diagnostic diag) {
        if (Level.SEVERE.equals(diag.getLevel())) {
            updateSeverity(StatusType.CRITICAL);
            critical.add (diag.getMessage(locale));
        } else if (Level.WARNING.equals(diag.getLevel())) {
            updateSeverity(StatusType.MINOR);
            warning.add(diag.getMessage(locale));
        } else if (Level.INFO.equals(diag.getLevel())) {
            updateSeverity(StatusType.NORMAL);
            info.add(diag.getMessage(locale));
        }
    }
    
    /**
     * Summarizes a whole resource domain by keeping the worst per-container status, then applying
     * host events.
     */
    public PolicyStatusInfo(Locale locale, ResourceDomainDescriptor rdd, boolean stale, HostEventSummary events) {
        
        this.severity = StatusType.UNKNOWN;
        this.evtSummary = events;
        this.rddStale = stale;
        
        Exception failureEx = rdd.getFailure();
        // The domain's own failure takes precedence over staleness as the failure text. It also
        // keeps later container failures from replacing it.
        if (failureEx != null) {
            failure = UiUtils.getMessage(failureEx);
            this.severity = StatusType.CRITICAL;
        } else if (stale) {
            this.severity = StatusType.CRITICAL;
            failure = Utils.getGUIMessageText(GuiMessageKey.VCM_SRD_POLICYSTATUS_CRITICAL_STALE, locale);
        }
        
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        
        //if there are no container descriptors or no policy descriptors for the cd, don't show a severity.
        if (cds == null || cds.length == 0 || cds[0].getPolicyDescriptors().length == 0) {
            updateSeverity(StatusType.UNKNOWN);
            flyoverText = Utils.getGUIMessageText(GuiMessageKey.VCM_SRD_WORKLOAD_TABLEG_EMPTYSTR, locale);
            return;
        }
        for (int i = 0; cds != null && i < cds.length; i++) {
            
            //stopped hpvm containers are skipped
            if ("hpvm".equals(cds[i].getType()) && cds[i].isStopped()) {
                continue;
            }
            
            long wkldID = cds[i].getWkldID();
            Workload wkld;
            // A failed workload lookup returns at once. Event severity and the TiCAP flags are
            // then never applied, and the severity found so far is kept.
            try {
                wkld = ConfigMediator.getWkld(wkldID);
            } catch (Exception ex) {
                //workload lookup failed, just exit.
                return;
            }
            PolicyDescriptor pd = getPolicyDescriptor(cds[i], wkld);
            // The stale flag is passed down, so when the domain is stale each container instance
            // is CRITICAL.
            PolicyStatusInfo policyStatus = new PolicyStatusInfo(locale, pd, cds[i], rdd, stale);
             
            StatusType level = policyStatus.getSeverity();
            
            if (pd.isTicapActive()) {
                ticapActive = true;
            }
            
            // A container with the same severity replaces the current one only if it has a failure
            // or messages. The lists shown then come from a container that has something to
            // explain.
            if (StatusTypeUtils.statusGreater(level, this.severity) ||
                    (this.severity == level && policyStatus.hasExtendedInfo())) {
                severity = level;
                if (failure == null) {
                    failure = policyStatus.getFailure();
                }
                critical = policyStatus.getCritical();
                warning = policyStatus.getWarnings();
                info = policyStatus.getInfo();
            }
        }
        
        
        if (this.evtSummary != null) {
            // This local variable hides the severity field; updateSeverity still changes the
            // field. Any event level other than CRITICAL puts its message in the warnings list.
            StatusIconG.StatusType severity = evtSummary.getMaxSeverity();
            updateSeverity(severity);
            if (severity == StatusIconG.StatusType.CRITICAL) {
                critical.add(evtSummary.getEventDescription().getMessage());
            } else {
                warning.add(evtSummary.getEventDescription().getMessage());
            }
        }
        
        
        setTicapActive(ticapActive);
        // Spending is reset from the domain's total TiCAP use, replacing anything else.
        setTicapSpending(rdd.getTicapUsed() > 0);
        
    }
    
    /**
     * Holds only the given level; all other fields keep their defaults.
     */
    public PolicyStatusInfo(StatusType statusLevel) {
        this.severity = statusLevel;
    }

    /**
     * Returns with UNKNOWN severity and empty lists when isDefault is false. Otherwise it collects
     * a TiCAP warning and all diagnostics from the workload's diagnostic containers.
     */
    public PolicyStatusInfo(Locale locale, UiWorkload workload, boolean displayTiCAP) {
        
        if (!workload.isDefault()) {
            return;
        }
        
        if (displayTiCAP && !workload.supportsTiCAP()) {
            updateSeverity(StatusType.WARNING);
            warning.add(Utils.getGUIMessageText(GuiMessageKey.WPET_TICAP_NOT_AVAIL, locale));
        }
        
        Collection cds = workload.getDiagnosticCds();
        Iterator cdIter = cds.iterator();
        while (cdIter.hasNext()) {
            ContainerDescriptor cd = (ContainerDescriptor) cdIter.next();
            
            Collection diags = cd.getDiagnostics();
            if (diags != null) {   
                Iterator iter = diags.iterator();
                while (iter.hasNext()) {
                    Diagnostic diag = (Diagnostic) iter.next();
                    addDiagnostic(locale, diag);
                }
            }
            
        }
        
    }

    public void setTicapActive(boolean ticapActive) {
        this.ticapActive = ticapActive;
    }
    
    public void setTicapSpending(boolean ticapSpending) {
        this.ticapSpending = ticapSpending;
    }

    /** If the new status is of greater severity than the current status,
     * replace current status and return true.  Otherwise, return false. */
    private boolean updateSeverity(StatusType newStatus) {
        // A status of equal rank does not replace the current one, so the first-set equal level
        // stands.
        if (StatusTypeUtils.statusGreater(newStatus, severity)) {
            severity = newStatus;
            return true;
        }
        return false;
    }
    
    /**
     * Returns true when there is a failure or at least one critical, warning or info message.
     */
    public boolean hasExtendedInfo() {
        if (getFailure() == null && 
            getCritical().size() <= 0 &&
            getWarnings().size() <= 0 &&
            getInfo().size() <= 0) {
            return false;
        }
        return true;
    }

    public String getFlyoverText() {
        return flyoverText;
    }
    
    public StatusIconG.StatusType getSeverity() {
        return severity;
    }
    
    /**
     * Returns the live collection, not a copy, so callers that add to it change this instance.
     */
    public Collection getCritical() {
        return critical;         
    }
    
    public String getFailure() {
        return failure;         
    }
    
    public Collection getInfo() {
        return info;
    }
    
    public boolean isTicapActive() {
        return ticapActive;
    }
    
    public boolean isTicapSpending() {
        return ticapSpending;
    }
    
    public Collection getWarnings() {
        return warning;
    }
    
    public HostEventSummary getEventSummary() {
        return this.evtSummary;
    }
    
    /**
     * Uses the container's first policy and falls back to the workload's policies when the
     * container has none. If both arrays are empty, indexing them throws
     * ArrayIndexOutOfBoundsException.
     */
    static PolicyDescriptor getPolicyDescriptor(ContainerDescriptor cd, Workload wkld) {
        PolicyDescriptor[] tmpPds = cd.getPolicyDescriptors();
        if (tmpPds.length == 0) {
            tmpPds = wkld.getPolicyDescriptors();
        }
        return tmpPds[0];
    }
    
    public boolean isRddStale() {
        return rddStale;
    }
}
