package privodor.algorithm;

import privodor.algorithm.performance.HypervolumeCalculator;
import privodor.conf.Conf;
import privodor.evaluation.Attribute;
import privodor.problem.EmbeddedSystemProblem;
import privodor.reporting.HypervolumeDevelopment;
import privodor.solution.Architecture;
import privodor.solution.ConstraintHandling;
import privodor.solution.comparator.SolutionComparator;
import privodor.util.PropertyMap;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An abstract class defining methods of all the optimisation algorithms
 * 
 */
public abstract class Algorithm {
	private static final Log log = LogFactory.getLog(Algorithm.class);

	public static final String PARAM_STOP_CONDITION = "StopCondition";
	public static final String PARAM_MAX_ITERATIONS = "MaxIterations";
	public static final String PARAM_MAX_EVALUATIONS = "MaxEvaluations";
	public static final String PARAM_INIT_POP_CONSTRAINT_HANDLING = "InitPopConstraintHandling";
	public static final String PARAM_CONSTRAINT_HANDLING = "ConstraintHandling";

	protected int i_ECUs;
	protected int i_Comps;

	/**
	 * This is static, so every Algorithm instance shares the last problem passed to initialise,
	 * and the static solIsDominated reads it for penalty dominance.
	 */
	protected static EmbeddedSystemProblem problem;
	protected PropertyMap params = new PropertyMap();
	protected PopulationGenerator popGenerator;

	protected int maxEvaluations;

	public int currIteration;
	protected List<Architecture> population;

	/**
	 * Non-dominated solutions constitute an approximation set. They must be
	 * mutually non-dominated.
	 */
	protected List<Architecture> nondominatedSolutions;

	protected Watch m_Watch;

	protected SolutionComparator comp;

	protected List<Attribute> lst_MaxAttribValues;

	protected ConstraintHandling constraintHandling;
	/**
	 * This is static and replaced by every constructor, so the static computeBalancedHypervolume
	 * works only after some Algorithm has been constructed.
	 */
	private static HypervolumeCalculator hvCalculator;

	/**
	 * An array of all zeroes kept around to cheaply zero frontSizes.
	 */
	protected int[] allZeroes;

	/**
	 * Kept as a field so it can be reused instead of continually allocating an
	 * array.
	 */
	protected int[] frontSizes;

	protected Algorithm() {
		params.put(PARAM_STOP_CONDITION, StopCondition.AFTER_N_ITERATIONS);
		params.put(PARAM_MAX_EVALUATIONS, 100);
		// There is no default for ConstraintHandling or MaxIterations, so the params passed to
		// initialise must supply ConstraintHandling before solIsDominated switches on it.
		params.put(PARAM_INIT_POP_CONSTRAINT_HANDLING, ConstraintHandling.IGNORE);

		population = new LinkedList<Architecture>();
		nondominatedSolutions = new LinkedList<Architecture>();
		lst_MaxAttribValues = new Vector<Attribute>();
		m_Watch = new Watch();
		comp = new SolutionComparator();
		hvCalculator = new HypervolumeCalculator();
	}

	/** Overriders should call super.initialise() */
	public void initialise(EmbeddedSystemProblem oproblem,
			PropertyMap newparams, Collection<Architecture> partialInitPop,
			PopulationGenerator opopGenerator) {
		// New params overwrite the constructor defaults, so they must be merged before any value
		// is read below.
		params.addAll(newparams);
		problem = oproblem;
		popGenerator = opopGenerator;

		i_Comps = problem.getComponentCount();
		i_ECUs = problem.getECUCount();

		// delete the previous data
		population.clear();
		nondominatedSolutions.clear();
		lst_MaxAttribValues.clear();

		// retrieve parameters
		maxEvaluations = params.getInt(PARAM_MAX_EVALUATIONS);
		constraintHandling = (ConstraintHandling) params.get(PARAM_CONSTRAINT_HANDLING);
		// set the iteration(generation) counter to zero
		currIteration = 0;

		m_Watch.start();
	}

	public void setCurrIteration(final int x) {
		currIteration = x;
	}

	public EmbeddedSystemProblem getProblem() {
		return problem;
	}

	/**
	 * Changes the population being worked on and sets up everything to continue
	 * from there.
	 */
	public synchronized void updatePopulation(Collection<Architecture> newPopulation) {
		population.clear();
		population.addAll(newPopulation);
		// Every solution is re-evaluated here, unlike injectSolutions, which adds them
		// unevaluated.
		this.processNewPopulation();

	}

	/**
	 * Add given solutions to the Population being worked on.
	 */
	public synchronized void injectSolutions(Collection<Architecture> newPopulation) {
		//I wonder if you need to process the solutions so they can be used
		//along side the others (I guess calling processNewPopulation()
		//but that takes a lot of time).
		for (Architecture sol : newPopulation) {
			if (!population.contains(sol)) { // one already in the population is not added twice
				population.add(sol);
			}
		}
	}

	/**
	 * This changes certain parameters which can influence a running algorithm,
	 * as opposed to those which can only be set up-front before initialising.
	 */
	public synchronized void changeParameters(PropertyMap pms) {
		//for now, we only allow two parameters (out of a stack of them) to be
		//changed and so resort to the old way of doing things (below).
		//Could make this more like the updatePopulation approach above though.
		maxEvaluations = pms.getInt(PARAM_MAX_EVALUATIONS);
		// Values are read straight from pms without being stored in params, so pms must hold both
		// keys.
		constraintHandling = (ConstraintHandling) pms.get(PARAM_CONSTRAINT_HANDLING);
	}

	protected void incrementIteration() {
		currIteration++;
	}

	public boolean hasMoreFunctionEvaluations() {
		Stats stats = Stats.instance();
		// The counter lives in the global Stats singleton, which AlgorithmExecutor resets after
		// initialise; the run loop ends only if iterations raise it.
		return stats.getEvaluationCounter() < maxEvaluations;
	}

	/**
	 * Evaluates the attributes of each solution in the population and marks
	 * it as feasible or otherwise, setting its constraint violation.
	 */
	protected synchronized void processNewPopulation() {
		for (Architecture arch : population) {
			problem.evaluateAttributes(arch);
			arch.setFeasible(problem.validate(arch));
			arch.setConstraintViolation(problem);
		}
	}

	public abstract void oneIteration();

	public void finalise() {
		m_Watch.stop();
		printCurrentNondominatedSolutions("Final");
		// The final hypervolume uses normalised attribute values and is recorded once per run.
		double hv = computeBalancedHypervolume(nondominatedSolutions);
		HypervolumeDevelopment.getInstance().addHypervolumeForRun(hv);
	}

	public List<Architecture> getPopulation() {
		return population;
	}

	/**
	 * Returns the set of non-dominated solutions found from the beginning of
	 * time.
	 */
	public List<Architecture> getNondominatedSet() {
		return nondominatedSolutions;
	}

	public static List<Architecture> extractNondominatedSet(List<Architecture> lstIn) {
		List<Architecture> lstOut = new LinkedList<Architecture>();

		for (int i = 0; i < lstIn.size(); i++) {
			Architecture oArch = lstIn.get(i);
			lstOut.add(oArch);
		}

		for (int i = 0; i < lstOut.size(); i++) {
			for (int j = 0; j < lstOut.size(); j++) {
				if (i != j) {
					if (IsDominated(lstOut.get(j), lstOut.get(i))) {

						lstOut.remove(j);
						// Removing j shifts later elements left, so if j was before i, i moves
						// back one to keep pointing at the same solution. Of two solutions with
						// equal values, the one at j is dropped and the other survives.
						i = i > j ? i - 1 : i;
						j--;
						continue;
					}
				}
			}
		}
		return lstOut;
	}

	/**
	 * When iIndex is at or past the end, the attribute is appended at position size(), not at
	 * iIndex, so indices must first be seen in the order 0, 1, 2 and so on.
	 */
	protected boolean updateMaxAttributeValues(Attribute oAtt, int iIndex) {
		if (lst_MaxAttribValues.size() > iIndex) {
			Attribute oMax = lst_MaxAttribValues.get(iIndex);
			if (oMax.getOptimizerValue() < oAtt.getOptimizerValue()) {
				lst_MaxAttribValues.set(iIndex, oAtt);
				return true;
			}
			return false;
		} else {
			lst_MaxAttribValues.add(oAtt);
			return true;
		}
	}

	protected double calculateFitness(Architecture sol) {
		if (lst_MaxAttribValues.isEmpty()) {
			return 0;
		}

		int attribIndex = 0;

		double dFitness = 0;

		// calculate the fitness function
		for (Attribute attribute : sol.getAttributeList()) {
			// This needs one stored maximum per attribute, held in the same order as the attribute
			// list.
			dFitness += attribute.getOptimizerValue() / lst_MaxAttribValues.get(attribIndex).getOptimizerValue();
			attribIndex++;
		}
		// This is the mean of the per-attribute ratios: optimizer values 2 and 3 against maxima 4
		// and 6 give (0.5 + 0.5) / 2 = 0.5.
		sol.d_Fitness = dFitness / sol.getAttributeList().size();

		return sol.d_Fitness;
	}

	/**
	 * Returns true if the solution is dominated by a member of the
	 * nondominatedSolutions list; otherwise it is added to that list (unless
	 * already present) and false is returned.
	 */
	protected boolean checkDominance(Architecture oDep) {
		// to see if the current solution is dominated by any solution in the
		// nondominatedSolutions
		// list
		for (int j = 0; j < nondominatedSolutions.size(); j++) {
			// Equal vectors count as dominated, so a solution with the same values as an archived
			// one is rejected here and never reaches isContaining.
			if (IsDominated(oDep, nondominatedSolutions.get(j)))
				return true;
			else if (IsDominated(nondominatedSolutions.get(j), oDep)) {
				//remove this element as the new one dominates it
				nondominatedSolutions.remove(j);
				// Step back so the element shifted into slot j is checked next.
				j--;
			}
		}
		if (!isContaining(oDep)) {
			nondominatedSolutions.add(oDep);
		}
		//add the new one if the old was not dominated 
		return false;
	}

	/**
	 * Returns true if a solution with the same serialized string is already in
	 * the nondominatedSolutions list.
	 */
	protected boolean isContaining(Architecture oArc) {
		for (int j = 0; j < nondominatedSolutions.size(); j++) {
			if (nondominatedSolutions.get(j).getSerializedString().equals(
					oArc.getSerializedString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if no optimizer value of d1 exceeds the corresponding
	 * optimizer value of d2; otherwise false.
	 */
	protected static boolean IsDominated(Architecture oD1, Architecture oD2) {

		List<Attribute> oAttSetDep1 = oD1.getAttributeList();
		List<Attribute> oAttSetDep2 = oD2.getAttributeList();

		for (int i = 0; i < oAttSetDep1.size(); i++) {
			Attribute oAttDep1 = oAttSetDep1.get(i);
			Attribute oAttDep2 = oAttSetDep2.get(i);

			// compare the two attributes
			if (oAttDep1.getOptimizerValue() > oAttDep2.getOptimizerValue()) {
				return false;
			}
		}
		return true;
	}

	protected void printCurrentNondominatedSolutions(String sText) {
		printSolutions("Non-dom " + sText, nondominatedSolutions);
	}

	protected void printSolutions(String sText, List<Architecture> lst_sol) {
		log.debug(sText);
		// the label tells the sets apart in the result file, e.g. a run's initial and final sets
		HypervolumeDevelopment.getInstance().writeToResultFile(sText);

		for (int i = 0; i < lst_sol.size(); i++) {
			Architecture oArch = lst_sol.get(i);

			log.debug("Sol" + i + "," + oArch.toString());
			// Each solution also goes to the result file, even when debug logging is off.
			HypervolumeDevelopment.getInstance().writeToResultFile(oArch.toString());

		}
		log.debug("Hypervolume:" + HypervolumeDevelopment.getInstance().getHypervolume(lst_sol));
	}

	/**
	 * Checks each solution in the given list in turn against the nondominated
	 * set, updating that set.
	 */
	protected void UpdateSolutions(List<Architecture> lstPop) {

		for (int i = 0; i < lstPop.size(); i++) {
			checkDominance(lstPop.get(i));
		}
	}

	/**
	 * Returns the spread(a<sub>f</sub> and a<sub>l</sub>) and homogeneity(
	 * &delta;) values. Works out d<sub>i</sub> values. assumes that max
	 * attribute value is there<br>
	 */
	protected double GetDistributionAndSpread() {
		// The sort is in place, so the order of nondominatedSolutions changes for every later
		// reader.
		Collections.sort(nondominatedSolutions, comp);
		final int iAttNum = 2;
		double[] afAtts1 = new double[iAttNum];
		double[] afAtts2 = new double[iAttNum];
		double delta = 0;
		double average = 0;
		double sum = 0;
		double mean = 0;
		// Only the first two attributes are used. With three solutions the average below is 0/0,
		// and with fewer than two an exception is thrown.
		double[] di = new double[nondominatedSolutions.size() - 1];
		for (int i = 0; i < nondominatedSolutions.size() - 1; i++) {
			Architecture oDep1 = nondominatedSolutions.get(i);
			Architecture oDep2 = nondominatedSolutions.get(i + 1);

			List<Attribute> lstAttributes1 = oDep1.getAttributeList();
			List<Attribute> lstAttributes2 = oDep2.getAttributeList();

			for (int j = 0; j < iAttNum; j++) {
				Attribute oAtt1 = lstAttributes1.get(j);
				Attribute oAtt2 = lstAttributes2.get(j);

				if (oAtt1.isMinimizing()) {
					// Minimizing attributes are flipped against the stored maximum so that larger
					// is better for both: a maximum of 10 and a value of 3 give 7.
					afAtts1[j] = (lst_MaxAttribValues.get(j).getValue() - oAtt1.getValue());
				} else {
					afAtts1[j] = oAtt1.getValue();
				}

				if (oAtt2.isMinimizing()) {
					afAtts2[j] = (lst_MaxAttribValues.get(j).getValue() - oAtt2.getValue());
				} else {
					afAtts2[j] = oAtt2.getValue();
				}

			}

			double x = afAtts1[0] - afAtts2[0];
			double y = afAtts1[1] - afAtts2[1];
			//get the euclidean distance between the two
			di[i] = Math.sqrt(x * x + y * y);

			// The first and last gaps are kept out of the average; they enter the formula below
			// separately.
			if (i != 0 && i != nondominatedSolutions.size() - 2)
				sum += di[i];
		}

		// average over the inner distances (first and last excluded)
		average = sum / (nondominatedSolutions.size() - 3);

		// With five solutions there are four gaps, di[0] to di[3]; di[1] and di[2] are the inner
		// ones averaged above and compared here.
		for (int i = 1; i < nondominatedSolutions.size() - 2; i++) {
			mean += Math.abs(di[i] - average);
		}

		// delta = (d_first + d_last + sum of |d_i - average|) / (d_first + d_last + (N - 1) *
		// average), where N is the front size; evenly spaced inner gaps make that sum zero.
		delta = (di[0] + di[nondominatedSolutions.size() - 2] + mean)
				/ (di[0] + di[nondominatedSolutions.size() - 2] + (nondominatedSolutions.size() - 1) * average);

		return delta;
	}

	/**
	 * 
	 * @param solutions
	 * @return the hypervolume for the non-dominated given set of
	 *         <code>Architecture</code>'s
	 * @see {@link #computeBalancedHypervolume(List)}
	 */
	public double computeHypervolume(List<Architecture> solutions) {
		int iSolutions = solutions.size();
		int iAttributes = Conf.instance().getEvaluatorsCount();
		// With one attribute the first solution's raw value is returned, so the list must not be
		// empty.
		if (iAttributes == 1) {
			// if we only have one attribute then the population should contain
			// exactly one solution and we return its value.
			return solutions.get(0).getAttributeValue(0);
		}

		double[][] adFront = new double[iSolutions][iAttributes];

		for (int i = 0; i < solutions.size(); i++) {
			Architecture arch = solutions.get(i);
			for (int j = 0; j < iAttributes; j++) {
				// Raw attribute values are used here, unlike the normalised ones in
				// computeBalancedHypervolume.
				adFront[i][j] = arch.getAttributeValue(j);
			}
		}

		return hvCalculator.calculateHypervolume(adFront, iSolutions,
				iAttributes);
	}

	/**
	 * 
	 * @param solutions
	 *            is non-dominated set
	 * @return the equal weighted attributes hypervolume for the given set of
	 *         <code>Architecture</code>'s
	 */
	public static double computeBalancedHypervolume(List<Architecture> solutions) {
		int iSolutions = solutions.size();
		int iAttributes = Conf.instance().getEvaluatorsCount();
		if (iAttributes == 1) {
			// if we only have one attribute then the population should contain
			// exactly one solution and we return its value.
			return solutions.get(0).getAttributeValue(0);
		}

		double[][] adFront = new double[iSolutions][iAttributes];

		for (int i = 0; i < solutions.size(); i++) {
			Architecture arch = solutions.get(i);
			List<Attribute> attributes = arch.getAttributeList();
			try {
				for (int j = 0; j < iAttributes; j++) {
					// If conversion throws, the row keeps 0.0 from allocation for every attribute
					// not yet converted, and iSolutions still counts it.
					adFront[i][j] = attributes.get(j).convertToNormalisedForHV();
				}
			} catch(Exception ex) {
				log.info("Solution excluded from HV ", ex);
			}
		}

		return hvCalculator.calculateHypervolume(adFront, iSolutions,
				iAttributes);
	}
	public double computeMinWeightedFitness(List<Architecture> solutions) {
		int iAttributes = Conf.instance().getEvaluatorsCount();
		if (iAttributes == 1) {
			// if we only have one attribute then the population should contain
			// exactly one solution and we return its value.
			return solutions.get(0).getAttributeValue(0);
		}

		// This is the starting bound, and a solution whose attribute sum is not below it never
		// lowers min. Sums of 6 and 4 over two attributes give 4 / 2 = 2.0.
		double min = 1.001E07;
		for (int i = 0; i < solutions.size(); i++) {
			double attrSum = 0;
			Architecture arch = solutions.get(i);
			List<Attribute> attributes = arch.getAttributeList();
			for (int j = 0; j < iAttributes; j++) {
				// Raw values are used, not optimizer values.
				attrSum += attributes.get(j).getValue();
			}
			if (attrSum < min) {
				min = attrSum;
			}
		}
		min = min/ iAttributes;
		return min;
	}

	/**
	 * This method extracts the non-dominated front from the passed population.
	 * Any individual contained in <code>otherFronts</code> (if non-null) is
	 * ignored during the extraction process. That is, it is not added to
	 * <code>lstNondominated</code> and does not contribute to determining
	 * whether some other individual is nondominated.
	 * 
	 * @param lstSourcePop
	 *            the population to extract the front from
	 * @param lstNondominated
	 *            where the extracted front is to be saved
	 * @param otherFronts
	 *            individuals in this set are ignored/skipped
	 * @param constraintHandling
	 *            how constraints are taken into account when comparing
	 * @param feasibilityRatio
	 *            used for penalty based dominance
	 */
	public static void extractNondominatedFront(List<Architecture> lstSourcePop,
			LinkedList<Architecture> lstNondominated,
			Set<Architecture> otherFronts, ConstraintHandling constraintHandling, double feasibilityRatio) {
		// The caller's list is cleared first, so anything already in lstNondominated is lost.
		lstNondominated.clear();
		if (lstSourcePop.isEmpty()) {
			return;
		}
		// start by adding the first non-ignored solution
		int first = 0;
		Architecture firstInclusion;
		// At least one source solution must be outside otherFronts, or get(first) runs past the
		// end of the list.
		do {
			firstInclusion = lstSourcePop.get(first);
			first++;
			//if otherFronts == null then the first element will be
			//taken (by the do loop above) and so we'll be okay. No
			//index problems there.
		} while (otherFronts != null && otherFronts.contains(firstInclusion));
		lstNondominated.add(firstInclusion);

		final int POP_SIZE = lstSourcePop.size();
		for (int i = first; i < POP_SIZE; i++) {
			Architecture sol = lstSourcePop.get(i);
			assert !lstNondominated.contains(sol);
			if (otherFronts != null && otherFronts.contains(sol)) {
				//this one has been ignored
				continue;
			}
			// sol is appended last so that removeLast below removes exactly it, and the inner
			// bound size() - 1 never compares sol with itself.
			lstNondominated.add(sol);

			//we now have the current solution (sol) being tested and a list of 
			//non-dominated ones being compared to it (minus sol in there as well)
			boolean isNondominated = true;
			//note that lstNondominated will decrease and increase during this for loop
			for (int j = 0; isNondominated && j < lstNondominated.size() - 1; /*the increment depends, see below*/) {
				final Architecture otherSol = lstNondominated.get(j);
				// Removing slot j shifts the next member into j, so j stays where it is.
				if (solIsDominated(otherSol, sol,  constraintHandling, feasibilityRatio)) {
					//remove the other solution from the front and continue...
					lstNondominated.remove(j);
					//note, no j++ as there's a new element in the j position
				} else if (solIsDominated(sol, otherSol, constraintHandling, feasibilityRatio)) {
					//removed the one we've been testing. This ends the comparisons
					//because all further removals will only remove more stuff as
					//this one doesn't get re-added
					isNondominated = false;
					lstNondominated.removeLast();
				} else {
					//neither is dominated by the other. Increment j and see next one...
					j++;
				}
			}
		}
	}

	/**
	 * Plain dominance is the fallback for any other constant; a null constraintHandling makes the
	 * switch throw NullPointerException.
	 */
	private static boolean solIsDominated(final Architecture sol1, final Architecture sol2,
			ConstraintHandling constraintHandling, double feasibilityRatio) {
		switch (constraintHandling) {
		case IGNORE:
			return sol1.isDominated(sol2);
		case PENALTY:
			return sol1.isPenaltyDominated(problem, sol2, feasibilityRatio);
		case CONSTRAIN_DOMINANCE:
			return sol1.isConstrainDominated(sol2);
		default:
			return sol1.isDominated(sol2);
		}
	}

	public String nonDominatedToString() {
		String sRet = "";
		for (int i = 0; i < nondominatedSolutions.size(); i++) {
			Architecture oDep = nondominatedSolutions.get(i);
			sRet += oDep.toString() + System.getProperty("line.separator");
		}
		sRet += System.getProperty("line.separator");
		return sRet;
	}

	/**
	 * Returns the number of evaluations made so far. This number is only valid after
	 * initialise() has been called.
	 * 
	 * @see privodor.algorithm.Stats#getEvaluationCounter()
	 */
	public int getNumberEvaluations() {
		return (int)Stats.instance().getEvaluationCounter();
	}

	/**
	 * Both arrays are reallocated, all zero, when too short; otherwise only the first howLong
	 * entries of frontSizes are zeroed. Calls with 10 and then 6 leave entries 6 to 9 as they
	 * were. allZeroes must never be written to.
	 */
	protected void initialiseZeroArray(final int howLong) {
		if (allZeroes == null || allZeroes.length < howLong) {
			allZeroes = new int[howLong];
			frontSizes = new int[howLong];
		} else {
			//create a slice of them
			System.arraycopy(allZeroes, 0, frontSizes, 0, howLong);
		}	
	}
}
