/*
 * Callbacks that push named solution sets and hypervolume points to a chart.
 */
package privodor.gui;

import privodor.solution.Architecture;

import java.util.List;

public interface ChartUpdateListener {
	
	void addNewSeries(String sText, List<Architecture> lst_sol);
	
	void addPointToHypervolume(int evaluation, double hypervolume);

}
