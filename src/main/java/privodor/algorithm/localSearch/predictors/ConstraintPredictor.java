/*
 * Runs a local search whose every iteration builds a fresh deployment solution and rotates its
 * host assignment one adjacent swap at a time. After each swap it records fitness (attribute 0)
 * and constraint violation. The changes over a short first stretch and over the remainder are
 * stored as a Predictor, together with both series, so one Predictor accumulates per iteration. At
 * finalise, the spread of the stored constraint changes is printed as a summed Canberra-style
 * distance.
 */
package privodor.algorithm.localSearch.predictors;

import privodor.algorithm.PopulationGenerator;
import privodor.algorithm.localSearch.LocalSearch;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.solution.GeneralDeploymentSolution;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ConstraintPredictor extends LocalSearch {
	/**
	 * One entry per oneOpt call, in call order; cleared only by initialise.
	 */
	private List<Predictor> constraintPredictors;
	
	/**
	 * Fraction of i_Comps that bounds the first stretch of swaps in oneOpt.
	 */
	private double firstStepLength = 0.1;

	public ConstraintPredictor(){
		constraintPredictors = new  LinkedList<Predictor>();
	}
	
	/** the instance serves every repeat, so each run starts without predictors */
	public void initialise(EmbeddedSystemProblem embeddedProblem, PropertyMap params, Collection<Architecture> partialInitPop, PopulationGenerator popGenerator){
		super.initialise(embeddedProblem, params, partialInitPop, popGenerator);
		constraintPredictors.clear();
	}
	
	public void oneIteration(){
		oneOpt();
		incrementIteration();
	}

	public void oneOpt(){
		
		
		// Each call starts from a new solution, so the series never build on an earlier
		// iteration's result.
		GeneralDeploymentSolution newSolution = new GeneralDeploymentSolution(problem,true);
		List<Double> fitnessSer = new LinkedList<Double>();
		List<Double> constraintSer = new LinkedList<Double>();
		problem.evaluateAttributes(newSolution);
		double initialFitness = newSolution.getAttributeValue(0);
		fitnessSer.add(initialFitness);
		newSolution.setConstraintViolation(problem);
		double initialConstraints = newSolution.getConstraintViolation();
		constraintSer.add(initialConstraints);
		
		int iComp;
		// Swapping components i and i+1 in turn carries the host of component 0 toward the end and
		// shifts the others down one place. With i_Comps 20 the bound is 2.0, so the swaps at 0
		// and 1 form the first stretch.
		for(iComp=0;iComp<i_Comps*firstStepLength ;iComp++){
			int host1 = newSolution.getHostIndex(iComp);
			int host2 = newSolution.getHostIndex(iComp +1);
			newSolution.set(iComp, host2, problem);
			newSolution.set(iComp+1, host1, problem);
			problem.evaluateAttributes(newSolution);
			newSolution.setConstraintViolation(problem);
			fitnessSer.add(newSolution.getAttributeValue(0));
			constraintSer.add(newSolution.getConstraintViolation());
		}
		
		// Evaluated again so the first-step values are current even if the first loop made no
		// swap.
		problem.evaluateAttributes(newSolution);
		double firstStepFitness = newSolution.getAttributeValue(0);
		newSolution.setConstraintViolation(problem);
		double firstStepConstraints = newSolution.getConstraintViolation();
		int jComp=iComp;
		// Ends at i_Comps-2 so jComp+1 stays a valid index; over both loops there are i_Comps-1
		// swaps, and each series holds i_Comps values.
		for(;jComp<i_Comps-1 ;jComp++){
			int host1 = newSolution.getHostIndex(jComp);
			int host2 = newSolution.getHostIndex(jComp +1);
			newSolution.set(jComp, host2, problem);
			newSolution.set(jComp+1, host1, problem);
			problem.evaluateAttributes(newSolution);
			newSolution.setConstraintViolation(problem);
			fitnessSer.add(newSolution.getAttributeValue(0));
			constraintSer.add(newSolution.getConstraintViolation());
		}
		
		problem.evaluateAttributes(newSolution);
		double secondStepFitness = newSolution.getAttributeValue(0);
		newSolution.setConstraintViolation(problem);
		double secondStepConstraints = newSolution.getConstraintViolation();
		
		// Diffs are first step minus start and end minus first step; constraint values 4, 3 and 1
		// give -1 and -2.
		Predictor consPred = new Predictor(firstStepConstraints - initialConstraints, 
										   secondStepConstraints - firstStepConstraints,
										   firstStepFitness - initialFitness,
										   secondStepFitness - firstStepFitness);
		
		consPred.setConstraintSeries(constraintSer);
		consPred.setfitnessSeries(fitnessSer);
		constraintPredictors.add(consPred);
		checkDominance(newSolution);
	}
	
	
	
	/**
	 * Sums over every ordered pair, so each unordered pair counts twice and self-pairs add zero;
	 * pairs where both values are zero are skipped to avoid 0/0. Stored first diffs 0.2 and 0.6
	 * give 0.4/0.8 = 0.5 twice, so 1.0 from that term.
	 */
	public double getCanberraDistance(){
		double canberraDistance = 0d;
		for(Predictor predA : constraintPredictors){
			for(Predictor predB : constraintPredictors){
				if(predA.getFirstStepConstraintDiff() != 0d || predB.getFirstStepConstraintDiff() != 0d)
					canberraDistance += Math.abs(predA.getFirstStepConstraintDiff() - predB.getFirstStepConstraintDiff())/(Math.abs(predA.getFirstStepConstraintDiff()) + Math.abs(predB.getFirstStepConstraintDiff()));
				if(!(predA.getSecondStepConstraintDiff() == 0d && predB.getSecondStepConstraintDiff() == 0d))
					canberraDistance += Math.abs(predA.getSecondStepConstraintDiff() - predB.getSecondStepConstraintDiff())/(Math.abs(predA.getSecondStepConstraintDiff()) + Math.abs(predB.getSecondStepConstraintDiff()));
			}
		}
			
		return canberraDistance;
	}
	
	public void finalise(){
		super.finalise();
		System.out.println("CanberraDistance:" + getCanberraDistance());
	}
}
