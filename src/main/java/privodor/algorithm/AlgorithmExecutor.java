package privodor.algorithm;

import privodor.conf.Conf;
import privodor.gui.ChartUpdateListener;
import privodor.problem.EmbeddedSystemProblem;
import privodor.reporting.HypervolumeDevelopment;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;
import privodor.util.io.ProblemXMLParser;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs an algorithm based on a configuration class. The main code that does all
 * the work.
 * 
 */
public class AlgorithmExecutor implements Runnable {
	private static Log log = LogFactory.getLog(AlgorithmExecutor.class);
	private Conf conf;

	private Algorithm alg;
	private EmbeddedSystemProblem problem;
	private boolean outsideChangeHasOccurred = false;
	private Collection<Architecture> newPopulation;
	private Collection<Architecture> newSolutions;
	private PropertyMap newParams;

	/**
	 * This is set to null and never reset.
	 */
	protected ChartUpdateListener guiListener;

	public AlgorithmExecutor() {
		this(Conf.instance());
	}

	public AlgorithmExecutor(Conf conf) {
		this.conf = conf;
	}

	/**
	 * Runs the algorithm based on the configured parameters.
	 */
	@Override
	public void run() {
		Class<?> algClass = conf.getAlgorithmClass();
		Class<?> problemClass = conf.getProblemClass();

		// instantiating the algorithm class
		try {
			// The instance is reused across calls to run() when the class is unchanged; initialise
			// clears its population on each repeat.
			if (alg == null || !alg.getClass().equals(algClass)) {
				alg = (Algorithm) algClass.newInstance();
			}
		} catch (Exception e) {
			String msg = "Error instantiating algorithm "
					+ algClass.getCanonicalName();
			if (log.isErrorEnabled()) {
				log.error(msg, e);
			}
			throw new RuntimeException(msg, e);
		}

		//this up here to avoid overhead in repeated loading
		if (!conf.getProblemVaries()) {
			problem = ProblemXMLParser.loadProblem(conf.getProblemFile(),
					problemClass);
		} else if (conf.getPopulationFileName() != null) {
			// the first run's problem, which the population file below is read against
			problem = ProblemXMLParser.loadProblem(new File(conf.getProblemFile().getPath()
					.replaceAll("\\.xml$", "_1.xml")), problemClass);
		}
		// The seed is reset before the repeats and advanced after each one, so repeat k always
		// uses the same k-th seed.
		conf.resetRandomSeed();
		//set up the hypervolume recording depending on the stop condition
		if (conf.getApplicableParameters(algClass).get(
				Algorithm.PARAM_STOP_CONDITION) == StopCondition.AFTER_N_EVALUATIONS) {
			HypervolumeDevelopment.createInstance(conf
					.getApplicableParameters(algClass).getInt(
							Algorithm.PARAM_MAX_EVALUATIONS), conf
					.getRunRepeats(), 500);
		} else {
			HypervolumeDevelopment.createInstance(conf
					.getApplicableParameters(algClass).getInt(
							Algorithm.PARAM_MAX_ITERATIONS), conf
					.getRunRepeats(), 0);
		}
		HypervolumeDevelopment.getInstance()
				.writeToResultFile(conf.toString());

		List<Architecture> initialPopulation = null;
		if (conf.getPopulationFileName() != null) {
			try {
				initialPopulation = DefaultPopulationGenerator
						.ExtractPopulationFromFile(problem, conf
								.getPopulationFileName(), conf
								.getSolutionRepresentation().getName());
				if (log.isInfoEnabled()) {
					log.info("[" + initialPopulation.size()
							+ "] solutions extracted from the file :"
							+ conf.getPopulationFileName());
				}
			} catch (IOException e) {
				String msg = "Error reading the population file "
						+ conf.getPopulationFileName();
				// On a read error initialPopulation stays null and the run goes on without it.
				if (log.isErrorEnabled()) {
					log.error(msg, e);
				}
			}
		}

		for (int repeat = 0; repeat < conf.getRunRepeats(); repeat++) {
			// For example, problem.xml gives problem_1.xml on the first repeat and problem_2.xml
			// on the second.
			if (conf.getProblemVaries()) {
				//each run loads a numbered variant of the problem file
				problem = ProblemXMLParser
						.loadProblem(new File(conf.getProblemFile().getPath()
								.replaceAll("\\.xml$",
										"_" + (repeat + 1) + ".xml")),
								problemClass);
			}

			if (conf.getRunRepeats() > 1 && conf.isRunResultsSeparate()) {
				//tell the logger that there is a new run starting, then it can
				//make a new results file relating to that
				Conf.instance().initResultsLog(repeat + 1);
			}

			alg.initialise(problem, conf.getApplicableParameters(algClass),
					initialPopulation, new DefaultPopulationGenerator());
			// The reset comes after initialise, so anything counted while initialising does not
			// count against MaxEvaluations.
			Stats.instance().reset();

			// The loop is bounded only by evaluations, whatever the stop condition, so
			// oneIteration must raise the Stats counter or this never ends.
			while (alg.hasMoreFunctionEvaluations()) {
				// Outside changes take effect only between iterations, never during one.
				dealWithAnyOutsideChange();

				alg.oneIteration();
			}
			alg.finalise();

			// Setup next run (if more runs of the same conf)
			conf.useNextRandomSeed();
		}

		//add a summary of the hypervolume runs at the end of the logs
		HypervolumeDevelopment.getInstance().logHypervolumes();
	}

	/**
	 * This is effectively a callback method that gets called by an algorithm
	 * using this class during its run() method cycle to see if anything from
	 * outside the algorithm requires the algorithm to change anything
	 * internally (e.g., to change the population - like when the GUI lets the
	 * user create one).
	 */
	protected synchronized void dealWithAnyOutsideChange() {
		// Replacement runs before injection, so injected solutions join the new population; each
		// pending change is applied once and then cleared.
		if (outsideChangeHasOccurred) {
			if (newPopulation != null) {
				alg.updatePopulation(newPopulation);
				newPopulation = null;
			}
			if (newSolutions != null) {
				alg.injectSolutions(newSolutions);
				newSolutions = null;
			}
			if (newParams != null) {
				alg.changeParameters(newParams);
				newParams = null;
			}
			outsideChangeHasOccurred = false;
		}
	}

	/**
	 * Sets up the just passed population to be swapped into the algorithm when
	 * it reaches a suitable point in it's iteration (end).
	 */
	public synchronized void changePopulation(
			Collection<Architecture> newPopulation) {
		// A second call before the next iteration replaces the first, so only the latest
		// population is applied.
		this.newPopulation = newPopulation;

		this.outsideChangeHasOccurred = true;
	}

	public synchronized void injectSolutions(
			Collection<Architecture> newSolutions) {
		this.newSolutions = newSolutions;
		outsideChangeHasOccurred = true;
	}

	public synchronized void changeParameters(PropertyMap params) {
		newParams = params;
		outsideChangeHasOccurred = true;

	}
}
