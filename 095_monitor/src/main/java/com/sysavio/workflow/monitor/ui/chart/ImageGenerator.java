/*
 * Renders XYDatasets into charts and then into ARGB images or PNG bytes. createImage picks a
 * time-series or histogram chart by the dataset's runtime type. The time-series path runs through
 * setDecoration for colours, renderer and axis formatting. Both chart kinds get a fully
 * transparent outer background.
 */
package com.sysavio.workflow.monitor.ui.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.encoders.KeypointPNGEncoderAdapter;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;

public class ImageGenerator
{
	/**
	 * The chart type follows the dataset class: a TimeSeriesCollection gives a time-series chart
	 * and a HistogramDataset gives a histogram.
	 */
	public BufferedImage createImage(XYDataset data, String legend, String x, String y, int w, int h)
	{
		JFreeChart chart = null;
		
		if(data instanceof TimeSeriesCollection)
		{
			chart = createTimeSeriesChart(data, legend, x, y);
		}
		else if(data instanceof HistogramDataset)
		{
			chart = createHistogramChart(data, legend, x, y);
		}
		
		return createImage(chart, w, h);
	}
	
	/**
	 * Builds a time-series chart whatever the dataset type, then encodes it as PNG bytes.
	 */
	public byte[] createImageBytes(XYDataset data, String legend, String x, String y, int w, int h)
	{
		JFreeChart chart = createTimeSeriesChart(data, legend, x, y);		
		return createBytes(chart, w, h);
	}
	
	protected JFreeChart createTimeSeriesChart(XYDataset data, String legend, String x, String y)
	{
		JFreeChart chart = ChartFactory.createTimeSeriesChart(legend, x, y, data, true, false, false);
		
		return setDecoration(chart);
	}	
	
	protected JFreeChart createHistogramChart(XYDataset data, String legend, String x, String y)
	{
		JFreeChart chart = ChartFactory.createHistogram(legend, x, y, (IntervalXYDataset) data, PlotOrientation.VERTICAL, true, false, false);	
		chart.setBackgroundPaint(new Color(255, 255, 255, 0));
		return chart;		
	}
	
	protected BufferedImage createImage(JFreeChart chart, int w, int h)
	{
		// TYPE_INT_ARGB keeps the alpha channel, so the zero-alpha chart background stays
		// transparent in the image.
		return chart.createBufferedImage(w, h, BufferedImage.TYPE_INT_ARGB, null);	
	}
	
	protected byte[] createBytes(JFreeChart chart, int w, int h)
	{
		byte[] buffer = null;
		KeypointPNGEncoderAdapter encoder = new KeypointPNGEncoderAdapter();
		// Alpha encoding carries that transparency into the PNG. If encoding throws, buffer stays
		// null and null is returned.
		encoder.setEncodingAlpha(true);
        
		try
		{
			buffer = encoder.encode( createImage(chart, w, h) );
		}
		catch(IOException e)
		{
			
		}
		
		return buffer;
	}
	
	protected JFreeChart setDecoration(JFreeChart chart)
	{
        chart.setBackgroundPaint(new Color(255, 255, 255, 0));
        // Time-series charts from ChartFactory use an XYPlot, so this cast holds on that path.
        XYPlot plot = (XYPlot) chart.getPlot();
        plot.setBackgroundPaint(Color.WHITE);

        // The area renderer fills the space under the line; series 0 gets the blue-grey colour and
        // a 2-pixel stroke.
        XYItemRenderer renderer = new XYAreaRenderer();
        
        plot.setRenderer(renderer);
        renderer.setSeriesPaint(0, new Color(88, 128, 159));
        renderer.setSeriesStroke(0, new BasicStroke(2.0f));
 
        if(plot.getDomainAxis() instanceof DateAxis)
        {
	        DateAxis axis = (DateAxis) plot.getDomainAxis();
	        // Time labels show hours and minutes only, which suits the one-day window that
	        // DataSetGenerator reads.
	        axis.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
        }
        
        ValueAxis vaxis = plot.getRangeAxis();
        // Integer tick units keep the value axis on whole numbers, in line with the int-truncated
        // samples.
        vaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		return chart;
	}	
}
