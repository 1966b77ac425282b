package com.hp.gwlm.controller.addon;

/**
 * Prediction supporting algorithm.
 * <p>
 * Our lone method expects input in the form of a data source <b>x</b>
 * and expected return values in the form of predictor coefficients
 * <b>a</b>, errors <b>err</b> and locations <b>loc</b> that comprise
 * the basis for the prediction of the next actuator value. The
 * <b>err</b> parameter is also an input parameter to provide
 * information for convergence control of the predictor.
 * <p>
 */
public interface Predictor
{
    /**
     * Get predicted value(s).
     * <p>
     * The method site performs an algorithm to derive a predictor for
     * the source data <b>x</b> provided.
     * <p>
     * 
     * @param x - the source data on which the predictor should operate.
     * @param a - the coefficients of the predictor.
     * @param loc - the locations of the predictor coefficients.
     * @param err - on input an array containing two values -- the first
     *            one being an error threshold used by the routine. On
     *            return err[0] is the initial error energy and err[1]
     *            the final prediction error energy.
     *            <p>
     * @return int - the 'order' of the predictor.
     */
    public int getPredictor(double x[], 
                            double a[], 
			    int loc[], 
			    double err[]);
}
