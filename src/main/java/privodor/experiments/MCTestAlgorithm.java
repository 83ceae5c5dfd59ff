/*
 * Runs a fixed experiment instead of a search: initialise replaces the population with one read
 * from ./Population.txt. Each oneIteration evaluates one stored architecture, prints it, and
 * charts the statistics of its first attribute. initialise must run first, since oneIteration uses
 * the population and problem it sets up.
 */
package privodor.experiments;

import privodor.algorithm.Algorithm;
import privodor.algorithm.DefaultPopulationGenerator;
import privodor.algorithm.PopulationGenerator;
import privodor.conf.Conf;
import privodor.gui.ChartViewer;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;
import privodor.util.probability.MyStatistics;
import privodor.util.probability.UncertaintyHandler;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MCTestAlgorithm extends Algorithm
{
    private static final Log log = LogFactory.getLog(MCTestAlgorithm.class);

    @Override
    public void initialise(EmbeddedSystemProblem problem, PropertyMap externalParams,
                           Collection<Architecture> partialInitPop, PopulationGenerator popGenerator)
    {
        super.initialise(problem, externalParams, partialInitPop, popGenerator);
        // Now that initialise is called (the problem is created), extract here the population
        String populationFile = "./Population.txt";
        try
        {
            // Runs after super.initialise so the problem exists and this file overrides the
            // population set there; on an IOException the error is only logged and that earlier
            // population stays.
            population = DefaultPopulationGenerator.ExtractPopulationFromFile(problem, populationFile,
                                                                              Conf.instance().getSolutionRepresentation().getName());
        }
        catch (IOException ex)
        {
            String msg = "Error reading the population file " + populationFile;
            if (log.isErrorEnabled())
                log.error(msg, ex);
        }

    }

    @Override
    public void oneIteration()
    {
        // Evaluate attributes only
        Architecture arch = population.get(4);
        UncertaintyHandler.instance().setMCRuns(10);
        problem.evaluateAttributes(arch);
        checkDominance(arch);
        System.out.println("ARCH =" + arch.toString());
        System.out.println("ARCH BUF =" + arch.getSerializedString());
        String sAttrName = arch.getAttributeList().get(0).getName();
        // The cast assumes the first attribute's property is stored as a MyStatistics object; the
        // histogram label joins its minimum, maximum and variance.
        MyStatistics oStat = (MyStatistics)arch.getProperty(sAttrName);
        ChartViewer.Ins().View();
        ChartViewer oChart = new ChartViewer("Freq Dist", ChartViewer.CHART_TYPE_XY_LINE, true, false);
        oChart.SetData("Min" + oStat.getMinimum() + " MAx=" + oStat.getMaximum() + "Var=" + oStat.getVariance(), oStat.getFreqDistribution(100));
        oChart.View();
        oChart.saveChart("./","Histogram");
        ChartViewer.Ins().saveChart("./","Estimation");
        incrementIteration();
    }
}
