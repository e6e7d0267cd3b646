package com.sysavio.workflow.core.queue;

/**
 * A queue mechanism to handle work items that need to be executed 
 * in a sequence that requires each work element to be processed before  
 * the next starts
 *
 */
public interface Queue<T>
{
	/**
	 * Inserts the item into the queue according to the set items strategy.
	 * @param item The queue item to insert
	 */
	public void insert(QueueItem<T> item);
	
	/**
	 * Removes the next item in the queue according to the set removal strategy.
	 */
	public QueueItem<T> remove();

	/**
	 * Returns the Queue owner
	 * @return The Queue owner
	 */
	public IQueueOwner getOwner();
	
}//end Queue
