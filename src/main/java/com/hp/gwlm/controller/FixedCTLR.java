package com.hp.gwlm.controller;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.container.ContainerMgr;

/**
 * Controller whose request is always the policy target.
 */
class FixedCTLR extends AbstractController {

  /**
   * Fixed controller uses target, but measurement is current size.
   */
  FixedCTLR(PolicyDescriptor pd, ContainerMgr cm) {
    super(pd, cm);
  }

  /**
   * The fixed controller computation uses current size.
   */
  BasicResource getReading() {
    return cmgr.getSize();
  }

  // Returns the target as the request value.
  @Override
  protected BasicResource doComputeRequest() {
    return pd.getTarget();
  }
}
