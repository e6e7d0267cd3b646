package com.sysavio.workflow.core.queue;

/**
 * An interface for a queue that allows direct access to its elements.</br>
 * 
 * The actual use of the IRandomAccessQueue depends on the Queue
 * and Queue entry implementation. Different Queues may require different
 * methods for acquiring the key necessary to invoke the get and remove access methods.
 *
 */
public interface IRandomAccessQueue<T> extends Queue<T>
{
	/**
	 * Returns the <code>QueueItem</code> identified by the specified element.</br>
	 * 
	 * @param element The QueueItem identifier
	 * @return The QueueItem identified by the specified element
	 */
	public QueueItem<T> get(T element);
	
	/**
	 * Removes the specified item from the queue.</br>
	 * 
	 * @param item The queue item to delete
	 * @return The removed Queue entry
	 */
	public QueueItem<T> remove(QueueItem<T> item);
	
}//end IRandomAccessQueue
