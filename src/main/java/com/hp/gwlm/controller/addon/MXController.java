package com.hp.gwlm.controller.addon;

/**
 * Sample controller module using maximum historic value.
 * <p>
 * This controller takes a weighted maximum of historic values to
 * generate a predicted partition value. The number of history points
 * used can be altered via <code>MXController.points</code> and the
 * weighting via <code>MXController.weight</code> in the
 * 'gwlm.properties' file.
 *
 * @see MPController
 */
public class MXController extends BaseController
    implements BlackController
{

    private static final String POINTS_PROP_NAME =
        "points";

    /**
     * @see MXController#POINTS_MAX
     */
    private static final int POINTS_DFLT =
        8;

    /**
     * @see MXController#POINTS_MAX
     */
    private static final int POINTS_MIN =
        2;

    /**
     * @see MXController#POINTS_MIN
     */
    private static final int POINTS_MAX =
        256;
    private int nPoints =
        POINTS_DFLT;

    private static final String WEIGHT_PROP_NAME =
        "weight";
    private static final double WEIGHT_DFLT =
        1.0;
    private static final double WEIGHT_MIN =
        0.0;
    private static final double WEIGHT_MAX =
        1.0;
    private double yHistory[] =
        null;
    private double yWeight[] =
        null;

    /**
     * Construct an MXController object; each older history point is
     * weighted by a further factor of the weight property.
     *
     * @see BaseController#BaseController(Object[])
     */
    public MXController(Object[] parameters)
    {
        super(parameters);
        nPoints =
            (int) getPropertyValue(POINTS_PROP_NAME, POINTS_DFLT, POINTS_MIN,
                POINTS_MAX);
        double alpha =
            getPropertyValue(WEIGHT_PROP_NAME, WEIGHT_DFLT, WEIGHT_MIN,
                WEIGHT_MAX);
        yHistory =
            new double[nPoints];
        yWeight =
            new double[nPoints];
        yWeight[0] =
            1.0;
        for (int i =
             1;i < nPoints;i++)
            yWeight[i] =
                yWeight[i - 1] * alpha;
    }

    /**
     * Computes a weighted maximum of the current metric value and an
     * array of previous values.
     * <p>
     * @param currentMetricValue - The current value of the metric that
     *          is to be optimized.
     * @param currentActuatorValue - The current actuator value.
     *          <p>
     * @return double - A new value for the actuator.
     *          <p>
     */
    public double getNextActuatorValue(double currentMetricValue,
                                       double currentActuatorValue)
    {
        for (int i =
             nPoints - 1;i > 0;i--)
            yHistory[i] =
                yHistory[i - 1];

        yHistory[0] =
            currentMetricValue;

        double metricValue =
            currentMetricValue;
        for (int i =
             1;i < nPoints;i++)
        {
            double newMetricValue =
                yHistory[i] * yWeight[i];
            if (metricValue < newMetricValue)
                metricValue =
                    newMetricValue;
        }

        return metricValue / referenceValue;
    }

    public void reset()
    {
        for (int i =
             0;i < yHistory.length;i++)
            yHistory[i] =
                0.0;
    }

}
