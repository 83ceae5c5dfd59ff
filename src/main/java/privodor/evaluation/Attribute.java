package privodor.evaluation;

import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;

import java.io.Serializable;

/**
 * an attribute associated with an architecture.
 * An attribute is to be set for the architecture
 *
 */
@SuppressWarnings("serial")
public class Attribute implements Serializable{

	private ArchitectureEvaluator evaluator;
	private double value;
	private boolean isMinimising;
	private Exception highEx;
	private Exception lowEx;
	
	public Attribute(ArchitectureEvaluator evaluator) {
		this.evaluator = evaluator;
		value = 0;
		isMinimising = this.evaluator.isMinimisationObjective();
		// Both exceptions are built once and rethrown on every range failure, so their stack trace
		// points here, not to the failing check.
		highEx = new Exception("Solution exceeded range for objective value");
		lowEx = new Exception("Solution below objective value range");
	}

	public String getName() {
		return evaluator.getName();
	}
	
	/**
	 * Shares the evaluator and exception objects with the parent; only the primitive fields are
	 * independent.
	 */
	public Attribute(Attribute parent) {
		evaluator = parent.evaluator;
		value = parent.value;
		isMinimising = parent.isMinimising;
		highEx = parent.highEx;
		lowEx = parent.lowEx;
	}

	public boolean isMinimizing() {
		return isMinimising;
	}

	/**
	 * Returns the optimizer value associated with this objective
	 * Minimization objectives are inverted already!
	 * @return the optimiser value
	 */
	public double getOptimizerValue() {
		// Minimisation values are flipped against the maximum so that larger is always better,
		// e.g. max 100 and value 30 give 70.
		return isMinimising ? evaluator.getMaxValue() - value : value; 
	}

	/**
	 * sets the optimization value for this objective
	 * @param dVal
	 */
	public void setOptimizerValue(double dVal) {
		 // The inverse of getOptimizerValue, so setting 70 with max 100 stores a raw value of 30.
		 value = isMinimising ? evaluator.getMaxValue() - dVal : dVal;
	}
	
	public double getNormalisedOptimiserValue(EmbeddedSystemProblem oProblem, Architecture oDep) {
		// Both arguments are ignored; this gives the same result as the overload without
		// arguments.
		return getOptimizerValue()/evaluator.getMaxValue();
	}
	public double getNormalisedOptimiserValue() {
		return getOptimizerValue()/evaluator.getMaxValue();
	}
	
	/**
	 * returns the original value
	 * @return
	 */
	public double getValue() {
		return value;
	}
	
	public double getMaxValue() {
		return evaluator.getMaxValue();
	}

	public double getMinValue() {
		return evaluator.getMinValue();
	}
	
	/**
	 * evaluates the architecture using the evaluator and stores its value
	 * @param oProblem
	 * @param oDep
	 * @return the optimiser value
	 */
	public double evaluate(EmbeddedSystemProblem oProblem, Architecture oDep) {
		value = evaluator.evaluate(oProblem, oDep );
		return getOptimizerValue();
	}
	
	/**
	 * convert the value to a normalised value appropriate for calculating the Hypervolume
	 *  that is [0-1] range (where inverted for minimisation), it also checks that the value
	 *  is in the range of the evaluator
	 * @return the normalised value
	 * @throws Exception if out of evaluator range
	 */
	public double convertToNormalisedForHV() throws Exception {
		if(value > evaluator.getMaxValue()) throw highEx;
		if(value < evaluator.getMinValue()) throw lowEx;
		if(isMinimising) {
			// With min 0, max 100 and value 30, this gives 0.7 when minimising and 0.3 when
			// maximising.
			return (evaluator.getMaxValue()-value)/(evaluator.getMaxValue() - evaluator.getMinValue());
		}else {
			return (value - evaluator.getMinValue())/(evaluator.getMaxValue() - evaluator.getMinValue());
		}
	}
	
	public String toString() {
		return evaluator.getName() +" = " + value;
	}
}
