/*
 * Turns each registered metric into a PNG file under a root directory. process walks the inherited
 * metricNames, writeImage(Metric) resolves a per-type subdirectory and the PNG path through
 * FileRecorderProperties, and subclasses do the drawing in writeImage(File, Metric).
 */
package com.sysavio.workflow.monitor.ui;

import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.internal.FileRecorderProperties;
import com.sysavio.workflow.monitor.internal.MetricProcessor;

import java.io.File;
import java.io.IOException;

import javax.management.JMException;

import org.apache.log4j.Logger;

public abstract class AbstractImageWriter extends MetricProcessor
{
	/**
	 * Base directory; each metric type gets its own subdirectory beneath it.
	 */
	protected File root;
	
	private static final Logger LOGGER = Logger.getLogger( AbstractImageWriter.class );

	protected AbstractImageWriter(ISchedulerService<Void> pool, File root) 
	{
		super(pool);
		this.root = root;
	}	
	

	@Override
	public void process() 
	{
		// Exceptions are caught per metric, so one failure is logged and the loop goes on to the
		// next metric.
		for(Metric metricName : metricNames)
		{
			try
			{
				writeImage(metricName);
			}
			catch(IOException e)
			{
				LOGGER.warn(":_(", e);
			}
			catch (JMException e) 
			{
				LOGGER.warn(":(", e);
			}
		}	
	}
	
	protected void writeImage(Metric metricName) throws IOException, JMException
	{		
		File dir = getOutputDirectory(metricName);
		File imageFile = FileRecorderProperties.getPNGFile(dir, metricName);
		writeImage(imageFile, metricName);		
	}
	
	protected File getOutputDirectory(Metric metricName)
	{
		File dir = new File(root, metricName.getType());	

		// The subdirectory and any missing parents are created on first use, before the PNG file
		// is resolved inside it.
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		
		return dir;
	}
	
	protected abstract void writeImage(File imageFile, Metric metricName);
}
