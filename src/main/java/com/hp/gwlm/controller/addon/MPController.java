package com.hp.gwlm.controller.addon;

/**
 * Controller module using multi-pulse predictor.
 * <p>
 * This controller creates a predictor filter that attempts to
 * minimize the error between actual historical measurements and a
 * prediction of them. The predictor is then used to output a
 * prediction of the measurements for subsequent actuator value
 * determination.
 */
public class MPController extends BaseController
    implements BlackController
{

    private static final double EMIN =
        0.0001;

    /**
     * The name of the controller addon property that defines the number
     * of history points used by the Multi-Pulse Predictor (MPP)
     * controller. This property name is
     * <code>MPController.history=&lt;n&gt;</code> where
     * <code>&lt;n&gt;</code> is a positive integer.
     */
    static final String HIST_PROP_NAME =
        "history";

    /**
     * The static default value for the history property.
     */
    private static final int HIST_SZ_DFLT =
        220 * 10;

    /**
     * The static minimum value for the history property.
     */
    private static final int HIST_SZ_MIN =
        1;

    /**
     * The static maximum value for the history property.
     */
    private static final int HIST_SZ_MAX =
        8192;

    /**
     * The name of the controller addon property that defines the number
     * of frame points used by the Multi-Pulse Predictor (MPP)
     * controller. This property name is
     * <code>MPController.frame=&lt;n&gt;</code> where
     * <code>&lt;n&gt;</code> is a positive integer &gt;= 1.
     */
    static final String FRAME_PROP_NAME =
        "frame";
    private static final int FRAME_SZ_DFLT =
        30;

    /**
     * The static minimum value for the frame size property.
     */
    private static final int FRAME_SZ_MIN =
        1;

    /**
     * The static maximum value for the frame size property.
     */
    private static final int FRAME_SZ_MAX =
        512;

    /**
     * The name of the controller addon property that defines the number
     * of coefficients used by the Multi-Pulse Predictor (MPP)
     * controller. This property name is
     * <code>MPController.coeffs=&lt;n&gt;</code> where
     * <code>&lt;n&gt;</code> is a positive integer &gt;= 1.
     */
    static final String COEFFS_PROP_NAME =
        "coeffs";

    /**
     * The static default value for the coefficient count property.
     * <p>
     * You can specify a new value for the coefficient count property in
     * the <code>gwlm.properties</code> file. The value of the
     * coefficient count property must be greater than or equal to one.
     */
    private static final int COEFFS_CNT_DFLT =
        4;

    /**
     * The static minimum value for the coefficient count property.
     */
    private static final int COEFFS_CNT_MIN =
        1;

    /**
     * The static maximum value for the coefficient count property.
     */
    private static final int COEFFS_CNT_MAX =
        512;

    /**
     * The static default value for the steps property.
     */
    private static final int STEPS_DFLT =
        1;
    private MultiPulsePredictor p = null;
    private double xMem[], pMem[], a[], err[] = {
        EMIN, 0
    };
    private int nFrame = (int) getPropertyValue(FRAME_PROP_NAME, FRAME_SZ_DFLT,
        FRAME_SZ_MIN, FRAME_SZ_MAX);
    private int nHistory = (int) getPropertyValue(HIST_PROP_NAME, HIST_SZ_DFLT,
        HIST_SZ_MIN, HIST_SZ_MAX);
    private int nCoeffs = (int) getPropertyValue(COEFFS_PROP_NAME,
        COEFFS_CNT_DFLT, COEFFS_CNT_MIN, COEFFS_CNT_MAX);
    private int nSteps = STEPS_DFLT;
    private int loc[];

    /**
     * Construct an MPController object.
     *
     * @param parameters - The controller parameters to be used for
     *          construction of this MPController object. These
     *          parameters will be passed on to by the BaseController
     *          constructor for this class.
     *          <p>
     * @see BaseController#BaseController(Object[] parameters)
     */
    public MPController(Object[] parameters)
    {
        super(parameters);

        // We need to instantiate a Predictor.
        p =
            new MultiPulsePredictor(nHistory, nCoeffs, nFrame, getLogger());

        // Allocate the sample, prediction and predictor buffers.
        xMem =
            new double[nHistory + nFrame + nSteps + 1];
        pMem =
            new double[nFrame + nSteps + 1];
        a =
            new double[nCoeffs + 1];
        loc =
            new int[nCoeffs + 1];

    }

    /**
     * Get an operating parameter value.
     * <p>
     * This method is a sample provided to demonstrate how to get the
     * operating parameter values out of the class.
     * <p>
     * @param paramName - A string representing the name of the
     *          parameter to get.
     *          <p>
     * @return Number - The operating parameter value, or null for an
     *          unknown name.
     */
    Number getOperatingParameterValue(String paramName)
    {
        if (paramName.equals(FRAME_PROP_NAME))
            return new Integer(nFrame);
        if (paramName.equals(HIST_PROP_NAME))
            return new Integer(nHistory);
        if (paramName.equals(COEFFS_PROP_NAME))
            return new Integer(nCoeffs);
        return null;
    }

    /**
     * Reset our algorithm variables.
     * <p>
     * Clears the observation and prediction histories.
     */
    public void reset()
    {
        int i =
            0;

        for (i =
             0;i < xMem.length;i++)
            xMem[i] =
                0.0;
        for (i = 0;i < pMem.length;i++)
            pMem[i] =
                0.0;
    }

    /**
     * Compute the new actuator (for example: partition) value; each
     * subsequent call to <code>getNextActuatorValue</code> results in a
     * new point on the Multi-Pulse Predictor (MPP) curve.
     * <p>
     * The prediction is used only when its error energy over the last
     * frame is lower than that of simply repeating the previous
     * observation; otherwise the current metric value is used.
     * <p>
     * @param currentMetricValue - The current value of the metric that
     *          is to be optimized.
     * @param currentActuatorValue - The current actuator value.
     *          <p>
     * @return double - A new value for the actuator.
     *          <p>
     * @see Predictor#getPredictor
     */
    public double getNextActuatorValue(double currentMetricValue,
                                       double currentActuatorValue)
    {
        int i =
            0;
        int ii =
            0;
        int xLoc =
            nHistory + nFrame - 1;
        int nf =
            0;
        double predictedValue =
            currentMetricValue;
        double er =
            0;
        double reactErrEnergy =
            0;
        double predErrEnergy =
            0;

        assert xLoc <= xMem.length - 2 : "xLoc:" + xLoc + " xMem[" +
            xMem.length + "]";

        // Place the latest observation in the historical array.
        for (i =
             0;i < xLoc;i++)
            xMem[i] =
                xMem[i + 1];
        xMem[xLoc] =
            currentMetricValue;

        // Get a predictor -- reset err.
        err[0] =
            EMIN;
        nf =
            p.getPredictor(xMem, a, loc, err);

        // Generate predictions using the predictor, 'nSteps' ahead.
        for (i =
             1;i <= nSteps;i++)
        {
            xMem[xLoc + i] =
                0.0;
            for (ii =
                 0;ii < nf;ii++)
            {
                xMem[xLoc + i] += a[ii] * xMem[(xLoc + i) - loc[ii]];
            }

        }

        // Now select the prediction to keep.
        for (i =
             0;i < nFrame + nSteps - 1;i++)
            pMem[i] =
                pMem[i + 1];
        pMem[nFrame + nSteps - 1] =
            xMem[xLoc + nSteps];

        // Now compute error to see if MPP is outperforming reactive.
        for (i =
             0;i < nFrame;i++)
        {
            er =
                xMem[nHistory + i] - pMem[i];
            predErrEnergy += er * er;
            er =
                xMem[nHistory + i] - xMem[nHistory + i - nSteps];
            reactErrEnergy += er * er;
        }

        if (predErrEnergy < reactErrEnergy)
            predictedValue =
                xMem[xLoc + nSteps];

        return predictedValue / referenceValue;
    }
}
