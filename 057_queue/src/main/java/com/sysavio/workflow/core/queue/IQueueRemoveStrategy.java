package com.sysavio.workflow.core.queue;

/**
 * A strategy for removing an item from the list
 *
 */
public interface IQueueRemoveStrategy<T>
{
	/**
	 * Returns the next item in the queue without removing it
	 */
	public QueueItem<T> peek();
	
	/**
	 * Gets the next item in the queue and removes it from the <code>Queue</code>
	 */
	public QueueItem<T> remove();
	
}//end IQueueRemoveStrategy
