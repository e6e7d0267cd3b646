/*
 * Records a JVM thread-count MBean attribute twice through a file-system recorder into a temporary
 * folder, then reads the stored values back both directly and as the chart's dataset, expecting
 * two observations in one series.
 */
package com.sysavio.workflow.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.monitor.core.IRecorder;
import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.internal.FileSystemReader;
import com.sysavio.workflow.monitor.internal.JMXMetric;
import com.sysavio.workflow.monitor.ui.chart.DataSetGenerator;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.jfree.data.xy.XYDataset;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordsAnObservedMBeanAttributeAndReadsItBackForTheChart() throws Exception {
		IRecorder recorder = Recorders.toFileSystem(new Scheduler("recorder-test", 1, 1), "recorder-test", folder.getRoot());
		recorder.addObserver(Observers.localJMXObserver("java.lang:type=Threading", "ThreadCount"));
		recorder.record();
		// The chart keeps one observation a second.
		Thread.sleep(1100);
		recorder.record();

		Metric metric = JMXMetric.fromObjectName(new ObjectName("java.lang:type=Threading"), "ThreadCount");
		// A one-day window covers both observations just recorded.
		List<Metric> read = new FileSystemReader(folder.getRoot()).read(metric, 1L, TimeUnit.DAYS);
		assertEquals(2, read.size());
		// A running JVM has at least one thread, so the stored value, parsed from its string form,
		// must be positive.
		assertTrue(Integer.parseInt(read.get(0).getValue().toString()) > 0);

		XYDataset series = new DataSetGenerator(folder.getRoot()).createTimeSeries(metric);
		assertEquals(1, series.getSeriesCount());
		assertEquals(2, series.getItemCount(0));
	}
}
