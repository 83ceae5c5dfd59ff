package privodor.evaluation;

import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.SchedulingStratergy;
import privodor.problem.componentselection.solution.ComponentSelectionSolution;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.problem.redundancy.solution.RedundancyAlloc;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;
import privodor.util.matrix.Matrix;
import privodor.util.probability.MonteCarlo;
import privodor.util.probability.MyStatistics;

import java.util.Iterator;
import java.util.List;

/**
 * calculates the response time of an architecture, optionally for a single service
 */
public class ResponseTimeEvaluator extends ArchitectureEvaluator
{
	protected Matrix mat_Q0;
	protected Matrix mat_Pij;
	protected Matrix mat_Vi;
	protected EmbeddedSystemProblem m_Problem = null;
	protected boolean b_SeviceRespTime = false;
	protected int i_ServiceID = 0;

	public ResponseTimeEvaluator() { super("Resp.Time", true); }

	public ResponseTimeEvaluator(String sName) { super(sName, true); }

	public ResponseTimeEvaluator(Integer iServiceID) {
		super("Resp.TimeSrv"+iServiceID, true);
		b_SeviceRespTime = true;
		i_ServiceID = iServiceID;
	}

	public ResponseTimeEvaluator(String sName, Integer iServiceID) {
		super(sName+"Srv"+iServiceID, true);
		b_SeviceRespTime = true;
		i_ServiceID = iServiceID;
	}
	/**
	 * The visit matrices are built for each new problem (e.g. one that varies per run).
	 */
	public double evaluate(EmbeddedSystemProblem oProblem, Architecture oArch)
	{
		// first setup utility matrices which are used by all other methods
		if(m_Problem != oProblem)
		{
			m_Problem = oProblem;
			ComputeExpectedVisitsMatrix();
		}

		if(oArch instanceof RedundancyAlloc)
			return computeResponseTime((RedundancyAlloc)oArch);
		else if(oArch instanceof DeploymentSolution)
		{
			return evaluateExpVistBased(oProblem, (DeploymentSolution)oArch);
		}
		else if(oArch instanceof ComponentSelectionSolution)
		{
			ComponentSelectionSolution oCS = (ComponentSelectionSolution)oArch;
			// Under uncertainty the sojourn times are resampled each run until the handler reports
			// enough runs, and the estimate comes from the collected statistics.
			if(subjectUncertainty)
			{
				double dVal = 0;

				MyStatistics oStat = getStats(oArch);
				uncertaintyHandler.ResetRuns();
				while (uncertaintyHandler.hasMoreRuns(oStat)) {
					dVal = computeResponseTime(oCS);
					oStat.update(dVal, true);
				}
				return uncertaintyHandler.getEstimate(oStat);
			}
			else
				return computeResponseTime(oCS);
		}

		// Architecture types not handled above get a response time of 0.
		return 0;
	}

	protected double computeResponseTime(ComponentSelectionSolution oCS)
	{
		double dRet = 0;
		for(int iCompi=0; iCompi<m_Problem.getComponentCount(); iCompi++)
		{
			Component oComp = m_Problem.getComponent(iCompi);
			int iOption = oCS.getCurrentSelection(iCompi);
			double dVisits = mat_Vi.get(iCompi, 0);

			double dSojournTime;
			if(subjectUncertainty)
			{
				// A fresh sample is drawn per component and per call, so two evaluations of the
				// same selection can differ.
				dSojournTime = MonteCarlo.instance().Sample(oComp.getPDFFromListProperty("OptionSojournTimeDT", iOption));
			}
			else
				dSojournTime = oComp.getDoubleFromListProperty("OptionSojournTime", iOption);
			dRet += dSojournTime*dVisits;

			for(int iCompj = 0; iCompj<m_Problem.getComponentCount(); iCompj++)
			{
				if(m_Problem.areInteracting(iCompi, iCompj))
				{
					// Each interacting pair adds its TXTime divided by 360000, e.g. a TXTime of
					// 720000 adds 2.0.
					dRet += m_Problem.getInteractionProperties(iCompi, iCompj).getDouble("TXTime")/(3600*100);
				}
			}
		}

		return dRet;
	}

	/**
	 * Each component's sojourn time grows with its partners' redundancy levels and is then
	 * weighted by its expected visits. E.g. sojourn 2, one outgoing partner at level 3 with
	 * DeltaTXTime 0.5, gives 3.5; with Vi = 2 that adds 7.
	 */
	protected double computeResponseTime(RedundancyAlloc oRA)
	{
		List<Component> comps = m_Problem.getComponents();
		double dSumResponseTime = 0;

		int c = comps.size();
		for(int iCompi=0; iCompi<c; iCompi++)
		{
			double dRT = 0;

			double dSojournTime = (b_SeviceRespTime)?comps.get(iCompi).getDoubleFromListProperty("SojournTime", i_ServiceID):comps.get(iCompi).getDoubleProperty("SojournTime");
			for(int iCompj = 0; iCompj<c; iCompj++)
			{
				if(m_Problem.areInteracting(iCompi, iCompj))
				{
					int iRAj = oRA.getRALevel(iCompj);
					double dDeltaTxTime = m_Problem.getInteractionProperties(iCompi, iCompj).getDouble("DeltaTXTime");
					dSojournTime += iRAj*dDeltaTxTime;
				}
			}
			// Incoming interactions use the sender's redundancy level and DeltaRXTime.
			for(int iCompj = 0; iCompj<c; iCompj++)
			{
				if(m_Problem.areInteracting(iCompj, iCompi))
				{
					int iRAj = oRA.getRALevel(iCompj);
					double dDeltaRxTime = m_Problem.getInteractionProperties(iCompj, iCompi).getDouble("DeltaRXTime");
					dSojournTime += iRAj*dDeltaRxTime;
				}
			}

			double dVi = mat_Vi.get(iCompi, 0);
			dRT = dSojournTime * dVi;
			dSumResponseTime += dRT;
		}

		return dSumResponseTime;
	}

	/**
	 * calculates Application response time using expected visit based method
	 * @param oDep Deployment representing service-hardware allocation
	 * @return response time of Application for given deployment
	 */
	protected double evaluateExpVistBased(EmbeddedSystemProblem oProblem, DeploymentSolution oDep)
	{
		double dRet = 0;
		// add execution time
		for(int iCompi=0; iCompi<oProblem.getComponentCount(); iCompi++)
		{
			int iHi = oDep.getHostIndex(iCompi);
			double dVi = mat_Vi.get(iCompi, 0);
			double dResTime = getExecutionTime(iCompi, iHi, oDep)*dVi;

			dRet += dResTime;

			// add communication time
			for(int iCompj = 0; iCompj<oProblem.getComponentCount(); iCompj++)
			{
				if(oProblem.areInteracting(iCompi, iCompj))
				{
					int iHj = oDep.getHostIndex(iCompj);
					// In service mode only the load entry for i_ServiceID is used; otherwise the
					// single total load is used.
					double dCLij = (b_SeviceRespTime)?
								   oProblem.getInteractionProperties(iCompi, iCompj).getDoubleFromList("CommunicationLoadInKB", i_ServiceID):
								   oProblem.getInteractionProperties(iCompi, iCompj).getDouble("CommunicationLoadInKB");

					PropertyMap oNW = oProblem.getNetworkProperties(iHi, iHj);
					// Host pairs without network properties add no communication time.
					if(oNW != null)
					{
						int iDRij = oNW.getInt("DataRateInKBPS");
						// Vij is the expected number of transfers from i to j. E.g. 100 KB at 50
						// KBps takes 2 per transfer; with Vij = 0.5 that adds 1.0.
						double dVij = mat_Vi.get(iCompi, 0)*mat_Pij.get(iCompi, iCompj);
						dResTime = ((dCLij/iDRij)*dVij);

						dRet += dResTime;
					}

				}
			}
		}

		return dRet;
	}

	/**
	 * returns the execution time of component compID on the given host hostID
	 * @param iCompID index of component
	 * @param iHostID index of host on which component will be placed/executed
	 * @return execution time
	 */
	protected double getExecutionTime(int iCompID, int iHostID, DeploymentSolution oDep)
	{
		// ProcSpeed must be non-zero. Otherwise the double division yields infinity rather than
		// throwing.
		int iMIPS = m_Problem.getECU(iHostID).getIntProperty("ProcSpeed");

		// additional logic here for FIXED scheduling scheme.

		if(Conf.instance().getSchedulingStratergy() == SchedulingStratergy.FIXED)
		{
			// sum up all computations which are deployed on this ECU

			double dMI = 0;
			List<Component> lstOtherComps = oDep.getComponentListForHost(iHostID, m_Problem);
			Iterator<Component> ite = lstOtherComps.iterator();
			while(ite.hasNext())
			{
				Component oComp = ite.next();
				if(b_SeviceRespTime) {
					List<Double> lstMIs = oComp.getDoubleListProperty("ComputationsInMI");
					Iterator<Double> ite2 = lstMIs.iterator();
					while(ite2.hasNext())
						dMI+=ite2.next();
				}
				else
					dMI += oComp.getDoubleProperty("ComputationsInMI");
			}

			return dMI/iMIPS;
		}
		else
		{
			// Otherwise only this component's own computations count.
			double dMI = (b_SeviceRespTime)?m_Problem.getComponent(iCompID).getDoubleFromListProperty("ComputationsInMI", i_ServiceID):m_Problem.getComponent(iCompID).getDoubleProperty("ComputationsInMI");
			return dMI/ iMIPS;
		}
	}

	/**
	 * Computes and caches the following matrices
	 * Q0 = vector with each element representing the probability \
	 * 			that the control is transferred to the corresponding component from the environment
	 * Pij = Transition Probability matrix from Component i to j
	 * Vi = expected number of visits to each component, obtained by solving
	 * 			(I - transpose(Pij)) * Vi = Q0
	 */
	protected void ComputeExpectedVisitsMatrix()
	{
		// allocate the matrices for the problem
		mat_Q0 = new Matrix(m_Problem.getComponentCount(), 1);
		mat_Pij = new Matrix(m_Problem.getComponentCount(), m_Problem.getComponentCount());

		for(int iCompi=0; iCompi<m_Problem.getComponentCount(); iCompi++)
		{
			// setup the first row
			double dQ0 = (b_SeviceRespTime)?
						 m_Problem.getComponent(iCompi).getDoubleFromListProperty("InitializeProbability", i_ServiceID):
						 m_Problem.getComponent(iCompi).getDoubleProperty("InitializeProbability");
			mat_Q0.set(iCompi, 0, dQ0);

			// setup the probability of transfering control between two components
			for(int iCompj = 0; iCompj<m_Problem.getComponentCount(); iCompj++)
			{
				// Pairs that do not interact never have a transition probability written.
				if(m_Problem.areInteracting(iCompi, iCompj))
				{
					double dPij = (b_SeviceRespTime)?
								  m_Problem.getInteractionProperties(iCompi, iCompj).getDoubleFromList("TransitionProbability", i_ServiceID):
								  m_Problem.getInteractionProperties(iCompi, iCompj).getDouble("TransitionProbability");
					mat_Pij.set(iCompi, iCompj, dPij);
				}
			}
		}

		// Vi = (I - transpose(Pij))^-1 * Q0. E.g. two components with Q0 = (1,0) and P12 = 1 give
		// Vi = (1,1). If a cycle's probabilities leave I - transpose(Pij) singular, the inverse
		// cannot be formed.
		Matrix T = Matrix.identity(mat_Pij.getColumnDimension(), mat_Pij.getRowDimension()).minus(mat_Pij.transpose());
		mat_Vi = T.inverse().times(mat_Q0);
		System.out.println("Expected Visits in Service"+i_ServiceID+" ="+mat_Vi.toString());

	}
}
