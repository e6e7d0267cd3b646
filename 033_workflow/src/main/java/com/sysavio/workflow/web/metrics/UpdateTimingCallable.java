/*
 * Wraps an id and delay in a callable whose call records them as one sample through
 * Samples.addSample.
 */
package com.sysavio.workflow.web.metrics;

import com.sysavio.workflow.core.service.thread.DistributedMasterCallable;
import com.sysavio.workflow.monitor.Samples;

public class UpdateTimingCallable implements DistributedMasterCallable<Void> {

	private static final long serialVersionUID = 1L;
	
	private String id;
	private long delay;

	public UpdateTimingCallable(String id, long delay) { this.id = id; this.delay = delay; }

	@Override
	public Void call() throws Exception {
        Samples.addSample(id, delay);
		// Void admits only null; the sample is recorded as a side effect.
		return null;
	}
}
