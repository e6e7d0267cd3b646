/*
 * Draws each metric's last day as a 600 by 480 time-series PNG. writeImage opens the target file,
 * createTimeSeriesImage chains DataSetGenerator and ImageGenerator, and ChartUtilities writes the
 * resulting image into the stream.
 */
package com.sysavio.workflow.monitor.ui.chart;

import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.ui.AbstractImageWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.management.JMException;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartUtilities;
import org.jfree.data.xy.XYDataset;

public class ImageWriter extends AbstractImageWriter
{	
	private static final Logger LOGGER = Logger.getLogger( ImageWriter.class );
	
	public ImageWriter(ISchedulerService<Void> pool, File root) 
	{
		super(pool, root);
	}	
	
	public String getServiceName() 
	{	
		// Fixed service name for this processor.
		return "image-writer";
	}
	

	@Override
	protected void writeImage(File imageFile, Metric metricName) 
	{
		FileOutputStream out = null;
		
		try
		{
			// The file is opened before the image is built, so a failure while building leaves it
			// created but empty.
			out = new FileOutputStream(imageFile);

			BufferedImage image = createTimeSeriesImage(root, metricName);

			ChartUtilities.writeBufferedImageAsPNG(out, image);
		}
		catch (IOException e)
		{
			LOGGER.error("Error message", e);
		}
		catch (JMException e)
		{
			LOGGER.error("Error message", e);
		} 
		finally
		{
			// The stream is closed whether or not writing succeeded; errors on close are ignored.
			if (null != out)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					
				}
			}
		}
	}	
	
	protected BufferedImage createTimeSeriesImage(File root, Metric metric) throws IOException, JMException
	{
		XYDataset ds = new DataSetGenerator(root).createTimeSeries(metric);		
		// The title is the metric type and the y-axis label is the metric name.
		return new ImageGenerator().createImage(ds, metric.getType(), "Time", metric.getName(), 600, 480);
	}
}
