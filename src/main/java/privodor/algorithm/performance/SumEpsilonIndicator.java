package privodor.algorithm.performance;

import privodor.evaluation.Attribute;
import privodor.solution.Architecture;

import java.util.List;

/**
 * Like BinaryEpsilonIndicator, but it sums the per-point epsilon over front 2 instead of taking
 * the maximum.
 */
public class SumEpsilonIndicator {
    /* the dimension of each set of data */
    int dim_;

    /* objective type (0: Mimimization, 1: Maximization) */
    int[] obj_;

    /* method type */
    int method_;

    /**
     * Calculate the epsilon value
     * Adapted from
     * Quality Assessment of Pareto Set Approximations.
     * Eckart Zitzler, Lothar Thiele, Marco Laumanns, Carlos M. Fonseca, and Viviane Grunert da Fonseca. 2003.
     * Performance Assessment of Multiobjective Optimizers: An Analysis and Review.
     * IEEE Trans. Evol. Comp 7, 2 2003
     *
     * @param lstFront1
     * @param lstFront2
     * @return the epsilon indicator value
     */
    public double calculateEpsilonValue(List<Architecture> lstFront1, List<Architecture> lstFront2)
    {
        //Retrieve fronts (arrays of doubles) from the lists supplied
        int iF1Size = lstFront1.size();
        // The column count comes from the first solution of front 1. A later solution in either
        // front with more attributes throws ArrayIndexOutOfBoundsException.
        int iDim = 0;
        double[][] adFront1;
        double[][] adFront2;
        // build Pareto Front 1
        if(iF1Size > 0)
        {
            iDim = lstFront1.get(0).getAttributeList().size();
            adFront1 = new double[iF1Size][iDim];
            // copy the lists to the arrays
            for(int iSol = 0; iSol < lstFront1.size(); iSol++)
            {
                List<Attribute> lstAttributes = lstFront1.get(iSol).getAttributeList();
                for(int iAtt = 0; iAtt < lstAttributes.size(); iAtt++)
                {
                    adFront1[iSol][iAtt] = lstAttributes.get(iAtt).getOptimizerValue();
                }
            }
            // build Pareto Front 2
            int iF2Size = lstFront2.size();
            adFront2 = new double[iF2Size][iDim];
            // copy the lists to the arrays
            for(int iSol = 0; iSol < lstFront2.size(); iSol++)
            {
                List<Attribute> lstAttributes = lstFront2.get(iSol).getAttributeList();
                for(int iAtt = 0; iAtt < lstAttributes.size(); iAtt++)
                {
                    adFront2[iSol][iAtt] = lstAttributes.get(iAtt).getOptimizerValue();
                }
            }
            // return the epsilon value
            return epsilon(adFront1, adFront2, iDim);
        }
        // An empty front 1 gives 0, and front 2 is never read.
        return 0;
    }

    /* calculate the epsilon indicator */

    //**********************************************************************
    //   Calculation of the I_epsilon Indicator
    //   FORMULA: I_eps( A_i, A_j ) = min eps s.t. a^j in eps-D(A_i)
    //**********************************************************************
    private double epsilon(double front1[][], double front2[][], int dim)
    {
        double eps_j = 0.0;
        double eps_k = 0.0;
        // dim_ must be set before set_params, because set_params sizes obj_ from it.
        dim_ = dim;

        set_params();

        // Note : the epsilon values returned will be close to Double. MIN_VALUE when front1
        // dominates all the points from front2
        // The calling function should interpret this as LESSER is better (therefore an epsilon value of -0.01 is better than 0 or 0.01)

        double eps;
        // The sum starts at Double.MIN_VALUE, the smallest positive double. An empty front 2
        // returns exactly that.
        if (method_ == 0) // additive epsilon indicator
            eps = Double.MIN_VALUE;    // make eps as very small
        else // multiplicative epsilon indicator
            eps = 0.0;          // initialize eps to 0.0

        for (int i=0; i<front2.length; i++) {

            for (int j=0; j<front1.length; j++) {

                for (int k=0; k<dim_; k++) {

                    // ADDITIVE epsilon indicator
                    double eps_temp;
                    switch (method_) {
                        case 0:
                            // Worked example, minimising: front-1 point (2,5) against front-2
                            // point (3,4) gives gaps -1 and 1, so eps_k = 1.
                            if (obj_[k]==0) // if minimization problem
                                eps_temp = front1[j][k] - front2[i][k]; // then NOTE THE ORDER (front1 - front2)
                            else // if maximization problem
                                eps_temp = front2[i][k] - front1[j][k];
                            break;

                        // MULTIPLICATIVE epsilon indicator
                        default:
                            // Therefore these optimizer values must be shifted accordingly by making
                            // sure the optimizer value is set to 0

                            // ensure we do not have points on both sides of 0 in our Pareto Front
                            // or 0 points in the front
                            if ((front2[i][k] < 0.0 && front1[j][k] > 0.0) || (front2[i][k] > 0.0 && front1[j][k] < 0.0) ||
                                    (front2[i][k] == 0.0) || (front1[j][k] == 0.0) )
                            {
                                System.err.println( "error in data file" );
                                // This ends the whole JVM. It is reachable only if set_params
                                // selects a non-zero method.
                                System.exit(0);
                            }
                            if (obj_[k]==0) // if minimization problem
                                eps_temp = front1[j][k] / front2[i][k]; // then NOTE THE ORDER (front1/front2)
                            else // if maximization problem
                                eps_temp = front2[i][k] / front1[j][k];
                            break;
                    }
                    if (k == 0) { // for the first objective
                        eps_k = eps_temp;          //  we set the eps_k to eps_temp.

                    } else {
                        if (eps_k < eps_temp)
                            eps_k = eps_temp; // if eps_temp is bigger then we update eps_k
                    }
                }

                // eps_j keeps the best (smallest) eps_k over front 1 for the current front-2
                // point.
                if (j == 0) {
                    eps_j = eps_k;
                } else if (eps_j > eps_k)
                    eps_j = eps_k;

            }
            // difference with the Min eps version
            eps += eps_j;
        }

        // The result grows with the size of front 2. For front1 {(1,1)} and front2 {(2,3),(0,4)},
        // both maximised, eps_j is 2 and 3, so the sum is about 5, where the maximum version gives 3.
        return eps;
    }

    /* set the parameters */
    void set_params()
    {
        // obj_ is rebuilt on every call. Both fronts hold optimiser values, where larger is
        // better, so every objective is marked as maximised.
        obj_ = new int[dim_];
        for( int i = 0; i < dim_; i++ )
            obj_[i] = 1;

        // While this stays 0, the multiplicative branch is never reached.
        method_ = 0;    // hardcoded method : Additive Indicator
    }
}
