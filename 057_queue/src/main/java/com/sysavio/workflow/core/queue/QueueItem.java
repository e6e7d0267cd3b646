package com.sysavio.workflow.core.queue;

import java.util.Date;

/**
 * An entry of a Queue: the queued element, with the time it entered the queue and the time it
 * left it.
 *
 */
public class QueueItem<T>
{
	private T item;
	
	/**
	 * Set to the creation time; a queue that restores items sets the original time.
	 */
	private Date enter;
	
	private Date leave;
	
	/**
	 * Constructs a new <code>QueueItem</code> holding the given element
	 * @param item The queued element
	 */
	public QueueItem(T item)
	{
		this.item = item;
		this.enter = new Date();
	}
	
	public T getItem()
	{
		return item;
	}
	
	public Date getEnter()
	{
		return enter;
	}
	
	public void setEnter(Date enter)
	{
		this.enter = enter;
	}
	
	public Date getLeave()
	{
		return leave;
	}
	
	public void setLeave(Date leave)
	{
		this.leave = leave;
	}
	
	/**
	 * Returns the time in milliseconds the item waited in the queue: from entering it to leaving
	 * it, or to now while it is still queued
	 */
	public long getDelay()
	{
		long until = leave != null ? leave.getTime() : System.currentTimeMillis();
		return until - enter.getTime();
	}
	
}//end QueueItem
