/*
 * Base for processors that hold a set of metric names and, once started, hand a task to the
 * scheduler that calls process, passing 0 and 120000 (2 * 60 * 1000) as the scheduling arguments.
 */
package com.sysavio.workflow.monitor.internal;

import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.monitor.core.IMetricProcessor;
import com.sysavio.workflow.monitor.core.Metric;

import java.util.HashSet;
import java.util.Set;

public abstract class MetricProcessor implements IMetricProcessor {

	protected ISchedulerService<Void> pool;
	/**
	 * Held in a HashSet, so equal metrics are stored once, and removing a name that isn't present
	 * changes nothing.
	 */
	protected Set<Metric> metricNames;
	
	protected MetricProcessor(ISchedulerService<Void> pool) {
		this.pool = pool;
		this.metricNames = new HashSet<Metric>();
	}
	
	public void start() {
		pool.schedule(new Runnable() {
			public void run() {
				process();
			}
		}, 0, 2 * 60 * 1000);
	}

	public void stop() {
		
	}

	public void addMetricName(Metric metricName) {
		this.metricNames.add(metricName);
	}

	public void addMetricNames(Set<Metric> metricNames) {
		this.metricNames.addAll(metricNames);
	}

	public void removeMetricName(Metric metricName) {
		this.metricNames.remove(metricName);
	}
}
