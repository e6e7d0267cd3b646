/*
 * Builds JFreeChart datasets from the last day of a metric's samples, read from disk under root by
 * FileSystemReader. It gives either a time series of values by timestamp or a six-bin
 * relative-frequency histogram.
 */
package com.sysavio.workflow.monitor.ui.chart;

import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.internal.FileSystemReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

public class DataSetGenerator 
{
	private File root;
	
	public DataSetGenerator(File root)
	{
		this.root = root;
	}
	
	public XYDataset createTimeSeries(Metric metric)
	{			
		TimeSeries series = new TimeSeries(metric.getName(), FixedMillisecond.class);
		
		// Samples are read afresh from disk on every call, over a one-day window; nothing is
		// cached between calls.
		List<Metric> metrics = new FileSystemReader(root).read(metric, 1L, TimeUnit.DAYS);
		
		for(Metric m : metrics)
		{
			// The millisecond timestamp becomes the x position, and the value is truncated to int,
			// so 3.7 plots as 3.
			series.add(new FixedMillisecond( m.getTime() ), m.getNumberValue().intValue());
		}
		
		return new TimeSeriesCollection(series);
	}
	
	public XYDataset createHistogram(Metric metricName)
	{
		HistogramDataset ds = new HistogramDataset();
		// With relative frequency, each bar is a share of all samples: 3 of 12 values in one bin
		// gives a bar of 0.25.
		ds.setType(HistogramType.RELATIVE_FREQUENCY);
		
		List<Metric> metrics = new FileSystemReader(root).read(metricName, 1L, TimeUnit.DAYS);
		
		List<Double> values = new ArrayList<Double>();
		
		for ( Metric metric : metrics ) 
		{
			values.add( (Double) metric.getNumberValue() );
		}
		
		// The values are split into six equal-width bins spanning their minimum to maximum.
		ds.addSeries(metricName.getName(), toDoubleArray(values), 6);
		return ds;
	}
	
	// Unboxes the values into a primitive array
	private double[] toDoubleArray(List<Double> list)
	{
		double[] array = new double[ list.size() ];
		
		for ( int i = 0 ; i < list.size() ; i++ ) 
		{
			array[ i ] = list.get( i ).doubleValue();
		}
		
		return array;
	}
}
