package privodor.evaluation;

import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.problem.deployment.solution.ECUBasedDeployment;
import privodor.solution.Architecture;
import privodor.util.Pair;

import java.io.Serializable;
import java.util.List;

/***
 * Data communication reliability evaluator
 *
 */
public class DataComRelEvaluator extends ArchitectureEvaluator implements Serializable{

	public DataComRelEvaluator() {
		super("DataComRel", false);
	}

	/**
	 * evaluate the frequency weighted average reliability of the communication
	 * between all interacting components <p>
	 * @param oProblem the context in which this architecture is evaluated
	 * @param oArch the associated architecture
	 * @return the objective value 
	 */
	@Override
	public double evaluate(EmbeddedSystemProblem oProblem,Architecture oArch) {
		// The result is a frequency-weighted mean: frequencies 3 and 1 with reliabilities 1.0 and
		// 0.5 give (3 + 0.5)/4 = 0.875.
		float fSumFR = 0F,fSumF = 0F;
		if(oArch instanceof ECUBasedDeployment) {
			ECUBasedDeployment oDep = (ECUBasedDeployment)oArch;

			Pair<Integer> pairi, pairj;
			double dNWReliability;
			int iCompi, iCompj;
			List<Host> ecus = oProblem.getECUs();
			for(iCompi=0; iCompi<oProblem.getComponentCount();iCompi++) {
				// A is the component type used for the interaction lookups, and B is the host
				// index.
				pairi = oDep.getNextAssignedPair(iCompi);
				int compi = pairi.getA().intValue(); // back to component type
				int hosti = pairi.getB().intValue();
				for(iCompj=0; iCompj<oProblem.getComponentCount();iCompj++) {
					pairj = oDep.getNextAssignedPair(iCompj);
					int compj = pairj.getA().intValue(); // back to component type
					int hostJ = pairj.getB().intValue();
					// sum the frequency weighted reliabilities of all interactions
				if(	oProblem.areInteracting(compi, compj) ) {
					// Kept at 0.0 if the network lookup below throws, so unconnected hosts count as
					// reliability 0, as in the branch below.
					dNWReliability = 0.0;
					if(hosti == hostJ ) {
						Host ecu = ecus.get(hosti);
						// on the same host the reliability is that of the host
						dNWReliability = (1.0-ecu.getDoubleProperty("FailureRate"));
					}else {
						try {
							dNWReliability = oProblem.getNetworkProperties(hosti, hostJ).getDouble("Reliability");
						} catch (Exception ex) {
							System.out.println( "Data com Rel Error:" + ex.toString() );
						}
					}
					// The frequency is added to both sums only for interacting pairs, so pairs
					// that do not interact do not dilute the mean.
					fSumFR += (  oProblem.getInteractionProperties(compi, compj).getDouble("Frequency")  *dNWReliability);
					fSumF += (  oProblem.getInteractionProperties(compi, compj).getDouble("Frequency") );
				 }
				} // end of for all iCompj
			} // end of for all iCompi
			return ( fSumFR/fSumF);
		}else if(oArch instanceof DeploymentSolution) {
			DeploymentSolution oDep = (DeploymentSolution)oArch;
	
			double dFreq, dNWReliability;
			int iHosti, iHostj;
			// Visits every ordered pair, including a component with itself, so (i,j) and (j,i) are
			// each weighted when reported as interacting.
			for(int iCompi=0; iCompi<oProblem.getComponentCount();iCompi++) {
				for(int iCompj=0; iCompj<oProblem.getComponentCount();iCompj++) {
					iHosti = oDep.getHostIndex(iCompi);
					iHostj = oDep.getHostIndex(iCompj);
					// sum the frequency weighted reliabilities of all interactions
				if(	oProblem.areInteracting(iCompi, iCompj) ) {
					dFreq = oProblem.getInteractionProperties(iCompi, iCompj).getDouble("Frequency");
					fSumF += dFreq;
					// add the reliability of the connection from A to B weighted by the frequency
					if(iHosti == iHostj ) {
						dNWReliability = 1.0 - oProblem.getECU(iHosti).getDoubleProperty("FailureRate");
					 }else {
						// As in the branch above, unconnected hosts count as reliability 0 and
						// pull the mean down by their frequency.
						dNWReliability = 0.0;
						if ( oProblem.areConnected(iHosti, iHostj)) {
							dNWReliability = oProblem.getNetworkProperties(iHosti, iHostj).getDouble("Reliability");
						}
					}
					fSumFR += (dFreq  *dNWReliability);				
				 }// end of if areinteracting
				} // end of for all iHost of j
			} // end of for all iHost of i
			return ( fSumFR/fSumF);
		}else {
			System.err.println("DataComRelEvaluator:Un supported architecture to evaluate.");
			// Unsupported architectures score 0.
			return 0.0;
		}		
	}

}
