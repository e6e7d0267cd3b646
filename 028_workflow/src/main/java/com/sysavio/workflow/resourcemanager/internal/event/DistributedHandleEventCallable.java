package com.sysavio.workflow.resourcemanager.internal.event;

import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.resourcemanager.LocalCacheNotReadyException;

import java.io.Serializable;

/**
 * Distributable event handler callable.  This callable is used for executing 
 * field specific (resource type) tasks to handle resource manager events. 
 */
public class DistributedHandleEventCallable extends HandleEventCallable implements DistributedCallable<Void> {

	private static final long serialVersionUID = -2224911262149542977L;

	private static final long PAUSE_PERIOD = 5000; // millis

	public DistributedHandleEventCallable(ResourceManagementEventKey key, WorkflowEvent event) {
		super(key, event);
	}

	/**
	 * Every task for one resource type has the same key: the resource type ID.
	 */
	@Override
	public Serializable getKey() {
		return getEventKey().getResourceTypeId();
	}

	/**
	 * On LocalCacheNotReadyException, the failure is held back for PAUSE_PERIOD (5 s) before the
	 * same exception is rethrown. A failed or interrupted sleep still rethrows the original.
	 */
	@Override
	protected Void performTask() throws Exception {
		try {
			return super.performTask();
		} catch (LocalCacheNotReadyException e) {
			// pause before re-throwing the exception
			try {
				Thread.sleep(PAUSE_PERIOD);
			} catch (Exception x) {
				// if fails, then re-throw the original exception
			}
			throw e;
		}
	}
}
