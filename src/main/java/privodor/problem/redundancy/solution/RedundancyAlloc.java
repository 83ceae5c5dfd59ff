/*
 * Keeps one integer redundancy level per component in a linked list. The first two constructors
 * zero-fill the list to the component count and then randomize every entry. Each random level
 * comes from nextInt(i_MaxRALevel), so levels run from 0 to one below the maximum. The copy
 * constructor duplicates the list and clears the attribute list so it must be evaluated again.
 * getSerializedString and initializeFromString convert the list to and from its text form.
 */
package privodor.problem.redundancy.solution;

import privodor.conf.Conf;
import privodor.evaluation.Attribute;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.util.CommonFormats;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

/**
 * This is the generic redundancy allocation class
 */
public class RedundancyAlloc extends Architecture
{
    /**
     * Fixes the list length; every index passed to set, get, swap or change must be below it, or
     * the list throws IndexOutOfBoundsException.
     */
    protected int i_Components=0;
    //number of components
    protected int i_MaxRALevel = 0;
    //maximum redundancy level for any one component, specific algorithms can override this value
    protected LinkedList<Integer> lst_Alloc;

    /**
     * The list is zero-filled before randomlyAllocate because that method uses set, which only
     * replaces positions that already exist.
     */
    public RedundancyAlloc(EmbeddedSystemProblem problem)
    {
        this.i_Components = problem.getComponentCount();
        this.i_MaxRALevel = Conf.instance().getMaxRedundancyLevel();

        this.lst_Alloc = new LinkedList<Integer>();
        for (int i = 0; i < this.i_Components; ++i)
        {
            this.lst_Alloc.add(0);
        }

        randomlyAllocate();
    }

    public RedundancyAlloc(int iComps, int iMaxRAlevel)
    {
        this.i_Components = iComps;
        this.i_MaxRALevel = iMaxRAlevel;

        this.lst_Alloc = new LinkedList<Integer>();
        for (int i = 0; i < iComps; ++i)
        {
            this.lst_Alloc.add(0);
        }

        randomlyAllocate();
    }

    /**
     * The new list holds the old values but is a separate list, so changing the copy's levels
     * leaves the original unchanged.
     */
    public RedundancyAlloc(RedundancyAlloc oOld)
    {
        super(oOld);

        lst_Alloc = new LinkedList<Integer>();
        this.i_Components = oOld.i_Components;
        this.i_MaxRALevel = oOld.i_MaxRALevel;
        this.lst_Alloc.addAll( oOld.lst_Alloc);

        lst_Attributes = null; // attribute set will be recomputed.

    }

    public int getNComponents()
    {
        return this.i_Components;
    }

    @Override
    public String toString()
    {
        // For levels [0, 2, 1] and one attribute named cost, this yields ";[0, 2, 1];cost=;" then
        // the formatted value and ";". The attribute list must already be set, because it is
        // iterated without a null check.
        String sRet = ";" + this.lst_Alloc.toString() + ";";
        List<Attribute> oAttList = this.getAttributeList();
        ListIterator<Attribute> itrAttList = oAttList.listIterator();

        while (itrAttList.hasNext())
        {
            Attribute oAtt = itrAttList.next();

            sRet += oAtt.getName() + "=;" + CommonFormats.dFormatter.format(oAtt.getValue()) + ";";
        }

        return sRet;

    }



    @Override
    public Architecture clone()
    {
        return new RedundancyAlloc(this);
    }

    /**
     * nextInt(n) draws from 0 to n-1, so a maximum of 3 gives levels 0, 1 or 2, never 3. A maximum
     * of 0 or less makes nextInt throw IllegalArgumentException.
     */
    public void randomlyAllocate()
    {
        int i;
        Random random = Conf.instance().random;

        for (i = 0; i < this.i_Components; ++i)
        {
            this.setRALevel(i, random.nextInt(this.i_MaxRALevel));
        }
    }

    public void setRALevel(int iCompIndex, int iRALevel)
    {
        this.lst_Alloc.set(iCompIndex, iRALevel);
    }

    public int getRALevel(int iCompIndex)
    {
        return this.lst_Alloc.get(iCompIndex);
    }

    /**
     * Swaps the RA values between iComp1 and iComp2 without changing any restrictions
     * @param iComp1
     * @param iComp2
     */
    public void swapRAValues(int iComp1, int iComp2)
    {
        // iComp2's value is held before it is overwritten. For [5, 7] with iComp1=0 and iComp2=1,
        // oInd2=7, position 1 becomes 5, then position 0 becomes 7.
        Integer oInd2 = this.lst_Alloc.get(iComp2);
        this.lst_Alloc.set(iComp2, this.lst_Alloc.get(iComp1));
        this.lst_Alloc.set(iComp1, oInd2);
    }

    public void changeRAValue(int iComp)
    {
        // The new level is drawn independently of the old one and can equal it.
        Random random = Conf.instance().random;
        int index =random.nextInt(this.i_MaxRALevel);
        this.lst_Alloc.set(iComp,index);

        
    }

    @Override
    public boolean isSameAs(Architecture other) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void reset() {
        int i;

        this.lst_Alloc.clear();
        // Zeros every level but keeps the list length at i_Components.
        for (i = 0; i < this.i_Components; ++i)
        {
            this.lst_Alloc.add(0);
        }
    }

    @Override
    public String getSerializedString() {
        return lst_Alloc.toString();
    }

    @Override
    public void initializeFromString(String sStr, EmbeddedSystemProblem oProblem) {
        // A population file wraps getSerializedString's "[0, 2, 1]" in brackets, and its reader
        // hands over "[0, 2, 1".
        lst_Alloc.clear();
        // Only opening brackets are removed, so "[0, 2, 1" becomes "0, 2, 1" and parses to 0, 2
        // and 1. A trailing ']' would make parseInt throw NumberFormatException.
        for (String sLevel : sStr.replace("[", "").split(","))
            lst_Alloc.add(Integer.parseInt(sLevel.trim()));
    }
}
