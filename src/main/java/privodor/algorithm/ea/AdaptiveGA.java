/*
 * Extends the NSGA loop so that each solution carries its own mutation and crossover rates, which
 * are drawn and adapted by a learning object loaded by class name. initialise builds that learner
 * first and then gives random parameters to the starting population, and any child without a
 * parameter map gets them in processChild. evolve takes the crossover rate as the mean of the two
 * parents' current bins and the mutation rate from the first child. oneIteration hands the
 * population to the learner after each NSGA iteration.
 */
package privodor.algorithm.ea;

import privodor.algorithm.PopulationGenerator;
import privodor.algorithm.learning.LearningAlgorithm;
import privodor.algorithm.learning.utils.Parameter;
import privodor.algorithm.learning.utils.ValueParameter;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.solution.ConstraintHandling;
import privodor.solution.OutOfOptionsException;
import privodor.solution.Repairable;
import privodor.solution.comparator.GenericComparator;
import privodor.util.PropertyMap;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class AdaptiveGA<T extends Architecture> extends NSGA {
    
        /**
         * Created afresh in createLearning on each initialise; it supplies and adapts the
         * per-solution parameters read in evolve.
         */
        private LearningAlgorithm learning;
    
    
    /** a new learner for each run, so that a run does not start from an earlier run's learning */
    private void createLearning(){
        
        //create learning algorithm object
        try{
            // If loading fails, the error is only printed and learning stays null, so its
            // initialise below throws NullPointerException.
            learning = (LearningAlgorithm) Class.forName("privodor.algorithm.learning.benchmarks.PMLearner").newInstance();
        } catch(Exception ex){
            System.out.println(ex.toString());
        }
        
        //create cmp
        GenericComparator cmp = null;
        // A failed load leaves cmp null and only prints the error, so the learner then receives
        // null as its comparator.
        try{
            cmp = (GenericComparator) Class.forName("privodor.solution.comparator.MSOPSComparator").newInstance();
        } catch(Exception ex){
            System.out.println(ex.toString());   
        }
        
        //create parameter list
        List<Parameter> parameters = new LinkedList<Parameter>();
        
        // The names mutationRate and crossoverRate are the keys evolve reads from each solution's
        // parameter map, so renaming either here needs the same change there.
        Parameter mRate = new ValueParameter("mutationRate", 2, 0.01, 0.5);
        mRate.initialiseBins();
        
        Parameter cRate = new ValueParameter("crossoverRate", 2, 0.7, 1);
        cRate.initialiseBins();
        
        parameters.add(mRate); parameters.add(cRate);
        
        learning.initialise(cmp, parameters);
        
    }
    
    /**
    * Executes one iteration of the algorithm.
    */
    @Override
    public void oneIteration() {
      // The NSGA iteration runs first, so the learner sees the population and iteration count as
      // they stand after it returns.
      super.oneIteration();
      
      // Any exception from the learner is printed and swallowed, so a learning failure does not
      // stop the run.
      try{
          learning.onIterationComplete(population, currIteration);
      } catch (Exception ex){
          System.out.println(ex.toString());
      }
    }
    
    
    /**
    * Execute one iteration of evolution.
    */
    @Override
    public void evolve() {
        // Parents are drawn uniformly with replacement from the whole mating pool, so one
        // architecture can be both parents; an empty pool makes nextInt throw
        // IllegalArgumentException.
        int iMatingPoolSize = matingPool.size();

        // Holds the two parents at first, then is replaced by the crossover and mutation results.
        Architecture[] children = {null, null};
        int childrenCounter = 0;
        // Each pass adds 0, 2 or 4 to childrenCounter, so the loop can overshoot; e.g. with
        // childrenPerIteration 5, a pass starting at 4 in which both steps fire ends at 8.
        while (childrenCounter < childrenPerIteration) {
            // Choose random parents
            children[0] = matingPool.get(rnd.nextInt(iMatingPoolSize));
            children[1] = matingPool.get(rnd.nextInt(iMatingPoolSize));

            // Apply crossover
            crossoverProbability = (((Double)children[0].getParameterMap().get("crossoverRate").getCurrentBin().getValue() + (Double)children[1].getParameterMap().get("crossoverRate").getCurrentBin().getValue()) / 2);
           
            // crossoverProbability is the mean of both parents' current crossoverRate bins, e.g.
            // 0.8 and 0.9 give 0.85, so any draw below 0.85 crosses them.
            if (rnd.nextDouble() < crossoverProbability) {
                try {
                    crossoverCounter++;
                    // children is reassigned to the returned pair, so from here both slots hold
                    // offspring rather than parents.
                    children = operators.singlePointCrossover
                            (children[0], children[1], problem);

                    // Each child is validated, and an infeasible one is either repaired in place
                    // or given a constraint violation, depending on constraintHandling.
                    for (int i = 0; i < children.length; i++)
                    {
                        children[i].setFeasible(problem.validate(children[i]));
                        if (!children[i].isFeasible())
                        {
                            if (constraintHandling == ConstraintHandling.REPAIR)
                            {
                               ((Repairable) children[i]).attemptRepair(problem);
                               children[i].setFeasible(true); // Assumes repair is always successful
                            }
                            else
                            {
                               // If using constraint penalisation then we
                               // assume the candidate solution has a method
                               // setConstraintViolation to calculate and adjust
                               // the evaluations for infeasibility
                               children[i].setConstraintViolation(problem);
                            }
                        }
                    }
                    // Both offspring are processed and counted before mutation is considered, and
                    // the mutation step below then works on these same offspring.
                    processChild(children[0]);
                    childrenCounter++;
                    processChild(children[1]);
                    childrenCounter++;
                }
                catch (OutOfOptionsException ex) {
                    // continue skips mutation for this pass, so a failed crossover adds no
                    // children and the loop draws new parents.
                    crossoverFailureCounter++;
                    continue;
                }
            }    
            // Apply mutation
            mutationProbability = (Double)children[0].getParameterMap().get("mutationRate").getCurrentBin().getValue();
            
            // mutationProbability comes from children[0] alone: the first parent if crossover did
            // not fire, else the first offspring; uniformMutation also receives this same value.
            if (rnd.nextDouble() < mutationProbability)
            {
                try {
                    mutationCounter++;

                    // At most one operator branch runs; if mutationOperator matches none of the
                    // three, the children pass through unchanged but are still revalidated,
                    // processed and counted.
                    if (mutationOperator == MutationOperator.SINGLE_POINT_MUTATION)
                    {
                        children[0] = operators.singlePointMutation(children[0], problem);
                        children[1] = operators.singlePointMutation(children[1], problem);
                    }
                    else if (mutationOperator == MutationOperator.SWAP_MUTATATION)
                    {
                        children[0] = operators.swapMutation(children[0], problem);
                        children[1] = operators.swapMutation(children[1], problem);
                    }
                    else if (mutationOperator == MutationOperator.UNIFORM_MUTATION)
                    {
                        children[0] = operators.uniformMutation(children[0], problem, mutationProbability);
                        children[1] = operators.uniformMutation(children[1], problem, mutationProbability);
                    }

                    // Feasibility set earlier is overwritten here, so mutated children are judged
                    // only on their new state.
                    children[0].setFeasible(problem.validate(children[0]));
                    children[1].setFeasible(problem.validate(children[1]));

                    if (!children[0].isFeasible())
                    {
                        if (constraintHandling == ConstraintHandling.REPAIR)
                        {
                           ((Repairable) children[0]).attemptRepair(problem);
                           children[0].setFeasible(true); // Assumes repair is always successful
                        }
                        else
                        {
                           // If using constraint penalisation then we
                           // assume the candidate solution has a method
                           // setConstraintViolation to calculate and adjust
                           // the evaluations for infeasibility
                           children[0].setConstraintViolation(problem);
                        }
                    }

                    if (!children[1].isFeasible())
                    {
                        if (constraintHandling == ConstraintHandling.REPAIR)
                        {
                           ((Repairable) children[1]).attemptRepair(problem);
                           children[1].setFeasible(true); // Assumes repair is always successful
                        }
                        else
                        {
                           // If using constraint penalisation then we
                           // assume the candidate solution has a method
                           // setConstraintViolation to calculate and adjust
                           // the evaluations for infeasibility
                           children[1].setConstraintViolation(problem);
                        }
                    }

                    // When both steps fire, four children are processed in one pass: the crossover
                    // pair and then the mutation results.
                    processChild(children[0]);
                    childrenCounter++;
                    processChild(children[1]);
                    childrenCounter++;
                } catch (OutOfOptionsException ex) {
                    // Unlike a crossover failure, a mutation failure does not restart the pass; it
                    // only prints the message and counts the failure.
                    System.err.println(ex.getMessage());
                    mutationFailureCounter++;
                }
            }
        }
    }

    /**
    * Children built without copying a parent (e.g. ECUBasedDeployment's) get random parameters.
    */
    @Override
    protected void processChild(final Architecture child) {
        // A null parameter map marks a child with no parameters yet; it gets random ones for
        // currIteration before NSGA processing, so evolve can later read its rates.
        if (child.getParameterMap() == null) {
            learning.assignRandomParametersToSolutions(child, currIteration);
        }
        super.processChild(child);
    }
  
  
  @Override
  public void initialise(EmbeddedSystemProblem problem, PropertyMap externalParams,
                         Collection<Architecture> partialInitPop, PopulationGenerator popGenerator)
  {
    // A new learner is built before the population exists, and parameters are assigned only once
    // super.initialise has filled population.
    createLearning();
    super.initialise(problem, externalParams, partialInitPop, popGenerator);
  
    learning.assignRandomParametersToSolutions(population, currIteration);  
 
  }


}
