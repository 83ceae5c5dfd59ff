/*
 * Receives optimisation progress through ChartUpdateListener and plots it in a window with two
 * tabs. One tab is a scatter chart of each solution set by its last two attribute values, and the
 * other plots hypervolume against evaluation count. The constructor builds both datasets,
 * renderers and charts and shows the frame at once, so it needs a display. The listener methods
 * only add data to the datasets, and the charts bound to those datasets redraw from the changes.
 */
package privodor.gui;

import privodor.evaluation.Attribute;
import privodor.solution.Architecture;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class ChartWindow implements ChartUpdateListener {
	
	XYSeriesCollection hypervolumeDataset = new XYSeriesCollection();
	DefaultXYDataset objectiveSpaceDataset;
	
	/**
	 * Autosort is off and duplicate x values are allowed, so points stay in the order they arrive.
	 */
	XYSeries hypervolSeries = new XYSeries("Hypervolume", false, true);
	
	public ChartWindow() {
	
		hypervolumeDataset.addSeries(hypervolSeries);
		objectiveSpaceDataset = new DefaultXYDataset();
		
		// Create the axis.
        NumberAxis xAxis = new NumberAxis("iterations");
        NumberAxis yAxis = new NumberAxis("hypervolume");
        NumberAxis objectiveXAxis = new NumberAxis("x");
        NumberAxis objectiveYAxis = new NumberAxis("y");
        // Zero is not forced into the objective ranges, so the axes fit the data.
        objectiveYAxis.setAutoRangeIncludesZero(false);
        objectiveYAxis.setTickMarkInsideLength(2.0F);
        objectiveYAxis.setTickMarkOutsideLength(0.0F);
        objectiveXAxis.setAutoRangeIncludesZero(false);
        objectiveXAxis.setTickMarkInsideLength(2.0F);
        objectiveXAxis.setTickMarkOutsideLength(0.0F);
        
        // Create the renderer (unset ones use defaults)
        XYItemRenderer renderer = new XYLineAndShapeRenderer(false, true);
        XYItemRenderer objectiveRenderer = new XYLineAndShapeRenderer(false, true);
        renderer.setSeriesPaint(0, Color.BLUE);
        // Only the first five objective series get set colours. Later series fall back to the
        // renderer's defaults.
        objectiveRenderer.setSeriesPaint(0, Color.BLUE);
        Shape square = new Rectangle2D.Double(-2.5, -2.5, 5.0, 5.0);
        objectiveRenderer.setSeriesShape(0, square);
        objectiveRenderer.setSeriesPaint(1, Color.GREEN);
        objectiveRenderer.setSeriesShape(1, square);
        objectiveRenderer.setSeriesPaint(2, Color.BLACK);
        objectiveRenderer.setSeriesShape(2, square);
        objectiveRenderer.setSeriesPaint(3, Color.RED);
        objectiveRenderer.setSeriesShape(3, square);
        objectiveRenderer.setSeriesPaint(4, Color.YELLOW);
        objectiveRenderer.setSeriesShape(4, square);
        
        renderer.setSeriesShape(0, new Ellipse2D.Double(-2.5, -2.5, 5.0, 5.0));
        renderer.setSeriesOutlinePaint(0, Color.black);
        renderer.setSeriesOutlinePaint(1, Color.black);
        objectiveRenderer.setSeriesOutlinePaint(0, Color.black);
        objectiveRenderer.setSeriesOutlinePaint(1, Color.black);

        // Initialise the plot
        XYPlot objectivePlot = new XYPlot(objectiveSpaceDataset, objectiveXAxis, objectiveYAxis, objectiveRenderer);        
        XYPlot plot = new XYPlot(hypervolumeDataset, xAxis, yAxis, renderer);
        
        plot.setNoDataMessage("NO DATA YET");
        plot.setDomainZeroBaselineVisible(true);
        plot.setRangeZeroBaselineVisible(true);
        
        // Initialise the charts
        JFreeChart objectiveChart = new JFreeChart("Objective Space Distribution", new Font("Tahoma", Font.ITALIC, 18), objectivePlot, true);
        JFreeChart chart = new JFreeChart("Hypervolume Development", new Font("Tahoma", Font.ITALIC, 18), plot, true);
        
        // Place the current chart to a new frame for drawing
        JFrame frame = new JFrame("Deployment Plotting");
        
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Objective Space", null, new ChartPanel(objectiveChart),
                	"Shows the distribution in the objective space.");
        
        tabbedPane.addTab("Hypervolume Development", null, new ChartPanel(chart),
                "How the hypervolume develops over time.");
        
        
        frame.setContentPane(tabbedPane);
        
        // Closing the window ends the whole program.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        // The window fills the screen minus 20 pixels of width and 50 of height.
        int windowWidth = Toolkit.getDefaultToolkit().getScreenSize().width - 20;
        int windowHeight = Toolkit.getDefaultToolkit().getScreenSize().height - 50;
        
        frame.setPreferredSize(new Dimension(windowWidth, windowHeight));
        
        frame.pack();

        frame.setVisible(true);
        
	}

	@Override
	public void addNewSeries(String sText, List<Architecture> lst_sol) {
		// Row 0 holds x and row 1 holds y, with one column per architecture, which is the layout
		// DefaultXYDataset expects.
		double[][] data = new double[2][lst_sol.size()];
		for(int i=0;i<lst_sol.size();i++) {
			List<Attribute> att = lst_sol.get(i).getAttributeList();
			// The second-to-last attribute gives x and the last gives y, so each architecture
			// needs at least two attributes.
			data[0][i] = att.get(att.size()-2).getValue();
			data[1][i] = att.get(att.size()-1).getValue();
		}
		// Adding under an existing key replaces that series' data instead of adding a second
		// series.
		objectiveSpaceDataset.addSeries(sText, data);
				
	}

	@Override
	public void addPointToHypervolume(int evaluation, double hypervolume) {
		// Each call appends one point, with the evaluation count as x. Repeated counts are kept as
		// separate points.
		hypervolSeries.add(evaluation, hypervolume);
	}

}
