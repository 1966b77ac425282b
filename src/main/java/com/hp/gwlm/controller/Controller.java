package com.hp.gwlm.controller;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.container.ContainerMgr;

/**
 * This is the base class for concrete controllers.
 *<p>
 * ControllerFactory is responsible for determining what engine is required and its construction.
 *</p>
 */
public abstract class Controller {
  protected ContainerMgr cmgr = null;


  /**
   * Restricted constructor (use is through subclasses).
   */
  protected Controller(ContainerMgr newCmgr) {
    cmgr = newCmgr;
  }


  /**
   * Stop the controller.
   */
  public abstract void destruct();


  /**
   * Method for clients to convey update of the PD, resource size and/or metric values.
   *<p>
   * This update processing method is called whenever any parameters which affect the calculation
   * have changed. 
   *</p>
   *<p>
   * The controller computes a control <b>request</b> value which is not yet adjusted for the actual
   * container sizes.
   *</p>
   *<p>
   * The computation origin is normally the current target level and the current metric.
   *</p>
   *
   * @param reqPd request policy descriptor.
   * @param now timestamp indicating time when the computation was requested.
   * @return controller recommended request adjusted for the policy. NOT ROUNDED!
   * @see #getClipped(PolicyDescriptor)
   */
  public abstract PolicyDescriptor computeRequest(PolicyDescriptor reqPd, long now);


  /**
   * Gives a simple request (SIZE) which is clipped to the range and rounded to the nearest granularity.
   * 
   * @param reqPd request policy descriptor
   * @return an instance of BasicResoure which contains the clipped values as requested
   *         by the most recent computeRequest ivocation.
   */
  public abstract BasicResource getClipped(PolicyDescriptor reqPd);
}
