/*
 * Gathers named XY series in one JFreeChart dataset, shows the chart in a window when a display
 * exists, and exports it as a JPEG plus gnuplot data and command files. Points enter through
 * UpdateXY, which SetData and SetOtherDistributions call once per map entry. The constructor fixes
 * the chart type, and createChart turns it into both the JFreeChart style and the gnuplot style
 * string that createGNUPlotFiles writes.
 */
package privodor.gui;

import privodor.util.probability.Distribution;
import privodor.util.probability.TriangularDistribution;
import privodor.util.statistics.NormalDistribution;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.UnknownKeyException;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.ApplicationFrame;

public class ChartViewer
{
	private static final long serialVersionUID = 1L;
	
	public static final int CHART_TYPE_XY_LINE = 0;
	public static final int CHART_TYPE_XY_AREA = 1;
	public static final int CHART_TYPE_XY_SCATTER = 2;
	
	private static ChartViewer m_Ins = null;
	private boolean b_ShowDataPoints = false;
	private boolean b_ShowDataLabels = false;
	
	private int i_Width = 750;
	private int i_Height = 500;
	private int i_ChartType = CHART_TYPE_XY_LINE;
	private String s_ChartType = "linespoints";
	private String s_Title = "";
	private XYSeriesCollection m_XYSeriesCol=null;
	private JFreeChart m_Chart = null;
	private ApplicationFrame m_Frame=null;
	
	/**
	 * Lazily builds one untitled line chart without points or labels, and returns that same
	 * instance on later calls.
	 */
	public static ChartViewer Ins()
	{
		if(m_Ins == null)
			m_Ins = new ChartViewer("", ChartViewer.CHART_TYPE_XY_LINE,false,false);
		return m_Ins;
	}
	/**
	 * iChartType must be one of the three CHART_TYPE constants. The fields are set before
	 * createChart because it reads the type and the point flag.
	 */
	public ChartViewer( String sTitle, int iChartType, boolean bShowDataPoints, boolean bShowDataLabels )
	{
		this.s_Title = sTitle;
		this.i_ChartType = iChartType;
		this.b_ShowDataPoints = bShowDataPoints;
		this.b_ShowDataLabels = bShowDataLabels;
		
		m_XYSeriesCol = new XYSeriesCollection();
		m_Chart = createChart(m_XYSeriesCol);
		m_Chart.setTitle(sTitle);
		
	}
	
	public void View()
	{
		// without a display the chart can only be saved
		if(GraphicsEnvironment.isHeadless())
			return;
		// The frame is built once, so later calls repack and show the same window.
		if(m_Frame==null)
		{
			m_Frame = new ApplicationFrame(s_Title);
			ChartPanel chartPanel = new ChartPanel(m_Chart);
			chartPanel.setPreferredSize(new Dimension(i_Width, i_Height));
			m_Frame.setContentPane(chartPanel);
		}
		
		m_Frame.pack();
		m_Frame.setVisible(true);
	}
	
	
	public void SetData( String sSeriesID, Map<Double,Double> mapData )
	{
		Iterator<Map.Entry<Double, Double>> it = mapData.entrySet().iterator();
		// Labels are the entry's position in the map's iteration order, e.g. "0" and "1" for two
		// entries, and are shown only when data labels are on.
		int i = 0;
		while (it.hasNext())
		{
			Map.Entry<Double, Double> pairs = it.next();
			UpdateXY(sSeriesID, String.valueOf(i), pairs.getKey(), pairs.getValue());
			i++;
		}
	}
	
	public void SetOtherDistributions( Map<Double,Double> mapData, double dMean, double dVar )
	{
		// Both curves come from the same mean and variance arguments. The triangular one is also
		// passed to Distribution.plotPDF over its own min..max range.
		NormalDistribution oNorm = new NormalDistribution(dMean,dVar);
		TriangularDistribution oTri = Distribution.getBestfitTriangleDist(dMean,dVar);
		Distribution.plotPDF(oTri, "Triangular", oTri.getMin(), oTri.getMax(), 100, null);
		
		Iterator<Double> it = mapData.keySet().iterator();
		int i = 0;
		while (it.hasNext())
		{
			double dKey = it.next();
			
			
			// Each key gives one point in "Normal" and one in "Tri" at the same x.
			UpdateXY("Normal", String.valueOf(i), dKey, oNorm.probability(dKey));
			UpdateXY("Tri", String.valueOf(i), dKey, oTri.probability(dKey));
			i++;
		}
	}
	
	
	public void UpdateXY( String sSeriesID, String sItemID, double dX, double dY )
	{
		XYSeries oSeries = null;
		try
		{
			// An unseen key throws UnknownKeyException, which is caught to create and register the
			// series, so a key's first point creates its series.
			oSeries = m_XYSeriesCol.getSeries(sSeriesID);
		}
		catch (UnknownKeyException e)
		{
			oSeries = new XYSeries(sSeriesID);
			m_XYSeriesCol.addSeries(oSeries);
		}
		
		// A default XYSeries keeps its items sorted by x and allows repeated x values.
		oSeries.add(dX, dY);
		
		if(b_ShowDataLabels)
		{
			XYTextAnnotation annotation = new XYTextAnnotation(sItemID, dX, dY);
		    annotation.setFont(new Font("SansSerif", Font.PLAIN, 10));
		    ((XYPlot)m_Chart.getPlot()).addAnnotation(annotation);
		}
		
	}
	
	public void AddText( double dXratio, double dYratio, String sText)
	{
		// Ratios map into the current data bounds: with x from 2 to 12, a dXratio of 0.5 gives 2 +
		// 0.5*10 = 7.
		double dX = m_XYSeriesCol.getDomainLowerBound(false) + dXratio*(m_XYSeriesCol.getDomainUpperBound(false)-m_XYSeriesCol.getDomainLowerBound(false));
		double dY = m_XYSeriesCol.getRangeLowerBound(false) + dYratio*(m_XYSeriesCol.getRangeUpperBound(false)-m_XYSeriesCol.getRangeLowerBound(false));
		XYTextAnnotation annotation = new XYTextAnnotation(sText, dX, dY);
	    annotation.setFont(new Font("SansSerif", Font.PLAIN, 12));
	    ((XYPlot)(m_Chart.getPlot())).addAnnotation(annotation);	    
	}
	
	public void Reset()
	{
		// Text annotations already on the plot are kept.
		m_XYSeriesCol.removeAllSeries();
	}
	public void saveChart( String sPath, String sPlotName )
	{
		try
		{
		    ChartUtilities.saveChartAsJPEG(new File(sPath + "/" + sPlotName + ".jpg"), m_Chart, i_Width, i_Height);
		}
		catch (IOException e)
		{
			// A failed JPEG write is only reported, and the gnuplot files below are still written.
			System.err.println("Problem occurred in saving chart:" + sPlotName + ".jpg");
		}
		createGNUPlotFiles(sPath,sPlotName);
	}
	
	public boolean createGNUPlotFiles( String sPath, String sPlotName )
	{
		boolean success =  true;
		PrintWriter outData = null, outCmd = null;
		double dXGutter=0.0, dYGutter=0.0;
		double dXMin=Double.MAX_VALUE, dYMin=Double.MAX_VALUE, dXMax=-Double.MAX_VALUE, dYMax=-Double.MAX_VALUE, dX, dY;
		
		try {
			outData = new PrintWriter(new FileWriter(sPath + "/" + sPlotName + ".dat"));
			outCmd = new PrintWriter(new FileWriter(sPath + "/" + sPlotName + ".plt"));
			
			int iItems, iItem, iDS, iDataSets = m_XYSeriesCol.getSeriesCount();
			XYSeries oSeries;
			XYDataItem oItem;
			String sPS = "";
			for(iDS=0; iDS<iDataSets; iDS++)
			{
				oSeries = m_XYSeriesCol.getSeries(iDS);
				// Clauses after the first are joined by a comma and a backslash line continuation.
				if(iDS>0)
				    sPS += ",\\\n\t";
				iItems = oSeries.getItemCount();
				
				for(iItem=0; iItem<iItems; iItem++)
				{
					oItem = oSeries.getDataItem(iItem);
					dX = oItem.getXValue();
					dY = oItem.getYValue();
					dXMax = Math.max(dXMax, dX);
					dXMin = Math.min(dXMin, dX);
					dYMax = Math.max(dYMax, dY);
					dYMin = Math.min(dYMin, dY);
					outData.println(dX + "\t" + dY );
					
				}
				// index iDS selects this series' data block, and line style iDS+1 picks one of the
				// styles defined below.
				sPS += "'" + sPlotName + ".dat' index " + iDS + " with " + s_ChartType + " ls " + (iDS+1) + " title '" + m_XYSeriesCol.getSeriesKey(iDS) + "'";
				// Blank lines after each series separate the blocks that gnuplot's index counts.
				outData.println("\n\n");
			}
			
			// Ranges are padded by 10% of the span on each side: x from 0 to 10 gives xrange
			// [-1.0:11.0].
			dXGutter = 0.1*(dXMax-dXMin);
			dYGutter = 0.1*(dYMax-dYMin);
			
			outCmd.println("# Title" + s_Title );
			outCmd.println("set terminal postscript eps enhanced");
			outCmd.println("set size 1,1");
			// The output and data files are named without sPath, so gnuplot resolves them in its
			// working directory.
			outCmd.println("set output '" + sPlotName + ".eps'");
			outCmd.println("set xrange [" + (dXMin-dXGutter) + ":" + (dXMax+dXGutter) + "]");
			outCmd.println("set yrange [" + (dYMin-dYGutter) + ":" + (dYMax+dYGutter) + "]");
			outCmd.println("set style line 1 lt 1 pt 7 lc rgb \"black\" lw 1");
			outCmd.println("set style line 2 lt 3 pt 3 lc rgb \"black\" lw 1");
			outCmd.println("set style line 3 lt 0 pt 7 lc rgb \"black\" lw 1");
			
			outCmd.println("set style line 4 lt 1 pt 4 lc rgb \"black\" lw 1");
			outCmd.println("plot " + sPS);
			System.out.println("Gnuplot data,plot files created ! :" + sPlotName);
		} catch (IOException e) {
			System.err.println("Error writing gnuplot data/plot files :" + sPlotName);
			success = false;
		} finally {
			if(outData!=null)
				outData.close();
			if(outCmd!=null)
				outCmd.close();
		}
		
		return success;
	}
	
	private JFreeChart createChart(IntervalXYDataset dataset)
	{
		JFreeChart chart = null;
		
		// Line and area charts export as linespoints and scatter charts as points. Area charts
		// clear the point flag, so the shape step below is skipped.
		switch(i_ChartType)
		{
			case CHART_TYPE_XY_LINE:
				chart = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, true,true,false);
				s_ChartType = "linespoints";
				break;
			case CHART_TYPE_XY_AREA:
				chart = ChartFactory.createXYAreaChart(null, null, null, dataset, PlotOrientation.VERTICAL, true,true,false);
				b_ShowDataPoints=false;
				s_ChartType = "linespoints";
				break;
			case CHART_TYPE_XY_SCATTER:
				chart = ChartFactory.createScatterPlot(null, null, null, dataset, PlotOrientation.VERTICAL, true,true,false);
				s_ChartType = "points";
				break;
		}
		
		if(b_ShowDataPoints)
		{
			XYPlot oplot = (XYPlot)chart.getPlot();
			XYLineAndShapeRenderer orr = (XYLineAndShapeRenderer)oplot.getRenderer();
			orr.setShapesVisible(true);
		}
		
		return chart;
	}

	
}
