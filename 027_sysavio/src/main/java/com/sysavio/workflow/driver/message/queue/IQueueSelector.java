package com.sysavio.workflow.driver.message.queue;

import com.ericsson.cms.neptune.rabbitmq.workflow.WorkflowQueueType;

/**
 * Queue Selector ensures certain logic to select message from work flow queues based on priority 
 *
 */

public interface IQueueSelector {
	
	/**
	 * Returns name queue that selected last time. Generally this queue is the one that last polite,
	 * but it can be one that just by passed queue.
	 */
	WorkflowQueueType getLastVisitedQueue();

	/**
	 * returns name of the queue which is selected for visit/polite
	 * The queue that selected one can be a queue that just by passed if all queue acquire restriction/requirement and priority 
	 */
	WorkflowQueueType getNextPriorityQueue();

	/**
	 * indicates that if all registered queue visited or not (at least once)
	 */
	boolean isAllQueueVisted();

}
