package com.hp.gwlm.repository;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiMap;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Validation of workload references in an incoming XML configuration.
 */
final class XMLConfigValid {

    /**
     * @param cfg the new configuration
     * @throws ConfigException
     * @throws IllegalStateException if some state is wrong which indicates a bug in the code.
     */
    static void wlRefsUnique(XMLConfigData cfg) throws XMLConfigException, ConfigException {

        ResourceDomainDescriptor[] parsedRdds = cfg.getRDDs();
        Workload[] parsedWls = cfg.getWLs();

        if (null == parsedRdds || parsedRdds.length == 0) {
            return;
        }

        MultiMap wlRefs = new MultiMap();

        // Build up a set of WL refs across all domains
        // in the new config.
        for (int rddi = 0; rddi < parsedRdds.length; rddi++) {
            ResourceDomainDescriptor rdd = parsedRdds[rddi];
            String rddName = rdd.getName();
            ContainerDescriptor[] cds = rdd.getContainerDescriptors();
            for (int cdi = 0; cdi < cds.length; cdi++) {
                String wlName = id2name(cds[cdi].getWkldID(), cfg);
                assert wlName != null; // name must exist, since CD should reference a valid WL

                // Ensure that each WL is referenced only once
                // for a given RDD.
                if (wlRefs.containsValue(rddName, wlName)) {
                    throw new XMLConfigException(MessageKey.XM_WL_REPEAT_REF, new Object[] {
                            wlName, rddName });
                }
                wlRefs.put(rddName, wlName);
            }
        }

        // Fetch all the saved RDDs from the database.
        // Fetch them once for all here to reduce the overhead,
        // rather than fetching them multiple times for each WL.
        ResourceDomainDescriptor[] allRdds = ConfigMediator.listRDDs();

        // Make sure that each WL is deployed to at most
        // one RDD.
        //
        // Also do a sanity check that each WL that's deployed 
        // in a different (saved) config is also deployed in this one.
        Iterator iter = (new TreeSet(wlRefs.values())).iterator();
        while (iter.hasNext()) {
            String wlName = (String) iter.next();
            AbstractList matchingRdds = getDeployedRDDs(wlName, wlRefs, allRdds);

            // Test for error where a WL is deployed more than once.
            if (matchingRdds.size() > 1) {
                throw new XMLConfigException(MessageKey.XM_WL_MULTIPLE_DEPLOY, new Object[] {
                        wlName, matchingRdds.toString() });
            }

            if (null != parsedWls && 1 == matchingRdds.size()) {
                String rddName = (String) matchingRdds.get(0);

                // If rddName isn't even in any of the new config's RDD CDs
                if (!wlRefs.containsKey(rddName)) {
                    // See if this WL is even defined in the incoming
                    // config without a deployment.
                    for (int wli = 0; wli < parsedWls.length; wli++) {
                        if (wlName.equals(parsedWls[wli].getName())) {
                            // Defined in the config
                            throw new XMLConfigException(MessageKey.XM_WL_SURPRISE_DEPLOY, new Object[] {
                                    wlName, rddName });
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up a workload's name, for both saved and "new" WLs.
     * 
     * @param id workload ID, or -1 for none.
     * @param cfg the new configuration
     * @return a workload's name, or <code>null</code> if the id is -1.
     * @throws ConfigException
     * @throws IllegalStateException if some state is wrong which indicates a bug in the code.
     */
    private static String id2name(long id, XMLConfigData cfg) throws ConfigException,
            IllegalStateException {
        if (id == -1L)
            return null;

        Workload wl;

        if (id < 0L) {
            // new WLs have ids -2, -3, ... mapping to indexes 0, 1, ...
            wl = cfg.getWLs()[-2 - (int) id];
        } else {
            wl = ConfigMediator.getWkld(id);
        }

        if (null == wl || wl.getID() != id) {
            throw new IllegalStateException("Error accessing workload (id=" + id + ")");
        }

        return wl.getName();
    }

    /**
     * Returns a list of names of deployed saved RDDs that have this WL in them. For RDDs that are also in the
     * incoming config, the incoming config's references are used instead of the saved ones.
     * 
     * @param wlName name of the WL in question
     * @param wlRefs all the WL refs in the new configuration
     * @param savedRdds all the RDDs in the saved config
     * @return a list of names of RDDs
     * @throws ConfigException
     */
    private static AbstractList getDeployedRDDs(String wlName,
            MultiMap wlRefs,
            ResourceDomainDescriptor[] savedRdds) throws ConfigException {
        String rddName;
        Workload wl = ConfigMediator.getWkld(wlName);
        ArrayList rddList = new ArrayList();
        // look for current names in current RDDs

        for (int rddi = 0; rddi < savedRdds.length; rddi++) {
            ResourceDomainDescriptor rdd = savedRdds[rddi];
            if (rdd.isDeployed()) { // skips undeployed RDDs
                rddName = rdd.getName();
                if (wlRefs.containsKey(rddName) // if this RDD in new config
                        ? wlRefs.containsValue(rddName, wlName)
                        : wl != null && rdd.hasWorkload(wl))
                    rddList.add(rddName);
            }
        }

        return rddList;
    }
}
