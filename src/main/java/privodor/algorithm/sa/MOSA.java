package privodor.algorithm.sa;

import privodor.algorithm.Algorithm;
import privodor.algorithm.PopulationGenerator;
import privodor.conf.Conf;
import privodor.evaluation.Attribute;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.solution.ConstraintHandling;
import privodor.solution.OutOfOptionsException;
import privodor.util.PropertyMap;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Multi-objective simulated annealing. Fitness comes from dominance counts against the archive,
 * and the temperature is multiplied by beta at the end of each epoch.
 */
public class MOSA extends Algorithm
{

    /**
     * The minimum size for a population (sub-group) to be considered statistically
     * significant
     */
    public static final String PAR_SAMPLING_TH = "samplingThreshold";
    public static final String PAR_ADDITIONAL_SAMPLES = "additionalSamples";
    public static final String PAR_LENGH_OF_EPOCH = "lengthOfEpoch";
    public static final String PAR_NO_OF_EPOCHS = "noOfEpoches";
    public static final String PAR_ACTIVE_PERIOD = "activePeriod";

    private static final Log log = LogFactory.getLog(MOSA.class);
    /**
     * The minimum size for a population (sub-group) to be considered statistically
     * significant
     */
    protected int samplingThreshold = 30;
    protected int additionalSamples = 100;
    protected int epochLength = 100;
    protected int epochs = 10;
    private int currentEpoch = 0;
    protected double activePeriod = 0.75;
    protected double beta, delta;
    private double currentTemperature = 0;
    protected Architecture currentSolution;
    protected SAOperators operators;
    /**
     * This is the shared generator held by Conf, so draws here advance the same sequence as other
     * users of Conf.
     */
    private Random rnd = Conf.instance().random;

    /**
     * initialise overwrites these defaults from params.
     */
    public MOSA()
    {
        samplingThreshold = 30;
        additionalSamples = 100;
        epochLength = 100;
        epochs = 10;
        activePeriod = 0.75;
        currentSolution = null;
    }

    /**
     * Initialises the algorithm with the problem and the parameters.
     * <p/>
     *
     * @param problem
     * @param p
     */
    @Override
    @SuppressWarnings("unchecked")
    public void initialise(EmbeddedSystemProblem problem, PropertyMap p,
            Collection<Architecture> partialInitPop, PopulationGenerator oPopGenerator)
    {
        super.initialise(problem, p, partialInitPop, oPopGenerator);
        this.operators = SAOperatorsFactory.instance().getSuitableOperators(
                Conf.instance().getSolutionRepresentation());
        // changeParameters falls back to these params values when given non-positive ones.
        samplingThreshold = params.getInt(PAR_SAMPLING_TH);
        additionalSamples = params.getInt(PAR_ADDITIONAL_SAMPLES);
        epochLength = params.getInt(PAR_LENGH_OF_EPOCH);
        epochs = params.getInt(PAR_NO_OF_EPOCHS);
        activePeriod = params.getDouble(PAR_ACTIVE_PERIOD);
        currentEpoch = 0;
        burnIn();
    }

    /**
     * Only positive values replace the current ones; zero or negative values restore the params
     * values. Epoch count and active period cannot be changed here.
     */
    @Override
    public synchronized void changeParameters(PropertyMap newParameters)
    {
        if (newParameters.getInt(PAR_SAMPLING_TH) > 0)
        {
            samplingThreshold = newParameters.getInt(PAR_SAMPLING_TH);
        }
        else
        {
            samplingThreshold = params.getInt(PAR_SAMPLING_TH);
        }
        if (newParameters.getInt(PAR_ADDITIONAL_SAMPLES) > 0)
        {
            additionalSamples = newParameters.getInt(PAR_ADDITIONAL_SAMPLES);
        }
        else
        {
            additionalSamples = params.getInt(PAR_ADDITIONAL_SAMPLES);
        }
        if (newParameters.getInt(PAR_LENGH_OF_EPOCH) > 0)
        {
            epochLength = newParameters.getInt(PAR_LENGH_OF_EPOCH);
        }
        else
        {
            epochLength = params.getInt(PAR_LENGH_OF_EPOCH);
        }
    }

    @Override
    public void oneIteration()
    {
        // The test is strict, so the counter must go past epochLength before the temperature is
        // cooled and the counter reset.
        if (currIteration > epochLength)
        {
            printCurrentNondominatedSolutions("Epoch " + currentEpoch + " Temp=" + currentTemperature);
            currentTemperature = currentTemperature * beta;
            currIteration = 0;
            currentEpoch++;
        }
        try
        {
            Architecture oNewArch = operators.mutationMove(currentSolution, problem);
            double[] adFitness = new double[2];
            adFitness[0] = evaluateFitness(currentSolution);
            adFitness[1] = evaluateFitness(oNewArch);

            // evaluateFitness gives 0 for the current solution and the mutant's gain over it, so
            // dDelta is the mutant's loss: a better mutant (dDelta below 0) is always accepted, a
            // worse one with e^(-dDelta/T). For delta 0.2 and temperature 0.1 the chance is e^-2,
            // about 0.135.
            double dDelta = adFitness[0] - adFitness[1];
            if (rnd.nextDouble() < Math.exp(-1 * (dDelta / currentTemperature)))
            {
                currentSolution = oNewArch;
            }
            // The mutant is offered to the archive whether or not it became the current solution.
            checkDominance(oNewArch);
        }
        catch (OutOfOptionsException ex)
        {
            if (log.isInfoEnabled())
            {
                log.debug(m_Watch.GetElapsed() + "No Mutation move for the solution " + ex.toString());
            }
        }
        // The iteration is counted even when no mutation move was possible.
        incrementIteration();
    }

    /**
     * Initialises the current Pareto archive by performing a small number of random mutations
     * on a random feasible solution
     * <p/>
     */
    protected void burnIn() {
        maintainArchiveSize(2);
        // Get a random feasible solution         
        Architecture oX = popGenerator.generatePopulation(1, problem, ConstraintHandling.REPAIR).get(0);
        problem.evaluateAttributes(oX);
        currentSolution = oX;
        checkDominance(currentSolution);
        int iNoOfNew = 50;
        double dSumFitnessDiff = 0.0;
        for (int i = 0; i < iNoOfNew; i++) 
        {
            // Random Mutation of the Feasible solution X to get X'
            Architecture oX2 = null;
            // This retries until a mutation succeeds. If every attempt throws
            // OutOfOptionsException, the loop does not end.
            while (oX2 == null) 
            {
                try 
                {
                    oX2 = operators.mutationMove(currentSolution, problem);
                    // If mutation infeasible (0 comparison), try another mutation
                }
                catch (OutOfOptionsException ex) 
                {
                    log.debug(m_Watch.GetElapsed() + "No Mutation move for the solution " + ex.toString());
                    continue;
                }
                dSumFitnessDiff += Math.abs(evaluateFitness(oX2));
                checkDominance(oX2);
            }
        }
        // Initial temperature is the mean absolute fitness divided by ln 2. A difference equal to
        // that mean is then accepted with probability 1/2; a mean of 0.5 gives about 0.721.
        currentTemperature = dSumFitnessDiff / (iNoOfNew * Math.log(2));
        beta = Math.pow((1e-5 * currentTemperature), (1.0 / (epochs * activePeriod)));        
    }

    /**
     * The result is the dominated share for currentSolution minus that for oX2, each out of the
     * comparison set plus the other solution, so it lies in [-1, 1]. Example: with 3 compared
     * solutions, counts 2 and 1 give 0.5 - 0.25 = 0.25.
     */
    protected double evaluateFitness(Architecture oX2)
    {
        // Comparison set for X2
        List<Architecture> lstComparisonSet = new LinkedList<Architecture>();
        lstComparisonSet.addAll(nondominatedSolutions);
        // If list of Pareto-optimal solutions is too small, add sampled points
        if (lstComparisonSet.size() < samplingThreshold) {
            lstComparisonSet.addAll(sampleAdditionalPoints());
        }
        // Evaluate Fitness of X and X'
        problem.evaluateAttributes(oX2);
        problem.evaluateAttributes(currentSolution);
        int iNX = 0;
        for (Architecture oSol : lstComparisonSet) {
            if (currentSolution.isDominated(oSol)) {
                ++iNX;
            }
        }
        if (currentSolution.isDominated(oX2)) {
            ++iNX;
        }
        // The +1 in the denominator counts the other solution, which was also tested above.
        double dX = (double) iNX / (lstComparisonSet.size() + 1);
        int iNX2 = 0;
        for (Architecture oSol : lstComparisonSet) {
            if (oX2.isDominated(oSol)) {
                ++iNX2;
            }
        }
        if (oX2.isDominated(currentSolution)) {
            ++iNX2;
        }

        double dX2 = (double) iNX2 / (lstComparisonSet.size() + 1);
        return dX - dX2;
    }

    /**
     * Generates dummy points within the objective ranges of the archive that are
     * dominated by at least one archived solution.
     *
     * @return the sampled dummy points
     */
    private List<Architecture> sampleAdditionalPoints() {
        // Two archived solutions are sought so that the objective ranges can be non-zero. With
        // one, as when it dominates all others, the dummy points take its own values.
        if (nondominatedSolutions.size() < 2) {
            maintainArchiveSize(2);
        }
        List<Architecture> lstNewSamples = new LinkedList<Architecture>();
        // Build a dummy seed solution
        Architecture oSeed = nondominatedSolutions.get(0);
        // Every archived solution must have at least this many attributes.
        int iNObjectives = Conf.instance().getNEvaluators();
        //Get highest and lowest values for each objective:
        double adMaxValues[] = new double[iNObjectives];
        double adMinValues[] = new double[iNObjectives];
        // These sentinels ensure the first archived value replaces both bounds.
        for (int iAtt = 0; iAtt < iNObjectives; iAtt++) {
            adMaxValues[iAtt] = -Double.MAX_VALUE;
            adMinValues[iAtt] = Double.MAX_VALUE;
        }
        for (Architecture oArch : nondominatedSolutions) {
            List<Attribute> lstAttributes = oArch.getAttributeList();
            for (int iAtt = 0; iAtt < iNObjectives; iAtt++) {
                adMaxValues[iAtt] = Math.max(lstAttributes.get(iAtt).getOptimizerValue(), adMaxValues[iAtt]);
                adMinValues[iAtt] = Math.min(lstAttributes.get(iAtt).getOptimizerValue(), adMinValues[iAtt]);
            }
        }
        // Generate a set of Dummy points X1... Xn            
        while (lstNewSamples.size() < additionalSamples) {
            Architecture oDummy = oSeed.clone();
            oDummy.setAttributeList(new LinkedList<Attribute>());
            for (Attribute oAtt : oSeed.getAttributeList())
                oDummy.getAttributeList().add(new Attribute(oAtt));
            for (int iAtt = 0; iAtt < iNObjectives; iAtt++) {
                // Each objective is drawn uniformly from [min, max) of the archive.
                double dObjVal = adMinValues[iAtt] + rnd.nextDouble() * (adMaxValues[iAtt] - adMinValues[iAtt]);
                oDummy.getAttributeList().get(iAtt).setOptimizerValue(dObjVal);
            }

            // If the dummy point is dominated by one of the pareto-optimal points is acceptable
            boolean bIsDominated = false;
            for (Architecture oArch : nondominatedSolutions) {
                if (oDummy.isDominated(oArch)) {
                    lstNewSamples.add(oDummy);
                    bIsDominated = true;
                    break;
                }
            }
            // Fallback: set the chosen objective to each archived solution's value in turn,
            // stopping at the first archived solution that dominates the dummy.
            if (!bIsDominated) {
                //          Else (the dummy point is not dominated by any of the points)
                // Pick a random objective 
                int iRndAtt = rnd.nextInt(iNObjectives);
                //      + For N1...Nk: Picks their objective values j
                bIsDominated = false;
                for (Architecture oArch : nondominatedSolutions) {
                    double dRandAtt = oArch.getAttributeList().get(iRndAtt).getOptimizerValue();
                    oDummy.getAttributeList().get(iRndAtt).setOptimizerValue(dRandAtt);
                    //  If, dummy point is dominated by the new solution, then save the 
                    //  new Dummy point.
                    if (oDummy.isDominated(oArch)) {
                        lstNewSamples.add(oDummy);
                        bIsDominated = true;
                        break;
                    }
                }
            }
        }
        return lstNewSamples;
    }

    /**
     * Adds additional random neighbouring solutions in order to achieve a given
     * minimum size for the current population
     */
    protected void maintainArchiveSize(int iSize) {
        // The loop exits when checkDominance has grown the archive to iSize, or after MaxEvaluations
        // candidates, as when one solution dominates all others. Each candidate is repaired and
        // evaluated first.
        log.debug(m_Watch.GetElapsed() + "Attempt to maintain archive size =" + iSize);
        int iTries = 0;
        while (nondominatedSolutions.size() < iSize && iTries++ < maxEvaluations) {
            // Get a feasible solution 
            Architecture oNew = popGenerator.generatePopulation(1, problem, ConstraintHandling.REPAIR).get(0);
            problem.evaluateAttributes(oNew);
            checkDominance(oNew);
        }
    }
}
