package com.hp.gwlm.controller;

import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.container.ContainerMgr;

/**
 * This controller supports "steady-state" CPU allocation and a means for going beyond that allocation.
 * 
 * Provides the same controller engine as UtilizationCTLR
 *
 */
class OwnBorrowCTLR extends UtilizationCTLR {

  OwnBorrowCTLR(PolicyDescriptor pd, ContainerMgr cm) {
    super(pd, cm);
  }


  /**
   * All OB CTLRs use the satisfy target
   *
   * @return true
   */
  @Override
  boolean satDemandFeatureSupported() {
    return true;
  }
}
