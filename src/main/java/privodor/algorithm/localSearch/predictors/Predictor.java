/*
 * Holds the first- and second-stretch changes of fitness and constraint violation measured by the
 * predictor searches, plus optional per-step series of both values. The correlation and slope
 * getters rebuild arrays from the series on each call. They compute rank correlations and
 * least-squares slopes with Apache Commons Math and cache each result in a field. Diffs are set by
 * a constructor or setPredictor, and the series only by the two setters.
 */
package privodor.algorithm.localSearch.predictors;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;
import org.apache.commons.math3.stat.regression.SimpleRegression;

public class Predictor {
	private double firstStepConstraintsDiff;
	private double secondStepConstraintsDiff;
	private double firstStepFitnessDiff;
	private double secondStepFitnessDiff;
	/**
	 * Entry i is the value after step i; when filled by ConstraintPredictor, entry 0 is the
	 * starting value.
	 */
	private List<Double> constraintSeries;
	private List<Double> fitnessSeries;
	/**
	 * Caches written by the getters below; each call recomputes the value.
	 */
	private double fitnessConstraintCorr;
	private double constraintStepCorrelation;
	private double fitnessStepCorrelation;
	
	private double constraintSlope;
	private double fitnessSlope;
	
	/**
	 * All diffs 0 and empty series: a predictor of no change.
	 */
	public Predictor(){
		constraintSeries = new LinkedList<Double>();
		fitnessSeries = new LinkedList<Double>();
	}
	
	public double getFirstStepConstraintDiff(){
		return firstStepConstraintsDiff;
	}
	
	public double getSecondStepConstraintDiff(){
		return secondStepConstraintsDiff;
	}
	
	public double getFirstStepFitnessDiff(){
		return firstStepFitnessDiff;
	}
	
	public double getSecondStepFitnessDiff(){
		return secondStepFitnessDiff;
	}
	
	
	/**
	 * Spearman rank correlation of constraint against fitness, pairing entry i of each series; the
	 * loop is sized by constraintSeries, so fitnessSeries needs at least as many entries.
	 */
	public double getCorrelation(){
		SpearmansCorrelation cor = new SpearmansCorrelation();
		double[] constraintArray = new double[constraintSeries.size()];
		double[] fitnessArray = new double[fitnessSeries.size()];
		for(int i=0;i<constraintSeries.size();i++)
		{
			constraintArray[i] = constraintSeries.get(i);
			fitnessArray[i] = fitnessSeries.get(i);			
		}
		
		fitnessConstraintCorr = cor.correlation(constraintArray, fitnessArray);
		return fitnessConstraintCorr;
	}
	
	
	/**
	 * Rank correlation of the series with the step index, so a series rising at every step gives
	 * 1. The series [3, 5, 4] ranks as 1, 3, 2 against 1, 2, 3, giving 1 - 6*2/(3*8) = 0.5.
	 */
	public double getConstraintStepCorrelation(){
		
		double[] constraintArray = new double[constraintSeries.size()];
		double[] steps = new double[constraintSeries.size()];
		for(int i=0;i<constraintSeries.size();i++)
		{
			constraintArray[i] = constraintSeries.get(i);
			steps[i] = i;			
		}
		SpearmansCorrelation cor = new SpearmansCorrelation();
		constraintStepCorrelation = cor.correlation(constraintArray, steps);
		return constraintStepCorrelation;
	}
	
	public double getFitnessStepCorrelation(){
		
		double[] fitnessArray = new double[fitnessSeries.size()];
		double[] steps = new double[fitnessSeries.size()];
		for(int i=0;i<fitnessSeries.size();i++)
		{
			fitnessArray[i] = fitnessSeries.get(i);
			steps[i] = i;			
		}
		SpearmansCorrelation cor = new SpearmansCorrelation();
		fitnessStepCorrelation = cor.correlation(fitnessArray, steps);
		return fitnessStepCorrelation;
	}
	
	/**
	 * Least-squares slope with the step index as x (column 0) and the value as y (column 1); [1,
	 * 3, 5] gives 2. With fewer than two entries, SimpleRegression yields NaN.
	 */
	public double getConstraintSlope(){
		
		double[][] constraintArray = new double[constraintSeries.size()][2];
		for(int i=0;i<constraintSeries.size();i++)
		{
			constraintArray[i][1] = constraintSeries.get(i);
			constraintArray[i][0] = i;			
		}
		SimpleRegression rg = new SimpleRegression();
		rg.addData(constraintArray);
		constraintSlope = rg.getSlope();
		return constraintSlope;
	}
	
	public double getFitnessSlope(){
		
		double[][] fitnessArray = new double[fitnessSeries.size()][2];
		for(int i=0;i<fitnessSeries.size();i++)
		{
			fitnessArray[i][1] = fitnessSeries.get(i);
			fitnessArray[i][0] = i;			
		}
		SimpleRegression rg = new SimpleRegression();
		rg.addData(fitnessArray);
		fitnessSlope = rg.getSlope();
		return fitnessSlope;
	}
	
	/**
	 * Keeps the given list itself, not a copy, so later changes by the caller show here.
	 */
	public void setConstraintSeries(List<Double> constraintSer){
		constraintSeries = constraintSer;
	}
	
	public void setfitnessSeries(List<Double> fitnessSer){
		fitnessSeries = fitnessSer;
	}
	
	public Predictor(double fStepConstraints, double sStepConstraints, double fStepFitness, double sStepFitness){
		firstStepConstraintsDiff = fStepConstraints;
		secondStepConstraintsDiff = sStepConstraints;
		firstStepFitnessDiff = fStepFitness;
		secondStepFitnessDiff = sStepFitness;
	}
	
	/**
	 * Leaves the constraint diffs at 0 and both series null until a setter runs.
	 */
	public Predictor(double fStepFitness, double sStepFitness){
		firstStepFitnessDiff = fStepFitness;
		secondStepFitnessDiff = sStepFitness;
	}
	
	/**
	 * Overwrites all four diffs; the series are left untouched.
	 */
	public void setPredictor(double fStepConstraints, double sStepConstraints, double fStepFitness, double sStepFitness){
		firstStepConstraintsDiff = fStepConstraints;
		secondStepConstraintsDiff = sStepConstraints;
		firstStepFitnessDiff = fStepFitness;
		secondStepFitnessDiff = sStepFitness;
	}
	
	public String toString(){
		String st = "FirstFitness:" + firstStepFitnessDiff + ":Secondfitness:" + secondStepFitnessDiff;
		st += ":FirstConstraints:" + firstStepConstraintsDiff + ":SecondConstraints:" + secondStepConstraintsDiff;
		return st;
	}
	
}
