package com.sysavio.workflow.core.queue.monitor;

/**
 * A monitor for queues that allows developers to gain insight into queue operation
 *
 */
public interface IQueueMonitor
{
	public int getSize();
	
	public int getTotal();
	
	public int getMaxSize();
	
	public long getAverageDelay();
	
	public void flush();
	
}//end IQueueMonitor
