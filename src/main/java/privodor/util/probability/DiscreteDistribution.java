/*
 * Models a finite distribution over chosen values. The constructor reads value/probability pairs
 * into a map ordered by value, builds the running cumulative sum in that same order, and records
 * the smallest and largest value. The density, cumulative and inverse lookups all read these two
 * maps. They are not changed after construction.
 */
package privodor.util.probability;

import privodor.util.statistics.ProbabilityDistribution;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DiscreteDistribution extends ProbabilityDistribution implements Serializable{
    /**
     * Ordered by value ascending; a value given twice keeps only its later probability.
     */
    private Map<Double, Double> map_Values;
    /**
     * Each value maps to the sum of its own probability and those of all smaller values.
     */
    private Map<Double, Double> map_CDF;
    /**
     * With an empty parameter array no entry updates these, so they keep their start values.
     */
    private double d_Min=Double.MAX_VALUE, d_Max=-Double.MAX_VALUE;

    public DiscreteDistribution(double[] pdAll) {
        s_Name = ProbabilityDistribution.PD_DISCRETE;
        if (pdAll.length %2!=0) throw new IllegalArgumentException(this.getClass().getSimpleName()+" requires even number of parameters");
        map_Values = new TreeMap<Double, Double>();
        // Reads consecutive pairs: for {1, 0.2, 3, 0.8}, i takes 0 and 2, giving 1→0.2 and 3→0.8.
        for (int i = 0, maxI=pdAll.length-1; i<maxI; i+=2) map_Values.put(pdAll[i], pdAll[i+1]);
        //TODO Check probabilities are valid
        
        //Calculate Cumulative
        double dCum=0;
        map_CDF = new TreeMap<Double, Double>();
        for (Map.Entry<Double, Double> pair : map_Values.entrySet()) {
            double dKey = pair.getKey();
			double dVal = pair.getValue();
            
            if (dKey<d_Min) d_Min=dKey;
            if (dKey>d_Max) d_Max=dKey;
			dCum += dVal;
            map_CDF.put(dKey, dCum);
        }
    }

    @Override
    public Map<Double, Double> getPDF(double dMin, double dMax, int iSteps) {
        // The range and step arguments are ignored, since the distribution's points are fixed.
        return map_Values;
    }

    @Override
    public Map<Double, Double> getCDF(double dMin, double dMax, int iSteps) {
        return map_CDF;
    }

    @Override
    public double probability(double dX) {
        // Only an exact match with a given value returns its probability; every other point is 0.
        Iterator<Map.Entry<Double, Double>> it = map_Values.entrySet().iterator();
		
        while (it.hasNext()) {
            Map.Entry<Double, Double> pairs = it.next();
            double dKey = pairs.getKey();
			double dVal = pairs.getValue();
            
			if (dX==dKey) {
				return dVal;
			}
		}
        return 0;
    }

    @Override
    public double cumulative(double dX) {
        Iterator<Map.Entry<Double, Double>> it = map_CDF.entrySet().iterator();
		double dPrvVal=0;
		
        while (it.hasNext()) {
            Map.Entry<Double, Double> pairs = it.next();
            double dKey = pairs.getKey();
			double dVal = pairs.getValue();
            
			// Step function: returns the cumulative sum of the largest value not above dX. With
			// 1→0.2 and 3→0.8, dX = 2 gives 0.2, and dX below 1 gives 0.
			if (dX<dKey) {
				return dPrvVal;
			}
			dPrvVal = dVal;
		}
        return dPrvVal;
    }

    
    @Override
    public double inverse(double dProbability) {
        checkRange(dProbability);
        
        if (dProbability == 0.0)
            return d_Min;
        if (dProbability == 1.0)
            return d_Max;

		Iterator<Map.Entry<Double, Double>> it = map_CDF.entrySet().iterator();
		
        while (it.hasNext()) {
            Map.Entry<Double, Double> pairs = it.next();
            double dKey = pairs.getKey();
			double dVal = pairs.getValue();
            
			// Returns the first value whose cumulative sum reaches the probability: with 1→0.2 and
			// 3→0.8, p = 0.5 gives 3.
			if (dProbability<=dVal) {
				return dKey;
			}
		}
        // Reached only when the probabilities sum to less than the requested probability.
        return d_Max;   
    }
    
    @Override
    public String toString() {
        String sStr=ProbabilityDistribution.PD_DISCRETE;
        
		Iterator<Map.Entry<Double, Double>> it = map_Values.entrySet().iterator();
		
        while (it.hasNext()) {
            Map.Entry<Double, Double> pairs = it.next();
            double dKey = pairs.getKey();
			double dVal = pairs.getValue();
            
            // Pairs follow the constructor's input layout in ascending value order.
            sStr += ","+dKey+","+dVal;
        }
        
        return sStr;
    }
    
    public double getMean(){
        Iterator<Map.Entry<Double, Double>> it = map_Values.entrySet().iterator();
		double dSum=0;

        while (it.hasNext()) {
            Map.Entry<Double, Double> pairs = it.next();
            double dKey = pairs.getKey();
			double dVal = pairs.getValue();
            // Expectation as the sum of value times probability.
            dSum += dKey*dVal;
        }
        return dSum;
        
    }
}
