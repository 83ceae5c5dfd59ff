package privodor.algorithm.aco;

import privodor.algorithm.Algorithm;
import privodor.algorithm.PopulationGenerator;
import privodor.conf.Conf;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.solution.ArchitectureComparator;
import privodor.util.PropertyMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a variation of the Ant Colony Optimization metaheuristic as applied to the
 * design of distributed embedded systems.
 */
public class ACO extends Algorithm
{

  private static final Log log = LogFactory.getLog(ACO.class);

  // Parameter names
  public static final String PARAM_N_ANTS = "numberOfAntsPerIteration";
  public static final String PARAM_BATCH_SIZE = "batchSize";
  public static final String PARAM_PHEROMONE_DECAY = "pheromoneDecay";
  public static final String PARAM_TRANSITION_RULE = "transitionRule";
  
  // Algorithm-related variables
  protected PheromoneMap[] arr_PhMap; 
  protected int i_PhMapsCount;
  protected int i_Ants;
  protected int i_BatchSize;
  protected int i_MaxAntLifeTime;
  protected double d_PhDecay;
  protected double d_QTh; 
  protected Comparator<Architecture>[] arr_Comparator;




  protected ACOOperators operators;



  
  /**
  * Reset all pheromone maps to uniform values
  */
  protected void ReinitLocalObjects()  {
    for( PheromoneMap pher: arr_PhMap )
      pher.reset();
  }

  /**
  * Getter for the number of pheromone maps we're using
  * @return Integer number of pheromone maps being used 
  */
  public int getPheromoneMapsCount()  {
    return i_PhMapsCount;
  }

   /**
  * Getter for the pheromone map of attribute iAttribute 
  * @param iAttribute Index of attribute
  * @return Pheromone map of the attribute
  */
  public PheromoneMap getPheromoneMap(int iAttribute)  {
    return arr_PhMap[iAttribute];
  }

  /**
  * Getter for pheromone value at iRow, iCol of attribute iAttribute 
  * @param iAttribute Index of attribute
  * @param iRow Index of row
  * @param iCol Index of column
  * @return Pheromone at iRow->iCol of attribute iAttribute
  */
  public double getPheromoneValue(int iAttribute, int iRow, int iCol)  {
    return arr_PhMap[iAttribute].GetPheromone(iRow, iCol);
  }


  /**
  * Setter for pheromone value 
  * @param iAttribute Index of attribute
  * @param iRow Index of row
  * @param iCol Index of column
  * @param dPh Pheromone at iRow->iCol of attribute iAttribute
  */
   public void setPheromeneValue(int iAttribute, int iRow, int iCol, double dPh)  {
    arr_PhMap[iAttribute].UpdatePheromone(iRow, iCol, dPh);
  }


  /**
  * Pheromone decay 
  * @param dPhOld Old pheromone value
  * @return A new Pheromone value
  */  
  public double evaporatePheromone( double dPhOld ) { return dPhOld * ( 1 - d_PhDecay ) + d_PhDecay; }
  

  /**
  * Pheromone (re)calculation. This is used to update the track quantity
  * @param dPmOld Old pheromone value
  * @param iQuantity Quantity to update the pher by 
  * @return A new pheromone value
  */  
  public double calculateNewPheromone( double dPmOld, int iQuantity )
  {
    // Blends old and deposited pheromone, with d_PhDecay as the weight of the old value. With
    // d_PhDecay 0.9, old 1.0 and quantity 10: 0.9*1.0 + 0.1*10 = 1.9.
    return d_PhDecay * dPmOld + ( 1 - d_PhDecay ) * iQuantity;
  }
  
  /**
  * Getter for the d_QTh value 
  * @return the threshold for the Q transition rule
  */
  public double getThPheormone()  {
    return d_QTh;
  }

  /**
  * Getter for the i_BatchSize value 
  * @return Integer i_BatchSize = number of ants after which the tracks are updated
  */
    public int getBatchSize() {
    return i_BatchSize;
  }


  @Override

  public void initialise(EmbeddedSystemProblem problem, PropertyMap params, Collection<Architecture> partialInitPop,
                         PopulationGenerator popGenerator) {
    super.initialise(problem, params, partialInitPop, popGenerator);


    // Operators are picked by the configured solution representation. NoSuchElementException
    // propagates if none can operate on it.
    operators = ACOOperatorsFactory.instance().getSuitableOperators(Conf.instance().getSolutionRepresentation());

       
    // One pheromone map and one comparator per evaluator. Index i of both arrays refers to the
    // same attribute.
    i_PhMapsCount = Conf.instance().getNEvaluators();
    arr_PhMap = new PheromoneMap[i_PhMapsCount];
    arr_Comparator = new Comparator[i_PhMapsCount];
    d_PhDecay = params.getDouble(PARAM_PHEROMONE_DECAY);
    d_QTh = params.getDouble(PARAM_TRANSITION_RULE);

    i_Ants = params.getInt(PARAM_N_ANTS);
    i_BatchSize = params.getInt(PARAM_BATCH_SIZE);

    //initialise the pheromone maps for the different attributes required
    CreateObjects();

    // Must follow CreateObjects, since reset touches every map in arr_PhMap.
    ReinitLocalObjects();

  }

  /**
  * Creates the pheromone map and the comparator of each attribute
  */
  public void CreateObjects() {
    for( int i = 0; i < i_PhMapsCount; i++ ) {
      arr_PhMap[i] = operators.createPheromoneMap(problem);
      arr_Comparator[i] = new ArchitectureComparator(i);
    }
  }

  /**
  * Creates the ant of index iAnt
  */
  public Ant CreateAnt(int iAnt) {
    return operators.CreateAnt(this, iAnt);
  }

  /**
  * Adds the evaluated solution of an ant to the non-dominated solutions
  */
  protected void ProcessNewSolution(Ant oAnt) {
    checkDominance(oAnt.m_Memory);
  }

  @Override
  public synchronized void changeParameters(PropertyMap params) {
     // Only the scalar settings are reread. Pheromone maps and comparators keep their size and
     // contents.
     super.changeParameters(params);
    d_PhDecay = params.getDouble(PARAM_PHEROMONE_DECAY);
    d_QTh = params.getDouble(PARAM_TRANSITION_RULE);

    i_Ants = params.getInt(PARAM_N_ANTS);
    i_BatchSize = params.getInt(PARAM_BATCH_SIZE);
  }

  /**
  * Implements ACO iteration with population feeding
  */
  @Override
  public void oneIteration()  {
    if (log.isTraceEnabled())
      log.trace(m_Watch.GetElapsed() + ":Starting " + " H" + i_ECUs + "_C" + i_Comps + " Ants="+i_Ants+ " MaxLife="+i_MaxAntLifeTime+" PhDecay="+d_PhDecay+ " Qtho"+d_QTh );
    Ant oAnt;
    int iCurBatch = 0;
    for( int iAnt = 0; iAnt < i_Ants; iAnt++ ) {
      oAnt = CreateAnt(iAnt);
      oAnt.m_Memory.m_UserData = oAnt;
      // Travel repeats until the ant's solution validates, with no cap on attempts, so only
      // feasible solutions are evaluated and added.
      do {
          oAnt.Travel();
      } while ( !problem.validate(oAnt.m_Memory) );
      //calcuate the objectives of the feasible solution
      problem.evaluateAttributes(oAnt.m_Memory);
      ProcessNewSolution(oAnt);

      //add the ant's solution to the population
      population.add(oAnt.m_Memory);
      iCurBatch++;

      //check if we have enough to fill the feed number
      if( iCurBatch >= i_BatchSize )
      {
         System.out.print("#");
         CallUpdateTrack();
         iCurBatch = 0;
      }
    }
    incrementIteration();
  }

  protected void CallUpdateTrack()
  {
    Ant fBest;
    Ant sBest;
    // Must equal the length of arr_Comparator, or indexing it fails.
    int c = Conf.instance().getNEvaluators();
    for( int i = 0; i < c; i++ ) {
      // Sorts the shared population in place, once per attribute. Afterwards its order is that of
      // the last comparator.
      Collections.sort(population, arr_Comparator[i]);

      //update the tracks depending on which is better
      if (population.size() >= 1) {
          // Each population member's m_UserData must hold the Ant that built it. The best gets
          // quantity 10 and the runner-up 5.
          fBest = (Ant) population.get(0).m_UserData;
          fBest.UpdateTrack(i,10);
      }  if (population.size() >= 2) {
          sBest = (Ant) population.get(1).m_UserData;
          sBest.UpdateTrack(i,5);
      }
    }
  }

}
