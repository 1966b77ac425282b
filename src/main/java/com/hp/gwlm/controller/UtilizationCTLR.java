package com.hp.gwlm.controller;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.container.ContainerMgr;

/**
 * This controller works for utilization based templates, where the target is
 * a utilization level, and a "slow acquire" feature is supported.
 *<p>
 * The reading is the container utilization expressed as a percentage.
 *</p>
 */
class UtilizationCTLR extends AbstractController {
  static final BasicResource FRACTION_TO_PERCENTAGE = new BasicResource(100.0, 100.0);

  /**
   * Constructs the controller together with its add-on controller.
   */
  UtilizationCTLR(PolicyDescriptor pd, ContainerMgr cm) {
    super(pd, cm);

    addonController = new AddOnController(pd, cm);
  }


  /**
   * Returns the utilization metric as a percentage.
   */
  BasicResource getReading() {
    return cmgr.getUtilization().multiply(FRACTION_TO_PERCENTAGE);
  }


  protected BasicResource doComputeRequest() {
    BasicResource retval = new BasicResource();

    // States of interest - collect then iterate
    BasicResource granBR = cmgr.getGranularity();
    BasicResource sizeBR = cmgr.getSize();
    BasicResource readingBR = getReading();
    BasicResource targetBR = pd.getTarget();
    BasicResource rateBR = pd.getInternalConvRate();
    BasicResource ownBR = pd.getOwned();
    BasicResource maxBR = pd.getMax();

    double req = 0;

    String[] resType = BasicResource.listTypes();
    for(int i = 0; i< resType.length; i++) {
      String res = resType[i];

      double g = granBR.get(res);

      // skip resources with a non-positive granularity.
      if (!(g <= 0)) {

        double reading = readingBR.get(res);
        double target = targetBR.get(res);
        double size = sizeBR.get(res);


        if (target <= 0) {
          req = size; // do not ever change, to keep other containers within max
        }

        else if (target > reading) {
          // aim in on request that will produce the target
          req = size * reading / target;
        }

        else {
          // increasing the request because the reading is at or above target.
          req = size + (reading - target) / target;

          // Without "slow-acquire", also consider the proportional request scaled by the rate.
          if (!slowAcquireFeatureEnabled(res)) {
            double rate = rateBR.get(res);
            rate = rate > 0 ? rate : 1;
            double newReq = size * reading / target;
            newReq = size + (newReq - size) * rate;
            req = Math.max(req, newReq);
          }

          // Satisfy (max) target feature.
          // Must be enabled and the current reading
          // must be above the feature threshold to be applied.
          if(satDemandFeatureEnabled(res)) {
            if(reading >= getSatDemandTarget(res)) {
              double own = ownBR.get(res);

              // Move to owned once borrowing is called for.
              // Linear increase towards max thereafter.
              if(size < own) {
                req = Math.max(req, own);
              }
              else {
                double max = maxBR.get(res);
                double rate = getSatDemandRate(res);
                req = Math.max(req, size + (max - size) * rate);
              }
            }
          }
        }

        // Convert to adjusted granularity
        req = g * Math.ceil(req / g);

        // make sure the request is not zero.
        if (req <= 0) {
          req = g;
        }

        retval = retval.create(res, req);
      }
    }

    return retval;
  }

}
