/*
 * Validates a resource domain descriptor and the workloads to be deployed with it, adding
 * localized error and warning texts to the inherited errors and warnings lists. The constructor
 * gets the full list of known descriptors, either from a static test hook or from ConfigMediator,
 * and then passes the class to doValidation. Checks compare summed CPU figures built from policy
 * minimums, owned, fixed and maximum values against the domain size, with granularity as the
 * tolerance. Other checks catch duplicate applications, users and scripts among workloads on the
 * same host, and hierarchy problems. The static helpers return message lists, so their checks can
 * run without a validator instance.
 */
package com.hp.gwlm.repository;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.CdUtils;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiMap;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Script;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Each public error or warn method reads the inherited rdd, wklds, wkldPolicyMap, wkldMap,
 * policyMinSum and policyMaxSum. It appends to errors or warnings, or passes a message list to
 * rcdValErrors.
 */
class ValidateDeploy extends ValidateDeployBase {

    /**
     * Every descriptor known to the configuration, or the test set when one is installed. It is
     * used to find other domains that already hold a workload, and to find family domains.
     */
    protected ResourceDomainDescriptor[] allRDDs;
    /**
     * Static, so one installed test set is seen by every validator built after it, until it is
     * reset to null.
     */
    protected static ResourceDomainDescriptor[] testHookRDDs; 

    /**
     * The test hook takes priority. Only when it is null does the constructor query the
     * configuration, and a ConfigException becomes a ValidationException with VALIDATE_ERROR.
     */
    ValidateDeploy(ResourceDomainDescriptor rddNew,
                   Workload[] wkldsNew) throws ValidationException {
        super(rddNew, wkldsNew);
        allRDDs = testHookRDDs;
        if(null == allRDDs) try {
            allRDDs = ConfigMediator.listRDDs();
        } catch(ConfigException ex) {
            throw new ValidationException(MessageKey.VALIDATE_ERROR, null, ex);
        }
        assert allRDDs != null;
        // Field initializers such as granularity run right after super returns, so they are set
        // before doValidation runs here.
        doValidation(getClass());
    }

    // Test hook: when set, these RDDs are used instead of the configured ones.
    static void setTestRDDs(ResourceDomainDescriptor[] rdds) {
        testHookRDDs = rdds;
    }

    /**
     * The tolerance passed to every hasResourceGreaterThan comparison that takes one in this
     * class.
     */
    protected BasicResource granularity = ContainerTypes.getMinimumGranularity();

    /**
     * A null or empty container list gives a single message and returns early. Otherwise each
     * group of sibling containers whose type has a default native ID must contain a default
     * container, or that group adds one message.
     */
    static ArrayList dfltCheck(ResourceDomainDescriptor rdd) {
        ArrayList errMsgs = new ArrayList();
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        if(cds == null || cds.length <= 0) {
            errMsgs.add(Utils.getMessageText(MessageKey.VALIDATE_NO_CD_FOR_RD,
                                             new Object[]{rdd.getName()}));
            return errMsgs;
        }
        ContainerDescriptor[][] siblings = CdUtils.findSiblingCds(cds);
        for(int i=0; i < siblings.length; i++) {
            ContainerDescriptor[] sibs = siblings[i];
            // The group's type and host are read from its first member, so each sibling group is
            // expected to be non-empty.
            String type = sibs[0].getType();
            String defaultNativeID = ContainerTypes.getDefaultNativeID(type);
            if((null != defaultNativeID) && CdUtils.findDefault(sibs)==null) {
                errMsgs.add(Utils.getMessageText
                            (MessageKey.VALIDATE_NO_DF_FOR_RD,
                             new Object[] { sibs[0].getHostName(), rdd.getName(),
                                            type, type, defaultNativeID }));
            }
        }
        return errMsgs;
    }
    /**
     * Records the messages from dfltCheck through rcdValErrors rather than adding them to errors
     * directly.
     */
    public void errorNoDefaultContainer() {
        rcdValErrors(dfltCheck(rdd));
    }

    /**
     * A container is flagged when its workload ID has no entry in wkldPolicyMap. A null container
     * list means no errors.
     */
    public void errorContainerWithoutWorkload() {
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        if(cds == null) return;
        for(int ci=0; ci < cds.length; ci++ ) {
            PolicyDescriptor[] pds = (PolicyDescriptor[])wkldPolicyMap.get(new Long(cds[ci].getWkldID()));
            if(pds==null) {
                errors.add(Utils.getMessageText(MessageKey.VALIDATE_NO_WD_FOR_CD,
                                                new Object[]{cds[ci].getName()}));
            }
        }
    }

    /**
     * Flags each pset container whose CPU size is exactly zero.
     */
    public void errorPsetSizeNotZero() {
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        if(cds == null) return;
        for(int ci=0; ci < cds.length; ci++ ) {
            ContainerDescriptor cd = cds[ci];
            if("pset".equals(cd.getType())) {
                if(cd.getSize().get("CPU") == 0) {
                    Workload wl = (Workload)wkldMap.get(new Long(cd.getWkldID()));
                    // When the container's workload ID is missing from wkldMap, the message shows
                    // "???" as the workload name.
                    Object[] args = new Object[]{ rdd.getName(), 
                                                  "pset",
                                                  wl==null?"???":wl.getName(),
                                                  cd.getNativeId(),
                                                  cd.getHostName()};
                    errors.add(Utils.getMessageText(MessageKey.VALIDATE_PSET_SIZE_ZERO_ERR,
                                                    args));
                }
            }
        }
    }

    /**
     * For each container that does not support ticap, a warning is added while the domain's mode
     * is not "none". Because the mode is only reset after the loop, two unsupported containers
     * give two warnings. After the loop, the domain's ticap mode is changed to "none" if any
     * container lacked support, so this check changes rdd itself.
     */
    void disableWarningInappropriateTicapModeIgnored() {
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        if(cds==null) return;
        boolean ticapAppropriate = true;
        for(int ci=0; ci < cds.length; ci++ ) {
            if(!cds[ci].isTicapSupported()) {
                ticapAppropriate = false;
                if(!rdd.getTicapMode().equals("none")) {
                    warnings.add(Utils.getMessageText(MessageKey.VALIDATE_TICAP_MODE_WRN,
                                                      new Object[]{rdd.getName(),cds[ci].getType(),cds[ci].getHostName()}));
                }
            }
        }
        if(!ticapAppropriate && !rdd.getTicapMode().equals("none")) {
            rdd.setTicapMode("none");
        }
    }

    /**
     * Applies only to unmanaged domains. The break means at most one error is added, naming the
     * first container that does not support advisory mode.
     */
    public void errorAdvisoryMode() {
        if(rdd.isManaged()) return;
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        if(cds==null) return;
        for(int ci=0; ci < cds.length; ci++ ) {
            if(!UiUtils.isAdvisoryModeSupported(cds[ci])) {
                errors.add(Utils.getMessageText(MessageKey.VALIDATE_ADV_MODE_ERR,
                                                new Object[]{cds[ci].getType(), cds[ci].getHostName(),
                                                             rdd.getName(), cds[ci].getType()}));
                break;
            }
        }
    }

    /**
     * A workload whose policy array is null or empty gets one error.
     */
    public void errorWorkloadWithoutPolicy() {
        for(int i=0; i < wklds.length; i++) {
            PolicyDescriptor[] pds = wklds[i].getPolicyDescriptors();
            if(pds == null || pds.length <=0) {
                errors.add(Utils.getMessageText(MessageKey.VALIDATE_NO_PD_FOR_WD,
                                                new Object[]{wklds[i].getName()}));
            }
        }
    }

    /**
     * Flags workloads that have an application map but an empty hostname. The host shown in the
     * message is looked up from the domain's containers for that workload.
     */
    public void errorParkedAppDiscWorkload() {
        for (int i = 0; i < wklds.length; i++) {
            Workload workload = wklds[i];            
            String applMap = workload.getApplicationMap();
            if(applMap != null && workload.getHostname().length() <= 0) {
                String host = CdUtils.findHostnameforWkld(workload, rdd.getCDs(workload));     
                errors.add(Utils.getMessageText(MessageKey.VALIDATE_CANNOT_UNPARK_AD_WD,
                        new Object[] {wklds[i].getName(), host})); 
            }
        }
    }
    
    /**
     * Compares each workload against every other descriptor in allRDDs. One error is added for
     * each deployed domain that already holds the workload.
     */
    public void errorWorkloadDeployedWithAnotherRDD() {
        ResourceDomainDescriptor[] rdds = allRDDs;
        for(int i=0; i < wklds.length; i++) {
            for(int j=0; j < rdds.length; j++) {
                // A descriptor counts as this same domain if either its name or its ID matches, so
                // a renamed copy with the same ID is skipped too.
                if(rdds[j].getName().equals(rdd.getName()) || rdds[j].getID() == rdd.getID()) continue;
                if(rdds[j].isDeployed() && rdds[j].hasWorkload(wklds[i])) {
                    errors.add(Utils.getMessageText(MessageKey.VALIDATE_WD_ALREADY_DEPLOYED,
                                                    new Object[]{
                                                        wklds[i].getName(),
                                                        rdds[j].getName()
                                                    }));
                }
            }
        }
    }

    /**
     * Error when the summed policy minimums exceed the domain size by more than granularity. For
     * example, mins summing to 4.00 against a size of 3.00 give an error. The message shows CPU
     * values only.
     */
    public void errorPolicyMinsLESRDSize() {
        if(policyMinSum.hasResourceGreaterThan(rdd.getSize(), granularity)) {
            errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_MIN_ERR,
                                            new Object[]{Utils.customFormat("##.##", policyMinSum.get("CPU")),
                                                         Utils.customFormat("##.##", rdd.getSize().get("CPU")),
                                                         rdd.getName()}));
        }
    }


    /**
     * The mirror check: error when the domain size exceeds the summed policy maximums by more than
     * granularity.
     */
    public void errorSRDSizeLEPolicyMaxs() {
        if (rdd.getSize().hasResourceGreaterThan(policyMaxSum, granularity)) {
            errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_MAX_ERR,
                    new Object[] { Utils.customFormat("##.##", policyMaxSum.get("CPU")),
                            Utils.customFormat("##.##", rdd.getSize().get("CPU")), rdd.getName() }));
        }
    }

    /**
     * Each container needs at least the largest of its own minimum and every owned value of its
     * workload's policies. For example, minimum 1 with owned values 2 and 0.5 needs 2, and two
     * such containers need 4. Against a domain size of 3, that gives an error.
     */
    public void errorSumRequiredMinLESRDSize() {
        BasicResource sumsize = new BasicResource();
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        if (cds == null) {
            return;
        }
        for (int ci = 0; ci < cds.length; ci++) {
            BasicResource minsize = cds[ci].getMinimum();
            PolicyDescriptor[] pds = (PolicyDescriptor[]) wkldPolicyMap.get(new Long(cds[ci].getWkldID()));
            // A container whose workload has no policies contributes just its own minimum.
            int np = pds == null ? 0 : pds.length;
            for (int pi = 0; pi < np; pi++) {
                minsize = minsize.max(pds[pi].getOwned());
            }
            sumsize = sumsize.sum(minsize);
        }

        BasicResource rddSize = rdd.getSize();
        if (sumsize.hasResourceGreaterThan(rddSize, granularity)) {
            errors.add(Utils.getMessageText(MessageKey.VALIDATE_POL_OWN_MIN_CONT_MIN,
                    new Object[] { Utils.customFormat("##.##", sumsize.get("CPU")),
                            Utils.customFormat("##.##", rddSize.get("CPU")), rdd.getName() }));
        }

    }

    /**
     * Each container contributes the largest fixed value among its policies if that is above zero,
     * and otherwise its maximum. For example, container A has a fixed policy of 2 and container B
     * has a maximum of 3, so the sum is 5. A domain size of 6 then gives an error. With no fixed
     * policies at all, no error is raised, however large the domain is.
     */
    static List valFixedPolContainerMax(ResourceDomainDescriptor rdd,
                                        Map wkldPolicyMap,
                                        BasicResource gran) {
        ArrayList errMsgs = new ArrayList();
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        if(cds == null) return errMsgs;
        int fixedPolCount = 0;
        BasicResource sumsize = new BasicResource();
        BasicResource zbr = new BasicResource(0.0);
        for(int ci=0; ci < cds.length; ci++ ) {
            BasicResource maxsize = cds[ci].getMaximum();
            PolicyDescriptor[] pds = (PolicyDescriptor[])wkldPolicyMap.get(new Long(cds[ci].getWkldID()));
            int np = pds==null?0:pds.length;
            BasicResource fixsize = new BasicResource(0.0);
            for(int pi=0; pi < np; pi++) {
                fixsize = fixsize.max(pds[pi].getFixed());
            }
            // Compared without a granularity, so any fixed value above zero counts as a fixed
            // policy.
            if(fixsize.hasResourceGreaterThan(zbr)) {
                ++fixedPolCount;
                sumsize = sumsize.sum(fixsize);
            } else {
                sumsize = sumsize.sum(maxsize);
            }
        }

        BasicResource rddSize = rdd.getSize();
        if (fixedPolCount > 0 && rddSize.hasResourceGreaterThan(sumsize, gran)) {
            errMsgs.add(Utils.getMessageText(MessageKey.VALIDATE_POL_FIXED_CONT_MAX, new Object[] {
                    Utils.customFormat("##.##", sumsize.get("CPU")),
                    Utils.customFormat("##.##", rddSize.get("CPU")), rdd.getName() }));
        }

        return errMsgs;
    }

    /**
     * Passes the instance's map and granularity to the static check and records its messages.
     */
    public void errorSumFixedContainerMaxGESRDSize() {
        rcdValErrors(valFixedPolContainerMax(rdd, wkldPolicyMap, granularity));
    }


    /**
     * A negative ID skips the check entirely. Otherwise the family is found from the first
     * container only. Each family member with a different ID gives one merge error.
     */
    public void errorExclusiveSRD() {
        if ( rdd.getID() < 0) return; 
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        if (cds != null && cds.length != 0) {
            ResourceDomainDescriptor[] rdds = ConfigMediator.findFamilyRDD(allRDDs, cds[0]);
            for (int i = 0; i < rdds.length; i++) {
                if (rdds[i].getID() != rdd.getID()) {
                    errors.add(Utils.getMessageText(MessageKey.VALIDATE_SRD_MERGE, new Object[] { rdds[i].getName(),
                            rdd.getName(), "pset", "fss", "vpar",
                            "npar" }));
                }
            }
        }
    }

    /**
     * Compares each pair of workloads once, the second always later in the array, and only when
     * both map to the same host. Matching application paths are an error if both sides lack
     * alternate names. Otherwise an error is raised only for alternate names the two share. So if
     * one side has alternate names and the other has none, nothing is reported.
     */
    public void errorApplAmbiguity() {
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();  
        for(int wkldIndex1 = 0; wkldIndex1 < wklds.length; wkldIndex1++) {
            Workload wl1 = wklds[wkldIndex1];
            String host1 = CdUtils.findHostnameforWkld(wl1, cds);
            Application[] appls1 = wl1.getApplications();
            for(int applIndex1 = 0; applIndex1 < appls1.length; applIndex1++) {
                Application appl1 = appls1[applIndex1];
                String path1 = appl1.getPath();
                for(int wkldIndex2 = wkldIndex1 + 1; wkldIndex2 < wklds.length; wkldIndex2++) {
                    Workload wl2 = wklds[wkldIndex2];
                    String host2 = CdUtils.findHostnameforWkld(wl2, cds);
                    if(host1.equals(host2)) {
                        Application[] appls2 = wl2.getApplications();
                        for(int applIndex2 = 0; applIndex2 < appls2.length; applIndex2++) {
                            Application appl2 = appls2[applIndex2];
                            if(path1.equals(appl2.getPath())) {
                                String[] alts1 = appl1.getAltNames();
                                String[] alts2 = appl2.getAltNames();
                                if(alts1.length == 0 && alts2.length == 0) {
                                    errors.add(Utils.getMessageText(MessageKey.VALIDATE_DUPLICATE_APPL,
                                                                    new Object[] {path1, wklds[wkldIndex1].getName(),
                                                                                  wklds[wkldIndex2].getName()}));
                                }
                                else {
                                    // retainAll leaves in set1 only the alternate names present in
                                    // both applications. These are joined into the message.
                                    Set set1 = new HashSet(Arrays.asList(alts1));
                                    Set set2 = new HashSet(Arrays.asList(alts2));
                                    set1.retainAll(set2);
                                    if(set1.size() > 0) {
                                        String dups = joinStrings(set1, ", ");
                                        errors.add(Utils.getMessageText(MessageKey.VALIDATE_DUPLICATE_ALTNAME,
                                                                        new Object[] {path1, wklds[wkldIndex1].getName(), 
                                                                                      wklds[wkldIndex2].getName(), dups}));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Groups workload names by user in a MultiMap. Any key holding more than one value is
     * reported. When ancestors are needed, the key becomes user plus "-host", so the same user on
     * different hosts is not a duplicate.
     */
    public void errorUserAmbiguity() {
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        MultiMap userWkldMap = new MultiMap();
        for(int wkldIndex = 0; wkldIndex < wklds.length; wkldIndex++) {
            Workload wl = wklds[wkldIndex];
            String wkldName = wl.getName();
            String[] users = wl.getUsers();
            String host;
            if(needsAncestors()) {
                host = CdUtils.findHostnameforWkld(wl, cds);
                // An empty host leaves the bare user as the key, with no trailing dash.
                if(host.length() > 0) host = "-" + host;
            }
            else {
                host = "";
            }
                
            for (int userIndex = 0; userIndex < users.length; userIndex++) {
                userWkldMap.put(users[userIndex] + host, wkldName);
            }
        }
        Iterator keyIter = userWkldMap.keySet().iterator();
        while(keyIter.hasNext()) {
            String user = (String)keyIter.next();
            if(userWkldMap.valueSize(user) > 1) {
                String userWklds = joinStrings(userWkldMap.get(user), ", ");
                errors.add(Utils.getMessageText(MessageKey.VALIDATE_DUPLICATE_USER,
                                                new Object[] {user, userWklds}));
            }
        }
    }


    /**
     * Works like the user check, but the key is the script text plus ":host" when ancestors are
     * needed. Identical scripts on different hosts therefore stay separate.
     */
    public void errorScriptAmbiguity() {
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        MultiMap scriptWkldMap = new MultiMap();
        for(int wkldIndex = 0; wkldIndex < wklds.length; wkldIndex++) {
            Workload wl = wklds[wkldIndex];
            String wkldName = wl.getName();
            Script[] scripts = wl.getScripts();
            String host;
            if(needsAncestors()) {
                host = CdUtils.findHostnameforWkld(wl, cds);
                if(host.length() > 0) host = ":" + host;
            }
            else {
                host = "";
            }
                
            for(int scriptIdx = 0; scriptIdx < scripts.length; scriptIdx++) {
                scriptWkldMap.put(scripts[scriptIdx].getScript() + host, wkldName);
            }
        }
        Iterator keyIter = scriptWkldMap.keySet().iterator();
        while(keyIter.hasNext()) {
            String script = (String)keyIter.next();
            if(scriptWkldMap.valueSize(script) > 1) {
                String scriptWklds = joinStrings(scriptWkldMap.get(script), ", ");
                // strip the ":host" suffix from the key for the message
                script = script.split(":")[0];
                errors.add(Utils.getMessageText(MessageKey.VALIDATE_DUPLICATE_SCRIPT,
                                                new Object[] {script, scriptWklds}));
            }
        }
    }

    /**
     * Error for each container and policy pair where the policy minimum exceeds the container
     * maximum by more than granularity. getCPUArgs supplies the two CPU figures for the message.
     */
    public void errorPolicyMinLEContainerMax () {
        ValidateExpression myFP = new ValidateExpression() {
            public boolean test(ContainerDescriptor cd,
                                PolicyDescriptor pd) {
                return (pd.getMin().hasResourceGreaterThan(cd.getMaximum(), 
                                                           granularity));
            }

            public Object[] getCPUArgs(ContainerDescriptor cd,
                                       PolicyDescriptor pd) {
                return new Object[] { Utils.customFormat("##.##",pd.getMin().get("CPU")),
                                          Utils.customFormat("##.##",cd.getMaximum().get("CPU")) };
            }
        };
        validateEachContainer(myFP, errors, MessageKey.VALIDATE_PD_CD_MIN_ERR);
    }

    /**
     * Error when a container's minimum exceeds the policy maximum by more than granularity. This
     * means the policy could never give the container its floor.
     */
    public void errorPolicyMaxGEContainerMin() {
        ValidateExpression myFP = new ValidateExpression() {
            public boolean test(ContainerDescriptor cd,
                                PolicyDescriptor pd) {
                return (cd.getMinimum().hasResourceGreaterThan(pd.getMax(), 
                                                               granularity));
            }

            public Object[] getCPUArgs(ContainerDescriptor cd,
                                       PolicyDescriptor pd) {
                return new Object[] { Utils.customFormat("##.##",pd.getMax().get("CPU")),
                                          Utils.customFormat("##.##",cd.getMinimum().get("CPU")) };
            }
        };
        validateEachContainer(myFP, errors, MessageKey.VALIDATE_PD_CD_MAX_ERR);
    }

    /**
     * Only policies whose active type is "OwnBorrow" are tested. They are flagged when the owned
     * amount exceeds the container maximum by more than granularity.
     */
    public void errorOwnedLEContainerMax() {
        ValidateExpression myFP = new ValidateExpression() {
            public boolean test(ContainerDescriptor cd,
                                PolicyDescriptor pd) {
                return (pd.getActive().getType().equals("OwnBorrow")) &&
                    pd.getOwned().hasResourceGreaterThan(cd.getMaximum(), granularity);
            }
            public Object[] getCPUArgs(ContainerDescriptor cd,
                                       PolicyDescriptor pd) {
                return new Object[] { Utils.customFormat("##.##",pd.getOwned().get("CPU")),
                                          Utils.customFormat("##.##",cd.getMaximum().get("CPU")) };
            }
        };
        validateEachContainer(myFP, errors, MessageKey.VALIDATE_OB_OWN);
    }

    /**
     * Gives one message when nested partitions are disabled, and an empty list otherwise.
     */
    static List ancestorCheck03() {
        ArrayList errMsgs = new ArrayList();
        if(!UiUtils.isNestedPartitionsEnabled()) {
            errMsgs.add(Utils.getMessageText(MessageKey.VALIDATE_HIER_DISABLED, new Object[0]));
        }
        return errMsgs;
    }
    /**
     * Gives one message when the domain has no ancestor descriptors.
     */
    static List ancestorCheck01(ResourceDomainDescriptor rdd) {
        ArrayList errMsgs = new ArrayList();
        if(!rdd.hasAncestors()) {
            errMsgs.add(Utils.getMessageText(MessageKey.VALIDATE_HIER_NO_ANCESTORS, new Object[0]));
        }
        return errMsgs;
    }
    /**
     * findOrphans groups containers against the ancestors. More than one group means they share no
     * single ancestor, and one message is added.
     */
    static List ancestorCheck02(ResourceDomainDescriptor rdd) {
        ArrayList errMsgs = new ArrayList();
        ContainerDescriptor[][] orphans = CdUtils.findOrphans(rdd.getContainerDescriptors(),
                                                              rdd.getAncestorDescriptors());
        if(orphans.length > 1) {
            String msg=Utils.getMessageText(MessageKey.VALIDATE_HIER_NO_COMMON_ANCESTOR, new Object[0]);
            errMsgs.add(msg);
        }
        return errMsgs;
    }

    /**
     * Runs the checks in the order enabled, has ancestors, common ancestor. It stops at the first
     * one whose rcdValErrors call returns true, so later checks never see a state an earlier one
     * already rejected.
     */
    public void errorNoCommonAncestor() {
        if(ancestorChecksRequired(true)) {
            if(rcdValErrors(ancestorCheck03())) return;
            if(rcdValErrors(ancestorCheck01(rdd))) return;
            rcdValErrors(ancestorCheck02(rdd));
        }
    }

    /**
     * Only the enabled check runs here, and only when needsAncestors holds.
     */
    public void errorNoHierarchies() {
        if(needsAncestors()) rcdValErrors(ancestorCheck03());
    }

    /**
     * Builds a set of container types per host, skipping null entries, and sorts it. A host with
     * more than one distinct type gives one message that names only the first two types
     * alphabetically. For example, types fss, pset and fss give the set {fss, pset}.
     */
    static List hierMultiTypesCheck(ContainerDescriptor[] cds) {
        ArrayList errMsgs = new ArrayList();
        MultiMap mm = new MultiMap();
        for(int i=0; i < cds.length; i++) {
            ContainerDescriptor cd = cds[i];
            if(cd != null) mm.put(cd.getHostName(), cd.getType());
        }
        Iterator iter = mm.keySet().iterator();
        while(iter.hasNext()) {
            String host = (String)iter.next();
            SortedSet typeSet = new TreeSet();
            typeSet.addAll(mm.get(host));
            int sz = typeSet.size();
            if(sz > 1) {
                String[] typeArray = (String[])typeSet.toArray(new String[sz]);
                String msg=Utils.getMessageText(MessageKey.VALIDATE_HIER_HOST_BAD_COMBO,
                                                new Object[]{ host, typeArray[0], typeArray[1]});
                errMsgs.add(msg);
            }
        }
        return errMsgs;
    }

    /**
     * Repeatedly searches from index i for the next container of the given type and adds one
     * message per match. The search ends when the returned index is negative.
     */
    static List hierTypeCheck(String type, ResourceDomainDescriptor rdd) {
        ArrayList errMsgs = new ArrayList();
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        int i=0;
        for(;;) {
            i = CdUtils.findCdIndexOfType(type,i,cds);
            if(i<0) return errMsgs;
            
            String msg = Utils.getMessageText(MessageKey.VALIDATE_HIER_BAD_TYPE,
                                              new Object[]{cds[i].getHostName(), type});
            errMsgs.add(msg);
            // Moves past the match just reported, so the next search cannot find it again.
            i++;
        }
    }

    public void errorBadHierarchiesCombos() {
        if(ancestorChecksRequired(true)) 
            rcdValErrors(hierMultiTypesCheck(rdd.getContainerDescriptors()));
    }

    /**
     * For each npar among the ancestor descriptors, its children are looked up across both the
     * containers and the ancestors. If the first child is a vpar, the children's CPU is summed.
     * When the npar is larger, the unused difference is reported. For example, an npar of 8 with
     * vpar children of 3 and 4 reports 1.0.
     */
    static List hierNparCheck(ResourceDomainDescriptor rdd) {
        ArrayList retMsgs = new ArrayList();
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        ContainerDescriptor[] ancestors = rdd.getAncestorDescriptors();
        ContainerDescriptor[][] cdArrays = { cds, ancestors };
        int i=0;
        for(;;) {
            i = CdUtils.findCdIndexOfType("npar",i,ancestors);
            if(i<0) return retMsgs;
            
            ContainerDescriptor npar = ancestors[i];
            ContainerDescriptor[] children = CdUtils.findChildren(npar,cdArrays);
            // Only the first child's type is checked before all children are summed.
            if(children.length!=0 && children[0].getType().equals("vpar")) {
                double sz = CdUtils.computeCdArraySize(children).get("CPU");
                double nparSz = npar.getSize().get("CPU");
                if(nparSz > sz) {
                    String msg=Utils.getMessageText(MessageKey.VALIDATE_HIER_NPAR_SIZE,
                                                    new Object[]{npar.getName(),
                                                                 ""+(nparSz-sz) });
                    retMsgs.add(msg);
                }
            }
            // Moves the search past this npar, as in hierTypeCheck.
            ++i;
        }
    }

    public void warnPartialNpars() {
        if(ancestorChecksRequired(true)) {
        }
    }
 
    /**
     * Warns when a policy maximum exceeds the container maximum by more than granularity. Policies
     * whose active descriptor has ID 5 or 13 and whose maximum is still DEFAULT_MAX are exempt.
     */
    public void warnContainerMaxGEPolicyMax () {
        ValidateExpression myFP = new ValidateExpression() {
            public boolean test(ContainerDescriptor cd,
                                PolicyDescriptor pd) {
                PolicyDescriptor active = pd.getActive();
                if((active.getID() == 5L ||
                    active.getID() == 13L) &&
                   pd.getMax().equals(PolicyDescriptor.DEFAULT_MAX)) return(false);
                return (pd.getMax().hasResourceGreaterThan(cd.getMaximum(), granularity));
            }
            public Object[] getCPUArgs(ContainerDescriptor cd,
                                       PolicyDescriptor pd) {
                return new Object[] { Utils.customFormat("##.##",pd.getMax().get("CPU")),
                                          Utils.customFormat("##.##",cd.getMaximum().get("CPU")) };
            }
        };
        validateEachContainer(myFP, warnings, MessageKey.VALIDATE_PD_CD_MAX_WRN);
    }

    /**
     * Warns when the container minimum exceeds the policy minimum by more than granularity.
     * Policies whose active descriptor has ID 5 and whose minimum is still DEFAULT_MIN are exempt.
     */
    public void warnContainerMinLEPolicyMin() {
        ValidateExpression myFP = new ValidateExpression() {
            public boolean test(ContainerDescriptor cd,
                                PolicyDescriptor pd) {
                PolicyDescriptor active = pd.getActive();
                if(active.getID() == 5L &&
                   pd.getMin().equals(PolicyDescriptor.DEFAULT_MIN)) return(false);
                return (cd.getMinimum().hasResourceGreaterThan(pd.getMin(), granularity));
            }
            public Object[] getCPUArgs(ContainerDescriptor cd,
                                       PolicyDescriptor pd) {
                return new Object[] { Utils.customFormat("##.##",pd.getMin().get("CPU")),
                                          Utils.customFormat("##.##",cd.getMinimum().get("CPU")) };
            }
        };
        validateEachContainer(myFP, warnings, MessageKey.VALIDATE_PD_CD_MIN_WRN);
    }

    /**
     * Warns unless the domain size exceeds the summed minimums by more than granularity. Mins that
     * exactly fill the domain therefore warn. When they exceed it, this warning fires alongside
     * the error from errorPolicyMinsLESRDSize.
     */
    public void warnPolicyMinsLTSRDSize () {
        if(!rdd.getSize().hasResourceGreaterThan(policyMinSum, granularity)){
            warnings.add(Utils.getMessageText(MessageKey.VALIDATE_PD_MIN_WRN,
                                              new Object[]{Utils.customFormat("##.##",policyMinSum.get("CPU")),
                                                           Utils.customFormat("##.##",rdd.getSize().get("CPU")),
                                                           rdd.getName()}));
        }
    }
    
}
