/*
 * Each time record runs, copies every observer's current metrics into a cache service, storing
 * each metric under the key that key returns for it.
 */
package com.sysavio.workflow.monitor.internal;

import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.monitor.core.IObserver;
import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.core.Recorder;

import java.io.Serializable;
import java.util.List;

/**
 * Records metrics into the application cache.
 *
 */
public class CacheRecorder extends Recorder {

	protected ICacheService<Serializable> cache;
	
	public CacheRecorder(ISchedulerService<Void> pool, ICacheService<Serializable> cache, String name) {
		super(pool, name);
		this.cache = cache;
	}
	
	public void record() {
		for(IObserver observer: observers) {
			List<Metric> metrics = observer.getMetrics();
			for(Metric metric: metrics) {
				cache.add(key(metric), metric);
			}
		}
	}

	/**
	 * Uses the metric itself as its cache key; a subclass can override this to choose a different
	 * key.
	 */
	protected Serializable key(Metric metric) {
		return metric;
	}
}
