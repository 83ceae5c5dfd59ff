package privodor.util.io;

import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.util.PropertyMap;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converter from an {@link EmbeddedSystemProblem} to some textual (AADL) representation.
 * 
 */
public abstract class ProblemToTextConverter {

    /**
     * Used only to report failures to open the output file.
     */
    private static final Log log = LogFactory.getLog(ProblemToTextConverter.class);

    /**
    * Write an AADL representation of the problem to disk.
    *
    * @param problem The problem to write out.
    * @param fileName The full name of the file to write the AADL to.
    * @return True if the writing was successful, false if an exception occurred.
    */
    public static boolean saveToAADL(EmbeddedSystemProblem problem, String fileName){
        // On an IOException the method returns false instead of throwing. The confirmation message
        // is printed only on success.
        boolean success = true;
        PrintWriter out = null;

        try {
            out = new PrintWriter(new FileWriter(fileName));
            out.print(toAADL(problem));
            System.out.println("AADL file created ! :"+fileName);
        } catch(IOException e){
            // Only problem is if we can't write to disk. There is nothing
            // to catch or to recover from except something in the environment
            // going wrong. Therefore not going to propogate to caller, but
            // will report, and return a failure code
            if(log.isErrorEnabled()){
                log.error("Error occured opening file for writing AADL", e);
            }
            success = false;
        } finally {
            if(out != null){
                // Only opening the FileWriter can throw IOException here; PrintWriter records
                // later write errors internally instead of throwing.
                out.close();
            }
        }
        return success;
    }

    /**
     * Writes an AADL representation of the problem to a string
     * 
     * @param problem the problem to convert
     * @return the AADL text
     */
	public static String toAADL(EmbeddedSystemProblem problem) {

		// The whole AADL text is built in memory before anything is written.
		StringWriter stringOut = new StringWriter();
		PrintWriter out = new PrintWriter(stringOut);

		// Print out Header
        out.println("system Main");
        out.println("end Main;");
        out.println("");

        //Write property set Bus is
        out.println("property set Bus is");
        out.println("  FailureRate: aadlreal  applies to (connections);");
        out.println("  DataRateInKBPS: aadlinteger  applies to (connections);");
        out.println("  Reliability: aadlreal  applies to (connections);");
        out.println("  Delay: aadlreal  applies to (connections);");
        out.println("  Bandwidth: aadlreal  applies to (connections);");
        out.println("end Bus;");
        out.println("");

        //Write property set Interaction is
        out.println("property set Interaction is");
        out.println("  InteractionProbability: aadlreal  applies to (connections);");
        out.println("  TransitionProbability: aadlreal  applies to (connections);");
        out.println("  Frequency: aadlreal  applies to (connections);");
        out.println("  EventSize: aadlreal  applies to (connections);");
        out.println("  Objective: aadlreal  applies to (connections);");
        out.println("  MeanExecutionTime: aadlreal  applies to (connections);");
        out.println("  CommunicationLoadInKB: list of aadlinteger  applies to (connections);");
        out.println("end Interaction;");
        out.println("");

        //Write property set ECU is
        out.println("property set ECU is");
        out.println("  Mem: aadlinteger  applies to (processor);");
        out.println("  LocalisationList: list of aadlinteger  applies to (processor);");
        out.println("  FailureRate: aadlreal  applies to (processor);");
        out.println("  ProcSpeed: aadlinteger  applies to (processor);");
        out.println("end ECU;");
        out.println("");

        //Write property set Component is
        out.println("property set Component is");
        out.println("  Mem: aadlinteger  applies to (process);");
        out.println("  CoLocalisationList: list of aadlinteger  applies to (process);");
        out.println("  ComputationsInMI: list of aadlinteger  applies to (process);");
        out.println("  InitializeProbability: list of aadlreal  applies to (process);");
        out.println("end Component;");
        out.println("");

        //Write property set Main is
        out.println("property set Main is");
        out.println("  MainSystemImplementation: constant aadlstring => \"Main.impl\";");
        out.println("end Main;");
        out.println("");

        //Write system implementation Main.impl
        out.println("system implementation Main.impl");
        out.println("  subcomponents");

        // One iterator variable is reused for every property map below.
        Iterator<String> it;
        List<Host> ecus = problem.getECUs();
        List<Component> comps = problem.getComponents();

        //Write out subcomponents
        for(Host oHost : ecus){
            //Write Subcomponent Title, type and name
            out.println("\tECU" + oHost.index + ": processor " + "ECU" +
                    oHost.index + "{");
            //Write Properties
            PropertyMap oPropMap = oHost.getPropertyMap();
            it = oPropMap.keySet().iterator();
            while(it.hasNext()){
                Object key = it.next();
                Object val = oPropMap.get(key);
                // Bracketed list text such as "[1, 2]" is written as "(1, 2)".
                out.println("\t\t"+key.toString()+" => "+replaceBraces(val.toString())+";");
            }

            //Write Subcomponent Closing Tag
            out.println("\t};");
        }

        for(Component oComp: comps){
            //Write Subcomponent Title, type and name
            out.println("\tComponent" + oComp.index + ": process " + "Component" +
                    oComp.index + "{");
            //Write Properties
            PropertyMap oPropMap = oComp.getPropertyMap();
            it = oPropMap.keySet().iterator();
            while(it.hasNext()){
                Object key = it.next();
                Object val = oPropMap.get(key);
                out.println("\t\t"+key.toString()+" => "+replaceBraces(val.toString())+";");
            }

            //Write Subcomponent Closing Tag
            out.println("\t};");
        }

        //Write out connections
        out.println("  connections");
        List<List<PropertyMap>> networkMatrix = problem.getNetworkMatrix();
        int c = problem.getECUCount();
        // The network matrix is read as a c-by-c square indexed [from][to]; a null cell means the
        // two ECUs have no connection.
        for(int i = 0; i < c; i++ ){
            List<PropertyMap> lstRow = networkMatrix.get(i);
            for(int j = 0; j < c; j++){
                PropertyMap mapParams = lstRow.get(j);
                if (mapParams != null){
                    out.println("\tevent port ECU"+i+".output -> "+"ECU"+j+".input {");
                    it = mapParams.keySet().iterator();
                    while(it.hasNext()){
                        Object key = it.next();
                        Object val = mapParams.get(key);
                        out.println("\t\t"+key.toString()+" => "+val.toString()+";");
                    }
                    out.println("\t};");
                }
            }
        }

        out.println("");

        //Write out interactions
        List<List<PropertyMap>> interactionsMatrix = problem.getInteractionsMatrix();
        int nComponents = problem.getComponentCount();
        // Interactions use the same layout over components: every row must have at least
        // componentCount entries, and null means no interaction.
        for(int i = 0; i < nComponents; i++ ){
            List<PropertyMap> lstRow = interactionsMatrix.get(i);
            for(int j = 0; j < nComponents; j++){
                PropertyMap mapParams = lstRow.get(j);
                if (mapParams != null){
                    out.println("\tevent port Component"+i+".output -> "+"Component"+j+".input {");
                    it = mapParams.keySet().iterator();
                    while(it.hasNext()){
                        Object key = it.next();
                        Object val = mapParams.get(key);
                        out.println("\t\t"+key.toString()+" => "+replaceBraces(val.toString())+";");
                    }
                    out.println("\t};");
                }
            }
        }

        out.println("  end Main.impl;");
        out.println("");

        //Write out ECU definition
        int nECUs = problem.getECUCount();
        // One processor type is declared per ECU, named ECU0 to ECU(n-1), to match the connection
        // names above.
        for(int i = 0; i < nECUs; i++ ){
            out.println("processor ECU"+i);
            out.println("\tfeatures");
            out.println("\t\tinput: in event port;");
            out.println("\t\toutput: out event port;");
            out.println("end ECU"+i+";");
        }
        //Write out Component definition
        c = problem.getComponentCount();
        for(int i = 0; i < c; i++ ){
            out.println("process Component"+i);
            out.println("\tfeatures");
            out.println("\t\tinput: in event port;");
            out.println("\t\toutput: out event port;");
            out.println("end Component"+i+";");
        }
        out.close();

		return stringOut.toString();
	}

   /**
    * Writes the plain-text dump from toText to a file; it returns false if the file cannot be
    * opened, as saveToAADL does.
    */
   public static boolean saveToText(EmbeddedSystemProblem problem, String fileName){

        boolean success = true;
        PrintWriter out = null;

        try {
            out = new PrintWriter(new FileWriter(fileName));
            out.print(toText(problem));
            System.out.println("TEXT file created ! :"+fileName);
        } catch(IOException e){
            // Only problem is if we can't write to disk. There is nothing
            // to catch or to recover from except something in the environment
            // going wrong. Therefore not going to propogate to caller, but
            // will report, and return a failure code
            if(log.isErrorEnabled()){
                log.error("Error occured opening file for writing AADL", e);
            }
            success = false;
        } finally {
            if(out != null){
                out.close();
            }
        }
        return success;

    }

	/**
	 * Produces a human-readable dump of components, ECUs, both matrices and the localisation
	 * tables.
	 */
	public static String toText(EmbeddedSystemProblem problem) {

		StringWriter stringOut = new StringWriter();
		PrintWriter out = new PrintWriter(stringOut);

		int nComponents = problem.getComponentCount();
	    int nECUs = problem.getECUCount();

	    List<Component> comps = problem.getComponents();
	    List<Host> ecus = problem.getECUs();
	    List<List<PropertyMap>> networkMatrix = problem.getNetworkMatrix();
	    List<List<PropertyMap>> interactionsMatrix = problem.getInteractionsMatrix();


	    out.println("==== Components ==== ");
	    for(Component oComp: comps){
	    	out.println(oComp);
	    }


	    out.println("==== ECUs ==== ");
	    for(Host oECU: ecus){
	    	out.println(oECU);
	    }

	    //Write out interactions
	    out.println("==== Interconnections ==== "+System.getProperty("line.separator"));

	    // Each row of cells is printed on one line with no separator between pairs, for example
	    // "(0->0)null(0->1){...}".
	    for (int i = 0;i<nComponents;i++) {
			for (int j = 0;j<nComponents;j++) {
		    	PropertyMap mapInteractionProperties = interactionsMatrix.get(i).get(j);
		    	out.print("("+i+"->"+j+")");
		    	if (mapInteractionProperties != null) {
		    		out.print(mapInteractionProperties.toString());
		    	}else {
		    		out.print("null");
		    	}
			}
			out.println();
		}
	    //Write out connections
	    out.println("==== Networks ==== "+System.getProperty("line.separator"));
	    for (int i = 0;i<nECUs;i++) {
			for (int j = 0;j<nECUs;j++) {
		    	PropertyMap mapNWProperties = networkMatrix.get(i).get(j);
		    	out.print("("+i+"->"+j+")");
		    	if (mapNWProperties != null) {
		    		out.print(mapNWProperties.toString());
		    	}else {
		    		out.print("null");
		    	}
			}
			out.println();
		}
	    int iLoc;
	    int iColoc;

	    out.println("==== Colocalization Matrix ( Comp x Comp )==== ");
	    for (int i = 0;i<nComponents;i++) {
	    	out.print("[  ");
			for (int j = 0;j<nComponents;j++) {
			   	// Negative values get one fewer trailing space, so single-digit entries stay four
			   	// characters wide: "-1  " and "1   ".
			   	iColoc = comps.get(i).getIntFromListProperty("CoLocalisationList", j);
				if (iColoc < 0)
					out.print(iColoc+"  ");
				else
					out.print(iColoc+"   ");
			}
			out.println("]");
		}

	    out.println("==== Localization Matrix ( ECU x Comp )==== ");
	    for (int i = 0;i<nECUs;i++) {
	    	out.print("[  ");
			for (int j = 0;j<nComponents;j++) {
		    	// Rows are ECUs and columns are components, read from each ECU's LocalisationList.
		    	iLoc = ecus.get(i).getIntFromListProperty("LocalisationList", j);
				if (iLoc < 0)
					out.print(iLoc+"  ");
				else
					out.print(iLoc+"   ");
			}
			out.println("]");
		}

	    out.close();

	    return stringOut.toString();

	}

    /**
     * Only square brackets are changed; all other characters pass through unchanged.
     */
    private static String replaceBraces(String sInput) {
        String sOut = new String(sInput);
        sOut = sOut.replace('[', '(');
        sOut = sOut.replace(']', ')');

        return sOut;
    }

}
