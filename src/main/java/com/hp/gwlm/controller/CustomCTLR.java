package com.hp.gwlm.controller;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.GwlmStringProperty;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.container.ContainerMgr;
import com.hp.gwlm.util.Log;

/**
 * Implements Policy Driven Controllers for CUSTOM Resource Container Policies.
 * This implementation implements both single metric and multimetric supported policies. 
 * The specific class names are set and controlled by Policy and ControllerFactory.
 * Each time a new metric is required, an undelying DataReceiver will be initiated.
 */
class CustomCTLR extends AbstractController {


  /**
   * The name of the property holding the prefix reserved for RC metrics when operating in
   * shares mode. This value is used only locally.
   */
  static final String CSTM_RC_SHARES_METRIC_PFX_PROP_NAME = "com.hp.gwlm.node.CustomCTLR.sharesMetricPrefix";
  /** Type safe representation of the shares metric prefix property. */
  public static class CstmRCSharesMetricPfxProperty extends GwlmStringProperty {
    CstmRCSharesMetricPfxProperty() {
      super(
        "agent",
        CSTM_RC_SHARES_METRIC_PFX_PROP_NAME,
        ""   // empty string default
        );
    }
  }
  /** Type safe instance of the shares metric prefix property. */
  final static CstmRCSharesMetricPfxProperty SHARES_METRIC_PFX_PROP = new CstmRCSharesMetricPfxProperty();


  private DataReceiver dr;
  private String metricName;


  CustomCTLR(PolicyDescriptor pd, ContainerMgr cm) throws GwlmException {
    super(pd, cm);

    metricName = pd.getDataInput();

    dr = DRMediator.getInstance().registerMetricName(metricName);

    String pfx = SHARES_METRIC_PFX_PROP.getValue();
    String logMsg =
      new StringBuffer()
        .append("Custom Policy: ").append(pd.getName())
        .append(" Metric: ").append(metricName)
        .append(" Shares prefix [property]: ").append(pfx)
        .append(" Shares state: ").append(isSharesMetricMode())
      .toString();

    Log.finest(logMsg);
  }


  public void destruct() {
    if (dr != null) {
      try {
        DRMediator.getInstance().deRegisterMetricName(metricName);
      }
      catch (GwlmException e) {
        Log.severe(e);
      }
    }
    dr = null;
  }


  /**
   * Returns true only if a value, characterized by a timestamp, is available for the
   * current metric being consumed by the controller.
   */
  boolean isReadingAvailable() {
    return dr.getMetric().getTimestamp() != 0;
  }


  /**
   * Encapsulation for how a custom controller gets metric value to make computation.
   */
  BasicResource getReading() {
    return dr.getMetric().getValue();
  }


  /**
   *  Compute the container request. When the metric is in shares mode, the request is
   *  the reading normalized by the target and scaled by the conversion rate; otherwise
   *  the superclass computation is used.
   *
   * @note key to understanding this class is the meaning of the isSharesMetricMode method.
   */
  protected BasicResource doComputeRequest() {
    // Inspect the metric to determine the mode of operation.

    // Operate like default controller when no reading is available.
    granRoundMode = 0;
    if (!isReadingAvailable()) {
      return cmgr.getSize();
    }

    else if (!isSharesMetricMode()) {
      return super.doComputeRequest();
    }
    else {
      granRoundMode = 1;
      // Shares mode: scale the normalized reading by the conversion rate.

      BasicResource trgt = pd.getTarget();
      BasicResource rawRdg = getReading();
      BasicResource normRdg = rawRdg.normalizeBy(trgt);
      BasicResource rawReq = pd.getConvRate().multiply(normRdg);
      return BasicResource.abs(rawReq);
    }
  }


  /**
   * Determine if currently configure resource container metric is defined by a metric with an additional
   * shares support context.
   * <p>
   * When the name of the metric starts with the non-empty prefix given by the shares metric prefix
   * property, the shares support mode is "on" for purposes of this controller.
   * </p>
   * 
   * @return true if running in shares mode. false, otherwise.
   */
  boolean isSharesMetricMode() {
    String pfx = SHARES_METRIC_PFX_PROP.getValue();
    return
      (pfx.length() > 0)
      &&
      (metricName.startsWith(pfx));
  }


}
