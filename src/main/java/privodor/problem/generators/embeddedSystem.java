package privodor.problem.generators;

import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.util.PropertyMap;
import privodor.util.probability.TriangularDistribution;
import privodor.util.statistics.ProbabilityDistribution;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Generates random problem instances holding every property the evaluators, constraints and
 * algorithms read. With services > 0 the per-service properties (ComputationsInMI, SojournTime,
 * InitializeProbability, TransitionProbability, CommunicationLoadInKB and the DT forms) are lists
 * indexed by service, otherwise single values. The "...DT" properties that the uncertainty runs
 * sample are triangular distributions around the value they stand for.
 */
public class embeddedSystem {

	/**
	 * The generator keeps no state, so each call gives a fresh one.
	 */
	public static embeddedSystem instance() {
		return new embeddedSystem();
	}

	/**
	 * The instance is solvable by construction: each component gets a home host that is allowed
	 * for it, and each host's memory is the memory of the components at home on it plus some
	 * spare, so placing every component at home satisfies all constraints. Each component may use
	 * at least two hosts (when there are two), must-colocate partners share their allowed hosts,
	 * and must-not-colocate partners have different homes. Interactions only go from a component
	 * to a higher index, so the transition chain ends at the last component. Every pair of
	 * distinct hosts is linked, both ways, by one of the iBuses bus kinds, whose data rate carries
	 * all the interactions at once.
	 */
	public EmbeddedSystemProblem generateInstance(int iHosts, int iComps, int iBuses, int iServices) {
		Random random = Conf.instance().random;
		// the single values are generated as one "service"; they are stored unwrapped
		int iValues = Math.max(iServices, 1);

		// must-colocate pairs first, then must-not-colocate pairs, each component in one pair at most
		List<Integer> lstOrder = new Vector<Integer>();
		for (int i = 0; i < iComps; i++)
			lstOrder.add(i);
		Collections.shuffle(lstOrder, random);
		int iPairs = iComps / 5;
		int[][] aiCoLoc = new int[iComps][iComps];
		int[] aiHome = new int[iComps];
		for (int i = 0; i < iComps; i++)
			aiHome[i] = random.nextInt(iHosts);
		for (int p = 0; p < 2 * iPairs; p++) {
			int iCi = lstOrder.get(2 * p);
			int iCj = lstOrder.get(2 * p + 1);
			if (p < iPairs) {
				aiCoLoc[iCi][iCj] = aiCoLoc[iCj][iCi] = 1;
				aiHome[iCj] = aiHome[iCi];
			} else if (iHosts > 1) {
				aiCoLoc[iCi][iCj] = aiCoLoc[iCj][iCi] = -1;
				aiHome[iCj] = (aiHome[iCi] + 1 + random.nextInt(iHosts - 1)) % iHosts;
			}
		}

		// allowed hosts: the home, the next host and any other with probability 0.7
		int[][] aiLoc = new int[iHosts][iComps];
		for (int i = 0; i < iComps; i++) {
			for (int h = 0; h < iHosts; h++)
				aiLoc[h][i] = (random.nextDouble() < 0.7) ? 1 : 0;
			aiLoc[aiHome[i]][i] = 1;
			aiLoc[(aiHome[i] + 1) % iHosts][i] = 1;
		}
		for (int i = 0; i < iComps; i++)
			for (int j = 0; j < iComps; j++)
				if (aiCoLoc[i][j] == 1 && i < j)
					for (int h = 0; h < iHosts; h++)
						aiLoc[h][j] = aiLoc[h][i];

		// start probabilities: per service, random weights summing to 1
		double[][] adQ0 = new double[iValues][iComps];
		for (int s = 0; s < iValues; s++) {
			double dSum = 0;
			for (int i = 0; i < iComps; i++)
				dSum += adQ0[s][i] = 0.1 + random.nextDouble();
			for (int i = 0; i < iComps; i++)
				adQ0[s][i] /= dSum;
		}

		// components
		List<Component> lstComps = new Vector<Component>();
		int[] aiHomeMem = new int[iHosts];
		int iMaxMem = 0;
		for (int i = 0; i < iComps; i++) {
			PropertyMap oProps = new PropertyMap();
			int iMem = 10 + random.nextInt(41);
			aiHomeMem[aiHome[i]] += iMem;
			iMaxMem = Math.max(iMaxMem, iMem);
			oProps.put("Mem", iMem);
			List<Integer> lstCoLoc = new Vector<Integer>();
			for (int j = 0; j < iComps; j++)
				lstCoLoc.add(aiCoLoc[i][j]);
			oProps.put("CoLocalisationList", lstCoLoc);
			List<Double> lstMI = new Vector<Double>();
			List<Double> lstSojourn = new Vector<Double>();
			List<Double> lstQ0 = new Vector<Double>();
			List<ProbabilityDistribution> lstQ0DT = new Vector<ProbabilityDistribution>();
			for (int s = 0; s < iValues; s++) {
				lstMI.add(10 + 90 * random.nextDouble());
				lstSojourn.add(1000 + 9000 * random.nextDouble());
				lstQ0.add(adQ0[s][i]);
				lstQ0DT.add(new TriangularDistribution(0.5 * adQ0[s][i], adQ0[s][i], Math.min(1, 1.5 * adQ0[s][i])));
			}
			oProps.put("ComputationsInMI", (iServices > 0) ? lstMI : lstMI.get(0));
			oProps.put("SojournTime", (iServices > 0) ? lstSojourn : lstSojourn.get(0));
			oProps.put("InitializeProbability", (iServices > 0) ? lstQ0 : lstQ0.get(0));
			oProps.put(Component.INITILIZE_PROB_DT, (iServices > 0) ? lstQ0DT : lstQ0DT.get(0));
			oProps.put("FailureRate", 0.1 + 0.9 * random.nextDouble());
			oProps.put("Cost", 1 + 9 * random.nextDouble());
			// component selection: options that are more reliable take longer
			int iOptions = 2 + random.nextInt(3);
			List<Double> lstRel = new Vector<Double>();
			List<Double> lstTime = new Vector<Double>();
			for (int o = 0; o < iOptions; o++) {
				lstRel.add(0.9 + 0.099 * random.nextDouble());
				lstTime.add(1 + 9 * random.nextDouble());
			}
			Collections.sort(lstRel);
			Collections.sort(lstTime);
			List<ProbabilityDistribution> lstRelDT = new Vector<ProbabilityDistribution>();
			List<ProbabilityDistribution> lstTimeDT = new Vector<ProbabilityDistribution>();
			for (int o = 0; o < iOptions; o++) {
				double dFail = 1 - lstRel.get(o);
				lstRelDT.add(new TriangularDistribution(1 - 1.5 * dFail, lstRel.get(o), 1 - 0.5 * dFail));
				lstTimeDT.add(new TriangularDistribution(0.5 * lstTime.get(o), lstTime.get(o), 1.5 * lstTime.get(o)));
			}
			oProps.put("OptionReliability", lstRel);
			oProps.put("OptionSojournTime", lstTime);
			oProps.put("OptionReliabilityDT", lstRelDT);
			oProps.put("OptionSojournTimeDT", lstTimeDT);
			lstComps.add(new Component("component" + i, i, oProps));
		}

		// interactions: each component but the first is called by a lower one, plus random extra
		// calls upwards; each row's transition probabilities sum to 1, per service
		List<List<PropertyMap>> matInteractions = new Vector<List<PropertyMap>>();
		for (int i = 0; i < iComps; i++) {
			List<PropertyMap> lstRow = new Vector<PropertyMap>();
			for (int j = 0; j < iComps; j++)
				lstRow.add(null);
			matInteractions.add(lstRow);
		}
		boolean[][] abCalls = new boolean[iComps][iComps];
		for (int j = 1; j < iComps; j++) {
			abCalls[random.nextInt(j)][j] = true;
			for (int i = 0; i < j; i++)
				abCalls[i][j] |= random.nextDouble() < 0.2;
		}
		// the most any host pair's bandwidth check can subtract: three times every load, plus
		// one per interaction for the rounding to int
		double dMaxLoad = 0;
		for (int i = 0; i < iComps; i++) {
			double[][] adWeights = new double[iValues][iComps];
			double[] adSums = new double[iValues];
			for (int s = 0; s < iValues; s++)
				for (int j = i + 1; j < iComps; j++)
					if (abCalls[i][j])
						adSums[s] += adWeights[s][j] = 0.1 + random.nextDouble();
			for (int j = i + 1; j < iComps; j++) {
				if (!abCalls[i][j])
					continue;
				PropertyMap oProps = new PropertyMap();
				double dFreq = 0.1 + 0.9 * random.nextDouble();
				List<Double> lstTP = new Vector<Double>();
				List<ProbabilityDistribution> lstTPDT = new Vector<ProbabilityDistribution>();
				List<Double> lstLoad = new Vector<Double>();
				double dMaxCL = 0;
				for (int s = 0; s < iValues; s++) {
					double dTP = adWeights[s][j] / adSums[s];
					lstTP.add(dTP);
					lstTPDT.add(new TriangularDistribution(0.5 * dTP, dTP, Math.min(1, 1.5 * dTP)));
					lstLoad.add(1 + 9 * random.nextDouble());
					dMaxCL = Math.max(dMaxCL, lstLoad.get(s));
				}
				dMaxLoad += 3 * (dMaxCL * dFreq + 1);
				oProps.put("TransitionProbability", (iServices > 0) ? lstTP : lstTP.get(0));
				oProps.put("TransitionProbabilityDT", (iServices > 0) ? lstTPDT : lstTPDT.get(0));
				oProps.put("CommunicationLoadInKB", (iServices > 0) ? lstLoad : lstLoad.get(0));
				oProps.put("Frequency", dFreq);
				oProps.put("EventSize", 1 + 9 * random.nextDouble());
				oProps.put("FailureRate", 0.1 + 0.9 * random.nextDouble());
				oProps.put("TXTime", 100 + 900 * random.nextDouble());
				oProps.put("DeltaTXTime", 10 + 90 * random.nextDouble());
				oProps.put("DeltaRXTime", 10 + 90 * random.nextDouble());
				matInteractions.get(i).set(j, oProps);
			}
		}

		// hosts: memory for the components at home plus spare
		List<Host> lstHosts = new Vector<Host>();
		for (int h = 0; h < iHosts; h++) {
			PropertyMap oProps = new PropertyMap();
			oProps.put("Mem", aiHomeMem[h] + iMaxMem + random.nextInt(iMaxMem));
			List<Integer> lstLoc = new Vector<Integer>();
			for (int i = 0; i < iComps; i++)
				lstLoc.add(aiLoc[h][i]);
			oProps.put("LocalisationList", lstLoc);
			oProps.put("ProcSpeed", 10 + random.nextInt(41));
			double dFailureRate = 0.0005 + 0.0045 * random.nextDouble();
			oProps.put("FailureRate", dFailureRate);
			oProps.put("FailureRateDT", new TriangularDistribution(0.5 * dFailureRate, dFailureRate, 1.5 * dFailureRate));
			oProps.put("RepairRate", 0.1 + 0.9 * random.nextDouble());
			oProps.put("SojournTime", 1000 + 9000 * random.nextDouble());
			double dPower = 1 + 9 * random.nextDouble();
			oProps.put("PowerDissipation", dPower);
			oProps.put("PowerDissipationDT", new TriangularDistribution(0.5 * dPower, dPower, 1.5 * dPower));
			oProps.put("Cost", 10 + 90 * random.nextDouble());
			lstHosts.add(new Host("ECU" + h, h, oProps));
		}

		// bus kinds, each pair of distinct hosts linked both ways by one of them
		List<PropertyMap> lstBuses = new Vector<PropertyMap>();
		for (int b = 0; b < iBuses; b++) {
			PropertyMap oProps = new PropertyMap();
			int iRate = (int) dMaxLoad + 1 + random.nextInt((int) dMaxLoad + 1);
			oProps.put("DataRateInKBPS", iRate);
			oProps.put("Bandwidth", (double) iRate);
			double dFailureRate = 0.1 + 0.9 * random.nextDouble();
			oProps.put("FailureRate", dFailureRate);
			oProps.put("FailureRateDT", new TriangularDistribution(0.5 * dFailureRate, dFailureRate, 1.5 * dFailureRate));
			oProps.put("Delay", 0.001 + 0.009 * random.nextDouble());
			oProps.put("Reliability", 0.9 + 0.099 * random.nextDouble());
			lstBuses.add(oProps);
		}
		List<List<PropertyMap>> matNetwork = new Vector<List<PropertyMap>>();
		for (int h = 0; h < iHosts; h++) {
			List<PropertyMap> lstRow = new Vector<PropertyMap>();
			for (int g = 0; g < iHosts; g++)
				lstRow.add(null);
			matNetwork.add(lstRow);
		}
		for (int h = 0; h < iHosts; h++)
			for (int g = h + 1; g < iHosts; g++) {
				PropertyMap oBus = lstBuses.get(random.nextInt(iBuses));
				matNetwork.get(h).set(g, oBus);
				matNetwork.get(g).set(h, oBus);
			}

		return new EmbeddedSystemProblem(lstHosts, lstComps, matNetwork, matInteractions);
	}
}
