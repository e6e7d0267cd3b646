package com.sysavio.workflow.core.queue;

/**
 * A strategy for inserting an item into a queue
 *
 */
public interface IQueueInsertStrategy<T>
{
	/**
	 * Inserts the specified queue item into the queue using the method defined by the strategy
	 * @param item The queue item to insert
	 */
	public void insert(QueueItem<T> item);
	
	/**
	 * Returns the queue this strategy inserts into
	 */
	public AbstractQueue<T> getQueue();

}//end IQueueInsertStrategy
