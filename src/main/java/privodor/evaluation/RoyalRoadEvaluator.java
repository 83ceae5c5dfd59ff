/*
 * Scores a bit string split into blocks. Partly set blocks earn or lose a fixed amount per bit,
 * and aligned runs of complete blocks earn level bonuses.
 */
package privodor.evaluation;

import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.royalroad.solution.RoyalRoadSolution;
import privodor.solution.Architecture;

import java.util.LinkedList;

public class RoyalRoadEvaluator extends ArchitectureEvaluator
{
  	public RoyalRoadEvaluator() {
		super("RoyalRoadEvaluator", false);
	}
	
	public RoyalRoadEvaluator(String sName) {
		super(sName, false);
	}
	
	public double evaluate(EmbeddedSystemProblem oProblem, Architecture oArch) {
		RoyalRoadSolution royalSol = (RoyalRoadSolution) oArch;
		
		int blockCount=royalSol.blockCount;
		int blockSize=royalSol.blockSize;		
		double partValue=royalSol.partValue;
		double partFitness=royalSol.partFitness;
		int levels=royalSol.levels;
		int regionSize=royalSol.regionSize;		
		double bonusStartValue = royalSol.bonusStartValue;
		double bonusValue = royalSol.bonusValue; 	
		
		int[] blockComplete = new int[blockCount];
		double part = 0;
		
		// Block i covers bits i*regionSize up to i*regionSize+blockSize. With blockSize 8,
		// partFitness 4 and partValue 1, three set bits add 3, six subtract 2, and eight mark the
		// block complete.
		for (int i=0; i < blockCount; i++) {
			int currBlockCount= getBitCount(i*regionSize,i*regionSize+blockSize, royalSol.getLstAlloc());			
			if (currBlockCount == blockSize) blockComplete[i]=1;
			else if (currBlockCount <= partFitness) part += partValue*currBlockCount;
			else part -= partValue*(currBlockCount-partFitness);		
		}
		
		double bonus = 0;
		// Level i groups 2^i aligned blocks. With four blocks and the first three complete, level
		// 0 has 3 full groups, level 1 has 1 and level 2 has none. Each level with at least one
		// full group adds bonusStartValue plus bonusValue for each extra group.
		for (int i=0; i<= levels; i++) {			
			int levelCompleted=0;
			int levelSize = (int)Math.pow(2, i);			
			for (int j=0; j < blockCount; j+= levelSize) {
				boolean completed=true;
				for (int k=j; k < j+levelSize; k++) {
					if (blockComplete[k] == 0) {
						completed=false;
						break;
					}
				}
				if (completed) levelCompleted++;
			}			
			if (levelCompleted > 0) bonus+= bonusStartValue+(levelCompleted-1)*bonusValue;
		}
				
		return part+bonus;
	}
	
	public int getBitCount(int start, int end, LinkedList <Integer> lstAlloc) {
		int count=0;
		for (int i=start; i<end; i++) { 
			if(lstAlloc.get(i).intValue() == 1)
				count++;
		}
		return count;
	}
}
