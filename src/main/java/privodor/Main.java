package privodor;

import privodor.algorithm.AlgorithmExecutor;
import privodor.conf.Conf;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.generators.embeddedSystem;
import privodor.util.io.ProblemXMLParser;

/**
 * The application's main entry point.
 * 
 */
public class Main {

	/**
	 * Parses command line arguments and acts accordingly
	 */
	public static void main(String[] args) {

		System.out.println("*** Optimisation is starting  ***");
		if (args.length < 1) {
			System.out.println(" -gen <hosts> <comps> <buses> <Servics>");
			System.out.println(" -run <conffile>");
		} else if (args[0].equals("-gen")) {
			// generate a problem instance
			int iHosts = Integer.parseInt(args[1]);
			// -gen needs at least three numbers after the flag; only the services count is
			// optional.
			int iComps = Integer.parseInt(args[2]);
			int iBuses = Integer.parseInt(args[3]);
			//Servics defaults to 0
			int iService = 0;
			
			if (args.length >= 5) {
				iService = Integer.parseInt(args[4]);
			}
		
			// iService may now be 0 (default) or the command-line value

			String sFileName = "./" + "H" + iHosts + "_" + "C" + iComps;

			// The file name carries only the host and component counts, so 4 hosts and 10
			// components give ./H4_C10.xml whatever the bus or service counts are.
			EmbeddedSystemProblem oContext = embeddedSystem.instance()
					.generateInstance(iHosts, iComps, iBuses, iService);

			// save problem in XML format
			ProblemXMLParser.saveProblem(oContext, sFileName + ".xml");

		} else if (args[0].equals("-run")) {
			// run with the given config file
			Conf conf = Conf.instance();
			conf.loadFromXML(args[1]);
			conf.initLogging();

			// This is the same singleton that was just loaded from args[1].
			AlgorithmExecutor algExec = new AlgorithmExecutor(Conf.instance());
			algExec.run();
		}
		System.out.println("*** DONE ***");
	}
}
