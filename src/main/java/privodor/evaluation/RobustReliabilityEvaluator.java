/*
 * Estimates reliability as a statistic over repeated runs under uncertainty, with ECU and network
 * failure rates drawn from their "FailureRateDT" distributions instead of fixed values. evaluate
 * builds the visit matrices once per problem, then repeats EvaluateReliabilityKubat89 until the
 * uncertainty handler stops. ReComputeExpectedVisitsMatrix and applyUncertainty resample the
 * initial and transition probabilities, working from backups of the first computed matrices, and
 * solve the expected visits again.
 */
package privodor.evaluation;

import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.problem.redundancy.solution.RedundancyAlloc;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;
import privodor.util.matrix.Matrix;
import privodor.util.probability.MonteCarlo;
import privodor.util.probability.MyStatistics;
import privodor.util.probability.UncertaintyHandler;

import java.io.Serializable;

public class RobustReliabilityEvaluator extends ReliabilityEvaluator implements Serializable
{

	/**
	 * Copies of the first computed Q0 vector and Pij matrix, so that each resampling starts from
	 * the same values; transient leaves them out of serialized state.
	 */
	private transient Matrix mat_Q0_BK;
	private transient Matrix mat_Pij_BK;

	public RobustReliabilityEvaluator() { super("RobustRel"); }

	public RobustReliabilityEvaluator(Integer iServiceID) { super("RobustRel", iServiceID); }

	/**
	 * The visit matrices are computed for each new problem. Each uncertainty run then re-evaluates the reliability
	 * with newly sampled failure rates until the handler has enough runs.
	 */
	public double evaluate(EmbeddedSystemProblem oProblem, Architecture oArch)
	{
		// first setup the cached matrices, once for each problem.
		if(m_Problem != oProblem)
		{
			m_Problem = oProblem;
			// always under uncertainty, with or without the subjectuncertainty setting
			subjectUncertainty = true;
			uncertaintyHandler = new UncertaintyHandler();
			ComputeExpectedVisitsMatrix();
		}

		double dVal = 0;

		MyStatistics oStat = getStats(oArch);
		// The handler's runs are reset for each architecture, and each pass evaluates again and
		// records its value in oStat until hasMoreRuns reports enough.
		uncertaintyHandler.ResetRuns();
		while (uncertaintyHandler.hasMoreRuns(oStat)) {

			if(oArch instanceof DeploymentSolution)
				dVal = EvaluateReliabilityKubat89(oProblem, (DeploymentSolution)oArch);
			else if(oArch instanceof RedundancyAlloc)
				dVal = EvaluateReliabilityKubat89(oProblem, (RedundancyAlloc)oArch);

			oStat.update(dVal, true);
		}

		return uncertaintyHandler.getEstimate(oStat);
	}
	/**
	 * Each call draws a new sample, so two calls for the same ECU can return different rates.
	 */
	protected double getECUFailureRate(int iECUIndex)
	{
		return MonteCarlo.instance().Sample(m_Problem.getECU(iECUIndex).getPDFProperty("FailureRateDT"));
	}

	protected double getNetworkFailureRate(PropertyMap oNW)
	{
		return MonteCarlo.instance().Sample(oNW.getPDF("FailureRateDT"));
	}

	/**
	 * Each transition row gets a SampleDirchelet draw based on the backed-up row. The Q0 backup is
	 * transposed into a single row so that it can be drawn as one vector, then copied back into
	 * mat_Q0 entry by entry.
	 */
	protected void applyUncertainty()
	{
		double adPij[][] = mat_Pij.getArray();
		for(int iComp=0; iComp<m_Problem.getComponentCount(); iComp++)
			adPij[iComp] = MonteCarlo.instance().SampleDirchelet(mat_Pij_BK.getArray()[iComp]);

		double adQ0T[][] = mat_Q0_BK.transpose().getArray();
		adQ0T[0] = MonteCarlo.instance().SampleDirchelet(adQ0T[0]);

		for(int iComp=0; iComp<m_Problem.getComponentCount(); iComp++)
			mat_Q0.set(iComp, 0, adQ0T[0][iComp]);
	}

	protected void ReComputeExpectedVisitsMatrix()
	{
		// allocate the matrices and keep a backup of the initial values
		if(mat_Q0 == null)
		{
			mat_Q0 = new Matrix(m_Problem.getComponentCount(), 1);
			mat_Pij = new Matrix(m_Problem.getComponentCount(), m_Problem.getComponentCount());
			ComputeExpectedVisitsMatrix();
			mat_Q0_BK = new Matrix(mat_Q0.getArrayCopy());
			mat_Pij_BK = new Matrix(mat_Pij.getArrayCopy());
		}

		double dSumQ0 = 0;
		for(int iCompi=0; iCompi<m_Problem.getComponentCount(); iCompi++)
		{
			Component oComp = m_Problem.getComponent(iCompi);

			// setup the first row
			double dQ0 = (b_SeviceReliability)?
						 MonteCarlo.instance().Sample(oComp.getPDFFromListProperty(Component.INITILIZE_PROB_DT, i_ServiceID)):
						 MonteCarlo.instance().Sample(oComp.getPDFProperty(Component.INITILIZE_PROB_DT));
			mat_Q0.set(iCompi, 0, dQ0);
			dSumQ0+=dQ0;

			// setup the probability of transfering control between two components
			double dSumPij = 0;
			for(int iCompj = 0; iCompj<m_Problem.getComponentCount(); iCompj++)
			{
				if(m_Problem.areInteracting(iCompi, iCompj))
				{
					PropertyMap oInteraction = m_Problem.getInteractionProperties(iCompi, iCompj);

					double dPij = (b_SeviceReliability)?
								  MonteCarlo.instance().Sample(oInteraction.getPDFFromList("TransitionProbabilityDT", i_ServiceID)):
								  MonteCarlo.instance().Sample(oInteraction.getPDF("TransitionProbabilityDT"));
					mat_Pij.set(iCompi, iCompj, dPij);
					dSumPij+= dPij;
				}
			}

			// Rescales the sampled row so that it sums to 1. For example, samples 0.2 and 0.6 sum
			// to 0.8 and become 0.25 and 0.75. A row with no interactions stays all zero.
			if(dSumPij > 0)// normalize the transition probability matrix
			{
				for(int iCompj = 0; iCompj<m_Problem.getComponentCount(); iCompj++)
					mat_Pij.set(iCompi, iCompj, mat_Pij.get(iCompi, iCompj)/dSumPij);
			}
		}

		// Q0 is normalized the same way and stays zero if every sample is 0.
		if(dSumQ0 > 0)
		{
			for(int iCompi=0; iCompi<m_Problem.getComponentCount(); iCompi++)
			{
				mat_Q0.set(iCompi, 0, mat_Q0.get(iCompi, 0)/dSumQ0);
			}
		}

		Matrix T = Matrix.identity(mat_Pij.getColumnDimension(), mat_Pij.getRowDimension()).minus(mat_Pij.transpose());
		mat_Vi = T.inverse().times(mat_Q0);
	}
}
