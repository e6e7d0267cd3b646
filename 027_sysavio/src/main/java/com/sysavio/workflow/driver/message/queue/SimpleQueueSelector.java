package com.sysavio.workflow.driver.message.queue;

import com.ericsson.cms.neptune.rabbitmq.workflow.WorkflowQueueType;

/**
 * Dumping Simple Queue selector means no complicated logic, all current selected or next queue selected
 * will be simply current queue or COMPLETION if initialized.
 * 
 *
 */
public class SimpleQueueSelector implements IQueueSelector {
	/**
	 * This is never reassigned, so both getters always return COMPLETION.
	 */
	private volatile WorkflowQueueType currentQueue= WorkflowQueueType.COMPLETION;

	@Override
	public WorkflowQueueType getLastVisitedQueue() {
		return currentQueue;
	}

	@Override
	public WorkflowQueueType getNextPriorityQueue() {
		return currentQueue;
	}

	/**
	 * Always true, as there is no rotation to complete.
	 */
	@Override
	public boolean isAllQueueVisted(){
		return true;
	}
}
