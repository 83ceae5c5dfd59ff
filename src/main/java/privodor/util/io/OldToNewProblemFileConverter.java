/*
 * Rewrites an XML problem file into a newer layout as a line-by-line text pass, without parsing
 * the XML. main feeds each input line to convertLine, which lowercases entity element names, lets
 * replaceProperties turn capitalised elements into generic property elements, and inserts section
 * wrapper elements. The static processing field records the section reached and must be set to
 * START before the first line. It only moves forward, from START through ECUS, COMPONENTS, BUSES
 * and INTERACTIONS to END, and each step is taken on the first line holding the next section's
 * opening tag.
 */
package privodor.util.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A converter utility for converting old problem files into the new form.
 */
public class OldToNewProblemFileConverter {

    /** Where the handler is in the file currently */
    private enum Processing {
        /** Starting state */
        START,
        /** Processing the ECUs */
        ECUS,
        /** Processing the components */
        COMPONENTS,
        /** Processing the buses */
        BUSES,
        /** Processing the interactions */
        INTERACTIONS,
        /** Has processed all processor properties */
        END;
    }

    /**
     * Written by convertLine and read by replaceProperties to choose an ID prefix; because
     * replaceProperties runs before the state check, a line is converted under the section that
     * was current before that line.
     */
    private static Processing processing;

    /**
     * Takes exactly one argument; exits with status 1 on a wrong count and with status 2 if the
     * file is missing.
     */
    public static void main(String[] args){
        if(args.length != 1){
            System.err.println("Usage: " + OldToNewProblemFileConverter.class.getSimpleName() +
                    " <file_to_convert.xml>");
            System.exit(1);
        }

        File inFile = new File(args[0]);
        if(!inFile.exists()){
            System.err.println("Given file doesn't exist: " + inFile);
            System.exit(2);
        }

        String fullInPath = inFile.getAbsolutePath();
        // The output sits beside the input, for example "/a/b.xml" becomes "/a/b_new.xml" and
        // "/a/b.XML" "/a/b.XML_new.xml", so the input is never overwritten.
        File outFile = new File(fullInPath.replaceAll("\\.xml$", "") + "_new.xml");

        try {
            //Open the input file for reading
            processing = Processing.START;
            BufferedReader in =  new BufferedReader(new FileReader(inFile));
            PrintWriter out = new PrintWriter(outFile);
            String aLine = in.readLine();
            String outLine;
            while(aLine != null){
                outLine = convertLine(aLine);
                if(outLine != null){
                    // Each kept line ends with '\n' whatever the platform; inserted wrapper lines
                    // also carry '\n', so one input line can produce several output lines.
                    out.print(outLine + '\n');
                }
                aLine = in.readLine();
            }
            in.close();
            out.close();
        } catch (IOException ioe){
            ioe.printStackTrace();
        }
    }

    /** Returns a new-style converted version of the given input line, unless the line should be omitted from results,
     * in which case null is returned. */
    private static String convertLine(String line){
        // Only a zero-length line is dropped; a line of spaces is kept.
        if(line.isEmpty()){
            return null;
        }
        // Matching the trailing "Name>" renames both opening and closing tags, so "<ECU>" becomes
        // "<ecu>", while "<Mem type=...>" keeps its capital and is left for replaceProperties.
        line = line.replace("System>", "system>");
        line = line.replace("ECU>", "ecu>");
        line = line.replace("Component>", "component>");
        line = line.replace("DataBus>", "bus>");
        line = line.replace("Interaction>", "interaction>");

        line = replaceProperties(line);

        // Add implied section elements
        if(processing == Processing.START && line.indexOf("<ecu>") >= 0){
            processing = Processing.ECUS;
            line = "<processors>\n" + line;
        } else if(processing == Processing.ECUS && line.indexOf("<component>") >= 0){
            processing = Processing.COMPONENTS;
            line = "</processors>\n<components>\n" + line;
        } else if(processing == Processing.COMPONENTS && line.indexOf("<bus>") >= 0){
            processing = Processing.BUSES;
            line = "</components>\n<buses>\n" + line;
        } else if(processing == Processing.BUSES && line.indexOf("<interaction>") >= 0){
            processing = Processing.INTERACTIONS;
            line = "</buses>\n<interactions>\n" + line;
        } else if(processing == Processing.INTERACTIONS && line.indexOf("</system>") >= 0){
            processing = Processing.END;
            line = "</interactions>\n" + line;
        }

        return line;
    }

    private static String replaceProperties(String line){
        // Takes the first tag name that starts with a capital, up to whitespace; "<Mem
        // type="integer">64</Mem>" gives "Mem" and becomes "<property name="Mem"
        // type="integer">64</property>".
        Matcher matcher = Pattern.compile("<([A-Z][^\\s]*)").matcher(line);
        if(matcher.find()){
            line = line.replace("<" + matcher.group(1), "<property name=\"" + matcher.group(1) + "\"");
            line = line.replaceAll("</[A-Z].*>$", "</property>");
            if(line.matches(".*name=\"ID\".*")){
                // The type is switched to string before the value search, because idMatcher only
                // looks for type="string"; in COMPONENTS "3" becomes "Component3", in ECUS "ECU3",
                // and in any other section "UnknownEntity3".
                line = line.replace("type=\"integer\"", "type=\"string\"");
                //Prefix original ID with the entity name
                String name;
                switch (processing){
                case COMPONENTS: name = "Component"; break;
                case ECUS: name ="ECU"; break;
                default: name = "UnknownEntity";
                }
                Matcher idMatcher = Pattern.compile("type=\"string\">([0-9]+)<").matcher(line);
                idMatcher.find();
                line = line.replace(">" + idMatcher.group(1)+ "<", ">" + name + idMatcher.group(1) + "<");
            }
            line = replaceAlteredNames(line);
            line = removeParenthesesAroundLists(line);
        }
        return line;
    }

    /**
     * These are plain substring swaps over the whole line, so they change attribute values and
     * text as well as names.
     */
    private static String replaceAlteredNames(String line) {

        line = line.replace("FailureIntensity", "FailureRate");
        line = line.replace("Relability","Reliability");
        line = line.replace("Probatility", "Probability");
        line = line.replace("type=\"intlist\"", "type=\"integerlist\"");
        return line;

    }

    /**
     * Only the first list value is unwrapped, so "list">(1,2,3)<" becomes "list">1,2,3<"; replace
     * then removes every identical "(1,2,3)" in the line.
     */
    private static String removeParenthesesAroundLists(String line) {

        Matcher matcher = Pattern.compile("list\">\\(([^\\)]*)").matcher(line);
        if(matcher.find()){
           line = line.replace("(" + matcher.group(1) + ")", matcher.group(1));
        }
        return line;

    }
}
