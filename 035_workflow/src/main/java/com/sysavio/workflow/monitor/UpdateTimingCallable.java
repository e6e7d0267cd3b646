/*
 * Carries an id and a delay value and, when called, passes them to Samples.addSample, returning
 * null.
 */
package com.sysavio.workflow.monitor;

import com.sysavio.workflow.core.service.thread.DistributedMasterCallable;

/**
 * Records a timing sample for the given id.
 */
public class UpdateTimingCallable implements DistributedMasterCallable<Void> {
	private static final long serialVersionUID = 1L;
	
	private String id;
	private long delay;
	
	public UpdateTimingCallable(String id, long delay) {
		this.id = id;
		this.delay = delay;
	}

	@Override
	public Void call() throws Exception {
		Samples.addSample(id, delay);
		return null;
	}
}
