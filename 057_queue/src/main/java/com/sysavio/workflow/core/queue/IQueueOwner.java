package com.sysavio.workflow.core.queue;

/**
 * Represents an owner of a Queue
 *
 */
public interface IQueueOwner
{
	/**
	 * Returns the Queue owned by the owner instance
	 * @return The owned Queue instance
	 */
	public Queue<?> getQueue();
	
	/**
	 * Returns the name of the queue owner
	 * @return The name of the queue owner
	 */
	public String getName();
	
}//end IQueueOwner
