/*
 * Represents a component-selection answer as one chosen option index per component. The choices
 * are kept in a list parallel to the per-component option counts taken from the problem. The
 * constructors, randomlyAllocate and changeSelection keep each selection below its component's
 * option count. Copies share no lists with their source. A comma-separated form goes out through
 * getSerializedString and back in through initializeFromString, which rebuilds the option counts
 * from the problem it is given.
 */
package privodor.problem.componentselection.solution;

import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;
import privodor.solution.Repairable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ComponentSelectionSolution extends Architecture implements Repairable {
	private int i_Components;
	private ArrayList<Integer> lst_Selections;
	/**
	 * Number of options for each component; it bounds the selection at the same index.
	 */
	private ArrayList<Integer> lst_NOptions;

	public ComponentSelectionSolution(EmbeddedSystemProblem problem) {
		i_Components = problem.getComponentCount();
		lst_Selections = new ArrayList<Integer>();
		lst_NOptions = new ArrayList<Integer>();
		for (int i = 0; i < i_Components; i++) {
			// A placeholder zero lets randomlyAllocate call set on every index.
			lst_Selections.add(0);
			lst_NOptions.add(problem.getComponent(i).getNumberOptions());
		}
		
		randomlyAllocate();
	}

	public ComponentSelectionSolution(ComponentSelectionSolution old) {
		i_Components = old.i_Components;
		lst_Selections = new ArrayList<Integer>();
		// Integer values are immutable, so copying the elements into a fresh list leaves the copy
		// independent of the source.
		lst_Selections.addAll(old.lst_Selections);
		
		lst_NOptions = new ArrayList<Integer>();
		lst_NOptions.addAll(old.lst_NOptions);
	}

	public final void randomlyAllocate() {
		Random rnd = Conf.instance().random;
		for (int i = 0; i < i_Components; i++) {
			// Random.nextInt throws on a bound of zero, so every component needs at least one
			// option.
			int iOption = rnd.nextInt(lst_NOptions.get(i));
			lst_Selections.set(i, iOption);
		}
	}

	@Override
	public Architecture clone() {
		return new ComponentSelectionSolution(this);
	}

	@Override
	public boolean isSameAs(Architecture other) {
		if (!(other instanceof ComponentSelectionSolution))
			return false;
		ComponentSelectionSolution oCS = (ComponentSelectionSolution) other;
		// Only the selections are compared, index by index; option counts and attributes play no
		// part.
		for (int i = 0; i < lst_Selections.size(); i++) {
			if (!lst_Selections.get(i).equals(oCS.lst_Selections.get(i)))
				return false;
		}
		return true;
	}

	@Override
	public void reset() {
		for (int i = 0; i < lst_Selections.size(); i++) {
			lst_Selections.set(i, 0);// Reset all to the first option.
		}
	}

	@Override
	public String getSerializedString() {
		// The count comes first, then every selection, each followed by a comma: three components
		// choosing 1, 0 and 2 give "3,1,0,2,".
		String sRet = i_Components + ",";
		for (int i = 0; i < lst_Selections.size(); i++) {
			sRet += lst_Selections.get(i).toString() + ",";
		}
		return sRet;
	}
        
        @Override
	public void initializeFromString(String sStr, EmbeddedSystemProblem oProblem) {
		// String.split drops the trailing empty field, so a well-formed string yields count + 1
		// parts.
		String[] aSt = sStr.split(",");
		i_Components = Integer.parseInt(aSt[0]);
		if (aSt.length != i_Components + 1)
			System.out.println("String Sizes not mach! " + aSt.length + "," + (i_Components + 1));
		// Discards lst_Attributes, which belonged to the previous selections.
		lst_Attributes = null;
		lst_Selections.clear();
		for (int i = 1; i < i_Components + 1; i++)
			lst_Selections.add(Integer.parseInt(aSt[i]));
		//update lst_NOptions
		lst_NOptions.clear();
		// Option counts come from the problem rather than the string, so the problem must list at
		// least i_Components components in the same order.
		List<Component> comps = oProblem.getComponents();
		for(int i=0;i<i_Components;i++){
			int iOptions = comps.get(i).getNumberOptions();
			lst_NOptions.add(iOptions);
		}
		
	}

	@Override
	public void attemptRepair(EmbeddedSystemProblem problem) throws OutOfOptionsException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
        
        public void changeSelection(int iCompIndex, int iOption){
            // An option at or above the count is reported on stderr and ignored, and the old
            // selection stays.
            if(iOption >= lst_NOptions.get(iCompIndex)){
                System.err.println("Invalid Option :"+iOption + " NOptions ="+lst_NOptions.get(iCompIndex));
                return;
            }
            lst_Selections.set(iCompIndex, iOption);
        }
        public int getNOptions(int iCompIndex) {
            // An index past the end returns 0 after a message instead of throwing.
            if(iCompIndex >= i_Components){
                System.err.println("Invalid Component Index to Set :"+iCompIndex + " NComps ="+i_Components);
                return 0;
            }
            return lst_NOptions.get(iCompIndex);
        }

        public int getCurrentSelection(int iCompIndex) {
            return lst_Selections.get(iCompIndex);
        }

}
