package com.sysavio.workflow.driver.message.queue;

import com.ericsson.cms.neptune.rabbitmq.workflow.WorkflowQueueType;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Select a queue as per queue order the list is managed internally
 * For next queue selection this selector ensure that each queue visited at least once after select current queue
 * 
 * OTHER- > COMPLETION -> RESUMED -> OTHER
 *
 */

public class RotationalQueueSelector implements IQueueSelector {
	/**
	 * Starts on COMPLETION, so the first getNextPriorityQueue call returns RESUMED.
	 */
	private volatile WorkflowQueueType currentQueue= WorkflowQueueType.COMPLETION;
	private volatile WorkflowQueueType lastVistedQueue;
	private volatile WorkflowQueueType previousVistedQueue;
	private static Map<WorkflowQueueType, WorkflowQueueType> sequences = Maps.newConcurrentMap();

	/**
	 * Keep the queue sequence information
	 */
	static {
		// Each type maps to exactly one successor, forming a closed cycle, so rotation never runs
		// out.
		sequences.put(WorkflowQueueType.COMPLETION, WorkflowQueueType.RESUMED);
		sequences.put(WorkflowQueueType.RESUMED, WorkflowQueueType.OTHER);
		sequences.put(WorkflowQueueType.OTHER, WorkflowQueueType.COMPLETION);
	}
	
	/**
	 * Sets the queue that is treated as the currently selected one.
	 */
	public void setCurrentQueue(WorkflowQueueType lastVistedQueue) {
		this.currentQueue = lastVistedQueue;
	}


	@Override
	public WorkflowQueueType getLastVisitedQueue() {
		if(currentQueue!=null){
			lastVistedQueue=currentQueue;
		}
		// Falls back to COMPLETION when no queue has been selected yet.
		lastVistedQueue=lastVistedQueue==null?WorkflowQueueType.COMPLETION:lastVistedQueue;
		//clean current
		currentQueue=null;
		return lastVistedQueue;
	}

	@Override
	public WorkflowQueueType getNextPriorityQueue() {		
		//set taken from previous
		if(currentQueue==null){
			currentQueue=lastVistedQueue;	
		}
		previousVistedQueue=currentQueue;
		// The current queue must be non-null here, since the concurrent map rejects a null key.
		currentQueue=sequences.get(currentQueue);
		return currentQueue;
	}

	/**
	 * True only after a step from OTHER back to COMPLETION. From the start, the third
	 * getNextPriorityQueue call makes this true.
	 */
	@Override
	public boolean isAllQueueVisted(){
		//logic activate for COMPLETION queue, our assumption is all queue should visit at least once after a COMPLETION selected until next vist of COMPLETION
		return (WorkflowQueueType.COMPLETION == currentQueue)&&(previousVistedQueue!=WorkflowQueueType.COMPLETION);
	}
	
}
