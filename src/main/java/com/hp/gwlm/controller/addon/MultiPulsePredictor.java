package com.hp.gwlm.controller.addon;

/**
 * Class to construct series attempting to reduce prediction error
 * energy.
 * 
 */
public class MultiPulsePredictor
    implements Predictor
{
    private static final double LTHR =
        1.0e-04;

    /*
     * Reduction threshold
     */
    private static final double RTHR =
        1.0e-03;

    /*
     * Error threshold
     */
    private static final double THR =
        1.0e-04;
    private int nHistory;       // history length
    private int nCoeffs;        // maximum number of coefficients
    private int nFrame;         // frame length
    private int ni[];
    private int no[];
    private double q[], lq[], ll[];
    private double l[][], esav[];
    private DebugLogger myLogger;

    /**
     * Predictor class constructor.
     * <p>
     * 
     * @param nHistory - the historic values included in observation.
     * @param nCoeffs - the number of coefficients the predictor
     *            contains.
     * @param nFrame - the size of the predictor frame.
     * @param logger - a controller debug message logger.
     */
    public MultiPulsePredictor(int nHistory, 
                               int nCoeffs, 
			       int nFrame,
                               DebugLogger logger)
    {
        myLogger = logger;
        reset(nHistory, nCoeffs, nFrame);
    }

    /**
     * Log any messages that are necessary at a particular level.
     * <p>
     * 
     * @param level - the debug level of the message.
     * @param msg - the message text.
     */
    private void dbgLog(int level, String msg)
    {
        if (myLogger != null)
            myLogger.dbgMsg(level, msg);
    }

    /**
     * Reset the predictor class for operation.
     * <p>
     * 
     * @param nHistory - the historic values included in observation.
     * @param nCoeffs - the number of coefficients the predictor
     *            contains.
     * @param nFrame - the size of the predictor frame.
     */
    public void reset(int nHistory, 
                      int nCoeffs, 
		      int nFrame)
    {
        this.nHistory =
            nHistory;
        this.nCoeffs =
            nCoeffs;
        this.nFrame =
            nFrame;
        ni =
            new int[nHistory + 1];
        no =
            new int[nHistory + 1];
        q =
            new double[nCoeffs + 1];
        lq =
            new double[nHistory + 1];
        ll =
            new double[nHistory + 1];
        l =
            new double[nHistory + 1][nCoeffs + 1];
        esav =
            new double[nCoeffs + 1];
    }

    /**
     * Predictor class algorithm.
     * <p>
     * The Multi-Pulse Predictor algorithm is used to attempt a
     * minimization of prediction error energy. This method will return
     * the number of predictors, the predictor locations and the
     * initial error energy. If the arrays are too small, zero is
     * returned and nothing is changed.
     * <p>
     * 
     * @param x - the current data observation.
     * @param a - the coefficients to be used in generating predictions.
     * @param loc - the locations of the predictors found by this method.
     * @param err - an array containing two values. On input the value
     *            of err[0] should hold the error threshold: if the
     *            prediction error energy is less than this threshold we
     *            stop iterating the predictor. On output the first value
     *            is the initial prediction error energy and the second
     *            the final prediction error energy.
     *            <p>
     * @return int - the number of predictor locations found here.
     */

    public int getPredictor(double x[], 
                            double a[], 
			    int loc[], 
			    double err[])
    {
        if (x.length < nHistory + nFrame || a.length < nCoeffs ||
            loc.length < nCoeffs || err.length < 2)
            return 0;
        int ncFound =
            0;               // number of 'coefficients' found.
        int n =
            0;
        double eThr =
            err[0];
        double emin =
            covelt(0, 0, x);
        err[0] =
            emin;
        dbgLog(1, "x'x = " + emin);     // for starters
        if (emin < eThr)
        {
            // if error is already lower than threshold
            err[1] =
                emin;                   // everything we need
            return ncFound;             // to know is here
        }
        // Initialize lag index arrays
        for (int i =
             0;i < nHistory - 1;i++)
        {
            ni[i] =
                i + 1;
            no[i] =
                i;
        }
        // Find the location that maximizes energy
        double ssq =
            0;                          // maximum signal energy
        for (int i =
             0;i < nHistory - 1;i++)
        {
            ll[i] =
                covelt(ni[i], ni[i], x);
            if (ll[i] > ssq)
                ssq =
                    ll[i];
        }
        // Special case: signal is noise
        if (ssq <= eThr)
        {
            err[1] =
                emin;
            return ncFound;
        }
        // Normalize
        for (int i =
             0;i < nHistory - 1;i++)
        {
            lq[i] =
                covelt(0, ni[i], x) / ssq;
            ll[i] /=
                ssq;
        }
        emin /=
            ssq;
        dbgLog(1, "emin = " + emin + " ssq = " + ssq + " ll[0] = " + ll[0]);
        // Find predictor location that maximizes error reduction
        n =
            0;
        double er =
            -1;
        for (int i =
             0;i < nHistory - 1;i++)
        {
            if (ll[i] < LTHR)
                continue;
            double er1 =
                lq[i] * lq[i] / ll[i];
            dbgLog(5, "e[" + ni[i] + "] = " + er1);
            if (er1 > er)
            {
                dbgLog(5, "Select location " + ni[i] + " Error Reduction " +
                    er1);
                n =
                    i;
                er =
                    er1;
            }
        }

        // Special case: signal is pulse train
        // or emin is zero

        if (er < LTHR)
        {
            err[1] =
                emin * ssq;
            return ncFound;
        }
        no[0] =
            n;
        no[n] =
            0;
        // Compute first coefficient
        ll[n] =
            Math.sqrt(ll[n]);
        q[0] =
            lq[n] / ll[n];
        loc[0] =
            ni[n];
        ncFound++;
        // Reduce the remaining error
        emin -=
            q[0] * q[0];
        esav[0] =
            emin;
        dbgLog(1, "q[0] = " + q[0] + " ll[0] = " + ll[n] + " err = " + emin +
            " at loc " + loc[0]);
        // Special case: we are done
        if (emin < eThr || nCoeffs <= ncFound || er <= RTHR)
        {
            err[1] =
                emin * ssq;
            a[0] =
                q[0] / ll[n];
            return ncFound;
        }
        // Compute next candidate row
        double ssqlln =
            ssq * ll[n];
        for (int ii =
             1;ii < nHistory - 1;ii++)
        {
            int i =
                no[ii];
            l[i][0] =
                covelt(ni[i], ni[n], x) / ssqlln;
            ll[i] -=
                l[i][0] * l[i][0];
            lq[i] -=
                l[i][0] * q[0];
            dbgLog(5, i + "(" + ni[i] + "): ll = " + ll[i] + " lq = " + lq[i] +
                " er = " + lq[i] * lq[i] / ll[i]);
        }

        // Now find the other coefficients
        for (int j =
             ncFound;j < nCoeffs;j++)
        {
            // Select best L row
            er =
                0;
            int iim =
                no[j];
            boolean found =
                false;
            dbgLog(1, "Computing coef " + j);
            for (int ii =
                 j;ii < nHistory - 1;ii++)
            {
                int i =
                    no[ii];
                if (ll[i] <= LTHR)
                    continue;
                double er1 =
                    lq[i] * lq[i] / ll[i];
                if (er1 < er)
                    continue;
                found =
                    true;
                dbgLog(5, "Found " + i + "(" + ni[i] + "): ll = " + ll[i] +
                    "lq = " + lq[i] + " red = " + er);
                er =
                    er1;
                iim =
                    ii;
            }

            if (!found)
                break;
            n =
                no[iim];
            no[iim] =
                no[j];
            no[j] =
                n;
            emin -=
                er;
            esav[j] =
                emin;
            ll[n] =
                Math.sqrt(ll[n]);
            q[j] =
                lq[n] / ll[n];
            loc[j] =
                ni[n];
            ncFound++;
            dbgLog(1, "q[" + j + "] = " + q[j] + " ll[" + j + "] = " + ll[n] +
                " err = " + emin + "at loc " + ni[n]);
            // Special case: we're done
            if (emin < eThr || emin <= LTHR || er <= RTHR)
                break;
            // Compute next candidate row
            // We won't be needing L row j anymore, so don't compute lq, ll
            for (int ii =
                 j + 1;ii < nHistory - 1;ii++)
            {
                int i =
                    no[ii];
                l[i][j] =
                    covelt(ni[i], ni[n], x) / ssq;
                for (int k =
                     0;k < j;k++)
                    l[i][j] -=
                        l[i][k] * l[n][k];
                l[i][j] /=
                    ll[n];
                ll[i] -=
                    l[i][j] * l[i][j];
                lq[i] -=
                    l[i][j] * q[j];
            }

        }

        // The final error is that of all the coefficients found
        err[1] =
            emin * ssq;
        // Compute minimum error filter

        for (int j =
             ncFound - 1;j >= 0;j--)
        {
            n =
                no[j];
            a[j] =
                q[j];
            for (int k =
                 j + 1;k < ncFound;k++)
                a[j] -=
                    a[k] * l[no[k]][j];
            a[j] /=
                ll[n];
        }

        return ncFound;
    }

    private double covelt(int i, 
                          int j, 
                          double x[])
    {
        double sum =
            0;
        for (int n =
             nHistory;n < nHistory + nFrame;n++)
            sum +=
                x[n - i] * x[n - j];

        return sum;
    }
}
