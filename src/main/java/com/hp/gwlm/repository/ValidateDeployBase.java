package com.hp.gwlm.repository;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiMap;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.ValidateBase;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.util.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
* Base class for common validation methods.
*/


class ValidateDeployBase extends ValidateBase {
  // Sum of minimums for workloads in policies
  protected BasicResource policyMinSum;

  // Sum of maximums for workloads in policies.
  protected BasicResource policyMaxSum;

  // maps from workload ID to the policies of the workload
  protected Map wkldPolicyMap;

  // maps from wkld ID to wkld
  protected Map wkldMap;

  ValidateDeployBase(ResourceDomainDescriptor rddNew, Workload[] wkldsNew)
    throws ValidationException {
    super(rddNew, wkldsNew);

    if (wkldsNew == null) {
      throw new NullPointerException("wklds is null");
    }

    policyMinSum = new BasicResource();
    policyMaxSum = new BasicResource();

    for (int i = 0; i < wklds.length; i++) {
      // Sum up minimums across all policies
      policyMinSum = policyMinSum.sum(computeWorkloadMin(wklds[i]));

      // Sum up maximums across all policies, taking the limit of
      // them all at once.
      policyMaxSum = policyMaxSum.sum(computeWorkloadMax(wklds[i]));
    }

    wkldPolicyMap = new HashMap();
    wkldMap = new HashMap();
    int wkldIndex;

    for (wkldIndex = 0; wkldIndex < wklds.length; wkldIndex++) {
      wkldPolicyMap.put(new Long(wklds[wkldIndex].getID()),
        getPolicyDescriptors(wklds[wkldIndex]));
      wkldMap.put(new Long(wklds[wkldIndex].getID()), wklds[wkldIndex]);
    }
  }

  /**
   * Get the policies for the given workload.
   * @param w the workload to get the policies for.
   * @return the policies for the given workload.
   */
  protected PolicyDescriptor[] getPolicyDescriptors(Workload w) {
    w.preValidate();
    PolicyDescriptor[] pds = w.getPolicyDescriptors();
    return pds;
  }

  /**
   * Compute the combined maximum for a workload across all of its policies.
   * @param w the workload to compute for.
   * @return combined maximum across all policies of a workload
   */
  protected BasicResource computeWorkloadMax(Workload w) {
    PolicyDescriptor pds[] = getPolicyDescriptors(w);
    BasicResource pdmax;

    if (pds == null || pds.length <= 0) {
      return new BasicResource(Double.MAX_VALUE, Double.MAX_VALUE);
    }
    pdmax = new BasicResource((pds[0]).getMax());

    for (int j = 1; j < pds.length; j++) {
      pdmax = pdmax.min((pds[j]).getMax());
    }

    return pdmax;
  }

  protected BasicResource computeWorkloadMin(Workload w) {
    PolicyDescriptor pds[] = getPolicyDescriptors(w);
    BasicResource pdmin;

    if (pds == null || pds.length <= 0) {
      return new BasicResource();
    }

    pdmin = new BasicResource((pds[0]).getMin());

    for (int j = 1; j < pds.length; j++) {
      pdmin = pdmin.max((pds[j]).getMin());
    }

    return pdmin;
  }

  protected void validateEachContainer(ValidateExpression expr,
                                       Collection msgList,
                                       MessageKey msgKey) {
    ContainerDescriptor cds[] = rdd.getContainerDescriptors();

    if (cds == null) {
      return;
    }

    for (int ci = 0; ci < cds.length; ci++) {
      PolicyDescriptor[] pds = (PolicyDescriptor[]) wkldPolicyMap.get(new Long(cds[ci].getWkldID()));
      Workload wl = (Workload) wkldMap.get(new Long(cds[ci].getWkldID()));

      if (pds == null) {
        continue;
      }

      for (int pi = 0; pi < pds.length; pi++) {
        if (expr.test(cds[ci], pds[pi])) {
          msgList.add(new StringBuffer().append(Utils.getMessageText(msgKey,
            expr.getCPUArgs(cds[ci], pds[pi]))).append(" SRD: ").append(rdd.getName()).append("; Policy: ").append(pds[pi].getName()).append("; Workload: ").append(wl.getName()).toString());
        }
      }
    }
  }

  protected MultiMap buildPolicyTypeMap() {
    int wkldIndex;
    int pdIndex;
    PolicyDescriptor[] pds;

    MultiMap pdTypeWkldMap = new MultiMap();

    for (wkldIndex = 0; wkldIndex < wklds.length; wkldIndex++)
    {
      pds = getPolicyDescriptors(wklds[wkldIndex]);

      for (pdIndex = 0; pdIndex < pds.length; pdIndex++) {
        pdTypeWkldMap.put((pds[pdIndex]).getType(),
          wklds[wkldIndex].getName());
      }
    }
    return pdTypeWkldMap;
  }

  protected interface ValidateExpression {
    public boolean test(ContainerDescriptor cd, PolicyDescriptor pd);

    public Object[] getCPUArgs(ContainerDescriptor cd, PolicyDescriptor pd);
  }
}
