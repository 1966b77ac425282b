package com.hp.gwlm.controller;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.controller.addon.BlackController;
import com.hp.gwlm.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * RequestController provides the collaboration with the BlackController (adaptive controller) implementation.
 * Each BlackController implements the control action for a single resource type.
 */
abstract class RequestController {

  // Arrays.asList returns a fixed-size list, which is no issue: only iterated.
  protected List resources = Arrays.asList(BasicResource.listTypes());


  /**
   * This is where it all happens.
   *
   * @param data inputs needed to provide feedback to the controller
   * @return requested new temporal size
   */
  final BasicResource computeRequest(ControllerData data) {

    BasicResource reqBR = new BasicResource();

    Iterator iter = resources.iterator();
    while (iter.hasNext()) {
      String resrc = (String) iter.next();

      // startup
      BlackController ctlr = getController(resrc);

      // inputs of interest: latest metric, and last recommended allocation
      double metric = getMyMetric(resrc, data);
      double alloc = getMyAlloc(resrc, data);

      // output of interest
      double request = ctlr.getNextActuatorValue(metric, alloc);

      debug(ctlr.getClass().getName(), resrc, metric, request);

      reqBR = reqBR.create(resrc, request);
    }

    return reqBR;
  }

  /**
   * Obtain a PD-specific controller implementation.
   * 
   * @param resrc the resource type (e.g. CPU)
   * @return controller for that resource type
   */
  abstract BlackController getController(String resrc);


  /**
   * Obtains the next feeback measurement for the concrete controller.
   *
   * @param resrc the resource type (e.g. CPU)
   * @param data access to feeback data (e.g. utilitization)
   * @return measurement
   */
  abstract double getMyMetric(String resrc, ControllerData data);


  /**
   * Subclasses may wish to override
   */
  protected double getMyAlloc(String resrc, ControllerData data) {
    return data.getRI().getSize().get(resrc);
  }


  private void debug(String ctlrName, String resrc, double metric, double request) {
    // Print out the controller's abbreviated name for convenience.
    int index = ctlrName.lastIndexOf('.') + 1;
    String abbrevCtlrName = ctlrName.substring(index);

    String msg =
      new StringBuffer()
        .append("(addon) ")
        .append(abbrevCtlrName)
        .append(" [").append(resrc).append("]")
        .append(" metric=").append(metric)
        .append(" request=").append(request)
      .toString();

    Log.finest(msg);
  }
}
