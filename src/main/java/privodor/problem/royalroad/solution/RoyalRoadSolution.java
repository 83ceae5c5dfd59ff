/*
 * Represents a royal-road solution as RedundancyAlloc's per-component integer list, plus
 * block-layout and scoring settings. The problem-based constructor reads these settings from
 * configuration and derives the region, block and string sizes. The integer constructor leaves all
 * of these fields at zero. The copy constructor copies every field, so a copy never rereads the
 * configuration.
 */
package privodor.problem.royalroad.solution;

import privodor.conf.Conf;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.redundancy.solution.RedundancyAlloc;

import java.util.LinkedList;

/**
 * the solution for the royal road. see detailed documentation of the fitness computation in
 * the associated problem class.
 */
public class RoyalRoadSolution extends RedundancyAlloc
{


    /**
     * Keys looked up in the parameter set that configuration applies to the runtime class.
     */
    public static String PARAM_BLOCK_SIZE = "blockSize";
    public static String PARAM_GAP_SIZE = "gapSize";
    public static String PARAM_LEVELS = "levels";
    
    public static String PARAM_PART_FITNESS = "partFitness";
    public static String PARAM_PART_VALUE = "partValue";
    public static String PARAM_BONUS_START_VALUE = "bonusStartValue";
    public static String PARAM_BONUS_VALUE = "bonusValue";

    public int blockSize;
    public int gapSize;
    public int regionSize;
    public int blockCount;
    public int levels;
    public int stringSize;
    public int partFitness;
    public double partValue;
    public double bonusStartValue;
    public double bonusValue;


	public RoyalRoadSolution(EmbeddedSystemProblem problem) 
    {
        super(problem);

        setFieldsFromProperties(Conf.instance());

        // The superclass constructor has already randomized the levels using the configured
        // maximum. Only later draws, such as changeRAValue, use levels 0 to 2.
        this.i_MaxRALevel = 3;
    }


    public RoyalRoadSolution(int iComps, int iMaxRAlevel)
    {
        // The iMaxRAlevel argument is ignored. With a maximum of 2, nextInt gives only 0 or 1.
        super(iComps, 2);


    }
    public RoyalRoadSolution(RoyalRoadSolution otherSolution)
    {

        super(otherSolution);
        this.lst_Alloc = new LinkedList<Integer>();
        this.i_Components = otherSolution.i_Components;
        this.i_MaxRALevel = otherSolution.i_MaxRALevel;
        this.lst_Alloc.addAll( otherSolution.lst_Alloc);

        lst_Attributes = null; // attribute set will be recomputed.
        blockSize =otherSolution.blockSize;
        gapSize =otherSolution.gapSize;
        regionSize = otherSolution.regionSize;
        blockCount=otherSolution.blockCount;
        levels = otherSolution.levels;
        stringSize = otherSolution.stringSize;
        partFitness =otherSolution. partFitness;
        partValue = otherSolution.partValue;
        bonusStartValue = otherSolution.bonusStartValue;
        bonusValue = otherSolution.bonusValue;
    }

     /**
      * Returns the solution's own list rather than a copy, so changes made through it alter this
      * solution.
      */
     public LinkedList<Integer> getLstAlloc()
     {
         return lst_Alloc;
     }



     /**
      * Worked example: blockSize 8, gapSize 7 and levels 3 give regionSize 15, blockCount 2^3 = 8
      * and stringSize 15 × 8 = 120.
      */
     private void setFieldsFromProperties(Conf conf) {
        Class<?> algClass = this.getClass();
        this.blockSize = conf.getApplicableParameters(algClass).getInt(RoyalRoadSolution.PARAM_BLOCK_SIZE);
        this.gapSize = conf.getApplicableParameters(algClass).getInt(RoyalRoadSolution.PARAM_GAP_SIZE);
        regionSize = blockSize +gapSize;
        levels = conf.getApplicableParameters(algClass).getInt(RoyalRoadSolution.PARAM_LEVELS);
        // Math.pow returns a double, which is cast to int; a levels value of 0 gives one block.
        blockCount= (int) Math.pow(2,
                levels);
        stringSize = (blockSize + gapSize) * blockCount;
        partFitness = conf.getApplicableParameters(algClass).getInt(RoyalRoadSolution.PARAM_PART_FITNESS);
        this.partValue=conf.getApplicableParameters(algClass).getDouble( RoyalRoadSolution.PARAM_PART_VALUE);
        this.bonusStartValue=conf.getApplicableParameters(algClass).getDouble( RoyalRoadSolution.PARAM_BONUS_START_VALUE);
        this.bonusValue=conf.getApplicableParameters(algClass).getDouble( RoyalRoadSolution.PARAM_BONUS_VALUE);
    }
}
