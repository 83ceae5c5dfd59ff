package privodor.evaluation;

import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.SchedulingStratergy;
import privodor.problem.deployment.solution.DeploymentSolution;
import privodor.solution.Architecture;
import privodor.util.PropertyMap;
import privodor.util.matrix.Matrix;
import privodor.util.probability.MonteCarlo;
import privodor.util.probability.MyStatistics;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Compute and stores functional properties of the architecture.
 * Currently does both reliability and performance.
 *
 */
public class PCTLEvaluator extends ArchitectureEvaluator implements Serializable
{

    public static final String PARAM_PCTL_FORMULA_FILE = "pctlFormulaFile";
    public static final String PARAM_PRISM_MODELS_DIRECTORY = "prismModelsDirectory";
    public static final String PARAM_PRISM_COMMAND = "prismCommand";

    /**
     * Reference to the problem
     */
    protected transient EmbeddedSystemProblem m_Problem = null;
    protected boolean b_SeviceReliability = false;
    protected int i_ServiceID = 0;

    Matrix mat_P = null;
    Matrix mat_Fail = null;
    Matrix mat_Success = null;
    double[] arr_StateEnergyRewards = null;
    double[] arr_StatePerfRewards = null;
    private int i_FileIndex = 0;
    private String s_PCTLFormulaFile = "Cheung80Rel.pctl";
    private String s_PrismCommand = "/opt/prism/bin/prism";
    private String s_PrismModelsFolder = "./";
    private static final Log log = LogFactory.getLog(PCTLEvaluator.class);

    public PCTLEvaluator()
    {
        super("PCTL", false);
    }

    /**
     * Constructor for the service specific reliability evaluation
     *
     * @param iServiceID
     */
    public PCTLEvaluator(Integer iServiceID)
    {
        // The service id is part of the evaluator name, which keeps per-service evaluators
        // distinct.
        super("PCTL" + iServiceID, false);
        this.b_SeviceReliability = true;
        this.i_ServiceID = iServiceID;
    }

    /**
     * Read parameterts from the conf file
     *
     * @param params
     */
    @Override
    public void setParameters(PropertyMap params)
    {
        super.setParameters(params);
        s_PCTLFormulaFile = params.get(PCTLEvaluator.PARAM_PCTL_FORMULA_FILE, s_PCTLFormulaFile);
        s_PrismCommand = params.get(PARAM_PRISM_COMMAND, s_PrismCommand);
        s_PrismModelsFolder = params.get(PARAM_PRISM_MODELS_DIRECTORY, s_PrismModelsFolder);
    }

    /**
     * Calculates the overall functional properties. Currently does reliability and performance.
     */
    @Override
    public double evaluate(EmbeddedSystemProblem oProblem, Architecture oArch)
    {
        // The problem is captured again whenever a different one (e.g. one that varies per run)
        // is passed.
        if (m_Problem != oProblem)
            m_Problem = oProblem;

        // Architectures that are not deployments always score 0.0.
        if (!(oArch instanceof DeploymentSolution))
            return 0.0; // not implemented.

        DeploymentSolution oDep = (DeploymentSolution) oArch;
        if (subjectUncertainty)
        {
            double dVal = 0.0;
            MyStatistics oStat = getStats(oArch);
            uncertaintyHandler.ResetRuns();
            // Each run rebuilds the matrix, drawing fresh samples for rates and transition
            // probabilities. The loop stops when the uncertainty handler judges the statistics
            // sufficient.
            while (uncertaintyHandler.hasMoreRuns(oStat))
            {
                dVal = evaluatePCTLProperty(oDep);
                oStat.update(dVal, true);
            }
            return uncertaintyHandler.getEstimate(oStat);
        } else
        {
            return evaluatePCTLProperty(oDep);
        }
    }

    /**
     * Does the analysis of given PCTL property using PRISM.
     *
     * @param oDep
     * @return
     */
    private double evaluatePCTLProperty(DeploymentSolution oDep)
    {
        //Create the transition matrix
        createTransistionMatrix(oDep);
        double dRet = 0.0;
        //Create the PRISM model of the DTMC
        if (createPRISMModel("DTMC" + i_FileIndex + ".pm"))
        {
            dRet = executePrism("DTMC" + i_FileIndex + ".pm", s_PCTLFormulaFile);
        }
        return dRet;
    }

    /**
     * Create the P matrix for a given deployment.
     *
     * @param oDep
     */
    protected void createTransistionMatrix(DeploymentSolution oDep)
    {
        // State layout of the DTMC: index 0 is the initial state, 1..iComps are the components,
        // and iComps+1 is the final success state. Three components give a 5x5 P matrix and 5x1
        // fail and success vectors.
        int iComps = m_Problem.getComponentCount();
        // Initialize matrices and rewards.
        mat_P = new Matrix(iComps + 2, iComps + 2, 0);
        mat_Fail = new Matrix(iComps + 2, 1, 0);
        mat_Success = new Matrix(iComps + 2, 1, 0);
        arr_StateEnergyRewards = new double[iComps];
        arr_StatePerfRewards = new double[iComps];

        //Let's fill in the P matrix
        for (int iCompi = 0; iCompi < m_Problem.getComponentCount(); iCompi++)
        {
            // probability of initial transition to this component
            double dQ0 = 0.0;

            if (b_SeviceReliability)
            {
                // In service mode, per-service values are read at position i_ServiceID of list
                // properties.
                dQ0 = m_Problem.getComponent(iCompi).getDoubleFromListProperty("InitializeProbability", i_ServiceID);
            } else
            {
                dQ0 = m_Problem.getComponent(iCompi).getDoubleProperty("InitializeProbability");
            }

            // Row 0 holds the initial distribution and is written as given. Only component rows
            // are normalized below.
            mat_P.set(0, iCompi + 1, dQ0);

            //Sum up the row to normalised.
            double dRowSum = 0.0;

            //Host for this component
            int iHi = oDep.getHostIndex(iCompi);

            //Component reliability
            double dLi = getECUFailureRate(iHi);
            double dExecutionTime = getSojournTime(iCompi, iHi, oDep);  //What about power cycling?
            // Exponential reliability over the sojourn time. For example, a rate of 0.001 over 10
            // time units gives exp(-0.01), about 0.990.
            double dRelCompi = Math.exp(-1.0 * dLi * dExecutionTime);

            //Power dissipation Rate
            double dPowerDissipation = getECUPowerDissipation(iHi);
            arr_StateEnergyRewards[iCompi] = dExecutionTime * dPowerDissipation;

            //Performance
            arr_StatePerfRewards[iCompi] = dExecutionTime;

            //Probability to get to the fail state for component Ci.
            double dFailureProb = 1.0 - dRelCompi;

            //iterate over all components to see what is the probability that we go from Ci to Cj
            for (int iCompj = 0; iCompj < m_Problem.getComponentCount(); iCompj++)
            {
                //If they have an interaction
                if (m_Problem.areInteracting(iCompi, iCompj))
                {
                    double dPij = 0.0;
                    if (subjectUncertainty)
                    {
                        if (b_SeviceReliability)
                            dPij = MonteCarlo.instance().Sample(m_Problem.getInteractionProperties(iCompi, iCompj).getPDFFromList("TransitionProbabilityDT", i_ServiceID));
                        else
                            dPij = MonteCarlo.instance().Sample(m_Problem.getInteractionProperties(iCompi, iCompj).getPDF("TransitionProbabilityDT"));
                    } else
                    {
                        if (b_SeviceReliability)
                        {
                            dPij = m_Problem.getInteractionProperties(iCompi, iCompj).getDoubleFromList("TransitionProbability", i_ServiceID);
                        } else
                        {
                            dPij = m_Problem.getInteractionProperties(iCompi, iCompj).getDouble("TransitionProbability");
                        }
                    }

                    // relation to following code block is to handle interactions between components mapped to the same host.
                    double dRelij = 1.0; // network reliability set to 1.0 by default.
                    int iHj = oDep.getHostIndex(iCompj); // host of the next component
                    double dCLij = b_SeviceReliability ? m_Problem.getInteractionProperties(iCompi, iCompj).getDoubleFromList("CommunicationLoadInKB", i_ServiceID) : m_Problem.getInteractionProperties(iCompi, iCompj).getDouble("CommunicationLoadInKB");
                    PropertyMap oNW = m_Problem.getNetworkProperties(iHi, iHj);
                    // With no network properties between the two hosts, as for components on the
                    // same host, the link reliability stays 1.0 and adds no failure.
                    if (oNW != null)
                    {
                        int iDRij = oNW.getInt("DataRateInKBPS");
                        double dLij = getNetworkFailureRate(oNW);
                        // Transfer time is load over data rate. For example, 100 KB at 50 KBps is
                        // 2 s, and a rate of 0.01 gives exp(-0.02), about 0.980. A data rate of 0
                        // makes the time infinite.
                        dRelij = Math.exp(-1.0 * dLij * (dCLij / iDRij));

                        // Link failure is added to this row's failure mass, weighted by how likely
                        // the interaction is. For example, dPij 0.5 with dRelij 0.9 adds 0.05.
                        dFailureProb += dPij * (1.0 - dRelij);
                    }

                    // A transition to Cj counts only if Ci executes without failure and the link
                    // delivers, so the raw probability is scaled by both reliabilities.
                    dPij = dPij * dRelCompi * dRelij;
                    dRowSum += dPij;
                    mat_P.set(iCompi + 1, iCompj + 1, dPij);


                }
            }


            //No interactions from here?
            if (dRowSum < Double.MIN_VALUE)
            {
                //Last state : Successful execution of the Application by the component.
                mat_P.set(iCompi + 1, iComps + 1, dRelCompi);
                // A component with no outgoing interaction ends the application, moving to the
                // success state with its own reliability.
                dRowSum += dRelCompi;
            }

            dRowSum += dFailureProb;

            //Normalize
            for (int j = 0; j < (iComps + 1); j++)
            {
                mat_P.set(iCompi + 1, j, mat_P.get(iCompi + 1, j) / dRowSum);
            }

            // The failure probability is divided by the same row sum as the transitions to other
            // components.
            mat_Fail.set(iCompi + 1, 0, dFailureProb / dRowSum);   //normalizse the failure
        }

        mat_Success.set(iComps + 1, 0, 1.0);
    }

    /**
     * Creates the PRISM model of the DTMC corresponding to D,P
     */
    protected boolean createPRISMModel(String sModelFile)
    {
        PrintWriter prismFile = null;
        try
        {
            //Write the top skeleton of the model.
            int iRows = mat_P.getRowDimension();
            prismFile = new PrintWriter(new FileWriter(s_PrismModelsFolder + sModelFile));
            prismFile.println("dtmc\n");
            prismFile.println("module Cheung80");
            // The range of s covers the initial state, every component and the final state.
            prismFile.println("s : [0.." + (iRows - 1) + "] init 0; //s[0] intial state.");
            prismFile.println(" // s[0] super intial state.");
            prismFile.println(" // s[" + (iRows - 1) + "] super final state.");
            prismFile.println("x : [0..1] init 1; // New states for reliability evaluation. x[0] = fail, x[1] = success");
            prismFile.println("completed :  bool init false; //Execution complete state");

            //Writing the states and transitions
            for (int i = 0; i < iRows; i++)
            {
                //initialize the row statement
                String sRow = "";

                for (int j = 0; j < iRows; j++)
                {
                    double dPij = mat_P.get(i, j);

                    // Only strictly positive probabilities are written, so zero entries produce no
                    // PRISM update.
                    if (dPij > Double.MIN_VALUE)
                    {
                        if (sRow.equals(""))
                        {
                            sRow = "[] s=" + i + "-> " + dPij + " : (s'=" + j + ")";
                        } else
                        {
                            sRow = sRow + " + " + dPij + " : (s'=" + j + ")";
                        }
                    }
                }

                double dFi = mat_Fail.get(i, 0);
                if (dFi > Double.MIN_VALUE)
                {
                    if (sRow.equals(""))
                    {
                        // A failure sets x to 0 but leaves s unchanged.
                        sRow = "[] s=" + i + "-> " + dFi + " : (x'=0)";
                    } else
                    {
                        sRow = sRow + " + " + dFi + " : (x'=0)";
                    }
                }

                if (!sRow.equals(""))
                {
                    prismFile.println(sRow + ";");
                } else
                {
                    //End of the execution sequence
                    prismFile.println("[] s=" + i + "-> 1 : (x' = 1 ) & (completed' = true);");
                }
            }

            prismFile.println("endmodule\n\n");

            //Write reword structures
            //Energy rewards
            prismFile.println("rewards \"energyrewards\"");
            for (int i = 0; i < arr_StateEnergyRewards.length; i++)
            {
                // Reward index i belongs to component i, which is state i+1, because state 0 is
                // the initial state.
                prismFile.println("s=" + (i + 1) + " : " + arr_StateEnergyRewards[i] + ";");
            }
            prismFile.println("endrewards\n\n");

            prismFile.println("rewards \"perfrewards\"");
            for (int i = 0; i < arr_StatePerfRewards.length; i++)
            {
                prismFile.println("s=" + (i + 1) + " : " + arr_StatePerfRewards[i] + ";");
            }
            prismFile.println("endrewards\n\n");

        } catch (IOException e)
        {
            log.error("Error writing the PRISM model :" + s_PrismModelsFolder + sModelFile);
            // On a write error no PRISM run is made and the caller keeps 0.0.
            return false;
        } finally
        {
            if (prismFile != null)
            {
                log.trace("Prism Model File Created :" + s_PrismModelsFolder + sModelFile);
                prismFile.close();
            }
        }

        return true;
    }

    /**
     * Execute prism and return the result.
     *
     * @param sModelFile - The PRISM model for the reliability model.
     * @param sFormulaFile - PCTL properties stored in a file to be analysed.
     */
    protected double executePrism(String sModelFile, String sFormulaFile)
    {
        // Runtime.exec(String) splits this command on whitespace, so the command, folder and file
        // names must not contain spaces. The formula file is passed without the models folder
        // prefix.
        String sCommand = s_PrismCommand + " " + s_PrismModelsFolder + sModelFile + " " + sFormulaFile;

        try
        {
            log.trace(sCommand);
            Process p = Runtime.getRuntime().exec(sCommand);

            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line = reader.readLine();
            // Return the value of the first "Result:" line in the output. The output is read while
            // the checker runs: a log longer than the pipe holds would stall it before it exits.
            while (line != null)
            {
                // Only the first "Result:" line is used. Its value is the second space-separated
                // token, and a missing or non-numeric token throws out of this method.
                if (line.startsWith("Result:"))
                {
                    //Extract the value and return
                    String[] asParts = line.split(" ");
                    log.trace("RESULT;" + s_PCTLFormulaFile + ";" + asParts[1]);
                    return Double.parseDouble(asParts[1]);
                }
                line = reader.readLine();
            }
            p.waitFor();

            // The file index advances only when no result is found. Otherwise every evaluation
            // overwrites the same model file.
            System.err.println("Could not extract prism results :" + this.i_FileIndex++);
            return 0.0;

        } catch (IOException e1)
        {
            log.error("IO Error in Command: " + sCommand + " ERROR:" + e1.toString());
        } catch (InterruptedException e2)
        {
            log.error("Interrupted in  Command: " + sCommand + " ERROR:" + e2.toString());
        }

        // Failures return 0.0, which cannot be told apart from a genuine result of 0.
        return 0.0;

    }

    /**
     * Get the failure rate from property or uncertainty.
     *
     * @param iECUIndex
     * @return
     */
    protected double getECUFailureRate(int iECUIndex)
    {
        if (subjectUncertainty)
        {
            return MonteCarlo.instance().Sample(m_Problem.getECU(iECUIndex).getPDFProperty("FailureRateDT"));
        } else
        {
            return m_Problem.getECU(iECUIndex).getDoubleProperty("FailureRate");
        }
    }

    /**
     * Get the ECU power dissipation rate.
     *
     * @param iECUIndex
     * @return
     */
    protected double getECUPowerDissipation(int iECUIndex)
    {
        if (subjectUncertainty)
        {
            return MonteCarlo.instance().Sample(m_Problem.getECU(iECUIndex).getPDFProperty("PowerDissipationDT"));
        } else
        {
            return m_Problem.getECU(iECUIndex).getDoubleProperty("PowerDissipation");
        }
    }

    /**
     * Get the network failure rate
     *
     * @param oNW
     * @return
     */
    protected double getNetworkFailureRate(PropertyMap oNW)
    {
        if (subjectUncertainty)
        {
            return MonteCarlo.instance().Sample(oNW.getPDF("FailureRateDT"));
        } else
        {
            return oNW.getDouble("FailureRate");
        }
    }

    /**
     * Get Sojourn time and also depending on scheduling.
     *
     * @param iCompID
     * @param iHostID
     * @return
     */
    protected double getSojournTime(int iCompID, int iHostID, DeploymentSolution oDep)
    {
        int iMIPS = m_Problem.getECU(iHostID).getIntProperty("ProcSpeed");
        // Under FIXED scheduling the sojourn time is the total MI of every component on the host,
        // so iCompID is ignored. For example, 200 + 300 MI on a 100 MIPS host gives 5.
        if (Conf.instance().getSchedulingStratergy() == SchedulingStratergy.FIXED)
        {
            double dMI = 0;
            List<Component> lstOtherComps = oDep.getComponentListForHost(iHostID, m_Problem);
            for (Iterator<Component> ite = lstOtherComps.iterator(); ite.hasNext(); )
            {
                Component oComp = ite.next();
                // In service mode the MI of every service listed on the component is summed, not
                // only i_ServiceID.
                if (b_SeviceReliability)
                {
                    // Sum the computations of all services of the component.
                    List<Double> lstMIs = oComp.getDoubleListProperty("ComputationsInMI");
                    for (Iterator<Double> ite2 = lstMIs.iterator(); ite2.hasNext(); )
                    {
                        dMI += ite2.next();
                    }
                } else
                {
                    dMI += oComp.getDoubleProperty("ComputationsInMI");
                }
            }


            // A double divided by an int gives a fractional result. A host speed of 0 gives an
            // infinite time.
            return dMI / iMIPS;
        } else
        {
            double dMI = 0;

            if (b_SeviceReliability)
            {
                dMI = m_Problem.getComponent(iCompID).getDoubleFromListProperty("ComputationsInMI", i_ServiceID);
            } else
            {
                dMI = m_Problem.getComponent(iCompID).getDoubleProperty("ComputationsInMI");
            }

            return dMI / iMIPS;
        }

    }
}
