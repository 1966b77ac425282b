package com.hp.gwlm.controller;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.container.ContainerMgr;

/**
 * This class implements a default response.
 * <p>
 * The response for the default controller is to record the target, but otherwise ignore it.
 *</p>
 * <p>
 * The response computation calculates the same size. Provides a means for applying the correct
 * granularity.
 *</p>
 */
class DefaultCTLR extends AbstractController {


  DefaultCTLR(PolicyDescriptor pd, ContainerMgr cm) {
    super(pd, cm);
  }


  /**
   * Illegal, because this controller does not retrieve any readings.
   */
  public BasicResource getReading() {
    throw new UnsupportedOperationException("DefaultCTLR.getReading()");
  }
}
