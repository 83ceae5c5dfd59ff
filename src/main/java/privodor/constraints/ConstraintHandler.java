package privodor.constraints;

import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;

public abstract class ConstraintHandler
{
    /**
     * Index constants for the four constraint kinds; MAX_CONSTRAINTS is their count and fits as an
     * array size.
     */
    public static int CONSTRAINT_DEP_MEMORY = 0;
    public static int CONSTRAINT_DEP_COLOCATION = 1;
    public static int CONSTRAINT_DEP_LOCALIZATION = 2;
    public static int CONSTRAINT_DEP_BANDWIDTH = 3;
    public static int MAX_CONSTRAINTS = 4;

    protected EmbeddedSystemProblem m_Problem;

    protected boolean b_Enabled;

    public ConstraintHandler(EmbeddedSystemProblem oProblem)
    {
        m_Problem = oProblem;
        // Disabled by default, so checkConstraint passes every architecture until setEnabled(true)
        // is called.
        b_Enabled = false;
    }


    public void setEnabled(boolean bEnabled)
    {
        b_Enabled= bEnabled;
    }

    public boolean checkConstraint(Architecture oArch)
    {
        if(!b_Enabled) return true;
        return Validate(oArch);
    }

    /**
     * Validates the architecture for this particular constraint. Implementation give details on
     * what constraint this particular Handler is checking.
     * @param oArch the architecture to check
     * @return true if the constraint is satisfied
     */
    protected abstract boolean Validate(Architecture oArch);
    public abstract int quantifySatisfaction(Architecture oArch);
}
