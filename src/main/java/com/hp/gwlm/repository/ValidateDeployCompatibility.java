/*
 * Checks that the node managers on the new resource domain's hosts run versions new enough for the
 * features the domain and its workloads use. Each public error method tests for one feature and,
 * if the feature is present, calls checkMinimumVersion with the version that feature needs.
 * checkMinimumVersion adds one localized message to the shared errors list for each node manager
 * below that version. The public constructor builds the NodeMgrs from all of the domain's hosts,
 * and the package constructor takes one ready-made; both then pass this class to doValidation.
 */
package com.hp.gwlm.repository;

import com.hp.gwlm.common.CdUtils;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.GwlmCatMsg;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiMap;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.UnmanageableHostsException;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodeMgrs;
import com.hp.gwlm.node.Version;
import com.hp.gwlm.policy.PDTypes;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class ValidateDeployCompatibility extends ValidateDeployBase {

    /**
     * Stays null when building it from the domain's hosts failed; checkMinimumVersion then returns
     * without checking anything.
     */
    private NodeMgrs nms;

    public ValidateDeployCompatibility(ResourceDomainDescriptor rddNew,
            Workload[] wkldsNew) throws ValidationException, Exception {
        super(rddNew, wkldsNew);
        try {
            nms = new NodeMgrs(rdd.getAllHosts());
        } catch (UnmanageableHostsException ve) {
            throw ve;
        } catch (Exception ve) {
            // Exceptions that already carry a catalog message are recorded as they are; any other
            // failure is wrapped in the generic version-failure message.
            if (ve instanceof GwlmCatMsg) {
                errors.add(ve.getLocalizedMessage());
            } else {
                errors.add(Utils.getMessageText(
                    MessageKey.VALIDATE_VERSION_FAILURE,
                    new Object[] { ve }));
            }
            Log.log(Level.FINE, ve);
        }
        // Runs even when nms is null, since the failure is already in errors and each version
        // check then returns at once.
        doValidation(this.getClass());
    }
    
    // Uses the given NodeMgrs instead of building one from the domain's hosts
    ValidateDeployCompatibility(NodeMgrs nms, ResourceDomainDescriptor rddNew,
        Workload[] wkldsNew) throws ValidationException {
        super(rddNew, wkldsNew);
        this.nms = nms;
        doValidation(this.getClass());
    }

    /**
     * Adds one message for each node manager whose version compares below minVersion, naming its
     * host, the minimum and the actual version; for example, with three hosts of which two are
     * older, two messages are added.
     */
    private void checkMinimumVersion(Version minVersion, MessageKey key) {
        if (nms == null) {
            // A null nms is only expected after the public constructor has recorded why it failed.
            assert errors.size() > 0;
            return;
        }
        try {
            NodeMgr[] mgrs = nms.getNodeMgrs();
            for (int i = 0; i < mgrs.length; i++) {
                Version ver = nms.getVersion(mgrs[i]);
                if (ver.compareTo(minVersion) < 0)
                    errors.add(Utils.getMessageText(
                        key,
                        new Object[] { nms.getHostname(mgrs[i]), minVersion, ver }));
            }
        } catch (GwlmException ge) {
            // A failure while reading versions ends the loop, but any messages already added for
            // earlier hosts are kept.
            errors.add(ge.getLocalizedMessage());
        }
    }

    public void errorTiCapNotSupport() {
        // Because of the else, a domain with TiCAP enabled is held only to the lower minimum, and
        // the policy-level check (VERSION_03_00_00) applies only when TiCAP is off for the domain.
        if (rdd.isTicapForDomainEnabled())
            checkMinimumVersion(NodeMgr.VERSION_02_00_00, MessageKey.VALIDATE_TICAP_MIN_VER);
        else if (isTicapUsedByPolicy())
            checkMinimumVersion(NodeMgr.VERSION_03_00_00, MessageKey.VALIDATE_TICAP_BY_POL_MIN_VER);
    }

    private boolean hasContainerType(String type, ResourceDomainDescriptor rdd) {
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        // The search starts at index 0 of the domain's container descriptors; a negative index
        // means no container of that type exists.
        return CdUtils.findCdIndexOfType(type, 0, cds) >= 0;
    }

    public void errorHpvmNotSupport() {
        if (hasContainerType("hpvm", rdd))
            checkMinimumVersion(NodeMgr.VERSION_02_00_00, MessageKey.VALIDATE_HPVM_MIN_VER);
    }

    public void errorHierarchyNotSupport() {
        if (needsAncestors())
            checkMinimumVersion(NodeMgr.VERSION_02_00_01, MessageKey.VALIDATE_HIER_MIN_VER);
    }

    public void errorHpvmHierarchyNotSupport() {
        // Hierarchy together with hpvm containers needs a higher minimum than either feature on
        // its own.
        if (needsAncestors() && hasContainerType("hpvm", rdd))
            checkMinimumVersion(NodeMgr.VERSION_02_05_00, MessageKey.VALIDATE_HIER_HPVM_MIN_VER);
    }

    public void errorPsetHierarchyNotSupport() {
        if (needsAncestors() && hasContainerType("pset", rdd))
            checkMinimumVersion(NodeMgr.VERSION_02_05_00, MessageKey.VALIDATE_HIER_PSET_MIN_VER);
    }

    /**
     * Returns false at the first policy of pdType whose owned value is not equal to its weight;
     * returns true when every such policy matches or when no policy has that type.
     */
    boolean polOwnWeightEqual(String pdType, PolicyDescriptor[][] pdArrays) {
        for (int i = 0; i < pdArrays.length; i++)
            for (int j = 0; j < pdArrays[i].length; j++) {
                PolicyDescriptor pd = pdArrays[i][j];
                if (pd.getType().equals(pdType))
                    if (!pd.getOwned().equals(pd.getWeight()))
                        return false;
            }
        return true;
    }

    boolean polPriorityIs(String pdType, int priority,
        PolicyDescriptor[][] pdArrays) {
        for (int i = 0; i < pdArrays.length; i++)
            for (int j = 0; j < pdArrays[i].length; j++) {
                PolicyDescriptor pd = pdArrays[i][j];
                if (pd.getType().equals(pdType))
                    if (priority != pd.getPriority().intValue())
                        return false;
            }
        return true;
    }

    public void errorUnifiedPolicyFeaturesNotSupport() {
        Collection pdColl = wkldPolicyMap.values();
        // The map's values are per-workload policy arrays, so the result has one row per workload.
        PolicyDescriptor[][] pdArrays = new PolicyDescriptor[pdColl.size()][];
        pdArrays = (PolicyDescriptor[][]) pdColl.toArray(pdArrays);

        // A mismatch in either OwnBorrow or Custom policies triggers the same single check.
        if (!polOwnWeightEqual("OwnBorrow", pdArrays)
            || !polOwnWeightEqual("Custom", pdArrays))
            checkMinimumVersion(
                NodeMgr.VERSION_02_00_00,
                MessageKey.VALIDATE_UP_OWNED_WT_DIFFER_MIN_VER);

        int dfltPriority = PolicyDescriptor.DEFAULT_PRIORITY;
        if (!polPriorityIs("OwnBorrow", dfltPriority, pdArrays))
            checkMinimumVersion(NodeMgr.VERSION_02_00_00, MessageKey.VALIDATE_UP_PRIORITY_MIN_VER);
    }

    public void errorOwnBorrowCoexistence() {
        MultiMap pdTypeWkldMap = buildPolicyTypeMap();
        List ownBorrowWklds = pdTypeWkldMap.remove("OwnBorrow");
        List utilBorrowWklds = pdTypeWkldMap.remove("Utilization");
        // A null list means no workload uses that policy type, so the check runs only when
        // OwnBorrow and Utilization workloads are both present.
        if ((ownBorrowWklds != null) && (utilBorrowWklds != null))
            checkMinimumVersion(NodeMgr.VERSION_02_00_00, MessageKey.VALIDATE_UTIL_OB_MIN_VER);
        List custWklds = pdTypeWkldMap.remove("Custom");
        if ((ownBorrowWklds != null) && (custWklds != null))
            checkMinimumVersion(NodeMgr.VERSION_02_00_00, MessageKey.VALIDATE_CUSTOM_OB_MIN_VER);
    }

    public void errorScriptNotSupport() {
        boolean needScripts = false;
        Workload wkld = null;
        // The loop stops at the first workload with a script, so the check runs once however many
        // workloads have scripts.
        for (Iterator it = wkldMap.keySet().iterator(); it.hasNext();) {
            wkld = (Workload) wkldMap.get(it.next());
            if (wkld.hasScript()) {
                needScripts = true;
                break;
            }
        }
        if (needScripts)
            checkMinimumVersion(NodeMgr.VERSION_03_00_00, MessageKey.VALIDATE_SCRIPT_MIN_VER);
    }

    public void errorConditionalPDNotSupport() {

        for (Iterator it = wkldPolicyMap.values().iterator(); it.hasNext();) {
            PolicyDescriptor[] pds = (PolicyDescriptor[]) it.next();
            for (int i = 0; i < pds.length; i++)
                if (PDTypes.isConditional(pds[i])) {
                    checkMinimumVersion(NodeMgr.VERSION_03_00_00, MessageKey.VALIDATE_CONDITIONALPD_MIN_VER);
                    // Returning after the first conditional policy keeps this to a single version
                    // check.
                    return;

                }
        }
    }
}
