package com.sysavio.workflow.core.queue.admit;

import com.sysavio.workflow.core.queue.Queue;
import com.sysavio.workflow.core.queue.QueueItem;

/**
 * An admission strategy that admits every queue entry
 *
 */
public class AlwaysAdmit<T> implements IAdmissionControl<T>
{
	/**
	 * The queue this strategy admits entries to
	 */
	private Queue<T> queue;
	
	/**
	 * Constructs a new <code>AlwaysAdmit</code> object for the given queue.
	 * @param queue The queue that entries are admitted to
	 */
	public AlwaysAdmit(Queue<T> queue)
	{
		this.queue = queue;
	}
	
	public Queue<T> getQueue()
	{
		return queue;
	}
	
	public boolean canAdmit(QueueItem<T> item)
	{
		return true;
	}
	
}//end AlwaysAdmit
