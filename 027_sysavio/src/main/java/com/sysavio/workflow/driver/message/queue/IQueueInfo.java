package com.sysavio.workflow.driver.message.queue;

import com.sysavio.workflow.core.queue.monitor.IQueueMonitor;
import com.sysavio.workflow.core.service.Service;

/**
 * One object both reports queue state and takes part in the service lifecycle.
 */
public interface IQueueInfo extends IQueueMonitor, Service {

	/**
	 * Update the count number of messages in the message queue
	 * 
	 * @param size
	 */
	public abstract void updateQueueSize(int size);

	/**
	 * Notify the message queue info service, when a message is processed.
	 * 
	 * @param messageId
	 */
	public abstract void handledOneMessage(long messageId);

}
