package com.sysavio.workflow.core.queue.provider;

import com.sysavio.workflow.core.queue.monitor.IQueueMonitor;

/**
 * This interface must be implemented by providers of queues
 * to the workflow system.
 *
 * @param <T> the type of queue to by provider
 */
public interface IQueueProvider<T>
{
	/**
	 * This method is expected to return an implementation
	 * of an {@link IQueueMonitor}.
	 *
	 * @return an implementation of {@link IQueueMonitor}
	 */
	public IQueueMonitor createMonitor();

}
