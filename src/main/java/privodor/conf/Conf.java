package privodor.conf;

import privodor.algorithm.PopulationGenerator;
import privodor.algorithm.learning.utils.Parameter;
import privodor.evaluation.ArchitectureEvaluator;
import privodor.problem.SchedulingStratergy;
import privodor.util.PropertyMap;
import privodor.util.io.ConfXMLParser;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * This class maintains application configurations and parameters used for running algorithms.
 * This is a singleton, in which the only instance is accessed using {@link #instance()}.
 *
 */
public class Conf implements Serializable {

	private HashMap<Class<?>, PropertyMap> parametersByClass;
	private Class<?> algClass;
	private Class<?> problemClass;
	private File problemFile;

	private List<ArchitectureEvaluator> evaluators;
	private List<ArchitectureEvaluator> unmodifiableEvaluators;
	private List<Parameter> lstParametersToControl;

	private Class<?> solRepClass = PopulationGenerator.DEFAULT_SOLUTION_REPRESENTATION;


	private int i_MaxRedundancy=3;
	public static final String DEFAULT_LOG_FILE_NAME_PREFIX = "Log_";
	public static final String DEFAULT_RESULTS_FILE_NAME_PREFIX = "results_";

	public static final String MAIN_LOG = "logfile";
	public static final String RESULTS_LOG = "Results";

	/**
	 * Global random generator, seeded through this class for repeatable runs.
	 * Generate randoms using like:
	 * <br> <code>
	 * Conf.instance().random.nextDouble();
	 * </code>
	 */
	public final Random random = new Random();
	private boolean problemVaries;

	/** The number of times to repeat each run. */
	private int nRepeats = 1;
	private boolean runResultsSeparate;
	/** In repeating runs, the first random seed to use. */
	private long firstRandomSeed = 1;
	/** The current random seed being used, for repeatability.*/
	private long currRandomSeed = firstRandomSeed;
	/**How repeatable runs should get their random seeds. */
	private RandomSeedSource randomSeedSource = RandomSeedSource.CLOCK;
	private String logFileNamePrefix = DEFAULT_LOG_FILE_NAME_PREFIX;
	private String resultsFileNamePrefix = DEFAULT_RESULTS_FILE_NAME_PREFIX;
	private String populationFileName = null;
	//The objectives
	private int nObj=3;
	private SchedulingStratergy schedulingStratergy = SchedulingStratergy.FIXED;
	private static Conf instance;

	/**
	 * Private constructor since singleton
	 */
	private Conf()
	{
		parametersByClass = new HashMap<Class<?>, PropertyMap>();
		evaluators = new Vector<ArchitectureEvaluator>();
		// A live read-only view over evaluators, so later adds and clears show through it;
		// reassigning the evaluators field would leave this view on the old list.
		unmodifiableEvaluators = Collections.unmodifiableList(evaluators);
		// The instance starts seeded with firstRandomSeed even though the default source is CLOCK;
		// the clock is used only once resetRandomSeed or useNextRandomSeed runs.
		setRandomSeed(firstRandomSeed);
		runResultsSeparate = true;

	}

	/**
	 * Use this method to get the singleton {@link Conf} instance for accessing the application
	 * configuraitons and parameters.
	 *
	 * @return Instance to the singleton Conf. Never null.
	 */
	public synchronized static Conf instance() {
		// Creation happens inside the synchronized static method, so concurrent first calls still
		// share one instance.
		if (instance == null) {
			instance = new Conf();
		}
		return (instance);
	}

	/**
	 * Loads all parameters from the XML into the configurations. Assuming this XML has been
	 * generated for the particular problem, file being optimized, algorithm and parameters.
	 *
	 * @param confXMLFile
	 *            Path to configuration XML file.
	 */
	public synchronized void loadFromXML(String confXMLFile) {
		//Clear out everything, to start from a fresh setting of all parameters
		clearAll();

		// clearAll has already reseeded before this parse, using the seed source and initial seed
		// held at that moment, not any read from the XML.
		ConfXMLParser.loadConfig(confXMLFile, this);

	}

	/**
	 * Initializes logging with file names built from the prefixes and the problem file name.
	 * Call this after the problem file has been set in the Conf.
	 *
	 * The main log is written to:
	 *
	 * <pre>
	 *     {logFileNamePrefix}{xmlFileRoot}.log
	 * </pre>
	 *
	 * The results log is also initialized here when there is a single run or results
	 * are not kept separate per run.
	 */
	public void initLogging() {
		//Update the log file
		final FileAppender fileAppender = (FileAppender) Logger.getRootLogger().getAppender(MAIN_LOG);
		// Needs a problem file to be set, else this throws NullPointerException; the root logger
		// must also have a FileAppender named by MAIN_LOG.
		final String fileName = getProblemFileRootName()+".log";
		System.out.println("attempt to set file : " + logFileNamePrefix + fileName + " FA =" + fileAppender);
		// With the default prefix and problem file "sched.xml" the main log becomes
		// "Log_sched.log".
		fileAppender.setFile(logFileNamePrefix + fileName);
		// In log4j, setFile only records the name; activateOptions opens the new file.
		fileAppender.activateOptions();
		// With several repeats and separate results nothing is opened here, so initResultsLog must
		// be called with each run number.
		if (nRepeats == 1 || !runResultsSeparate)
			initResultsLog(0);
	}

	/**
	 * Initializes the results log using the given run number in the filename.
	 * The file is either set to be just "{basename}.log", or "{basename}_{runNum}.log".
	 * @param runNum A run number to put in the file name; 0 or negative mean "don't write".
	 */
	public void initResultsLog(int runNum) {
		//Update the results file
		final FileAppender resultsAppender = (FileAppender) Logger.getLogger(RESULTS_LOG).getAppender(RESULTS_LOG);
		// For prefix "results_" and problem "sched.xml", run 2 gives "results_sched_2.log"; 0 or a
		// negative run number gives "results_sched.log".
		resultsAppender.setFile(resultsFileNamePrefix + getProblemFileRootName() + (runNum>0 ? "_"+runNum : "")+".log");
		resultsAppender.activateOptions();
	}

	/**
	 * Clears loaded algorithm parameters, evaluators, etc. as well as random seeds.
	 */
	public void clearAll() {
		clearParameters();
		clearEvaluators();
		// Only these fields and the seed are reset; repeats, prefixes, seed source, initial seed,
		// solution representation, scheduling strategy and the other settings keep their values.
		algClass = null;
		problemClass = null;
		problemFile = null;
		resetRandomSeed();
	}

	///////////////////////////////////////////////////////////////////////////////////
	///////////////////////// PARAMETER STRATERGY METHODS /////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////

	/**
	 * Clears all parameters currently loaded for classes.
	 */
	public void clearParameters() {
		parametersByClass.clear();
	}

	public void addParameters(final Class<?> algClass, final PropertyMap params)
	{
		// A second call for the same class replaces its earlier map rather than merging into it.
		parametersByClass.put(algClass, params);
	}

	public int getEvaluatorsCount()
	{
		return evaluators.size();
	}

	/**
	 * Gets parameters applicable to the given class. To do this,
	 * it will find all classes in the parameters that are ancestors of the
	 * given class and that parameter's parameter map is added to a new parameter map
	 * which is returned from this method.
	 *
	 * @param algClass The class to which parameters are desired.
	 * @return A list of applicable parameters, possibly empty.
	 */
	public PropertyMap getApplicableParameters(final Class<?> algClass) {
		final PropertyMap paramsUnion = new PropertyMap();
		// isAssignableFrom also matches the class itself and any interface it implements. Maps are
		// merged in HashMap order, which is unspecified, so this loop does not fix which
		// ancestor's value wins for a shared key.
		for (final Class<?> paramClass : parametersByClass.keySet()) {
			if (paramClass.isAssignableFrom(algClass)) {
				paramsUnion.addAll(parametersByClass.get(paramClass));
			}
		}
		return paramsUnion;
	}

	///////////////////////////////////////////////////////////////////////////////////
	/////////////////////////// CLASS STRATERGY METHODS ///////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the algorithm class being used for optimization.
	 */
	public Class<?> getAlgorithmClass() {
		return algClass;
	}

	/**
	 * Sets the algorithm class being used for optimization.
	 */
	public void setAlgorithmClass(Class<?> algClass) {
		this.algClass = algClass;
	}

	/**
	 * Returns the problem class being used for optimization.
	 */
	public Class<?> getProblemClass() {
		return problemClass;
	}


	/**
	 * Sets the problem class being used for optimization.
	 */
	public void setProblemClass(Class<?> problemClass) {
		this.problemClass = problemClass;
	}

	public int getNObj() {
		return nObj;
	}

	/**
	 * Returns the problem file used for loading the problem.
	 */
	public File getProblemFile() {
		return problemFile;
	}

	/**
	 * Sets the problem file used for loading the problem.
	 */
	public void setProblemFile(File problemFile) {
		this.problemFile = problemFile;
	}
	/**
	 * @return The problem file name without directry information or the .xml suffix.
	 */
	public String getProblemFileRootName() {
		// Strips only a trailing lowercase ".xml": "a/sched.xml" gives "sched", while "sched.XML"
		// or "sched.xml.bak" stay as they are. Throws NullPointerException when no problem file is
		// set.
		return this.problemFile.getName().replaceAll("\\.xml$", "");
	}

	///////////////////////////////////////////////////////////////////////////////////
	////////////////////////////// EVALUATOR STRATERGY METHODS ////////////////////////
	///////////////////////////////////////////////////////////////////////////////////

	/**
	 * Clears all known evaluators.
	 */
	public void clearEvaluators() {
		evaluators.clear();
	}

	/**
	 * Adds an evaluator from the given class to the list of objectives.
	 * @param evaluatorClass An evaluator to add.
	 * @param id The ID of the evaluator, or null if ID is not known.
	 * @return The evaluator added to the list of evaluators.
	 */
	public ArchitectureEvaluator addEvaluator(Class<?> evaluatorClass,
			Integer id) {
		ArchitectureEvaluator evaluator = null;
		try {
			if (id == null) {
				// With no id the class needs an accessible no-argument constructor; with an id it
				// needs a public constructor taking Integer, not int.
				evaluator = (ArchitectureEvaluator) evaluatorClass.newInstance();
			} else {
				Constructor<?> constructor = evaluatorClass.getConstructor(Integer.class);
				evaluator = (ArchitectureEvaluator) constructor.newInstance(id);
			}
			evaluator.setParameters(getApplicableParameters(evaluatorClass));
			// Added only after construction succeeds; any failure is wrapped in a RuntimeException
			// and the list is left unchanged.
			evaluators.add(evaluator);
			return evaluator;
		} catch (Exception e) {
			throw (new RuntimeException("Unabled to instantiate active attribute evaluator "
					+ evaluatorClass.getCanonicalName(), e));
		}
	}

	/**
	 * Returns an unmodifiable list of the evaluators currently in play.
	 */
	public List<ArchitectureEvaluator> getEvaluators() {
		// The same view is returned each time and tracks later changes to the evaluator list.
		return unmodifiableEvaluators;
	}


	public int getNEvaluators() {
		return evaluators.size();
	}

	///////////////////////////////////////////////////////////////////////////////////
	//////////////////////// SOLUTION REPRESENTATION STRATERGY METHODS ////////////////
	///////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the class of the concrete solution representation in use.
	 * @return The solution representation class.
	 */
	public Class<?> getSolutionRepresentation() {
		return solRepClass;
	}

	/**
	 * Sets the solution representation to the given solution class. Caution: use with this
	 * feature with care since it enables casting solution objects without warning.
	 */
	public void setSolutionRepresentation(Class<?> solRepClass) {
		this.solRepClass = solRepClass;
	}

	///////////////////////////////////////////////////////////////////////////////////
	//////////////////// RANDOM SEED STRATERGY METHODS/////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////

	/**
	 * Resets the current random seed to use the system clock.
	 */
	public void setRandomSeedUsingCurrentTime() {
		// Clock seeds have millisecond resolution, so two calls within the same millisecond give
		// the same seed.
		setRandomSeed(System.currentTimeMillis());
	}

	/**
	 * Sets the current random seed used by the system. This also sets a local variable
	 * that tracks the current random seed, for repeatable runs.
	 */
	public void setRandomSeed(long seed) {
		// currRandomSeed is what useNextRandomSeed counts up from.
		currRandomSeed = seed;
		random.setSeed(seed);
	}

	/**
	 * WHen running multiple times, returns the number of times to repeat a run.
	 * The default is 1.
	 */
	public int getRunRepeats() {
		return nRepeats;
	}

	/**
	 * Sets the number of times to repeat algorithm runs.
	 */
	public void setRunRepeats(int nRepeats) {
		this.nRepeats = nRepeats;
	}

	/**
	 * @return
	 * true iff each run of the algorithm should write its results to a
	 * different file labeled with run number; otherwise the results are
	 * appended to the file.
	 */
	public boolean isRunResultsSeparate() {
		return runResultsSeparate;
	}

	/**
	 * Sets whether runs go to separate files or are appended to the same file.
	 * @return The value specified, returned for convenience.
	 */
	public boolean setRunResultsSeparate(boolean separate) {
		this.runResultsSeparate = separate;
		return separate;
	}

	/**
	 * Gets the method by which the random seed is varied amongst runs, for repeatability.
	 */
	public RandomSeedSource getRandomSeedSource() {
		return randomSeedSource;
	}
	/**
	 * Sets the method by which the random seed is adjusted amongst multiple runs.
	 */
	public void setRandomSeedSource(RandomSeedSource randomSeedSource) {
		this.randomSeedSource = randomSeedSource;
	}
	/**
	 * @return The initial random seed used for the first run when seeds are taken
	 * sequentially.
	 */
	public long getInitialRandomSeed() {
		return firstRandomSeed;
	}

	/**
	 * Sets the initial random seed to use based on the {@link #randomSeedSource}.
	 * @param firstRandomSeed The initial random seed to set.
	 */
	public void setInitialRandomSeed(long firstRandomSeed) {
		// Stores the value only; the generator is not reseeded until resetRandomSeed runs with the
		// SEQUENTIAL source.
		this.firstRandomSeed = firstRandomSeed;
	}

	public void setParametersToControl(List<Parameter> params) {
		this.lstParametersToControl=params;

	}

	public List<Parameter> getParametersToControl()	{
		return this.lstParametersToControl ;
	}

	public void setSchedulingStratergy(SchedulingStratergy strat){
		this.schedulingStratergy=strat;
	}
	/**
	 * @return the maximum redundancy level
	 */
	public int getMaxRedundancyLevel() {
		return i_MaxRedundancy;
	}

	/**
	 * Gets the scheduling stratergy as the enum of the same name.
	 *
	 * @return The scheduling stratergy enum.
	 */
	public SchedulingStratergy getSchedulingStratergy()	{
		return this.schedulingStratergy;
	}

	/**
	 * Resets the random seed to the first one according to the random seed source.
	 */
	public void resetRandomSeed() {
		// Any source other than SEQUENTIAL falls back to the clock.
		if (randomSeedSource == RandomSeedSource.SEQUENTIAL)
			this.setRandomSeed(firstRandomSeed);
		else
			this.setRandomSeedUsingCurrentTime();
	}

	/**
	 * Sets the random seed to the next one number based on the random seed source option.
	 */
	public void useNextRandomSeed() {
		if (randomSeedSource == RandomSeedSource.SEQUENTIAL)
			setRandomSeed(this.currRandomSeed + 1);
		else
			this.setRandomSeedUsingCurrentTime();
	}


	/**
	 * Returns the prefix put before the problem file name to form the log file name.
	 */
	public String getLogFileNamePrefix() {
		return logFileNamePrefix;
	}

	public void setLogFileNamePrefix(String logFileNamePrefix) {
		this.logFileNamePrefix = logFileNamePrefix;
	}

	/**
	 * Returns the prefix put before the problem file name to form the results file name.
	 */
	public String getResultsFileNamePrefix()  {
		return resultsFileNamePrefix;
	}

	public void setResultsFileNamePrefix(String resultsFileNamePrefix) {
		this.resultsFileNamePrefix = resultsFileNamePrefix;
	}

	/**
	 * Sets the filename to use for loading or storing population files.
	 * @param popFileName The population file name, or if null, assume generated internally.
	 */
	public void setPopulationFileName(String popFileName) {
		this.populationFileName  = popFileName;
	}

	/**
	 * Gets the name of the file to use for storing population files, or null
	 * if generated internally.
	 * @return The path to the file name, or null if one is not set through {@link #setPopulationFileName(String)}.
	 */
	public String getPopulationFileName() {
		return this.populationFileName;
	}

	/**
	 * Generates overall details of the run, useful for logging.
	 * There is a trailing return.
	 * @return A summary of the experiment setup and relevant details loaded into the config.
	 */
	@Override
	public String toString() {
		StringWriter result = new StringWriter();
		PrintWriter out = new PrintWriter(result);
		out.println("----------- Experiment Configurations ---------");
		out.println("Run details:");
		// Throws NullPointerException if no algorithm class is set, for example right after
		// clearAll; the problem class line below has the same requirement.
		out.println("Algorithm: " + algClass.getCanonicalName());
		out.print("Repeats: " + nRepeats + " with random seeds taken ");
		if (randomSeedSource== RandomSeedSource.SEQUENTIAL) {
			// For first seed 5 and 3 repeats this prints "5 through 7".
			out.println("sequentially from " + firstRandomSeed + " through " + (firstRandomSeed + nRepeats - 1));
		} else {
			out.println("from the system time");
		}
		out.println("Various algorithm parameters:");
		for (Map.Entry<Class<?>,PropertyMap> algParams : parametersByClass.entrySet()) {
			out.println("For " + algParams.getKey().getCanonicalName());
			// Flags the maps that getApplicableParameters(algClass) would merge.
			if (algParams.getKey().isAssignableFrom(algClass)) {
				out.println(" (used by main algorithm)");
			}
			out.println(algParams.getValue().toFormattedString("  "));
		}
		out.println("Problem: " + problemClass.getCanonicalName() + " defined in " + problemFile);
		out.println("Objectives:");
		for (ArchitectureEvaluator evaluator : evaluators) {
			out.println(evaluator);
		}
		out.println("----------- END Configurations --------- ");
		return result.toString();
	}
	public void setProblemVaries(boolean problemVaries) {
		this.problemVaries = problemVaries;
	}

	public boolean getProblemVaries() {
		return problemVaries;
	}


}
