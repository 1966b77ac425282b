/*
 * Holds the policy descriptors, workloads and resource domain descriptors read from an XML
 * configuration. The constructor copies each non-null array, so later changes to the caller's
 * arrays do not reach this object, but the getters return the internal arrays themselves.
 * getSimplePDs and getCompositePDs split the policies by PDTypes.isConditional, build their result
 * on the first call and return that cached array afterwards.
 */
package com.hp.gwlm.repository;

import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.policy.PDTypes;

import java.util.ArrayList;

public class XMLConfigData {

    /**
     * Each of these stays null when the constructor was given null.
     */
    private PolicyDescriptor[] pds;
    private Workload[] wls;
    private ResourceDomainDescriptor[] rdds;

    /**
     * Filled lazily; a null pds leaves them null, so both split getters return null.
     */
    private PolicyDescriptor[] simplePDs;
    private PolicyDescriptor[] compositePDs;

    public XMLConfigData(PolicyDescriptor[] pds,
            Workload[] wls,
            ResourceDomainDescriptor[] rdds) {
        if (pds != null) {
            int len = pds.length;
            this.pds = new PolicyDescriptor[len];
            // Only the array is copied; the descriptor objects are shared with the caller.
            System.arraycopy(pds, 0, this.pds, 0, len);
        }
        if (wls != null) {
            int len = wls.length;
            this.wls = new Workload[len];
            System.arraycopy(wls, 0, this.wls, 0, len);
        }
        if (rdds != null) {
            int len = rdds.length;
            this.rdds = new ResourceDomainDescriptor[len];
            System.arraycopy(rdds, 0, this.rdds, 0, len);
        }
    }

    public PolicyDescriptor[] getPDs() {
        return pds;
    }

    public Workload[] getWLs() {
        return wls;
    }

    public ResourceDomainDescriptor[] getRDDs() {
        return rdds;
    }

    public PolicyDescriptor[] getSimplePDs() {
        if (null == simplePDs && pds != null) {
            int len = pds.length;
            ArrayList list = new ArrayList(len);
            for (int i = 0; i < len; i++)
                if (!PDTypes.isConditional(pds[i]))
                    list.add(pds[i]);
            // When every policy is conditional this caches an empty array, which is non-null, so
            // the list is not rebuilt on later calls.
            simplePDs = (PolicyDescriptor[]) list.toArray(new PolicyDescriptor[list.size()]);
        }
        return simplePDs;
    }

    public PolicyDescriptor[] getCompositePDs() {
        if (null == compositePDs && pds != null) {
            int len = pds.length;
            ArrayList list = new ArrayList(len);
            for (int i = 0; i < len; i++)
                if (PDTypes.isConditional(pds[i]))
                    list.add(pds[i]);
            // Together with getSimplePDs this puts each policy into exactly one of the two arrays.
            compositePDs = (PolicyDescriptor[]) list.toArray(new PolicyDescriptor[list.size()]);
        }
        return compositePDs;
    }
}
