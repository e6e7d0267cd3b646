package com.sysavio.workflow.core.queue.admit;

import com.sysavio.workflow.core.queue.QueueItem;

/**
 * An admission control strategy for queues that 
 * determines if a queue entry should be accepted into the queue
 *
 */
public interface IAdmissionControl<T>
{
	/**
	 * Determines if the specified queue item can be admitted to the queue
	 * 
	 * @param item The item to check
	 * @return <code>true</code> if the item can be admitted to the queue; <code>false</code> otherwise
	 */
	public boolean canAdmit(QueueItem<T> item);

}// end IAdmissionControl
