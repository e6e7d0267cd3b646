/*
 * Recorder that sends each observer's current metrics to the log at info level, one entry per
 * metric, and stores nothing else.
 */
package com.sysavio.workflow.monitor.internal;

import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.monitor.core.IObserver;
import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.core.Recorder;

import org.apache.log4j.Logger;

public class DevNull extends Recorder {

	private static final Logger LOGGER = Logger.getLogger(DevNull.class);
	
	public DevNull(ISchedulerService<Void> pool, String name) {
		super(pool, name);
	}

	@Override
	public void record() {
		for(IObserver observer: observers) {
			for(Metric metric: observer.getMetrics()) {
				LOGGER.info(metric);
			}
		}
	}
}
