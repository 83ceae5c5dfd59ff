/*
 * Enumerates every assignment of components to ECUs and keeps the feasible ones for dominance
 * checking. initialise must run first, because it builds m_Dep, the single working deployment that
 * oneIteration resets and the recursive Try overwrites position by position. Each complete
 * assignment is validated. Feasible ones are counted, cloned, evaluated and passed to
 * checkDominance, and the count is logged with the size of the search space.
 */
package privodor.problem.deployment.algorithm.exact;

import privodor.algorithm.Algorithm;
import privodor.algorithm.PopulationGenerator;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Searches all possible deployments for feasible solutions (Brute Force).
 * 
 */
public class ExactAlgoDep extends Algorithm{

	private static final Log log = LogFactory.getLog(ExactAlgoDep.class);
	/**
	 * Shared scratch deployment that is changed in place during the search, so anything kept from
	 * it must be a clone.
	 */
	OriginalDeploymentSolution m_Dep;
    /**
     * Number of feasible complete deployments found in the current oneIteration; it is reset at
     * the start of each call.
     */
    private int i_Feasible;
    EmbeddedSystemProblem problem;
    PopulationGenerator populationGenerator;
    PropertyMap props;
    Collection<Architecture> initialPop;

    public void initialise(EmbeddedSystemProblem prob, PropertyMap params,  Collection<Architecture> partialInitPop, PopulationGenerator popGenerator )
    {
    	super.initialise(prob, params, partialInitPop, popGenerator);
    	problem = prob;
    	props = params;
    	populationGenerator = popGenerator;
    	initialPop = partialInitPop;
    	// Created after the superclass initialisation and sized from i_ECUs and i_Comps.
    	m_Dep = new OriginalDeploymentSolution(i_ECUs, i_Comps);

    } 

	public void oneIteration()
	{
        i_Feasible = 0;

        if(log.isInfoEnabled())
		  log.info(m_Watch.GetElapsed() +  ": " + "H" + i_ECUs + "_C" + i_Comps);

        for (int i = 0; i < i_Comps; i++) {
            m_Dep.set(i, 0);
		}
		Try(0);

        if(log.isInfoEnabled())
        {
            // The search space is i_ECUs to the power i_Comps, computed as a double; for example,
            // 3 ECUs and 4 components give 81.0.
            log.info("Search Complete.Search Space=" + Math.pow(i_ECUs, i_Comps) + " Feasible=" + i_Feasible);
        }

		printCurrentNondominatedSolutions("Final");

	}


    private void TryAllCompFrom(int iCompIndex)
    {
        for (int iC = iCompIndex; iC >=0 ; iC--) {
            m_Dep.set(iC, -1);
        }

       if(log.isDebugEnabled())
        log.debug("Check:" + m_Dep.getSerializedString());
        if(!problem.validate(m_Dep)) return;

        for(int iH = 0; iH < i_ECUs; iH++)
        {
            m_Dep.set(iCompIndex, iH);
            if(iCompIndex == 0)
            {
            	if(problem.validate(m_Dep)){
                     i_Feasible++;
                    if(log.isDebugEnabled())
                      log.debug("FEASEIBLE:" + m_Dep.getSerializedString());
                     OriginalDeploymentSolution oDep = m_Dep.clone();
                     problem.evaluateAttributes(oDep);
            		 checkDominance(oDep);
            	}
            }
            else
            {
                for(int iC = iCompIndex - 1; iC >=0 ; iC--)
                    TryAllCompFrom(iC);
            }
        }

    }

	/**
	 * Depth-first: fixes component iCompIndex to each host in turn and recurses on the next index,
	 * so a full deployment exists only when iCompIndex reaches i_Comps. With 2 ECUs and 2
	 * components the leaves are visited as 00, 01, 10, 11.
	 */
	private void Try(int iCompIndex)
	{
		if(iCompIndex == i_Comps)
		{
			if(problem.validate(m_Dep))
            {
                 i_Feasible++;
                if(log.isDebugEnabled())
                  log.debug("FEASEIBLE:" + m_Dep.getSerializedString());
				 // Clone before storing, because the enclosing loop keeps rewriting m_Dep.
				 OriginalDeploymentSolution oDep = m_Dep.clone();
				 problem.evaluateAttributes(oDep);
           		 checkDominance(oDep);
			}
		}
		else
		{
		   for(int iH = 0; iH < i_ECUs; iH++)
		   {
			  m_Dep.set(iCompIndex, iH);
			  Try(iCompIndex+1);
 		   }
		}
	}

 }
