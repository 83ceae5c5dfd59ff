/*
 * Builds populations of Architecture solutions for an EmbeddedSystemProblem through reflection,
 * and saves or loads populations as text. The public generatePopulation overloads fill in
 * defaults, namely IGNORE constraint handling and the representation class from Conf. All of them
 * end in the five-argument form, which caches the chosen class's constructors in instance fields,
 * revalidates what the target list already holds, and calls createSolution until the list reaches
 * the wanted size. createSolution, also used by resizePopulation, reads those cached constructors,
 * so a five-argument generatePopulation call must set them first. The two static methods write and
 * read a text format: a class-name header line followed by one bracketed serialized solution per
 * record.
 */
package privodor.algorithm;

import privodor.conf.Conf;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.solution.ConstraintHandling;
import privodor.solution.OutOfOptionsException;
import privodor.solution.Repairable;
import privodor.solution.comparator.SolutionComparator;
import privodor.util.StackTraceToString;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultPopulationGenerator implements PopulationGenerator {

    private static final Log log = LogFactory.getLog(DefaultPopulationGenerator.class);

    /**
     * Representation class the cached constructors below were looked up for; passing a different
     * class to generatePopulation triggers a fresh lookup.
     */
    protected Class<? extends Architecture> lastUsedArchRep;
    /**
     * Cached public constructors of lastUsedArchRep taking (EmbeddedSystemProblem) and (int, int);
     * either may be null when the class lacks it, and createSolution prefers the problem one.
     */
    protected Constructor<? extends Architecture> archIntIntCons,
                                                  archProblemCons;

    /**
     * Shortest form: constraint violations are ignored, so infeasible solutions are kept with
     * their feasible flag set false.
     */
    public List<Architecture> generatePopulation(int size,
                                                 EmbeddedSystemProblem problem){
        return generatePopulation(size, problem, ConstraintHandling.IGNORE);
    }

    public List<Architecture> generatePopulation(int size,
                                                 EmbeddedSystemProblem problem,
                                                 ConstraintHandling constraintH) {

        // The representation class comes from the global Conf settings.
        return generatePopulation(size, problem, constraintH,
                                     Conf.instance().getSolutionRepresentation());
    }

    public List<Architecture> generatePopulation(int size,
                                                 EmbeddedSystemProblem problem,
                                                 ConstraintHandling constraintH,
                                                 Class<?> archRep) {

        // Starts from an empty Vector with capacity for size elements, so every member is newly
        // created.
        return generatePopulation(new Vector<Architecture>(size), size,
                                                problem, constraintH, archRep);
    }

    public List<Architecture> generatePopulation(List<Architecture> target,
                                                 int toSize,
                                                 EmbeddedSystemProblem problem,
                                                 ConstraintHandling constraintH) {
        return generatePopulation(target, toSize, problem, constraintH,
                        Conf.instance().getSolutionRepresentation());
    }

    /**
     * Looks up a public constructor with the given parameter types and returns null when there is
     * none; a SecurityException is rethrown unchecked. It also records archRep as lastUsedArchRep.
     */
    private Constructor<? extends Architecture> findArchConstructor(
                Class<?> archRep, Class<?> ...sig) {
        try {
            lastUsedArchRep = (Class<? extends Architecture>)archRep;
            return (Constructor<? extends Architecture>)archRep.getConstructor(sig);
        } catch (SecurityException se){
             throw new RuntimeException(se);
        } catch(NoSuchMethodException nsme) { }
        return null;
    }

    public List<Architecture> generatePopulation(List<Architecture> target,
                                                 int toSize,
                                                 EmbeddedSystemProblem problem,
                                                 ConstraintHandling constraintH,
                                                 Class<?> archRep) {
        //first, get the relevant constructors (done here to improve perf.)
        if (archIntIntCons == null && archProblemCons == null
              || !lastUsedArchRep.equals(archRep)) {
            // Because && binds tighter than ||, lookup happens when no constructor is cached yet
            // or when the requested class differs from the cached one; otherwise the reflection
            // cost is skipped. The class must have at least one of the two constructors.
            lastUsedArchRep = (Class<? extends Architecture>)archRep;
            archProblemCons = findArchConstructor(archRep, EmbeddedSystemProblem.class);
            archIntIntCons = findArchConstructor(archRep, int.class, int.class);
            if (archIntIntCons == null && archProblemCons == null) {
                throw new IllegalArgumentException("Preffered representation"
                    + " (" + archRep.getCanonicalName() + ") does not have"
                    + " a constructor with the signature (int, int)");
            }
        }


        // Kept only to report, in the failure message, how many solutions this call needed and how
        // many it made.
        int initialContentSize = target.size();
        //check validation of all existing solutions
        for (Architecture existingSol : target) {
            // Existing members are revalidated against this problem so their feasible flags agree
            // with the newly created ones.
            existingSol.setFeasible( problem.validate(existingSol) );
        }
        // Caps the loop so that constraint handling which keeps returning null cannot spin
        // forever; each attempt counts whether or not it yields a solution.
        int maxAttempts = 100000;
        int attempts = 0;
        while (target.size() < toSize && attempts < maxAttempts) {
            attempts++;
            Architecture sol = createSolution(problem, constraintH);
            // createSolution returns null for discarded or unrepairable solutions and on
            // constructor errors; those attempts are simply lost.
            if (sol != null)
                target.add(sol);
        }
        //if need be, eliminate unnecessary solutions
        Random rX = Conf.instance().random;
        while (target.size() > toSize) {
            // Surplus only arises when target started larger than toSize; members are dropped at
            // random positions, e.g. 12 members and toSize 10 removes two randomly chosen ones.
            target.remove( rX.nextInt(target.size()) );
        }
        // Fails only when the cap was hit and the list is still short, e.g. toSize 50 with 20 made
        // after 100000 attempts; reaching toSize on the very last attempt does not throw.
        if (attempts == maxAttempts && target.size() < toSize) {
            throw new RuntimeException("Unable to generate sufficient"
                    + " new solutions for population: needed to generate"
                    + " " + (toSize - initialContentSize) + " but"
                    + " after " + attempts + " attempts only produced "
                    + (target.size() - initialContentSize));
        }
        return target;
    }

    /**
     * Like the five-argument generatePopulation, but it relies on constructors cached by an
     * earlier generatePopulation call, evaluates every new solution's attributes, and trims
     * surplus by objective rather than at random.
     */
    public List<Architecture> resizePopulation(List<Architecture> target,
                                               int toSize,
                                               EmbeddedSystemProblem problem,
                                               ConstraintHandling constraintH)
    {
        // The logged number is toSize minus the current size, so it is negative when the list is
        // being shrunk.
        if (log.isDebugEnabled())
            log.debug("Generating Population of size "+(toSize-target.size()));
        int initialContentSize = target.size();
        //check validation of all existing solutions
        for (Architecture existingSol : target) {
            existingSol.setFeasible( problem.validate(existingSol) );
        }
        int maxAttempts = 100000;
        int attempts = 0;
        while (target.size() < toSize && attempts < maxAttempts) {
            attempts++;
            Architecture sol = createSolution(problem, constraintH);
            if (sol != null) {
                // Attributes are evaluated here because the trimming below compares solutions on
                // objective 0.
                problem.evaluateAttributes(sol);
                target.add(sol);
            }
        }
        //if need be, eliminate unnecessary solutions
        SolutionComparator comparator = new SolutionComparator();
        comparator.setObjectiveForComparison(0);
        // The whole list, old and new members alike, is sorted on objective 0 before trimming.
        Collections.sort(target, comparator);

        while (target.size() > toSize) {
            // Removes from the front of the sorted list, so the solutions the comparator places
            // first are the ones dropped.
            target.remove(0);
        }
        if (attempts == maxAttempts && target.size() < toSize) {
            throw new RuntimeException("Unable to generate sufficient"
                    + " new solutions for population: needed to generate"
                    + " " + (toSize - initialContentSize) + " but"
                    + " after " + attempts + " attempts only produced "
                    + (target.size() - initialContentSize));
        }
        return target;
    }


    /**
     * Builds one solution with the cached constructor, preferring (EmbeddedSystemProblem) over
     * (ECU count, component count), then validates it and applies the constraint handling. REPAIR
     * on a Repairable solution tries a repair and keeps the result only if it then validates.
     * DISCARD drops any infeasible solution. Otherwise the infeasible solution is returned with
     * its flag false.
     */
    protected Architecture createSolution(EmbeddedSystemProblem problem,
                                            ConstraintHandling constraintH)
    {
        Architecture sol = null;
        try {
            sol = archProblemCons != null ?
                archProblemCons.newInstance(problem) :
                archIntIntCons.newInstance(problem.getECUCount(),
                                      problem.getComponentCount());

            sol.setFeasible( problem.validate(sol) );
            if (!sol.isFeasible()) {
                if (constraintH == ConstraintHandling.REPAIR
                            && sol instanceof Repairable) {
                    try {
                        ((Repairable)sol).attemptRepair(problem);
                    } catch (OutOfOptionsException ex) {
                        // A repair that runs out of options is only logged; the revalidation below
                        // then decides whether the partly repaired solution survives.
                        if (log.isErrorEnabled())
                            log.error(ex);
                    }
                    sol.setFeasible( problem.validate(sol) );
                    // Still infeasible after the repair means this attempt yields no solution.
                    if (!sol.isFeasible()) sol = null;

                } else if (constraintH == ConstraintHandling.DISCARD) {
                    sol = null;
                }

            }
        } catch(InvocationTargetException ite) {
                // A constructor that threw is reported through its cause plus the full stack
                // trace, and sol stays null.
                if (log.isErrorEnabled()){
                    log.error(ite.getCause());
                    log.error(StackTraceToString.getStackTrace(ite));
                }
        }
        catch(Exception ex) { 
            // Any other failure is logged; if it happened after construction, the solution built
            // so far is still returned.
            if (log.isErrorEnabled()) log.error(ex);
        } //did our best, at least...
        return sol;
    }

    /**
     * Writes the population as text: the first member's class name as a header line, then one line
     * per member holding its serialized string in square brackets. An empty list gives an empty
     * file. If the file cannot be opened, a message is printed and nothing is written.
     */
    public static void dumpPopulationToFile(List<Architecture> lstPop,
                                            String sFileName) {
        PrintWriter oWriter;
        try {
            FileWriter outFile = new FileWriter(sFileName);
            oWriter = new PrintWriter(outFile);
        } catch (IOException e) {
            System.out.println("LOG:Error Occured in File Open for Write:" + sFileName);
            return;
        }
        Iterator<Architecture> itr = lstPop.iterator();
        if (lstPop.size() > 0) {
            // Only the first member's class is recorded, so the format assumes all members share
            // one representation.
            Class<?> cls = lstPop.get(0).getClass();
            oWriter.println(cls.getName());
        }
        while (itr.hasNext()) {
            oWriter.println("[" + itr.next().getSerializedString() + "]");
        }
        oWriter.close();
    }

    /**
     * Reads a file in the dumpPopulationToFile format, building each member through the
     * (EmbeddedSystemProblem) constructor of the header's class and then initializeFromString. A
     * header that differs from repType gives an empty list, as does an empty file. Records that
     * fail to build are logged and skipped; an error opening or reading the file is logged and
     * whatever was read so far is returned.
     */
    public static List<Architecture> ExtractPopulationFromFile(
                                    EmbeddedSystemProblem oProblem,
                                    String sFileName, String repType)
                                            throws IOException {
        BufferedReader in = null;
        StringBuilder depString = new StringBuilder();
        String line = null;
        String className = null;
        List<Architecture> lstPop = new Vector<Architecture>();
        try {
            in = new BufferedReader(new FileReader(sFileName));
            className = in.readLine();
            if (className != null && !className.equals(repType))
                return lstPop;
            while ((line = in.readLine()) != null) {
                // Lines are gathered until one ends with ], so a record spanning several lines
                // keeps its inner line separators.
                depString.append(line + System.getProperty("line.separator"));
                if (line.endsWith("]")) {
                    // Takes the text between the first [ and the first ] of the gathered record,
                    // e.g. a single line [ab] gives ab, and lines [a and b] give a, separator, b.
                    line = depString.substring(depString.indexOf("[") + 1,
                            depString.indexOf("]"));
                    // A fresh buffer starts the next record.
                    depString = new StringBuilder();
                    try {
                        Architecture architecture =
                                (Architecture) 
                                 Class.forName(className)
                                    .getConstructor(EmbeddedSystemProblem.class)
                                    .newInstance(oProblem);
                        architecture.initializeFromString(line, oProblem);
                        lstPop.add(architecture);
                    } catch(InstantiationException ex){
                        if (log.isErrorEnabled()) log.error(ex);
                    } catch(IllegalAccessException ex){
                        if (log.isErrorEnabled()) log.error(ex);
                    } catch(ClassNotFoundException ex){
                        if (log.isErrorEnabled()) log.error(ex);
                    }
                    catch(Exception ex) { 
                        if (log.isErrorEnabled()) log.error(ex);
                    } //did our best, at least...
                }
            }
        } catch (IOException e) {
            log.error("Error Occured in File Open for Read: " + sFileName + ". "
                     + e.getMessage());
        } finally {
            // Closing can itself throw an IOException, which then leaves this method.
            if (in != null)
                in.close();
        }
        return lstPop;
    }
}
