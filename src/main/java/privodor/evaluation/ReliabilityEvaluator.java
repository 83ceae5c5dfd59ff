/*
 * Estimates how reliable an architecture is by multiplying per-component and per-interaction
 * reliabilities, each raised to an expected number of visits. The visit counts come from a Markov
 * chain built once per problem: initial probabilities in mat_Q0, transition probabilities in
 * mat_Pij, and visits mat_Vi = (I - Pij^T)^-1 * Q0. evaluate rebuilds this chain whenever it is
 * handed a different problem object, then picks a formula by the architecture's runtime type.
 * Under uncertainty, evaluate samples the failure data again on each run and feeds the results to
 * a statistics object until the uncertainty handler stops. In service mode, the probabilities,
 * loads and times are read from per-service lists at index i_ServiceID instead of from scalar
 * properties.
 */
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

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class ReliabilityEvaluator extends ArchitectureEvaluator implements
		Serializable {

	/**
	 * Column of n initial probabilities, one row per component; transient like the other matrices,
	 * so it is rebuilt after deserialization because m_Problem also comes back null.
	 */
	protected transient Matrix mat_Q0;
	/**
	 * n-by-n matrix whose entry (i, j) is the transition probability from component i to j; it
	 * stays 0 where the components do not interact.
	 */
	protected transient Matrix mat_Pij;
	/**
	 * Column of expected visits per component; every Kubat89-style formula reads it as an
	 * exponent.
	 */
	protected transient Matrix mat_Vi;
	/**
	 * Snapshots of Q0 and Pij that ReComputeExpectedVisitsMatrix takes on its first run;
	 * applyUncertainty samples around these.
	 */
	private transient Matrix mat_Q0_BK;
	private transient Matrix mat_Pij_BK;

	/**
	 * Last problem seen by evaluate; it is compared by reference to decide when the chain must be
	 * rebuilt.
	 */
	protected transient EmbeddedSystemProblem m_Problem = null;
	/**
	 * When true, every per-service list property is read at index i_ServiceID.
	 */
	protected boolean b_SeviceReliability = false;
	protected int i_ServiceID = 0;

	public ReliabilityEvaluator() {
		super("Rel", false);
	}

	public ReliabilityEvaluator(final String sName) {
		super(sName, false);
	}

	/**
	 * Service constructors append the id to the name, so id 3 gives "RelSrv3", and switch on
	 * service mode.
	 */
	public ReliabilityEvaluator(final Integer iServiceID) {
		super("RelSrv" + iServiceID, false);
		this.b_SeviceReliability = true;
		i_ServiceID = iServiceID;
	}

	public ReliabilityEvaluator(final String sName, final Integer iServiceID) {
		super(sName + "Srv" + iServiceID, false);
		this.b_SeviceReliability = true;
		i_ServiceID = iServiceID;
	}

	/**
	 * Rebuilds the visits when oProblem is a different instance, even if it is equal in content.
	 * The checks run in the order deployment, then redundancy, then component selection, and the
	 * first type that matches wins. Any other architecture type yields 0.
	 */
	@Override
	public double evaluate(final EmbeddedSystemProblem oProblem,
			final Architecture oArch) {

		// Initialize the Expected Visits Matrix for each new problem (e.g. one
		// that varies per run).
		if (m_Problem != oProblem) {
			m_Problem = oProblem;
			ComputeExpectedVisitsMatrix();
		}

		if (oArch instanceof DeploymentSolution) {
			DeploymentSolution oDep = (DeploymentSolution) oArch;

			// Each pass re-samples failure data inside the evaluation; the handler decides from
			// the accumulated statistics when enough runs have been made.
			if (subjectUncertainty) {
				double dVal = 0d;
				MyStatistics oStat = getStats(oArch);
				uncertaintyHandler.ResetRuns();

				while (uncertaintyHandler.hasMoreRuns(oStat)) {
					dVal = EvaluateReliabilityKubat89(oProblem, oDep);
					oStat.update(dVal, true);
				}

				return uncertaintyHandler.getEstimate(oStat);
			} else {
				return EvaluateReliabilityKubat89(oProblem, oDep);
			}
		}

		if (oArch instanceof RedundancyAlloc) {
			RedundancyAlloc oRA = (RedundancyAlloc) oArch;

			if (subjectUncertainty) {
				double dVal = 0d;
				MyStatistics oStat = getStats(oArch);
				uncertaintyHandler.ResetRuns();

				while (uncertaintyHandler.hasMoreRuns(oStat)) {
					dVal = EvaluateReliabilityKubat89(oProblem, oRA);
					oStat.update(dVal, true);
				}

				return uncertaintyHandler.getEstimate(oStat);
			} else {
				return EvaluateReliabilityKubat89(oProblem, oRA);
			}
		}

		if (oArch instanceof ComponentSelectionSolution) {
			ComponentSelectionSolution oCS = (ComponentSelectionSolution) oArch;

			if (subjectUncertainty) {
				double dVal = 0d;
				MyStatistics oStat = getStats(oArch);
				uncertaintyHandler.ResetRuns();

				while (uncertaintyHandler.hasMoreRuns(oStat)) {
					dVal = EvaluateReliabilityKubat89(oProblem, oCS);
					oStat.update(dVal, true);
				}

				return uncertaintyHandler.getEstimate(oStat);
			} else {
				return EvaluateReliabilityKubat89(oProblem, oCS);
			}
		}

		return 0;
	}

	/**
	 * 
	 * From Kubat89
	 * 
	 */
	protected double EvaluateReliabilityKubat89(
			final EmbeddedSystemProblem oProblem,
			final ComponentSelectionSolution oCS) {
		// Starts from 1 and multiplies in factors that are each at most 1 when the inputs are
		// probabilities, so the result only decreases.
		double dRet = 1d;

		for (int iCompi = 0; iCompi < oProblem.getComponentCount(); iCompi++) {
			int iOption = oCS.getCurrentSelection(iCompi);
			Component oComp = oProblem.getComponent(iCompi);
			double dCompRel = 0d;

			if (subjectUncertainty) {
				dCompRel = MonteCarlo.instance().Sample(
						oComp.getPDFFromListProperty("OptionReliabilityDT",
								iOption));
			} else {
				dCompRel = oComp
						.getDoubleFromListProperty("OptionReliability", iOption);
			}

			double dVi = mat_Vi.get(iCompi, 0);
			// A component visited Vi times must succeed on every visit; for example, reliability
			// 0.99 with Vi = 2 gives 0.9801.
			double dRel = Math.pow(dCompRel, dVi);
			dRet *= dRel;

			for (int iCompj = 0; iCompj < oProblem.getComponentCount(); iCompj++) {
				if (oProblem.areInteracting(iCompi, iCompj)) {
					double dLi = oProblem
							.getInteractionProperties(iCompi, iCompj)
							.getDouble("FailureRate");
					// The transfer time is scaled by 360000 before it enters the exponential
					// failure model exp(-rate * time).
					double dTime = oProblem
							.getInteractionProperties(iCompi, iCompj)
							.getDouble("TXTime")
							/ (100d * 60d * 60d);
					dRel = Math.exp(-1d * dLi * dTime);
					double dPij = 0d;

					if (b_SeviceReliability) {
						dPij = oProblem
								.getInteractionProperties(iCompi, iCompj)
								.getDoubleFromList("TransitionProbability",
										i_ServiceID);
					} else {
						dPij = oProblem
								.getInteractionProperties(iCompi, iCompj)
								.getDouble("TransitionProbability");
					}

					// Vi * Pij is the expected number of i-to-j transfers, so the link reliability
					// is raised to that count.
					dRel = Math.pow(dRel, dVi * dPij);
					dRet *= dRel;
				}
			}
		}

		return dRet;
	}

	/**
	 * 
	 * From Kubat89
	 * 
	 */
	protected double EvaluateReliabilityKubat89(
			final EmbeddedSystemProblem oProblem, final RedundancyAlloc oRA) {
		// Same structure as the component-selection formula, but component reliability comes from
		// the failure rate and sojourn time, and both component and link terms are boosted by
		// redundancy.
		double dRet = 1d;

		for (int iCompi = 0; iCompi < oProblem.getComponentCount(); iCompi++) {
			// Li is based on the failure rate of the component
			double dLi = oProblem.getComponent(iCompi).getDoubleProperty(
					"FailureRate");

			// per-service sojourn time when evaluating a single service
			double dTime = 0d;

			if (b_SeviceReliability) {
				dTime = oProblem.getComponent(iCompi).getDoubleFromListProperty(
						"SojournTime", i_ServiceID)
						/ (100d * 60d * 60d);
			} else {
				dTime = oProblem.getComponent(iCompi).getDoubleProperty(
						"SojournTime")
						/ (100d * 60d * 60d);
			}

			int iRA = oRA.getRALevel(iCompi);

			double dRel = Math.exp(-1d * dLi * dTime);
			// With iRA extra replicas, the element fails only if all iRA + 1 copies fail; for
			// example, 0.9 with iRA = 1 gives 1 - 0.1^2 = 0.99.
			dRel = (1d - Math.pow((1d - dRel), (iRA + 1)));
			double dVi = mat_Vi.get(iCompi, 0);
			dRet *= Math.pow(dRel, dVi);

			for (int iCompj = 0; iCompj < oProblem.getComponentCount(); iCompj++) {
				if (oProblem.areInteracting(iCompi, iCompj)) {
					dLi = oProblem.getInteractionProperties(iCompi, iCompj)
							.getDouble("FailureRate");
					dTime = oProblem.getInteractionProperties(iCompi, iCompj)
							.getDouble("TXTime") / (100d * 60d * 60d);
					dRel = Math.exp(-1d * dLi * dTime);
					// The redundancy level of component i also applies to its outgoing
					// interactions.
					dRel = (1d - Math.pow((1d - dRel), (iRA + 1)));

					double dPij = 0d;

					if (b_SeviceReliability) {
						dPij = oProblem
								.getInteractionProperties(iCompi, iCompj)
								.getDoubleFromList("TransitionProbability",
										i_ServiceID);
					} else {
						dPij = oProblem
								.getInteractionProperties(iCompi, iCompj)
								.getDouble("TransitionProbability");
					}

					dRel = Math.pow(dRel, dVi * dPij);
					dRet *= dRel;
				}
			}
		}

		return dRet;
	}

	/**
	 * 
	 * From Kubat89
	 * 
	 */
	protected double EvaluateReliabilityKubat89(
			final EmbeddedSystemProblem oProblem,
			final DeploymentSolution oDep) {
		// Component failure is driven by the failure rate of the host it is deployed on. Link
		// failure depends on the network between the two hosts, and interactions with no network
		// properties contribute nothing.
		double dRet = 1d;

		for (int iCompi = 0; iCompi < oProblem.getComponentCount(); iCompi++) {
			// Li is based on the failure rate of the host
			int iHi = oDep.getHostIndex(iCompi);
			double dLi = getECUFailureRate(iHi);
			// The sojourn time depends on the scheduling strategy; see getSojournTime.
			double dRel = Math.exp(-1d * dLi * getSojournTime(iCompi, iHi, oDep));
			double dVi = mat_Vi.get(iCompi, 0);
			dRel = Math.pow(dRel, dVi);
			dRet *= dRel;

			for (int iCompj = 0; iCompj < oProblem.getComponentCount(); iCompj++) {
				if (oProblem.areInteracting(iCompi, iCompj)) {
					int iHj = oDep.getHostIndex(iCompj);
					double dCLij = 0d;

					if (b_SeviceReliability) {
						dCLij = oProblem
								.getInteractionProperties(iCompi, iCompj)
								.getDoubleFromList("CommunicationLoadInKB",
										i_ServiceID);
					} else {
						dCLij = oProblem
								.getInteractionProperties(iCompi, iCompj)
								.getDouble("CommunicationLoadInKB");
					}

					PropertyMap oNW = oProblem.getNetworkProperties(iHi, iHj);

					if (oNW != null) {
						int iDRij = oNW.getInt("DataRateInKBPS");
						double dLij = getNetworkFailureRate(oNW);
						// The transfer time is load divided by data rate; for example, 200 KB at
						// 100 KB/s gives exp(-2 * failure rate).
						dRel = Math.exp(-1d * dLij * (dCLij / iDRij));
						// This reads mat_Pij rather than the interaction properties, so samples
						// written by applyUncertainty or ReComputeExpectedVisitsMatrix take effect
						// here.
						double dVij = mat_Vi.get(iCompi, 0)
								* mat_Pij.get(iCompi, iCompj);
						dRel = Math.pow(dRel, dVij);
						dRet *= dRel;
					}
				}
			}
		}

		return dRet;
	}

	/**
	 * Returns the computation in MI divided by the host's ProcSpeed. Under FIXED scheduling the
	 * computation is the total over every component listed for the host. Otherwise it is only the
	 * given component's own MI.
	 */
	protected double getSojournTime(int iCompID, int iHostID,
			DeploymentSolution oDep) {
		int iMIPS = m_Problem.getECU(iHostID).getIntProperty("ProcSpeed");

		if (Conf.instance().getSchedulingStratergy() == SchedulingStratergy.FIXED) {
			double dMI = 0d;
			List<Component> lstOtherComps = oDep.getComponentListForHost(
					iHostID, m_Problem);

			for (Iterator<Component> ite = lstOtherComps.iterator(); ite
					.hasNext();) {
				Component oComp = ite.next();

				// In service mode, every entry of each component's list is summed, not just the
				// entry at i_ServiceID.
				if (b_SeviceReliability) {
					List<Double> lstMIs = oComp
							.getDoubleListProperty("ComputationsInMI");

					for (Iterator<Double> ite2 = lstMIs.iterator(); ite2
							.hasNext();) {
						dMI += ite2.next();
					}
				} else {
					dMI += oComp.getDoubleProperty("ComputationsInMI");
				}
			}

			return dMI / iMIPS;
		} else {
			double dMI = 0d;

			if (b_SeviceReliability) {
				dMI = m_Problem.getComponent(iCompID).getDoubleFromListProperty(
						"ComputationsInMI", i_ServiceID);
			} else {
				dMI = m_Problem.getComponent(iCompID).getDoubleProperty(
						"ComputationsInMI");
			}

			return dMI / iMIPS;
		}

	}

	/**
	 * Under uncertainty, each call draws a fresh sample, so repeated calls for the same ECU can
	 * differ.
	 */
	protected double getECUFailureRate(int iECUIndex) {
		if (subjectUncertainty) {
			return MonteCarlo.instance().Sample(
					m_Problem.getECU(iECUIndex).getPDFProperty(
							"FailureRateDT"));
		} else {
			return m_Problem.getECU(iECUIndex).getDoubleProperty("FailureRate");
		}
	}

	/**
	 * Same sampling rule as getECUFailureRate, but it reads the network PropertyMap directly.
	 */
	protected double getNetworkFailureRate(PropertyMap oNW) {
		if (subjectUncertainty) {
			return MonteCarlo.instance().Sample(oNW.getPDF("FailureRateDT"));
		} else {
			return oNW.getDouble("FailureRate");
		}
	}

	protected void applyUncertainty() {
		// This reads the backups, so ReComputeExpectedVisitsMatrix must have run first. The rows
		// of mat_Pij and mat_Q0 are sampled around the backups, which stay as they are.
		double[][] adPij = this.mat_Pij.getArray();

		// Each row of transitions gets its own Dirichlet draw, so the row sums stay consistent
		// with the sampled distribution.
		for (int iComp = 0; iComp < m_Problem.getComponentCount(); iComp++) {
			adPij[iComp] = MonteCarlo.instance().SampleDirchelet(
					this.mat_Pij_BK.getArray()[iComp]);
		}

		// Transposing turns the n-by-1 backup into a 1-by-n array, so row 0 holds all initial
		// probabilities for a single Dirichlet draw; the values are then copied back into the
		// column. mat_Vi is not recomputed here.
		double[][] adQ0T = this.mat_Q0_BK.transpose().getArray();
		adQ0T[0] = MonteCarlo.instance().SampleDirchelet(adQ0T[0]);

		for (int iComp = 0; iComp < m_Problem.getComponentCount(); iComp++) {
			mat_Q0.set(iComp, 0, adQ0T[0][iComp]);
		}
	}

	/**
	 * Uses the scalar or per-service point values; any component pair that does not interact keeps
	 * probability 0.
	 */
	protected void ComputeExpectedVisitsMatrix() {
		mat_Q0 = new Matrix(m_Problem.getComponentCount(), 1);
		mat_Pij = new Matrix(m_Problem.getComponentCount(),
				m_Problem.getComponentCount());

		for (int iCompi = 0; iCompi < m_Problem.getComponentCount(); iCompi++) {
			// initialize the matrix and vector
			double dQ0 = 0d;

			if (b_SeviceReliability) {
				dQ0 = m_Problem.getComponent(iCompi).getDoubleFromListProperty(
						"InitializeProbability", i_ServiceID);
			} else {
				dQ0 = m_Problem.getComponent(iCompi).getDoubleProperty(
						"InitializeProbability");
			}

			mat_Q0.set(iCompi, 0, dQ0);

			for (int iCompj = 0; iCompj < m_Problem.getComponentCount(); iCompj++) {
				if (m_Problem.areInteracting(iCompi, iCompj)) {
					double dPij = 0d;

					if (b_SeviceReliability) {
						dPij = m_Problem.getInteractionProperties(iCompi,
								iCompj).getDoubleFromList(
								"TransitionProbability", i_ServiceID);
					} else {
						dPij = m_Problem.getInteractionProperties(iCompi,
								iCompj).getDouble("TransitionProbability");
					}

					mat_Pij.set(iCompi, iCompj, dPij);
				}
			}
		}

		// Worked example: with Q0 = (1, 0) and P12 = 0.5, I - P^T is [[1, 0], [-0.5, 1]]. Its
		// inverse times Q0 gives visits (1, 0.5).
		Matrix T = Matrix.identity(mat_Pij.getColumnDimension(),
				mat_Pij.getRowDimension()).minus(mat_Pij.transpose());
		mat_Vi = T.inverse().times(mat_Q0);
	}

	/**
	 * Same chain as ComputeExpectedVisitsMatrix, but it samples each probability from its
	 * distribution and then normalises the samples.
	 */
	protected void ReComputeExpectedVisitsMatrix() {
		// The backups are taken only on the first call, while mat_Q0 is still unset, so they hold
		// the point values.
		if (mat_Q0 == null) {
			mat_Q0 = new Matrix(m_Problem.getComponentCount(), 1);
			mat_Pij = new Matrix(m_Problem.getComponentCount(),
					m_Problem.getComponentCount());

			ComputeExpectedVisitsMatrix();
			mat_Q0_BK = new Matrix(mat_Q0.getArrayCopy());
			mat_Pij_BK = new Matrix(mat_Pij.getArrayCopy());
		}

		double dSumQ0 = 0d;

		for (int iCompi = 0; iCompi < m_Problem.getComponentCount(); iCompi++) {
			// initialize the matrix and vector
			Component oComp = m_Problem.getComponent(iCompi);
			double dQ0 = 0d;

			if (b_SeviceReliability) {
				dQ0 = MonteCarlo
						.instance()
						.Sample(
								oComp
										.getPDFFromListProperty(
												Component.INITILIZE_PROB_DT,
												i_ServiceID));
			} else {
				dQ0 = MonteCarlo.instance().Sample(
						oComp.getPDFProperty(Component.INITILIZE_PROB_DT));
			}

			mat_Q0.set(iCompi, 0, dQ0);
			dSumQ0 += dQ0;
			double dSumPij = 0d;

			for (int iCompj = 0; iCompj < m_Problem.getComponentCount(); iCompj++) {
				if (m_Problem.areInteracting(iCompi, iCompj)) {
					PropertyMap oInteraction = m_Problem.getInteractionProperties(
							iCompi, iCompj);
					double dPij = 0d;

					if (b_SeviceReliability) {
						dPij = MonteCarlo.instance().Sample(
								oInteraction.getPDFFromList(
										"TransitionProbabilityDT", i_ServiceID));
					} else {
						dPij = MonteCarlo.instance().Sample(
								oInteraction.getPDF("TransitionProbabilityDT"));
					}

					mat_Pij.set(iCompi, iCompj, dPij);
					dSumPij += dPij;
				}
			}

			// Normalises each row to sum to 1; for example, samples 0.2 and 0.6 become 0.25 and
			// 0.75. A row with no positive samples is left unchanged, which avoids dividing by
			// zero.
			if (dSumPij > 0d) {
				// only if some transitions have been made
				for (int iCompj = 0; iCompj < m_Problem.getComponentCount(); iCompj++) {
					mat_Pij.set(iCompi, iCompj, mat_Pij.get(iCompi, iCompj)
							/ dSumPij);
				}
			}
		}

		// Scales the initial probabilities to sum to 1 in the same way, unless all samples were 0.
		if (dSumQ0 > 0d) {
			for (int iCompi = 0; iCompi < m_Problem.getComponentCount(); iCompi++) {
				mat_Q0.set(iCompi, 0, mat_Q0.get(iCompi, 0) / dSumQ0);
			}
		}

		// The visits are rebuilt from the sampled chain, so every later evaluation uses these new
		// exponents.
		Matrix T = Matrix.identity(mat_Pij.getColumnDimension(),
				mat_Pij.getRowDimension()).minus(mat_Pij.transpose());
		mat_Vi = T.inverse().times(mat_Q0);
	}
}
