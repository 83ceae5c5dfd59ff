/*
 * Local search that learns how much fitness (attribute 0) a second stretch of neighbourhood
 * searches adds, given the gain of the first. initialise repeatedly runs neighbourhoodSearch on
 * component 0, then on later components until one reports no change. It stores each sufficiently
 * distinct pair of gains as a Predictor until five attempts in a row add nothing. Each
 * oneIteration repeats that search, picks the stored Predictor whose first gain is closest, and
 * records the squared error of its second-gain prediction. The best solution seen in both phases
 * is kept for finalise, which prints the summed error and the predictor count.
 */
package privodor.algorithm.localSearch.predictors;

import privodor.algorithm.PopulationGenerator;
import privodor.algorithm.localSearch.LocalSearch;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class FitnessPredictor extends LocalSearch {
	/**
	 * Filled only during initialise; oneIteration reads it but never adds.
	 */
	private List<Predictor> fitnessPredictors;
	/**
	 * Highest attribute-0 solution seen; set in initialise, so initialise must run before
	 * oneIteration.
	 */
	protected Architecture globalBestSolution;
	

	private double firstStepLength = 0.1;
	/**
	 * Consecutive attempts that added no predictor; initialise's loop ends at 5.
	 */
	private int stoppingCondition = 0;
	/**
	 * Squared prediction errors, one per oneIteration.
	 */
	private List<Double> errors = new LinkedList<Double>();
	
	public FitnessPredictor(){
		fitnessPredictors = new  LinkedList<Predictor>();
	}
	
	public void oneIteration(){	
		OriginalDeploymentSolution newSolution = new OriginalDeploymentSolution(problem);
		problem.evaluateAttributes(newSolution);
		double initialFitness = newSolution.getAttributeValue(0);
		boolean changed;

		changed = neighbourhoodSearch(0, newSolution);
		double firstStepFitness = newSolution.getAttributeValue(0);
		// Chosen from the first-step gain alone, before the second stretch runs, so its second
		// diff is a prediction.
		Predictor bestPred = selectPredictor(firstStepFitness - initialFitness);
		
		if(changed)
		{	changed = true;
			// Continues component by component and stops at the first search that reports no
			// change; if component 0 did not change, the second stretch is skipped and its gain is
			// zero.
			for(int ic=1;ic<i_Comps && changed;ic++)
				changed = neighbourhoodSearch(ic, newSolution);
		}
		double secondStepFitness = newSolution.getAttributeValue(0);
		// Strictly greater, so an equal fitness keeps the earlier best.
		if(secondStepFitness > globalBestSolution.getAttributeValue(0))
			globalBestSolution = newSolution.clone();
		
		// Squared gap between the actual and predicted second gain: an actual 0.5 against a
		// predicted 0.3 gives 0.04. With no predictors stored, the new Predictor predicts 0, so
		// the error is the squared actual gain.
		double error = (secondStepFitness - firstStepFitness - bestPred.getSecondStepFitnessDiff()) * (secondStepFitness - firstStepFitness - bestPred.getSecondStepFitnessDiff());
		errors.add(error);
		
		incrementIteration();
	}

	/**
	 * Picks the stored predictor whose first-step diff is nearest; with none stored, a new one
	 * predicts no change. With target 0.3 and stored 0.5 and 0.2, the gaps are 0.2 and 0.1, so 0.2
	 * wins. Ties keep the earlier predictor.
	 */
	public final Predictor selectPredictor(double firstStepFitnessDiff){
		// Starting gap of 100: if every stored gap is at least 100, the first stored predictor is
		// returned.
		double diff = 100;
		Predictor bestPredictor = fitnessPredictors.isEmpty() ? new Predictor() : fitnessPredictors.get(0);
		for(Predictor pred : fitnessPredictors)
		{
			if(Math.abs(pred.getFirstStepFitnessDiff() - firstStepFitnessDiff) < diff)
			{
				bestPredictor=pred;
				diff = Math.abs(pred.getFirstStepFitnessDiff() - firstStepFitnessDiff);
			}
		}
		return bestPredictor;
	}
	
	public void initialise(EmbeddedSystemProblem embeddedProblem, PropertyMap params, Collection<Architecture> partialInitPop, PopulationGenerator popGenerator){
		super.initialise(embeddedProblem, params, partialInitPop, popGenerator);
		// The instance serves every repeat, so each run starts without predictors and errors.
		fitnessPredictors.clear();
		errors.clear();
		stoppingCondition = 0;
		
		// Seeds the best with a freshly evaluated solution, so the comparisons below have a value
		// to beat.
		globalBestSolution = new OriginalDeploymentSolution(problem);
		problem.evaluateAttributes(globalBestSolution);
		
		// A search that leaves component 0 unchanged counts toward stopping, as addPredictor's
		// rejections do.
		while(stoppingCondition < 5)
		{
			OriginalDeploymentSolution newSolution = new OriginalDeploymentSolution(problem);
			problem.evaluateAttributes(newSolution);
			double initialFitness = newSolution.getAttributeValue(0);
			boolean changed;
	
			changed = neighbourhoodSearch(0, newSolution);
			
			if(changed)
			{	changed = true;
				double firstStepFitness = newSolution.getAttributeValue(0);
				for(int ic=1;ic<i_Comps && changed;ic++)
					changed = neighbourhoodSearch(ic, newSolution);
				double secondStepFitness = newSolution.getAttributeValue(0);
				
				if(secondStepFitness > globalBestSolution.getAttributeValue(0))
					globalBestSolution = newSolution.clone();
				
				// Passes no fitness series, so these predictors carry none.
				addPredictor(initialFitness, firstStepFitness, secondStepFitness, null);
			}			
			else
				stoppingCondition++;
		}
	}
	
	
	public void addPredictor(double initialFitness, double firstStepFitness, double secondStepFitness, List<Double> fitnessSeries){
		// An attempt with no gain in either stretch counts toward stopping and is never stored.
		if(firstStepFitness == initialFitness && secondStepFitness == firstStepFitness)
		{
			stoppingCondition++; 
			return;
		}
		else if(enoughCanberraDistance(firstStepFitness - initialFitness, secondStepFitness - firstStepFitness))
		{
			// An accepted predictor resets the counter, so five consecutive misses are needed;
			// four misses followed by an addition start the count again from 0.
			stoppingCondition=0;
			Predictor pred = new Predictor(firstStepFitness - initialFitness, secondStepFitness - firstStepFitness);
			pred.setfitnessSeries(fitnessSeries);
			fitnessPredictors.add(pred);
		}
		else
			stoppingCondition++; 
	}
	
	/**
	 * Rejects a candidate when, for any stored predictor, both of its diffs are less than 1e-7
	 * above that predictor's. So (0.3, 0.2) is rejected against a stored (0.5, 0.4), while (0.6,
	 * 0.2) passes it. Returns true when nothing is stored.
	 */
	public boolean enoughCanberraDistance(double firstStep, double secondStep){
	
		boolean add = true;
		for (Predictor pred : fitnessPredictors){
			if(firstStep - pred.getFirstStepFitnessDiff() < 0.0000001 )
				if(secondStep - pred.getSecondStepFitnessDiff() < 0.0000001 )
					add = false;
		}
		return add;
	}
	
	
	
	
	
	/**
	 * Same pairwise sum as for constraints, but over the fitness diffs: all ordered pairs, each
	 * unordered pair counted twice, with both-zero terms skipped.
	 */
	public double getCanberraDistance(){
		double canberraDistance = 0d;
		for(Predictor predA : fitnessPredictors){
			for(Predictor predB : fitnessPredictors){
				if(predA.getFirstStepFitnessDiff() != 0d || predB.getFirstStepFitnessDiff() != 0d)
					canberraDistance += Math.abs(predA.getFirstStepFitnessDiff() - predB.getFirstStepFitnessDiff())/(Math.abs(predA.getFirstStepFitnessDiff()) + Math.abs(predB.getFirstStepFitnessDiff()));
				if(!(predA.getSecondStepFitnessDiff() == 0d && predB.getSecondStepFitnessDiff() == 0d))
					canberraDistance += Math.abs(predA.getSecondStepFitnessDiff() - predB.getSecondStepFitnessDiff())/(Math.abs(predA.getSecondStepFitnessDiff()) + Math.abs(predB.getSecondStepFitnessDiff()));
			}
		}
			
		return canberraDistance;
	}
	
	public void finalise(){
		// Reports the best solution seen instead of the last one searched.
		solution = globalBestSolution;
		super.finalise();
		System.out.println("CanberraDistance:" + getCanberraDistance());
		// Sum of squared errors over all iterations of the run.
		double overallErr =0d;
		for(Double error : errors)
			overallErr+=error;
		System.out.println("Overall Error:" + overallErr);
		System.out.println("Number of Predictors:" + fitnessPredictors.size());
		System.out.println("Best Fitness:" + globalBestSolution);
	}
}
