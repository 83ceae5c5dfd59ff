package privodor.evaluation;

import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.problem.deployment.solution.ECUBasedDeployment;
import privodor.solution.Architecture;
import privodor.util.Pair;

import java.io.Serializable;

/**
 * Evaluates the Communications overhead
 * <p>
 */
public class ComOHEvaluator extends ArchitectureEvaluator implements Serializable {
	public ComOHEvaluator() {
		super("ComOH", true);
	}

	/**
	 * evaluate the communication overhead: the frequency weighted network delays
	 * plus the frequency weighted event sizes divided by the sum of the
	 * reliability weighted bandwidths
	 * <p>
	 * 
	 * @param oContext
	 *            the context in which this architecture is evaluated (problem)
	 * @param oArch
	 *            the associated architecture
	 * @return the objective value
	 */
	@Override
	public double evaluate(EmbeddedSystemProblem oContext, Architecture oArch) {
		// Checked before DeploymentSolution, so this branch takes precedence for an architecture
		// that is both.
		if (oArch instanceof ECUBasedDeployment) {
			ECUBasedDeployment oDep = (ECUBasedDeployment) oArch;
			float fSumFND = 0F, fSumFE = 0F, fSumBR = 0F;
			Pair<Integer> pairi, pairj;
			double dFreq, dEvtSize, dNWdelay, dNWReliability, dNWBW;
			int iCompi, iCompj;

			// Visits every ordered pair, including a component with itself, so (i,j) and (j,i) are
			// each counted when reported as interacting.
			for (iCompi = 0; iCompi < oContext.getComponentCount(); iCompi++) {
				// A is the component type used for the interaction lookups, and B is the host
				// index.
				pairi = oDep.getNextAssignedPair(iCompi);
				int compi = pairi.getA().intValue(); // back to component type
				int compionhst = pairi.getB().intValue();
				for (iCompj = 0; iCompj < oContext.getComponentCount(); iCompj++) {
					pairj = oDep.getNextAssignedPair(iCompj);
					int compj = pairj.getA().intValue(); // back to component type
					int compjonhst = pairj.getB().intValue();
					// calculate the sum of all network delays (if diff host)
					// and sum of freq. and sizes of events
					if (oContext.areInteracting(compi, compj)) {
						dFreq = oContext.getInteractionProperties(compi, compj)
								.getDouble("Frequency");
						dEvtSize = oContext.getInteractionProperties(compi,
								compj).getDouble("EventSize");
						fSumFE += (dFreq * dEvtSize);
						if (compionhst == compjonhst) {
							// On a shared host the host reliability stands in for the network
							// reliability times bandwidth term.
							fSumBR += (1 - oContext.getECU(pairi.getB().intValue()).getDoubleProperty("FailureRate"));
						} else {
							dNWdelay = 0.0;
							dNWReliability = 0.0;
							dNWBW = 0.0;
							// Unconnected hosts add no delay and nothing to the denominator, but
							// their event sizes still count in fSumFE.
							if (oContext.areConnected(pairi.getB().intValue(),
									pairj.getB().intValue())) {
								dNWdelay = oContext.getNetworkProperties(
										pairi.getB().intValue(),
										pairj.getB().intValue()).getDouble(
										"Delay");
								dNWReliability = oContext.getNetworkProperties(
										pairi.getB().intValue(),
										pairj.getB().intValue()).getDouble(
										"Reliability");
								dNWBW = oContext.getNetworkProperties(
										pairi.getB().intValue(),
										pairj.getB().intValue()).getDouble(
										"Bandwidth");
							}
							// use the delay of getting connected
							fSumFND += (dFreq * dNWdelay);
							fSumBR += (dNWReliability * dNWBW);
						} // end of if diff host
					}
				} // end of for all iCompj
			} // end of for all iCompi
			// One remote interaction with frequency 2, size 10, delay 0.5, reliability 0.9 and
			// bandwidth 100 gives 1 + 20/90, about 1.22.
			float fRet = (fSumFND + (fSumFE / fSumBR));
			System.out.flush();
			return fRet;
		} else if (oArch instanceof DeploymentSolution) {
			DeploymentSolution oDep = (DeploymentSolution) oArch;
			float fSumFND = 0F, fSumFE = 0F, fSumBR = 0F;
			double dFreq, dEvtSize, dNWdelay, dNWReliability, dNWBW;
			int iHosti, iHostj;
			// Same formula as above, but component indices come straight from the loop and hosts
			// from getHostIndex.
			for (int iCompi = 0; iCompi < oContext.getComponentCount(); iCompi++) {
				for (int iCompj = 0; iCompj < oContext.getComponentCount(); iCompj++) {
					iHosti = oDep.getHostIndex(iCompi);
					iHostj = oDep.getHostIndex(iCompj);
					// calculate the sum of all network delays (if diff host)
					// and sum of freq. and sizes of events
					if (oContext.areInteracting(iCompi, iCompj)) {
						dFreq = oContext.getInteractionProperties(iCompi, iCompj)
								.getDouble("Frequency");
						dEvtSize = oContext.getInteractionProperties(iCompi,
								iCompj).getDouble("EventSize");
						fSumFE += (dFreq * dEvtSize);
						if (iHosti == iHostj) {
							fSumBR += (1 - oContext.getECU(iHosti).getDoubleProperty("FailureRate"));
						} else {
							dNWdelay = 0.0;
							dNWReliability = 0.0;
							dNWBW = 0.0;
							if (oContext.areConnected(iHosti, iHostj)) {
								dNWdelay = oContext.getNetworkProperties(iHosti, iHostj)
										.getDouble("Delay");
								dNWReliability = oContext.getNetworkProperties(iHosti,
										iHostj).getDouble("Reliability");
								dNWBW = oContext.getNetworkProperties(iHosti, iHostj)
										.getDouble("Bandwidth");
							}
							// use the delay of getting connected
							fSumFND += (dFreq * dNWdelay);
							fSumBR += (dNWReliability * dNWBW);
						} // end of if diff host
					}
				} // end of for all iCompj
			} // end of for all iCompi
			return (fSumFND + (fSumFE / fSumBR));
		} else {
			System.err.println("ComOHEvaluator:Un supported architecture to evaluate.");
			// Unsupported architectures score 0.
			return 0;
		}
	}

}
