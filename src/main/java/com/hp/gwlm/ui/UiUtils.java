package com.hp.gwlm.ui;

import com.hp.gwlm.cms.Discovery;
import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.CdUtils;
import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.GwlmOnOffProperty;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.conditions.DefaultClause;
import com.hp.gwlm.conditions.SgPkgActiveClause;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.policy.ConditionalPD;
import com.hp.gwlm.policy.InOrderVisitor;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.res.GuiMessageKey;
import com.hp.gwlm.util.Utils;

import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

public class UiUtils {

    /**Get the error message associated with an exception.
     * If the original exception is wrapped, then return the message from that.
     * If there is no message found, then it will have been caused by some other
     * exception, so message will look like "Caused by: custom exception".
     *
     * @param e The exception node.
     * @return A localized message of interest.
     */
    public static String getMessage(final Throwable e) {
        String msg = e.getLocalizedMessage();
        String causeStr;

        Throwable cause = e.getCause();

        if (null != cause) {
            causeStr = cause.toString();

            if (null == msg || msg.equals(causeStr) || e instanceof RemoteException)
                msg = cause.getLocalizedMessage();
            if (null == msg && e instanceof RemoteException) msg = causeStr;

            if (null == msg)
                msg = Utils.getMessageText(MessageKey.CAUSED_BY, new Object[] { e, causeStr });
        } else if (null == msg) {
            msg = e.toString();
        }

        assert (null != msg) : "Could not generate a message for the exception!";

        return msg;
    }

    /**
     * Visitor interface, to process the nodes of a CD tree.
     */
    public static interface CdTreeVisitor {
        /**
         * Visit a container descriptor.
         * @param cd The container descriptor.
         * @return true to stop the tree traversal, false otherwise.
         */
        public boolean visitCD(ContainerDescriptor cd);
    }

    /**
     * Visit each CD in a set (or subset) of trees.
     * 
     * @param tree
     *            The trees to walk. Each node is a MultiwayTree, with a
     *            ContainerDescriptor as its user object.
     * @param visitor
     *            The object to call at each node.
     * @return true if the visitor ever returned true, false otherwise.
     */
    public static boolean visitCdTree(MultiwayTree[] tree, CdTreeVisitor visitor) {
        if (tree == null || visitor == null) return false;

        for (int t = 0; t < tree.length; ++t) {
            final ContainerDescriptor cd = (ContainerDescriptor) tree[t].getUserObject();

            if (visitor.visitCD(cd)) return true;
            if (visitCdTree(tree[t].getChildren(), visitor)) return true;
        }

        return false;
    }

    /**
     * Visit each CD in a set (or subset) of trees.
     * 
     * @param cds
     *            An array of container descriptors. All descriptors are
     *            visited.
     * @param leafCds
     *            An array of leaf (managed) container descriptors.
     * @param ancestorCds
     *            An array of ancestor container descriptors
     * @param visitor
     *            The object to call at each node.
     * @return true if the visitor ever returned true, false otherwise.
     */
    public static boolean visitCdTree(ContainerDescriptor[] cds, ContainerDescriptor[] leafCds,
            ContainerDescriptor[] ancestorCds, CdTreeVisitor visitor) {
        if (cds == null || visitor == null) return false;

        for (int i = 0; i < cds.length; ++i) {
            final ContainerDescriptor cd = cds[i];

            if (visitor.visitCD(cd)) return true;

            final ContainerDescriptor[] descendants = CdUtils.findChildren(cd, leafCds, ancestorCds);
            if (visitCdTree(descendants, leafCds, ancestorCds, visitor)) return true;
        }

        return false;
    }

    public static boolean visitCdTree(ResourceDomainDescriptor rdd, CdTreeVisitor visitor) {
        if (rdd == null || visitor == null) return false;

        final ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        final ContainerDescriptor[] ancestors = rdd.getAncestorDescriptors();
        final ContainerDescriptor[][] orphans = CdUtils.findOrphans(cds, ancestors);
        boolean result = false;
        for (int i = 0; i < orphans.length; i++) {
            if (visitCdTree(orphans[i], cds, ancestors, visitor)) result = true;
        }

        return result;
    }

    public static void displayCdTree(ResourceDomainDescriptor rdd, CdTreeVisitor visitor) {
        visitCdTree(rdd, visitor);
    }

    /** Fill in the container IDs for an array of container descriptors.
     * 
     * @param cds The container descriptors to sort.  Should be in the same order
     * as the ancestor descriptors for the given host.
     * @param time A time stamp.  It comes from the RDD we care about.
     * @param skip an offset for matching things up.
     */
    public static void addContainerIdsWithSkip(ContainerDescriptor[] cds, long time,
            int skip) {
        ContainerDescriptor.addContainerIdsWithSkip(cds, time, skip,
                "default");
    }

    /** Fill in the container IDs for an array of container descriptors.
     * 
     * @param cds The container descriptors to sort.  Should be in the same order
     * as the ancestor descriptors for the given host.
     * @param time A time stamp.  It comes from the RDD we care about.
     */
    public static void addContainerIds(ContainerDescriptor[] cds, long time) {
        addContainerIdsWithSkip(cds, time, 0);
    }

    /** Replace all occurrences of the default FSS in the given array. */
    public static void hideFSS0(ContainerDescriptor[][] fsscds) {
        final String defaultNativeID = ContainerTypes.getDefaultNativeID("fss");

        for (int i = 0; i < fsscds.length; i++) {
            assert (fsscds[i].length > 0);

            if (!fsscds[i][0].getType().equals("fss")) continue;

            if (fsscds[i].length == 1) {
                assert (fsscds[i][0].getNativeId().equals("0"));

                fsscds[i][0] = new ContainerDescriptor(fsscds[i][0], fsscds[i][0].getID(),
                        defaultNativeID, defaultNativeID);
            } else {
                final ArrayList cdlist = new ArrayList(fsscds.length - 1);

                for (int j = 0; j < fsscds[i].length; j++) {
                    if (!fsscds[i][j].getNativeId().equals("0"))
                        cdlist.add(fsscds[i][j]);
                }

                assert (cdlist.size() == fsscds[i].length - 1);
                fsscds[i] = (ContainerDescriptor[]) cdlist.toArray(new ContainerDescriptor[cdlist
                        .size()]);
            }
        }
    }

    /**
     * Collect the containers of the given type, grouped by their common parent.
     * 
     * @param tree The trees to walk. Each node is a MultiwayTree, with a
     *            ContainerDescriptor as its user object.
     * @param type The container type of interest.
     * @return The container descriptors of the given type.
     */
    public static ContainerDescriptor[][] getCommuneContainers(MultiwayTree[] tree, String type) {
        Vector cdVec = new Vector();

        for (int t = 0; t < tree.length; t++) {
            MultiwayTree children[] = tree[t].getChildren();
            if (children == null || children.length <= 0) continue;

            Vector newCdsVec = new Vector(children.length);

            for (int i = 0; i < children.length; i++) {

                ContainerDescriptor cd = null;
                ContainerDescriptor firstBorn = null;
                cd = (ContainerDescriptor) children[i].getUserObject();

                if (!cd.getType().equals(type)) continue;

                if (firstBorn == null) firstBorn = cd;

                /*
                 * Skip nPars without iCAP support, and nPars that
                 * host vPars.
                 */
                if (cd.getType().equals("npar")) {
                    if (!cd.isIcapSupported()) continue;

                    MultiwayTree[] nParChildren = children[i].getChildren();
                    if (nParChildren != null && nParChildren.length > 0) {

                        ContainerDescriptor nParChildCd = (ContainerDescriptor) nParChildren[0]
                                .getUserObject();
                        if (nParChildCd.getType().equals("vpar")) {
                            //Don't add the owner
                            continue;

                        }
                    }

                }

                //Legit container must share the same parent
                assert (firstBorn.getParentId().equals(cd.getParentId()));

                newCdsVec.add(cd);

            }

            int size = newCdsVec.size();
            if (size > 0) {

                ContainerDescriptor[] newCds = (ContainerDescriptor[]) newCdsVec
                        .toArray(new ContainerDescriptor[size]);
                cdVec.add(newCds);

            } else {
                /*
                 * None of the children has the type, so search
                 * deeper in the tree.
                 */
                final ContainerDescriptor[][] subCds = getCommuneContainers(children, type);
                for (int i = 0; i < subCds.length; i++) {
                    cdVec.add(subCds[i]);
                }
            }

        }

        ContainerDescriptor[][] cds = new ContainerDescriptor[cdVec.size()][];

        for (int i = 0; i < cdVec.size(); i++) {
            cds[i] = (ContainerDescriptor[]) cdVec.get(i);
        }

        return cds;
    }

    /** Try to find the RDDs containing an array of CDs.
     * @return an array of the deployed RDDs containing any of the managed CDs,
     * or null if the RDDs could not be listed.
     */
    public static ResourceDomainDescriptor[] matchDeployedRDD(
            final ContainerDescriptor[] cds) {
        final TreeSet set = new TreeSet();
        ResourceDomainDescriptor[] rdds;

        try {
            rdds = ConfigMediator.listRDDs();
        } catch (ConfigException ex) {
            return null;
        }

        for (int cdi = 0; cdi < cds.length; ++cdi) {
            if (!cds[cdi].isManaged()) continue;

            for (int rddi = 0; rddi < rdds.length; ++rddi) {
                if (!rdds[rddi].isDeployed()) continue;
                if (null == rdds[rddi].getContainerDescriptor(cds[cdi])) continue;

                set.add(rdds[rddi]);

                if (rddi > 0) {
                    final ResourceDomainDescriptor swap = rdds[0];

                    rdds[0] = rdds[rddi];
                    rdds[rddi] = swap;
                }

                break;
            }
        }

        return (ResourceDomainDescriptor[]) set.toArray(new ResourceDomainDescriptor[set.size()]);
    }

    /** Search a tree for a matching container.  Differs from {@link ResourceDomainDescriptor#getContainerDescriptor(ContainerDescriptor)} by not matching ID #'s and taking additional hints for resolving hpvms.
     * @param t Tree to search (typically, the full tree for the admin) (nonnull)
     * @return the matching CD. (oknull)
     */
    public static ContainerDescriptor designateContainer(
            final MultiwayTree t, final String cdtype, final String hpvmid, final String wklduuid) {
        assert (null != t);
        assert (null != cdtype);
        assert (!cdtype.equals("hpvmhost"));

        final ContainerDescriptor[][] cds = getCommuneContainers(new MultiwayTree[] { t }, cdtype);
        if (0 == cds.length) return null;

        assert (1 == cds.length);

        ContainerDescriptor cd = null;

        if (cdtype.equals("vpar") || cdtype.equals("os")
                || cdtype.equals("npar")) {
            assert (1 == cds[0].length);
            cd = cds[0][0];
        } else if (cdtype.equals("hpvm")) {
            String matchid = null;
            if (null == hpvmid || 0 == hpvmid.length()) {
                if (null == wklduuid || 0 == wklduuid.length()) return null;

                matchid = wklduuid;
            } else {
                matchid = hpvmid;
            }

            for (int cdi = 0; cdi < cds[0].length; ++cdi) {
                cd = cds[0][cdi];
                if (matchid.equals(cd.getName()) || matchid.equals(cd.getNativeId())) break;

                cd = null;
            }

            /* Check the WKLD UUID if we saw it, and verify that the container matches. */
            if (null != cd && null != hpvmid && 0 != hpvmid.length() && null != wklduuid
                    && 0 != wklduuid.length()) {
                if (!wklduuid.equals(cd.getNativeId())) cd = null;
            }
        } else {
            final BasicResource br = new BasicResource();
            final BasicResource min = ContainerTypes.getGranularity(cdtype);

            /* Attempt to fake the CD based on the supplied values. */
            cd = new ContainerDescriptor(min, br, min, br, -1, "", cds[0][0].getHostName(), cdtype, null, 0, cds[0][0].getParentId(), false, null);
        }

        return cd;
    }

    /** Search the deployed RDDs for any on the given host.
     * @param hostname Hostname to search for. (nonnull)
     * @return the deployed RDD or null if none. (oknull)
     */
    public static ResourceDomainDescriptor findDeployedRDDOnHost(
            final String hostname) {
        ResourceDomainDescriptor[] rdds;

        try {
            rdds = ConfigMediator.listRDDs();
        } catch (ConfigException ex) {
            return null;
        }

        for (int rddi = 0; rddi < rdds.length; ++rddi) {
            if (!rdds[rddi].isDeployed()) continue;
            if (!rdds[rddi].hasHost(hostname)) continue;
            return rdds[rddi];
        }

        return null;
    }

    /** Search the RDDs for any on the given host.
     * @param hostname Hostname to search for. (nonnull)
     * @return an array of RDDs for the host, or null if the RDDs could not be listed. (oknull)
     */
    public static ResourceDomainDescriptor[] findDefinedRDDOnHost(
            final String hostname) {
        final Vector rddVec = new Vector();
        ResourceDomainDescriptor[] rdds;

        try {
            rdds = ConfigMediator.listRDDs();
        } catch (ConfigException ex) {
            return null;
        }

        for (int rddi = 0; rddi < rdds.length; ++rddi) {
            if (!rdds[rddi].hasHost(hostname)) continue;

            rddVec.add(rdds[rddi]);
        }

        return (ResourceDomainDescriptor[]) rddVec
                .toArray(new ResourceDomainDescriptor[rddVec.size()]);
    }

    /** Come up with an SRD name based on an existing hostname.
     * @param hostname The host for the SRD. (nonnull)
     * @return the resource domain name. (nonnull)
     */
    public static String getSRDName(final String hostname) {
        assert (null != hostname);

        String name = getShortHostName(hostname) + ".srd";
        name = Utils.legalizeIdentifier(name);

        for (;;) {
            try {
                if (null == ConfigMediator.getRDD(name)) break;
            } catch (ConfigException ex) {
                break;
            }

            for (int i = 2; i <= 999; ++i) {
                final String seq = Utils.customFormat("#", i);

                try {
                    if (null == ConfigMediator.getRDD(name + "." + seq))
                        return name + "." + seq;
                } catch (ConfigException ex) {
                    return name;
                }
            }

            break;
        }

        return name;
    }

    /** Come up with an SRD name based on an array of discovered container descriptors.
     * @param cds Descriptors to consider. (nonnull)
     * @return an SRD name. (nonnull)
     */
    public static String getSRDName(final MultiwayTree[] tree,
            final ContainerDescriptor[] cds) {
        assert (0 != cds.length);

        String name = null;
        ContainerDescriptor parent = findParentCD(tree, cds[0]);

        if (null == parent) {
            name = cds[0].getHostName();
        } else {
            name = parent.getName();
            if (parent.getType().equals("pset") || 0 == name.length()) {
                name = parent.getHostName();
            }
        }

        name = getShortHostName(name) + "." + cds[0].getType();
        name = Utils.legalizeIdentifier(name);

        for (;;) {
            try {
                if (null == ConfigMediator.getRDD(name)) break;
            } catch (ConfigException ex) {
                break;
            }

            for (int i = 2; i <= 999; ++i) {
                final String seq = Utils.customFormat("#", i);

                try {
                    if (null == ConfigMediator.getRDD(name + "." + seq))
                        return name + "." + seq;
                } catch (ConfigException ex) {
                    return name;
                }
            }

            break;
        }

        return name;
    }

    /** Search a tree for the parent of a supplied descriptor. */
    private static ContainerDescriptor findParentCD(MultiwayTree[] tree,
            ContainerDescriptor childCD) {
        final String type = childCD.getType();
        final String parentId = childCD.getParentId();
        final String hostname = childCD.getHostName();

        ContainerDescriptor parent = null;
        for (int i = 0; i < tree.length; i++) {
            final MultiwayTree children[] = tree[i].getChildren();
            if (children.length > 0) {
                final ContainerDescriptor cd = (ContainerDescriptor) children[0].getUserObject();
                if (cd.getType().equals(type) && cd.getParentId().equals(parentId)
                        && cd.getHostName().equals(hostname)) {
                    /* Found the parent. */
                    parent = (ContainerDescriptor) tree[i].getUserObject();
                } else {
                    parent = findParentCD(children, childCD);
                }

                if (null != parent) return parent;
            }
        }

        return parent;
    }

    /**Determine if any of the container descriptors in the
     * discovered tree is managed.
     * @return true if any container is managed, false otherwise.
     */
    public static boolean isAnyHostManaged(final MultiwayTree[] tree) {
        final class IsAnyManagedVisitor implements CdTreeVisitor {
            public boolean visitCD(final ContainerDescriptor cd) {
                return cd.isManaged();
            }
        }

        final CdTreeVisitor myVisitor = new IsAnyManagedVisitor();
        return visitCdTree(tree, myVisitor);
    }

    /**
     * Find the ancestors of any container descriptors in the given array.
     * @param tree The tree to search.
     * @param children Container descriptors to get ancestors of.
     */
    public static ContainerDescriptor[] findAncestorCDs(final MultiwayTree[] tree,
            final ContainerDescriptor[] children) {
        ContainerDescriptor[] cds = new ContainerDescriptor[0];
        cds = (ContainerDescriptor[]) MultiwayTree.getUserObjectsArray(tree, cds);

        return ContainerDescriptor.findAncestors(children, cds);
    }

    /**
     * Find container descriptors which are in list hosts and types.
     * @param tree: MultiwayTree used to lookup container descriptors.
     * @param hosts: an array of hosts that needs container descriptor.
     * @param types: an array of container type that needs container descriptor.
     *  The index of hosts and types corresponds.
     *  
     * @return An array of the matching ContainerDescriptors.
     */
    public static ContainerDescriptor[] findContainersToManage(
            final MultiwayTree[] tree, final String[] hosts, final String types[]) {
        assert (hosts.length == types.length);

        ContainerDescriptor[] cds = new ContainerDescriptor[0];
        cds = (ContainerDescriptor[]) MultiwayTree.getUserObjectsArray(tree, cds);

        final ArrayList cdsToManageList = new ArrayList();

        for (int i = 0; i < cds.length; i++) {

            ContainerDescriptor cd = cds[i];
            final String host = cd.getHostName();
            final String type = cd.getType();
            for (int j = 0; j < hosts.length; j++) {

                if (!host.equals(hosts[j])) {
                    //Doesn't belong to the host
                    continue;
                } else {

                    /*We only care about the first occurrence
                     * of the host; later duplicates are ignored.
                     */
                    if (type.equals(types[j])) {
                        cdsToManageList.add(cd);
                    }

                    break;
                }
            }
        }

        cds = new ContainerDescriptor[cdsToManageList.size()];
        return (ContainerDescriptor[]) cdsToManageList.toArray(cds);

    }

    /** Check if a particular container type is available in a tree of container descriptors. */
    public static boolean isAvailableContainerType(final MultiwayTree[] tree, final String type) {
        final CdTreeVisitor checkVisitor = new CheckContainerType(type);
        return visitCdTree(tree, checkVisitor);
    }

    /** Checks if ICAP is allowed.  It requires:
     *
     * At least one "npar" with ICAP support exists in the tree;
     * No "vpar" exists in the tree.
     */
    public static boolean isAllowedIcap(final MultiwayTree[] tree) {
        final VerifyIcapSupport verifier = new VerifyIcapSupport();

        visitCdTree(tree, verifier);
        return verifier.getIcapAllowed();
    }

    /** Generate a name for a workload.
     * @param cd Parent container. (nonnull)
     * @param id A uniquish ID.  Unused for default applications!
     * @return the name. (nonnull)
     */
    public static String getWkldName(final ContainerDescriptor cd, final String id) {
        String name = getShortHostName(cd.getHostName());
        String type = cd.getType();

        if (!ContainerTypes.isWholeOS(type)) {
            if (cd.isDefault()) name = name + ".OTHER";
            else if (type.equals("pset")) name = name + ".pset" + id;
            else if (type.equals("hpvm")) name = cd.getName();
            else if (type.equals("mrg")) name = name + ".mrg" + id;
        }

        name = Utils.legalizeIdentifier(name);

        for (;;) {
            try {
                if (null == ConfigMediator.getWkld(name)) break;
            } catch (ConfigException ex) {
                break;
            }

            for (int i = 2; i <= 999; ++i) {
                final String seq = Utils.customFormat("#", i);

                try {
                    if (null == ConfigMediator.getWkld(name + "." + seq))
                        return name + "." + seq;
                } catch (ConfigException ex) {
                    return name;
                }
            }

            break;
        }

        return name;
    }

    /** Just like {@link #getWkldName(ContainerDescriptor,String)}, but uses the
     * native ID of the cd. */
    public static String getWkldName(final ContainerDescriptor cd) {
        return getWkldName(cd, cd.getNativeId());
    }

    /** Return just the short name for a host. */
    public static String getShortHostName(final String host) {
        final int idx = host.indexOf('.');

        return idx != -1 ? host.substring(0, idx) : host;
    }

    /**
     * The method is called before an attempt to remove an array of policies.
     * If some polices are used by at one or more workloads, then error messages
     * should be created and the policies shouldn't be deleted
     * @param pds a set of PolicyDescriptor that may be or may not be used by some workload
     * @return an array of error messages
     */
    public static String[] validatePolicyDelete(PolicyDescriptor pds[]) {

        ArrayList errMsg = new ArrayList();
        Workload wklds[] = null;
        String polName = null;
        for (int i = 0; i < pds.length; i++) {
            polName = pds[i].getName();
            try {
                wklds = ConfigMediator.getWklds(pds[i]);
            } catch (Exception ex) {
                errMsg.add(Utils.getMessageText(MessageKey.CFG_READ_ERR, new Object[] { "policy", polName }));
                continue;//the workloads could not be read
            }

            if (wklds.length > 0) {
                errMsg.add(Utils.getMessageText(MessageKey.DEL_USED_POL, new Object[] { polName }));
            }
        }

        return (String[]) errMsg.toArray(new String[errMsg.size()]);

    }

    /**
     * The method is called before an attempt to remove an array of Workloads.
     * If some workloads are associated with one ore more SRDs, then error messages
     * should be created and the workloads shouldn't be deleted
     * @param wklds a set of workloads that may be or may not be associated with some SRD
     * @return an array of error messages
     */
    public static String[] validateWorkloadDelete(Workload wklds[]) {

        ArrayList errMsg = new ArrayList();

        for (int i = 0; i < wklds.length; i++) {
            ResourceDomainDescriptor rddsInConfig[] = null;

            try {
                rddsInConfig = ConfigMediator.getRDDs(wklds[i]);
            } catch (Exception ex) {
                errMsg.add(getMessage(ex));
                continue;//the wkld is not in the config
            }

            if (rddsInConfig == null || rddsInConfig.length <= 0) {
                continue;
            } else {
                errMsg.add(Utils.getMessageText(MessageKey.DEL_USED_WL, new Object[] { wklds[i].getName() }));
            }
        }//for

        if (errMsg.size() > 0) {
            errMsg.add(Utils.getMessageText(MessageKey.DEL_USED_WL_HELP, null));
        }

        return (String[]) errMsg.toArray(new String[errMsg.size()]);

    }

    /**
     * The method is called before an attempt to remove an array of Workloads.
     * If some workloads are associated with one ore more SRDs, then error messages
     * should be created and the associations shouldn't be deleted
     * @param wklds a set of workloads that may be or may not be associated with some SRD
     * @return an array of error messages
     */
    public static String[] validateAssoDelete(Workload wklds[]) {

        ArrayList errMsg = new ArrayList();

        for (int i = 0; i < wklds.length; i++) {
            ResourceDomainDescriptor rddsInConfig[] = null;

            try {
                rddsInConfig = ConfigMediator.getRDDs(wklds[i]);
            } catch (Exception ex) {
                errMsg.add(getMessage(ex));
                continue;//the wkld is not in the config
            }

            if (rddsInConfig == null || rddsInConfig.length <= 0) {
                continue;
            } else {
                errMsg.add(Utils.getMessageText(MessageKey.DEL_USED_ASSOC, new Object[] { wklds[i].getName() }));
            }
        }//for

        return (String[]) errMsg.toArray(new String[errMsg.size()]);

    }

    /**
     * The method is called before an attempt to remove an array of SRDs.
     * If some SRDs are deployed or can't be read, then error messages
     * should be created and the SRDs shouldn't be deleted
     * @param rdds the SRDs to check
     * @return an array of error messages
     */
    public static String[] validateRDDDelete(final ResourceDomainDescriptor[] rdds) {
        final ArrayList errMsg = new ArrayList();

        for (int i = 0; i < rdds.length; i++) {
            final String rddName = rdds[i].getName();
            ResourceDomainDescriptor rddInConfig;

            try {
                rddInConfig = ConfigMediator.getRDD(rddName);
            } catch (Exception ex) {
                errMsg.add(Utils.getMessageText(MessageKey.CFG_READ_ERR,
                        new Object[] { "shared resource domain", rddName }));
                continue;
            }

            if (rddInConfig == null) {
                errMsg.add(Utils.getMessageText(MessageKey.CFG_READ_ERR,
                        new Object[] { "shared resource domain", rddName }));
            } else if (rddInConfig.isDeployed()) {
                errMsg.add(Utils.getMessageText(MessageKey.DEL_BUSY_SRD, new Object[] { rddName }));
            }
        }//for

        return (String[]) errMsg.toArray(new String[errMsg.size()]);
    }

    /**
     * Get the owned or target for a policy
     */
    public static BasicResource getOwnedFixedSize(final PolicyDescriptor pd) {
        if (pd.getType().equals("OwnBorrow")) {
            return pd.getOwned();
        } else if (pd.getType().equals("Fixed")) {
            return pd.getTarget();
        } else {
            return null;
        }
    }

    /**
     * Get the owned for a workload
     * @param wkld: workload
     * @return BasicResource that contains the owned size
     */
    public static BasicResource getOwnedFixedSize(final Workload wkld) {

        PolicyDescriptor[] pds = wkld.getPolicyDescriptors();
        if (pds.length == 0) {

            return null;
        } else {
            assert (pds.length == 1);//a workload should have a single policy
            return getOwnedFixedSize(pds[0]);

        }

    }

    /**
     * Determine the container types that can be managed on all of the
     * given hosts. A type is kept only if its containers share a single
     * parent and exist on every host; nPars are dropped once vPars are found.
     *  
     * @return the list of manageable container types
     */
    public static ArrayList getManageableContainerTypes(
            final String[] hosts,
            final MultiwayTree[] tree,
            final String currentType,
            final String parentId) {
        final ArrayList types = new ArrayList();

        if (currentType != null) {
            //Limit to the current type.
            types.add(currentType);
        } else {
            //A full set.
            if (hosts.length == 1) {
                //fss, pset and hpvm are only offered for a single host
                types.add("fss");
                types.add("pset");
                types.add("hpvm");

            }

            types.add("vpar");
            types.add("npar");
        }

        //loop through types
        boolean foundVpars = false;
        for (Iterator itr = types.iterator(); itr.hasNext();) {
            String type = (String) itr.next();
            if (type.equals("npar") && foundVpars) {
                //vPars were found, so nPars are not listed.
                itr.remove();
                continue;
            }

            final ContainerDescriptor[][] cds = getCommuneContainers(tree, type);

            if (cds.length == 0) {
                itr.remove();
                continue;
            }

            foundVpars = type.equals("vpar");

            if (cds.length == 1) {
                boolean found = false;

                loopHost: //now get all the hosts managed
                for (int i = 0; i < hosts.length; i++) {
                    found = false;

                    loopCD: //now get all the containers for host hosts[i]
                    for (int j = 0; j < cds[0].length; j++) {
                        found = (hosts[i].equals(cds[0][j].getHostName()));
                        if (found) break loopCD;
                    }

                    if (!found) break loopHost;
                }

                if (!found) {
                    //These containers are only available to some of hosts managed.
                    itr.remove();
                } else if (parentId != null) {
                    if (!cds[0][0].getParentId().equals(parentId)) {
                        //Must be in under this parent
                        itr.remove();
                    }
                }

            } else {
                itr.remove();
            }
        }//loop through container Types

        return types;
    }

    /**
     * Attaches ancestor descriptors to a ResourceDomainDescriptor, if
     * required.
     *
     * @param tree the tree of ancestor descriptors to attach relevant
     * descriptors from. May be null.
     * @param rdd the RDD to attach the descriptors to.
     * @param ticapInUse  true if ticap is in use, else false.
     * @return true if GWLM wants the RDD to be configured with
     * nested partitions, else false.
     */
    public static boolean attachAncestorDescriptors(
            MultiwayTree tree[],
            final ResourceDomainDescriptor rdd,
            final boolean ticapInUse) throws UnknownHostException, NodeException, Exception {

        if (!rdd.needsAncestors(ticapInUse)) {
            return true;
        }

        if (!isNestedPartitionsEnabled()) {
            return false;
        }

        if(tree == null) {
            tree = new Discovery(rdd.getAllHosts()).get();
        }
        final ContainerDescriptor[] managedCds = rdd.getContainerDescriptors();
        final ContainerDescriptor[] ancestors


 = findAncestorCDs(tree, managedCds);
        addContainerIds(ancestors, rdd.getTimeStamp());
        rdd.detachAncestors();
        rdd.attachAncestors(ancestors);

        /* Update the mins/maxes of the managed CDs from their ancestors. */
        ContainerDescriptor.updateCdMinMax(managedCds, ancestors);

        return true;
    }

    public static boolean attachAncestorDescriptors(
            final MultiwayTree tree[],
            final ResourceDomainDescriptor rdd
          )  throws UnknownHostException, NodeException, Exception {
        return attachAncestorDescriptors(tree, rdd, false);
    }

    public static boolean attachAncestorDescriptors(
            final MultiwayTree tree[],
            final ResourceDomainDescriptor rdd,
            final Workload[] wklds
           )  throws UnknownHostException, NodeException, Exception{
        boolean ticapInUse = Workload.isTicapUsedByPolicy(wklds);
        return attachAncestorDescriptors(tree, rdd, ticapInUse);
    }

    /**
     * Returns a policy description for the given policy, based on the policy
     * type. 
     *
     * @param pd the PolicyDescriptor. Must not be null.
     * @param locale the Locale to use for translation.
     * @return the policy description message.
     */
    public static String getPolicyNote(final PolicyDescriptor pd,
           final Locale locale) {
        String ticap = "";

        if (pd.isTicapEnabled())
            ticap = Utils.getGUIMessageText(GuiMessageKey.INITCONFIG_POLICY_TICAP, locale);

        if (pd.getType().equals("Fixed")) {
            return Utils.getGUIMessageText(GuiMessageKey.INITCONFIG_POLICY_FIXED_NOTE,
                new Object[] {
                "" + pd.getTarget().get("CPU") },
                locale);
        } else if (pd.getType().equals("OwnBorrow")) {
            return Utils.getGUIMessageText(GuiMessageKey.INITCONFIG_POLICY_OWNBORROW_NOTE,
                new Object[] {
                "" + pd.getMin().get("CPU"),
                "" + pd.getMax().get("CPU"),
                "" + pd.getTarget().get("CPU"),
                "" + pd.getOwned().get("CPU"),
                ticap },
                locale);
        } else if (pd.getType().equals("Utilization")) {
            return Utils.getGUIMessageText(GuiMessageKey.INITCONFIG_POLICY_UTILIZATION_NOTE,
                new Object[] {
                "" + pd.getMin().get("CPU"),
                "" + pd.getMax().get("CPU"),
                "" + pd.getTarget().get("CPU"),
                ticap },
                locale);
        } else if (pd.getType().equals("Custom")) {
            return Utils.getGUIMessageText(GuiMessageKey.INITCONFIG_POLICY_CUSTOM_NOTE,
                new Object[] {
                "" + pd.getMin().get("CPU"),
                "" + pd.getMax().get("CPU"),
                pd.getDataInput(),
                "" + pd.getTarget().get("CPU"),
                pd.getProportionality().get("CPU"),
                "" + pd.getOwned().get("CPU"),
                ticap },
                locale);
        } else if (pd.getType().equals("Conditional")) {
            final ConditionalPD cpd = (ConditionalPD)pd;

            final CpDescBuilder builder = new CpDescBuilder(locale);
            cpd.visit(builder);

            return builder.getMessage();
        } else {
            return "";
        }
    }

    /** A helper for CPs. */
    private static class CpDescBuilder extends InOrderVisitor {
        private StringBuffer desc = new StringBuffer();
        private String defaultClause = "";
        private Locale locale;
        private GuiMessageKey whenClauseKey = GuiMessageKey.INITCONFIG_POLICY_COND_CAPWHEN;

        public String getMessage() {
            return Utils.getGUIMessageText(GuiMessageKey.INITCONFIG_POLICY_COND_NOTE,
                locale) +
            desc + defaultClause;
        }

        public CpDescBuilder(final Locale theLocale) {
            locale = theLocale;
        }

        public void accept(final PolicyDescriptor simple, final ConditionClause cc,
                final int order) {
            if (cc instanceof DefaultClause) {
                defaultClause = Utils.getGUIMessageText(
                    GuiMessageKey.INITCONFIG_POLICY_COND_OTHERWISE,
                    new Object[] { simple.getName() }, locale);
            } else {
                String condition = cc.getType();

                if (cc instanceof SgPkgActiveClause) {
                    condition += "(" + ((SgPkgActiveClause)cc).getPackage() + ")";
                }

                desc.append(Utils.getGUIMessageText(whenClauseKey, new Object[] { condition, simple.getName() }, locale));

                whenClauseKey = GuiMessageKey.INITCONFIG_POLICY_COND_WHEN;
            }
        }
    }

    /**
     * Computes the correct interval between recalculating resources
     * according to whether there are vpars and npars.
     */
    public static final class IntervalAnalyzer implements CdTreeVisitor {
        /** The base interval to perform all actions. */
        private static final int BASE_INTERVAL_SECS = 4;
        /** The additional time per npar. */
        private static final int NPAR_MOD_SECS = 7;
        /** The additional time per vpar. */
        private static final int VPAR_MOD_SECS = 7;
        /** The rounding factor to round resourceInterval. */
        private static final int INTERVAL_ROUNDING = 5;
        /** The number of ms per second. */
        private static final int MILLISECONDS_PER_SECOND = 1000;

        /** The minimum interval. */
        private static final int DEFAULT_INTERVAL = 15;

        /** The number of npars on the system. */
        private int nparCount = 0;
        /** The number of vpars on the system. */
        private int vparCount = 0;
        /** Whether vparTiCap is on. */
        private boolean vparTiCap = false;

        public IntervalAnalyzer(final MultiwayTree[] divinedTree,
                                final ContainerDescriptor[] rddcds) {
            analyzeCds(rddcds);
            analyzeCds(UiUtils.findAncestorCDs(divinedTree, rddcds));
        }

        public IntervalAnalyzer(final MultiwayTree[] divinedTree) {
            visitCdTree(divinedTree, this);
        }

        public boolean visitCD(final ContainerDescriptor cd) {
            final String type = cd.getType();

            if (type.equals("vpar")) {
                ++vparCount;
                if (cd.isIcapSupported() || cd.isTicapSupported())
                    vparTiCap = true;
            } else if (type.equals("npar")) {
                ++nparCount;
            }

            return false;
        }

        public void analyzeCds(final ContainerDescriptor cds[]) {
            for (int i = 0; i < cds.length; ++i) {
                visitCD(cds[i]);
            }
        }

        /** @return the interval in ms. */
        public long getResourceInterval() {
            final boolean nested = vparTiCap || (vparCount > 0 && nparCount > 1);

            int interval = BASE_INTERVAL_SECS;

            if (nparCount > 1) {
                interval += nparCount * NPAR_MOD_SECS;
            }

            interval += vparCount * VPAR_MOD_SECS;

            if (nested) {
                interval += vparCount * VPAR_MOD_SECS;
            }

            interval = interval / INTERVAL_ROUNDING;
            interval *= INTERVAL_ROUNDING;
            interval = Math.max(DEFAULT_INTERVAL, interval);
            
            return interval * MILLISECONDS_PER_SECOND;
        }
    }

    /** Convenience class for getting at the nested partitions property. */
    public static class PartitionNestingProperty extends GwlmOnOffProperty {
        PartitionNestingProperty() {
            super("CMS", "com.hp.gwlm.util.nestedpartitions", true);
        }
    }

    /** Returns the number format pattern for resources of the given type. */
    public static String getResourceFormatPattern(final String type) {
        return ContainerTypes.isSubCPU(type) ? "0.00" : "0";
    }

    /**
     * Returns whether nested partitions is enabled, according to GWLM.
     *
     * @return true if it is enabled.
     */
    public static boolean isNestedPartitionsEnabled() {
        return PROP_NESTED_PARTITIONS.getValue();
    }

    private static final PartitionNestingProperty PROP_NESTED_PARTITIONS =
        new PartitionNestingProperty();

    /**
     * Whether the passed cd supports advisory mode.
     */
    public static boolean isAdvisoryModeSupported(final ContainerDescriptor cd) {
        return cd != null && !ContainerTypes.isSubOS(cd.getType());
    }

    /**
     * Whether the passed RDD supports advisory mode, based on it
     * being entirely made up of CDs that support it.
     */
    public static boolean isAdvisoryModeSupported(final ResourceDomainDescriptor rdd) {
        final ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        if (cds == null) {
            return false;
        }

        for (int ci = 0; ci < cds.length; ci++)
            if (!isAdvisoryModeSupported(cds[ci]))
                return false;

        return true;
    }

    /**
     * Pops CDs off the ancestor stack until its top is the parent of
     * the given CD (or the stack is empty), then pushes the CD.
     *
     * @param cd the CD to add.
     * @param ancestors the ancestor stack to adjust.
     * @return the current stack size. 
     */
    public static int updateAncestorStack(final ContainerDescriptor cd, final Stack ancestors) {
        ContainerDescriptor parent = null;

        for (;;) {
            final boolean empty = ancestors.empty();

            if (!empty) {
                parent = (ContainerDescriptor) ancestors.peek();
            }

            if (empty || parent.isParentOf(cd))
                break;

            ancestors.pop();
        }

        ancestors.push(cd);

        return ancestors.size();
    }

    public abstract static class DisplayContainersVisitor implements UiUtils.CdTreeVisitor
    {
        protected Stack ancestorStack = new Stack();
        protected int row;
        protected boolean showAncestors;
        protected String indentStr;
        protected long wkldID;
        protected Workload wkld;
        protected PolicyDescriptor pd;

        public DisplayContainersVisitor(boolean showNesting, String indentStr, int row) {
            this.showAncestors = showNesting;
            this.indentStr = indentStr;
            this.row = row;
        }

        protected boolean getWkldExceptionHandler(Exception ex) {
            return false;
        }

        protected String calculateIndent(Stack ancestors, String indentStr)
        {
            String indent = "";
            int count = ancestors.size();
            while (--count > 0) {
                indent += indentStr;
            }

            return indent;
        }

        protected abstract void addRow(int row, ContainerDescriptor cd, PolicyDescriptor pd, Workload wkld, String indentedName);

        protected boolean checkAncestorType(String type)
        {
            return !type.equals("os")
                   && !type.equals("complex") && !type.equals("pset");
        }

        protected boolean show(String type)
        {
            if (wkldID == -1 && (!showAncestors || !checkAncestorType(type))) {
                return false;
            }
            return true;
        }

        protected boolean getWkldFails(ContainerDescriptor cd) {
            if (wkldID != -1) {
                try {
                    wkld = ConfigMediator.getWkld(wkldID);
                    pd = cd.getPolicyDescriptors()[0];
                } catch (Exception ex) {
                    if (getWkldExceptionHandler(ex)) return true;
                }
            }
            return false;
        }

        public boolean visitCD(ContainerDescriptor cd) {
            UiUtils.updateAncestorStack(cd, ancestorStack);

            String indent = "";
            if (showAncestors)
                indent = calculateIndent(ancestorStack, indentStr);

            wkldID = cd.getWkldID();
            wkld = null;
            pd = null;
            if (getWkldFails(cd)) return true;

            final String type = cd.getType();
            if (show(type)) {
                addRow(row++, cd, pd, wkld, indent);
            }
            return false;
        }
    }

    /** A utility class to check for container types. */
    private final static class CheckContainerType implements CdTreeVisitor {
        private String type;

        public boolean visitCD(final ContainerDescriptor cd) {
            return type.equals(cd.getType());
        }

        CheckContainerType(final String type) {
            this.type = type;
        }
    }

    public final static class VerifyIcapSupport implements CdTreeVisitor {
        private String nparNativeId = null;
        private String nparParentId = null;
        private int children = 0;
        private boolean allowIcap = true;

        public boolean visitCD(final ContainerDescriptor cd) {
            final String type = cd.getType();
            if (type.equals("vpar")) {
                allowIcap = false;
            } else if (type.equals("npar")) {
                nparNativeId = cd.getNativeId();
           
                if (cd.isIcapSupported()) {
                    if (nparParentId == null) {
                        nparParentId = cd.getParentId();
                        children = 1;
                    } else if ((cd.getParentId()).equals(nparParentId)) {
                        children++; 
                    } else {
                        nparParentId = cd.getParentId();
                        children = 1;
                    }
                }
            }
            return (!allowIcap);
        }

        public boolean getIcapAllowed() {
            return allowIcap && children >= 1;
        }
    }

}
