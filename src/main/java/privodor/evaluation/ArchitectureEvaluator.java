package privodor.evaluation;

import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;
import privodor.util.probability.MyStatistics;
import privodor.util.probability.UncertaintyHandler;

import java.io.Serializable;

/**
 * An evaluator of a architecture for a specific attribute
 * each evaluator has a max and min value which is the maximum (and minimum) possible
 * value the attribute can get with respect to a problem.
 * 
 * an evaluator MUST ensure that the values returned are in the range
 * defined by the max and min values of that evaluator.
 * 
 * minimisation objectives must be created with shouldBeMinimised = true
 *
 */
abstract public class ArchitectureEvaluator implements Serializable{
	private String name;
	private double maxValue;
	private double minValue;
	private boolean shouldMinimise;
	protected UncertaintyHandler uncertaintyHandler;
	protected PropertyMap mapParameters;
	
	/**
	 * whether the evaluator is subject to uncertainty
	 */
	protected boolean subjectUncertainty = false;
	
	/**
	 * The name also serves as the property key that getStats uses on an architecture, so
	 * evaluators with the same name share one statistics object.
	 */
	protected ArchitectureEvaluator(String aname, boolean shouldBeMinimised) {
		name = aname;
		shouldMinimise = shouldBeMinimised;
	}
	
	/**
	 * @param params the parameter to be set
	 */
	public void setParameters(PropertyMap params) {
		// extract range and uncertainty related parameters
		mapParameters = params;
		// Keys that are absent leave the previous value, so maxValue and minValue stay 0 until set
		// here or through the setters.
		if( mapParameters.containsKey("maxvalue"))
			maxValue = mapParameters.getDouble("maxvalue");
		if(mapParameters.containsKey("minvalue"))
			minValue = mapParameters.getDouble("minvalue");
		if(mapParameters.containsKey("subjectuncertainty")) {
			subjectUncertainty = mapParameters.getBoolean("subjectuncertainty");
			// A handler is only created when the flag is true; setting the flag to false later
			// keeps any existing handler.
			if(subjectUncertainty) {
				uncertaintyHandler = new UncertaintyHandler();
			}
		}
	}
	
	public UncertaintyHandler getUncertaintyHandler() {
		return uncertaintyHandler;
	}
	public String getName() {
		return name;
	}
	
	public boolean isMinimisationObjective() {
		return shouldMinimise;
	}
	
	public void setMaxValue(double dValue) {
		maxValue = dValue;
	}
	
	public void setMinValue(double value ) {
		minValue = value;
	}
	
	public double getMaxValue(){
		return maxValue;
	}
	
	@Override
	public String toString() {
		return "Evaluator: "+name;
	}
/**
 * evaluates the value for this architecture with respect to the current objective	
 * @param oContext the context
 * @param oArch the deployment to be evaluated
 * @return the value
 */
abstract public double evaluate(EmbeddedSystemProblem oContext, Architecture oArch);
	
/**
 * the normalised objective value of this objective for this deployment in the context	
 * @param oContext the context
 * @param oDep the deployment to be evaluated
 * @return the value
 */
	public double evaluateNormalised(EmbeddedSystemProblem oContext, Architecture oDep) {
		// Divides by maxValue only, ignoring minValue, so maxValue must be set to a nonzero value
		// first; with max 50 a raw value of 20 gives 0.4.
		return evaluate(oContext, oDep)  / maxValue; 
	}

public double getMinValue() {
return minValue;
}

protected MyStatistics getStats(Architecture oArch) {
	// Returns null rather than throwing, so callers must check before using the result.
	if( !subjectUncertainty ) {
		System.err.println("getStat Rejected. Evaluator :"+getName()+" is not under Uncertainty!" );
		return null;
	}
	
	// The statistics are created on first use and stored on the architecture itself, so later
	// calls for the same architecture return the same object.
	Object oVal = oArch.getProperty( getName() );
	if( oVal == null ) {
		MyStatistics oStat = new MyStatistics();
		oArch.setProperty(getName(), oStat);
		return oStat;
	}
	
	// Assumes that whatever is stored under this evaluator's name is a MyStatistics.
	return (MyStatistics)oVal;
}
}
