package com.hp.gwlm.controller;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.GwlmFloatProperty;
import com.hp.gwlm.common.GwlmOnOffProperty;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.container.ContainerMgr;
import com.hp.gwlm.util.Utils;

/**
 * Base class of the single-policy controllers (DefaultCTLR, FixedCTLR, CustomCTLR,
 * UtilizationCTLR and OwnBorrowCTLR).
 *<p>
 * Each interval <code>computeRequest</code> takes the reading, asks the subclass for its
 * request (<code>doComputeRequest</code>), lets a selected add-on controller replace it,
 * clips it to the policy's range and returns it in a replica of the policy.
 *</p>
 *<p>
 * The "slow acquire" and "satisfy demand" features are set by agent properties
 * named <code>com.hp.gwlm.node.&lt;controller class&gt;.&lt;feature&gt;</code>
 * (e.g. <code>com.hp.gwlm.node.OwnBorrowCTLR.satDemandTarget</code>); they apply to
 * every resource type.
 *</p>
 */
abstract class AbstractController extends Controller {

  /** Prefix of the controller properties, as for CustomCTLR's. */
  static final String PROP_NAME_PFX = "com.hp.gwlm.node.";

  /** Feature name: ON for slow acquisition (no proportional jump). Default OFF. */
  static final String SLOW_ACQUIRE = "slowAcquire";

  /** Feature name: OFF turns satisfy-demand off where it is supported. Default ON. */
  static final String SAT_DEMAND = "satDemand";

  /** Feature name: reading (percent) at or above which demand is satisfied. */
  static final String SAT_DEMAND_TARGET = "satDemandTarget";

  /** Feature name: fraction of the distance to the maximum added each interval. */
  static final String SAT_DEMAND_RATE = "satDemandRate";

  static final double SAT_DEMAND_TARGET_DFLT = 95.0;

  static final double SAT_DEMAND_RATE_DFLT = 0.5;

  /** granRoundMode: round the request to the nearest granule. */
  static final int ROUND_NEAREST = 0;

  /** granRoundMode: round the request up to a whole granule. */
  static final int ROUND_UP = 1;

  /** The latest policy handed to computeRequest. */
  protected PolicyDescriptor pd;

  /** How getClipped rounds to the granularity: ROUND_NEAREST or ROUND_UP. */
  protected int granRoundMode = ROUND_NEAREST;

  /** Add-on controller, or null when the controller has none. */
  protected AddOnController addonController;

  /** The unclipped request of the most recent computeRequest. */
  private BasicResource lastRequest;


  AbstractController(PolicyDescriptor newPd, ContainerMgr cm) {
    super(cm);
    pd = newPd;
  }


  /**
   * Returns the controller's measurement.
   *
   * @throws UnsupportedOperationException when the controller takes no reading.
   */
  abstract BasicResource getReading();


  /**
   * The base rule: per resource with a positive granularity and target, the size is
   * moved by the convergence rate times the relative distance of the reading from
   * the target, <code>size * (1 + rate * (reading - target) / target)</code>;
   * a negative (inverse) rate moves it the other way, a zero rate counts as 1.
   * A zero target keeps the size. Without a reading the request is the size.
   *
   * @return the request, not rounded and not clipped.
   */
  protected BasicResource doComputeRequest() {
    BasicResource readingBR = readingOrNull();
    if (readingBR == null) {
      return cmgr.getSize();
    }
    BasicResource granBR = cmgr.getGranularity();
    BasicResource sizeBR = cmgr.getSize();
    BasicResource targetBR = pd.getTarget();
    BasicResource rateBR = pd.getInternalConvRate();

    BasicResource retval = new BasicResource();
    String[] resType = BasicResource.listTypes();
    for (int i = 0; i < resType.length; i++) {
      String res = resType[i];
      if (granBR.get(res) > 0) {
        double size = sizeBR.get(res);
        double target = targetBR.get(res);
        double req = size;
        if (target > 0) {
          double rate = rateBR.get(res);
          if (rate == 0) {
            rate = 1;
          }
          req = size * (1 + rate * (readingBR.get(res) - target) / target);
        }
        retval = retval.create(res, Math.max(req, 0));
      }
    }
    return retval;
  }


  public void destruct() {
    addonController = null;
  }


  /**
   * Computes the request for the latest policy; an add-on controller, when one is
   * selected, replaces it. The request is clipped to the policy's minimum and maximum,
   * but not rounded.
   *
   * @return a replica of reqPd holding the reading and the request.
   */
  public PolicyDescriptor computeRequest(PolicyDescriptor reqPd, long now) {
    pd = reqPd;
    BasicResource reading = readingOrNull();
    BasicResource req = doComputeRequest();
    if (addonController != null) {
      req = addonController.computeRequest(req, pd);
    }
    lastRequest = req;
    BasicResource clipped = req.max(pd.getMin()).min(pd.getMax());
    return pd.replicate(now, reading == null ? new BasicResource() : reading, clipped);
  }


  /**
   * Rounds the most recent request to the container's granularity (per granRoundMode)
   * and checks it against the policy's maximum.
   *
   * @return the rounded request before clipping if it exceeds the policy's maximum
   *         (the policy clipped it), otherwise null.
   */
  public BasicResource getClipped(PolicyDescriptor reqPd) {
    if (lastRequest == null) {
      return null;
    }
    BasicResource granBR = cmgr.getGranularity();
    BasicResource rounded = new BasicResource();
    String[] resType = BasicResource.listTypes();
    for (int i = 0; i < resType.length; i++) {
      String res = resType[i];
      double g = granBR.get(res);
      if (g > 0) { // resources without a granularity are not controlled
        double r = lastRequest.get(res) / g;
        // a small tolerance keeps 1.1/0.1 from rounding up to 12
        rounded = rounded.create(res, g * (granRoundMode == ROUND_UP ? Math.ceil(r - 1e-9) : Math.rint(r)));
      }
    }
    return rounded.hasResourceGreaterThan(reqPd.getMax()) ? rounded : null;
  }


  /** Only OwnBorrowCTLR supports satisfy-demand. */
  boolean satDemandFeatureSupported() {
    return false;
  }


  /** @return true if the slowAcquire property is ON. */
  boolean slowAcquireFeatureEnabled(String res) {
    return onOff(SLOW_ACQUIRE, false);
  }


  /** @return true if the controller supports satisfy-demand and satDemand is not OFF. */
  boolean satDemandFeatureEnabled(String res) {
    return satDemandFeatureSupported() && onOff(SAT_DEMAND, true);
  }


  /** @return the reading (percent, 0 to 100) at or above which demand is satisfied. */
  double getSatDemandTarget(String res) {
    return number(SAT_DEMAND_TARGET, SAT_DEMAND_TARGET_DFLT, 0, 100);
  }


  /** @return the fraction (0 to 1) of the distance to the maximum added each interval. */
  double getSatDemandRate(String res) {
    return number(SAT_DEMAND_RATE, SAT_DEMAND_RATE_DFLT, 0, 1);
  }


  /** Property name of a feature of this controller class. */
  String propName(String feature) {
    String cls = getClass().getName();
    return PROP_NAME_PFX + cls.substring(cls.lastIndexOf('.') + 1) + "." + feature;
  }


  private boolean onOff(String feature, boolean dflt) {
    return new GwlmOnOffProperty(Utils.AGENT, propName(feature), dflt) {}.getValue();
  }


  private double number(String feature, double dflt, double min, double max) {
    return new GwlmFloatProperty(Utils.AGENT, propName(feature), dflt, min, max) {}.getValue();
  }


  /** The reading, or null for a controller that takes none (DefaultCTLR). */
  private BasicResource readingOrNull() {
    try {
      return getReading();
    }
    catch (UnsupportedOperationException e) {
      return null;
    }
  }
}
