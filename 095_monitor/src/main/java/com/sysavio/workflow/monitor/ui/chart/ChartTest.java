/*
 * Starts an ImageWriter by hand for a single metric, the Size attribute of one JMX queue MBean,
 * with a fixed stats directory as root. It registers the metric, starts the writer and prints the
 * elapsed milliseconds.
 */
package com.sysavio.workflow.monitor.ui.chart;

import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.internal.JMXMetric;
import com.sysavio.workflow.monitor.ui.AbstractImageWriter;

import java.io.File;

import javax.management.ObjectName;

public class ChartTest
{	
	public static void main(String[] args)
	{	
		File root = new File("/opt/sysavio/watchpoint/workflow/stats");		
		ISchedulerService<Void> pool = new Scheduler("pool", 1, 1);		
		AbstractImageWriter iw = new ImageWriter(pool, root);	
		
		try
		{			
			// Timing starts before the metric is built, so the printed figure covers setup and the
			// call to start.
			long t = System.currentTimeMillis();

			ObjectName on = new ObjectName("com.sysavio.watchpoint:type=Queue,name=Resource Group Echo"); 
			Metric metric = JMXMetric.fromObjectName(on, "Size");
			iw.addMetricName(metric);
			iw.start();
			
			System.out.println( System.currentTimeMillis() - t );
		}
		catch (Throwable e)
		{
			// Any failure, including a malformed ObjectName, is only printed.
			e.printStackTrace();
		}	
	}	
}
