package privodor.solution;

import java.util.Comparator;

/**
 * a class that can compare two deployments based on one of their objectives
 * It can sort. 
 * enables to use the deployments in different orders, e.g. for generating charts
 *
 */
public class ArchitectureComparator implements Comparator<Architecture>{

    /**
     * index of the objective on which the deployments are compared
     */
     int i_Index;
    

     public ArchitectureComparator(int iAttIndex) {
         this.i_Index=iAttIndex;
     }
    /**
     * sorts the two deployments oA1 and oA2
     * based on the value of the attribute identified by the index number
     */
     public int compare(Architecture oA1, Architecture oA2 ){
	
         // Orders by descending normalised value, so the largest value comes first.
         if ( oA1.getAttributeValue(i_Index)< oA2.getAttributeValue(i_Index) )
			 return 1;
         else if ( oA1.getAttributeValue(i_Index) > oA2.getAttributeValue(i_Index) )
			return -1;
		else
			return 0;
	}
}
