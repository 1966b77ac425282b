package com.hp.gwlm.controller;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.GwlmFloatProperty;
import com.hp.gwlm.common.GwlmLongProperty;
import com.hp.gwlm.common.GwlmStringProperty;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.container.ContainerMgr;
import com.hp.gwlm.container.ResourceInfo;
import com.hp.gwlm.controller.addon.AddOnServicesInf;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.util.Iterator;

/**
 * Runs the add-on controller (controller.addon) selected by the agent property
 * <code>com.hp.gwlm.controller.addon.type</code> (<code>LR</code>, <code>MP</code>,
 * <code>MX</code>, ...: the class <code>controller.addon.&lt;type&gt;Controller</code>),
 * and provides it the add-on services: its properties are the agent's properties
 * <code>com.hp.gwlm.controller.addon.&lt;name&gt;</code>
 * (e.g. <code>com.hp.gwlm.controller.addon.LRController.points</code>), its log is
 * the agent's log. With no add-on selected it does nothing.
 */
class AddOnController implements AddOnServicesInf {

  /** Prefix of the add-on properties. */
  static final String PROP_NAME_PFX = "com.hp.gwlm.controller.addon.";

  /** Name of the property selecting the add-on; empty for none. */
  static final String TYPE_PROP_NAME = PROP_NAME_PFX + "type";

  static final int MINOR_VERSION = 0;

  private final ContainerMgr cmgr;

  /** The add-on's request controller, or null when none is selected. */
  private UtilizationRequestController reqCtlr;


  /**
   * Creates the selected add-on controller, its reference being the policy's target.
   * A type that cannot be created is logged and leaves no add-on.
   */
  AddOnController(PolicyDescriptor pd, ContainerMgr cm) {
    cmgr = cm;
    String type = new GwlmStringProperty(Utils.AGENT, TYPE_PROP_NAME, "") {}.getValue().trim();
    if (type.length() > 0) {
      try {
        reqCtlr = new UtilizationRequestController(type, pd, new Object[]{getVersionStr(), this});
      }
      catch (Exception e) {
        Log.warning(MessageKey.CONTAINER_CONTROLLER_FAILURE, new Object[]{pd}, e);
      }
    }
  }


  /**
   * Feeds the add-on the container's size and utilization.
   *
   * @param req the controller's own request
   * @param pd the latest policy
   * @return req with the add-on's request for each resource it controls, or req
   *         unchanged when no add-on is selected.
   */
  BasicResource computeRequest(BasicResource req, PolicyDescriptor pd) {
    if (reqCtlr == null) {
      return req;
    }
    ResourceInfo ri = new ResourceInfo(cmgr.getSize(), cmgr.getUtilization(), false);
    BasicResource addonReq = reqCtlr.computeRequest(new ControllerData(cmgr, pd, ri));
    Iterator it = reqCtlr.resources.iterator();
    while (it.hasNext()) {
      String res = (String) it.next();
      req = req.create(res, addonReq.get(res));
    }
    return req;
  }


  public int getMajorVersion() {
    return MAJOR_VERSION;
  }


  public int getMinorVersion() {
    return MINOR_VERSION;
  }


  public String getVersionStr() {
    return MAJOR_VERSION + "." + MINOR_VERSION;
  }


  /** Reads the agent property, clamped to [min, max]; dflt when absent or invalid. */
  public double getPropertyValue(String pname, double dflt, double min, double max) {
    return new GwlmFloatProperty(Utils.AGENT, PROP_NAME_PFX + pname, dflt, min, max) {}.getValue();
  }


  /** Reads the agent property, clamped to [min, max]; dflt when absent or invalid. */
  public long getPropertyValue(String pname, long dflt, long min, long max) {
    return new GwlmLongProperty(Utils.AGENT, PROP_NAME_PFX + pname, dflt, min, max) {}.getValue();
  }


  /** Writes the message to the agent log. */
  public void logMsg(String msg) {
    Log.fine("(addon) " + msg);
  }
}
