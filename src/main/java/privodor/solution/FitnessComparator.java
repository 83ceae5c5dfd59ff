/*
 * Sorts architectures by d_Fitness in ascending order, lowest first; equal fitness values compare
 * as 0.
 */
package privodor.solution;

import java.util.Comparator;

public class FitnessComparator implements Comparator<Architecture>{
     
	public int compare(Architecture oA1, Architecture oA2 ){
		
		if ( oA1.d_Fitness > oA2.d_Fitness )
			 return 1;
		else if ( oA1.d_Fitness < oA2.d_Fitness )
			return -1;
		else
			return 0;
	}
}
