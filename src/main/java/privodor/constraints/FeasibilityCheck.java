/*
 * Estimates by random sampling what share of deployments pass the problem's validation.
 * checkFeasibility reuses one solution sized by ECU and component counts, reallocates it at random
 * on each trial, counts the trials the problem validates, and prints the running proportion and
 * error bound every 1000 trials.
 */
package privodor.constraints;

import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;

import cern.jet.stat.Probability;

public class FeasibilityCheck
{
    private EmbeddedSystemProblem problem;

    public FeasibilityCheck(EmbeddedSystemProblem problem)
    {
        this.problem = problem;
    }

    public void checkFeasibility()
    {
        OriginalDeploymentSolution oArch = new OriginalDeploymentSolution(this.problem.getECUCount(), this.problem.getComponentCount());
        // dE is the target margin of error and dAlpha the significance level of the estimate.
        double dE = 0.002;
        double dAlpha = 0.05;
        double dP = 0;
        double dError = 0;
        // worst-case sample size for estimating a proportion within dE at confidence 1 - dAlpha
        double dWCN = Math.pow(Probability.normalInverse(dAlpha/2)/dE, 2) * 0.25;
        int iSuccess = 0;
        System.out.println("Worst Case Tests for Alpa=" + dAlpha + " E=" + dE + " :" + dWCN);
        // With normalInverse(0.025) near -1.96, dWCN is (1.96/0.002)^2 * 0.25, about 240100
        // trials.
        for(int iN=0;iN <dWCN;iN++)
        {
            // The same solution object serves every trial, so it is reset before each new random
            // allocation.
            oArch.reset();
            oArch.randomlyAllocate(problem.getCompsSortedByPossibleAssignments());
            if(this.problem.validate(oArch)) iSuccess++;
            int iTests = iN + 1;
            dP = (double)iSuccess/iTests;
            dError = Probability.normalInverse(dAlpha/2) * Math.sqrt((dP * (1 - dP))/iTests);
            if(iN%1000==0) System.out.println("N="+iN + " Feasible="+iSuccess + " P="+dP + " Er="+dError);
        }
    }
}
