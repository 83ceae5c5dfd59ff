package privodor.solution;

import privodor.algorithm.learning.utils.Parameter;
import privodor.conf.Conf;
import privodor.constraints.ConstraintHandler;
import privodor.evaluation.Attribute;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.comparator.MOSolutionRanking;
import privodor.util.CommonFormats;
import privodor.util.PropertyMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Architecture implements Serializable {

    private static final long serialVersionUID = 1L;
    public double d_Fitness;
    /**
     * the rank of the solution - by maintaining the rank in the individual 
     * solution does not need an additional class to associate a solution
     * and its rank
     */
    protected int rank =1;

    /**
    * the crowdingDistance of the solution - by maintaining the crowdingDistance in the individual
     * solution does not need an additional class to associate a solution
     * and its crowdingDistance
     */
    protected double crowdingDistance  =0;

    /**
     * Object-based attribute to hold any instance of additional solution data
     */
    public Object m_UserData = null;

    /**
     * simple keys of properties that a client may want to associate
     */
    private PropertyMap m_PropertyMap = new PropertyMap();

    /**
     * A list of attributes that describes the values of the target function
     */
    protected List<Attribute> lst_Attributes = null;

    /**
     * is true when the deployment does not violate any constraints
     */
    private boolean isFeasible  = false;

     /**
     * quantified constraint violations of this deployment
     */
    protected double violations = 0;

    /**
     * this can be used to store any parameter associated with this deployment
     */
    private HashMap<Object,Parameter> parameterMap;

    private MOSolutionRanking ranking;

    private int[] MSOPSRanks;

     /**
      * Throws NullPointerException until setMSOPSRank has been called once.
      */
     public int getMSOPSRank(int index){
        return MSOPSRanks[index];
    }

    /**
     * The array is sized by targets on the first call only; later targets values are ignored. The
     * value stored is the msopsRank argument.
     */
    public void setMSOPSRank(int msopsRank, int index, int targets){
        if(MSOPSRanks==null)
            MSOPSRanks = new int[targets];
        MSOPSRanks[index]=msopsRank;
    }

    /**
     * @return The Multi-Objective solution ranking object corresponding to this deployment
     */
    public MOSolutionRanking getRanking(){
        return this.ranking;
    }


    public Architecture()
    {
        // The parameter map is not created here, so getParameterMap returns null until
        // setParameterMap is called.
        this.m_PropertyMap = new PropertyMap();
    }

    public Object getUserData() {
        return this.m_UserData;
    }


    /**
     * Returns the hash map which holds the parameters currently used by this
     * particular deployment.
     * 
     * @return the parameter map of this deployment
     */
     public HashMap<Object, Parameter> getParameterMap(){
         return this.parameterMap;
     }


     /**
     * Copies the parameters from params into the local deployment dependant parameterMap.
     * @param params
     */
    public final void setParameterMap(HashMap<Object,Parameter> params){
         // Each Parameter is cloned so that adapting one solution's parameters does not change
         // another's. The keys are shared, and a null params argument throws.
         this.parameterMap = new HashMap<>();

         for (Map.Entry<Object, Parameter> pEntry : params.entrySet()) {
             Parameter newParam = pEntry.getValue().clone();
             this.parameterMap.put(pEntry.getKey(), newParam);
         }
    }

    public void setProperty(String sKey, Object oVal) {
        this.m_PropertyMap.put(sKey, oVal);
    }

    public Object getProperty(String sKey) {
        return this.m_PropertyMap.get(sKey);
    }

    /**
     * copy constructor for this class. this supoerconstructor needs to be agreed
     * in the respective subclass constructor
     * @param oArch
     */
    protected Architecture(Architecture oArch) {
        // User data is shared by reference. Rank, crowding distance, feasibility and violations
        // keep their defaults of 1, 0, false and 0.
        this.m_UserData = oArch.m_UserData;
        this.d_Fitness = oArch.d_Fitness;
        this.lst_Attributes = null;

        //parameters are deep-copies for self-adpating algorithms,
        if (Conf.instance().getAlgorithmClass().getName().contains("Adaptive"))
        {
            this.setParameterMap(oArch.getParameterMap());
        }
    }

     /**
     *
     * @return feasibility based on the currently checked constraints
     */
    public boolean isFeasible() {
        return this.isFeasible;
    }

    /**
     * update feasibility based on the currently checked constraints
     * @param isFeasible
     */
     public void setFeasible( boolean isFeasible) {
        this.isFeasible = isFeasible;
    }

    /**
     * @return the rank
     */
    public int getRank() {
        return this.rank;
    }

    /**
     * @param rank the rank to set
     */
    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * @return the crowdingDistance
     */
    public double getCrowdingDistance() {
        return this.crowdingDistance;
    }

    /**
     * @param crowdingDistance the crowdingDistance to set
     */
    public void setCrowdingDistance(double crowdingDistance) {
        this.crowdingDistance = crowdingDistance;
    }

    /**
     * mutator adds the delta to the current crowdingDistance
     * @param delta the delta the crowding distance is to be incremented by
     */
    public void incrementCrowdingDistance(double delta)
    {
        this.crowdingDistance +=delta;
    }



    /**
    * quantify the constraint violations by this deployment
    */
    public void setConstraintViolation( EmbeddedSystemProblem problem){

        // Reset before summing so that repeated calls do not add up.
        this.violations = 0. ;
        for (ConstraintHandler constraint : problem.getListConstraints()) {
            this.violations += constraint.quantifySatisfaction(this);
        }

    }

    public double getConstraintViolation(){
        return this.violations;
    }
   
    @Override
    public String toString() {
        String sRet = this.getSerializedString() + "\t";
        // For an unevaluated solution, the serialized part is dropped as well.
        if (this.lst_Attributes == null) {
            sRet = "Non-evaluated " + this.getClass().getSimpleName();
        } else {
            sRet += "ObjectiveValues\t";
            for (Attribute attrib : this.lst_Attributes) {
                sRet = sRet + (CommonFormats.dFormatter.format(attrib.getValue())) + "\t";

            }

        }

        return sRet;
    }

    public void setAttributeList(List<Attribute> lstAttributes) {
        this.lst_Attributes = lstAttributes;
    }

    public List<Attribute> getAttributeList() {
        return this.lst_Attributes;
    }

    public double getAttributeValue(int iAttributeIndex) {
        // Normalised optimiser value; getNormalAttributeValue returns the raw value.
        return this.lst_Attributes.get(iAttributeIndex).getNormalisedOptimiserValue();
    }

    public double getNormalAttributeValue(int iAttributeIndex) {
        return this.lst_Attributes.get(iAttributeIndex).getValue();
    }

    public int getNoOfMutations(){
        return 1;
    }

    /**
     * Gives the constraint violations normalized to the memory constraint limit
     * 
     * @param context
     *            the problem providing the memory constraint
     * @return memory penalty, normalized to the constraint limit
     */
    public double getNormalisedMemoryPenalty(EmbeddedSystemProblem context) {
        // A memory limit of zero gives Infinity or NaN from double division.
        return violations / context.getMaxMemoryConstraint();
    }

    /**
     * @param other
     * @return is this deployment dominated by the other deployment?
     */
    public boolean isDominated(Architecture other) {

        List<Attribute> oAttListDep2 = other.getAttributeList();

        // True when this solution's optimiser value (larger is better) is nowhere larger than the
        // other's. Identical values also return true. Both lists must have at least this list's
        // length.
        int c = this.lst_Attributes.size();
        for (int i = 0; i < c; i++) {
            if (this.lst_Attributes.get(i).getOptimizerValue() > oAttListDep2.get(i).getOptimizerValue()) {
                return false; //current deployment is not dominated by the other dep, if even one attribute is better in the current one
            }
        }

        return true; //if we didnt break before, dominance holds :-)
    }

    /**
     * @param other
     * @return is this deployment dominated by the other deployment subject to their
     *         respective constraint violations?
     */
    public boolean isConstrainDominated(Architecture other) {
        // this deployment is feasible
        if (this.isFeasible()) {
            // Feasible beats infeasible. Between two infeasible solutions, strictly fewer
            // violations wins, and a tie returns false.
            if (other.isFeasible() == false) {
                return false;
            } else {
                return this.isDominated(other);
            }
        }
        // this deployment is unfeasible
        else {
            if (other.isFeasible() == true) {
                return true;
            } else {
                if (this.violations > other.violations) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

   /**
     * @param other
     * @return is this deployment dominated by the other deployment subject to their
     *         respective constraint violations and constraint violation
     *         uncertainty?
     */
    public boolean isPenaltyDominated(EmbeddedSystemProblem context, Architecture other, double feasibilityRatio) {

        List<Attribute> oAttListDep2 = other.getAttributeList();
        double d_i_ofThis;
        double d_i_ofOther;
        double p_i_ofThis;
        double p_i_ofOther;

        double thisPenaltyValue = Math.abs(this.getNormalisedMemoryPenalty(context));
        double otherPenaltyValue = Math.abs(other.getNormalisedMemoryPenalty(context));

        // With a ratio of 0, only penalties are compared: a smaller penalty for this solution
        // returns false, and an equal or larger one returns true.
        if (feasibilityRatio == 0) {

            d_i_ofThis = thisPenaltyValue;
            d_i_ofOther = otherPenaltyValue;

            if (d_i_ofThis < d_i_ofOther) {
                return false;
            }

        }
        else
        {

            int c = this.lst_Attributes.size();

            // Returns false at the first objective where this solution's combined measure is
            // smaller; otherwise it falls through to true.
            for (int i = 0; i < c; i++) {

                // normalise optimiser value
                double thisObjectiveValue = this.lst_Attributes.get(i).getNormalisedOptimiserValue(context, this);
                double otherObjectiveValue = oAttListDep2.get(i).getNormalisedOptimiserValue(context, other);

                /**
                 * Negative objective values are replaced by their absolute value,
                 * others are mapped to 1 - value.
                 */

                if (thisObjectiveValue < 0) {
                    thisObjectiveValue = Math.abs(thisObjectiveValue);
                    otherObjectiveValue = Math.abs(otherObjectiveValue);
                } else {
                    thisObjectiveValue = 1 - thisObjectiveValue;
                    otherObjectiveValue = 1 - otherObjectiveValue;
                }

                /**
                 * objective ordering is represented here as a Euclidean distance of
                 * objective value and penalty
                 */
                d_i_ofThis = Math.sqrt(Math.pow(thisObjectiveValue, 2) + Math.pow(thisPenaltyValue, 2));
                d_i_ofOther = Math.sqrt(Math.pow(otherObjectiveValue, 2) + Math.pow(otherPenaltyValue, 2));

                // Example: ratio 0.25 and penalty 0.4 give 0.3. An infeasible solution with
                // objective 0.6 then gets 0.3 + 0.15 = 0.45.
                p_i_ofThis = (1 - feasibilityRatio) * thisPenaltyValue;
                p_i_ofOther = (1 - feasibilityRatio) * otherPenaltyValue;

                // update constraint penalty based on feasibility instead

                if (this.isFeasible() == false) {
                    p_i_ofThis += feasibilityRatio * thisObjectiveValue;
                }

                if (other.isFeasible() == false) {
                    p_i_ofOther += feasibilityRatio * otherObjectiveValue;
                }

                // final implementation of feasibility penalty
                if ((d_i_ofThis + p_i_ofThis) < (d_i_ofOther + p_i_ofOther)) {
                    return false;
                }
            }

        }

        return true; // if we didnt break before, dominance holds :-)
    }

    /**
     * the following methods must be implemented by each concrete
     * sub-class of Architecture
     * @return
     */
    @Override
    public abstract Architecture clone();

    public abstract boolean isSameAs(Architecture other);

    /**
     * cancels the solution contents
     */
    public abstract void reset();

     /**
     * returns a string that defines the architecture without the
     * objectives.
     * @return
     */
    public abstract String getSerializedString();

     /**
     * As an adjunction to getSerializedString(), this methods regenerates a solution
     * from that string
     * this method is particularly useful for loading past results
     * the method shall reset the solution information and reinitialize all
     * parameters from the serialized string
     * @param sStr
     */
    public abstract void initializeFromString(String sStr, EmbeddedSystemProblem oProblem);

}
