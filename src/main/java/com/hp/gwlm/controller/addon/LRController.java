package com.hp.gwlm.controller.addon;

/**
 * Sample controller module using linear regression.
 *
 * @see MPController
 */
public class LRController extends BaseController
    implements BlackController
{

    /**
     * The name of the controller addon property that defines the number
     * of points used by the Linear Regression (LR) controller. This
     * property name is <code>LRController.points=&lt;n&gt;</code> where
     * <code>&lt;n&gt;</code> is a positive integer &gt;= 2. The property
     * is obtained from the <code>gwlm.properties</code> file using the
     * <code>AddOnServiceInf.getPropertyValue()</code> method.
     *
     * @see BaseController#getPropertyValue(String, long, long, long)
     */
    private static final String POINTS_PROP_NAME =
        "points";

    /**
     * The default value for the Linear Regression (LR) points property.
     * The value comes to us in a property in the
     * <code>gwlm.properties</code> file. You can specify a new value for
     * the points property in that file. The value of the points
     * property must be greater than or equal to 2.
     * @see LRController#POINTS_MIN
     */
    private static final int POINTS_DFLT =
        3;

    /**
     * The minimum value for the Linear Regression (LR) points property.
     * @see LRController#POINTS_MAX
     */
    private static final int POINTS_MIN =
        2;

    /**
     * The maximum value for the Linear Regression (LR) points property.
     * @see LRController#POINTS_MIN
     */
    private static final int POINTS_MAX =
        256;
    private int nPoints = POINTS_DFLT;
    private double sx, denom = 1;
    private double[] yHistory =
        null;

    /**
     * Construct an LRController object.
     * <p>
     * Linear Regression solves for the unknown coefficients m and b in
     * y = mx + b by utilizing the equations below.
     * <pre>
     * sx = sum(xi)
     * sxy = sum(xi*yi)
     * sy = sum(yi)
     * sx2 = sum(xi*xi)
     * m = (nxy - sxsy) / (nsx2 - sx2)
     * b = (sy-msx)/n
     * </pre>
     * <p>
     * For our time series use, xi is the index we use to reference our
     * y values. The indices range from 0 to n so we define x(i) = -i.
     * <p>
     *
     * @param parameters - The controller parameters to be used for
     *          construction of this Linear Regression controller. These
     *          parameters will be passed on to by the BaseController
     *          constructor for this class. The <i>points</i> property
     *          determines the number of data points that will be kept
     *          for processing the Linear Regression curve.
     *          <p>
     * @see BaseController#BaseController(Object[] parameters)
     */
    public LRController(Object[] parameters)
    {
        super(parameters);
        nPoints =
            (int) getPropertyValue(POINTS_PROP_NAME, POINTS_DFLT, POINTS_MIN,
                POINTS_MAX);
        yHistory =
            new double[nPoints];
        sx =
            0;
        double sx2 =
            0;
        for (int i =
             1;i < nPoints;i++)
        {
            double d =
                (double)-i;
            sx += d;
            sx2 += d * d;
        }

        denom =
            nPoints * sx2 - sx * sx;
    }

    /**
     * Compute the new actuator (for example: partition) value; each
     * subsequent call to <code>getNextActuatorValue</code> results in a
     * new point on the Linear Regression curve.
     *
     * @param currentMetricValue - The current value of the metric that
     *          is to be optimized.
     * @param currentActuatorValue - The current actuator value.
     *          <p>
     *
     * @return double - A new value for the actuator.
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
        double sy =
            0, sxy = 0;
        for (int i =
             0;i < nPoints;i++)
        {
            sy += yHistory[i];
            sxy -= yHistory[i] * i;
        }

        double m =
            (nPoints * sxy - sx * sy) / denom;
        double b =
            (sy - m * sx) / nPoints;
        return (m + b) / referenceValue;
    }

}
