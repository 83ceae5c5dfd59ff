/*
 * Saves charts and distribution plots with no display and checks the files they produce. It checks
 * the JPEG's count of strongly red pixels, which seriesPixels treats as the first series' colour,
 * a row of the data file and lines of the plot script. The headless property is set once before
 * any test, and then a line chart is saved twice, before and after it gets data. The line chart's
 * files go to a temporary folder, while the PDF and CDF plots are written to and read back from
 * the working directory.
 */
package privodor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import privodor.util.probability.DiscreteDistribution;
import privodor.util.probability.Distribution;
import privodor.util.statistics.NormalDistribution;

/** charts saved without a display (ChartWindow needs a real window and is checked by hand) */
public class ChartViewerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void headless() {
		// Set in the class setup so it is already in place when the tests build and save their
		// charts.
		System.setProperty("java.awt.headless", "true");
	}

	/** pixels in the colour of the first series */
	private static int seriesPixels(File jpg) throws Exception {
		BufferedImage image = ImageIO.read(jpg);
		// A width check first, so a change in the saved image size fails here rather than as an
		// odd pixel count.
		assertEquals(750, image.getWidth());
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				// A pixel counts when red exceeds both green and blue by more than 60: 0xFF3030
				// has red 255 against 48 and 48, so it counts. Greys and white have equal channels
				// and never count.
				int rgb = image.getRGB(x, y), red = (rgb >> 16) & 0xff;
				if (red > ((rgb >> 8) & 0xff) + 60 && red > (rgb & 0xff) + 60)
					n++;
			}
		return n;
	}

	@Test
	public void lineChartAndDistributionPlotsAreSaved() throws Exception {
		ChartViewer chart = new ChartViewer("Squares", ChartViewer.CHART_TYPE_XY_LINE, true, false);
		String dir = folder.getRoot().getPath();
		// Saved before any point is added, giving the baseline that must have no red pixels at
		// all.
		chart.saveChart(dir, "empty");
		// Eleven points, from (0, 0) to (10, 100), all in the one series "x^2".
		for (int i = 0; i <= 10; i++)
			chart.UpdateXY("x^2", "" + i, i, i * i);
		chart.saveChart(dir, "squares");
		assertEquals(0, seriesPixels(new File(dir, "empty.jpg")));
		assertTrue(seriesPixels(new File(dir, "squares.jpg")) > 200);
		List<String> data = Files.readAllLines(Paths.get(dir, "squares.dat"), StandardCharsets.UTF_8);
		// Row 3 must be the fourth point, x = 3 and y = 9, written as doubles separated by a tab,
		// so no header line comes before the points.
		assertEquals("3.0\t9.0", data.get(3));
		String plot = new String(Files.readAllBytes(Paths.get(dir, "squares.plt")), StandardCharsets.UTF_8);
		// The x range of -1 to 11 is the data's 0 to 10 widened by one on each side; the whole
		// script is the failure message.
		assertTrue(plot, plot.contains("set xrange [-1.0:11.0]") && plot.contains("'squares.dat' index 0 with linespoints ls 1 title 'x^2'"));

		// the distribution plots are saved in the working directory
		Distribution.plotPDF(new NormalDistribution(0.5, 0.01), "Normal", 0, 1, 50, "normalPDF");
		// The array reads as value and probability pairs (0.0, 0.2), (0.5, 0.5) and (1.0, 0.3), so
		// the expected CDF rows add up to 0.2, 0.7 and 1.0.
		Distribution.plotCDF(new DiscreteDistribution(new double[] { 0.0, 0.2, 0.5, 0.5, 1.0, 0.3 }), "Discrete", 0, 1, 10, "discreteCDF");
		assertTrue(seriesPixels(new File("normalPDF.jpg")) > 200);
		data = Files.readAllLines(Paths.get("normalPDF.dat"), StandardCharsets.UTF_8);
		// With 50 steps over [0, 1], row 25 sits at x = 25 / 50 = 0.5, the mean, and its value
		// must equal the density computed there exactly.
		assertEquals("0.5\t" + new NormalDistribution(0.5, 0.01).probability(0.5), data.get(25));
		data = Files.readAllLines(Paths.get("discreteCDF.dat"), StandardCharsets.UTF_8);
		assertEquals("[0.0\t0.2, 0.5\t0.7, 1.0\t1.0]", data.subList(0, 3).toString());
	}
}
