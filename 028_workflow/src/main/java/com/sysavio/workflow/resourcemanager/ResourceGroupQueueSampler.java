package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.queue.monitor.IQueueMonitor;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueue;

/**
 * Wrapper class for an IQueueMonitor for a ResourceGroupQueue.
 */
public class ResourceGroupQueueSampler implements IQueueMonitor 
{
	/**
	 * The monitored group
	 */
	private ResourceGroupContainer group;
	
    /**
     * Constructor
     * @param group The ResourceGroupContainer to monitor
     */
    public ResourceGroupQueueSampler( final ResourceGroupContainer group )
    {
    	this.group = group;
    }

	/*
     * (non-Javadoc)
     * @see com.sysavio.workflow.core.queue.monitor.IQueueMonitor#flush()
     */
	@Override
	public void flush() 
	{
		// Clearing the queue is not supported, so a JMX call to this operation gets an exception.
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.core.queue.monitor.IQueueMonitor#getAverageDelay()
	 */
	@Override
	public long getAverageDelay() 
	{
		final long total = this.getQueue().getRemoved();

		// The guard prevents division by zero before anything has been removed from the queue.
		if (total == 0)
		{
			return 0l;
		}
		
		final long delay = this.getQueue().getTotalDelay();
		
		// This uses integer division, for example a total delay of 1000 over 3 removals gives 333.
		return delay / total;
	}

	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.core.queue.monitor.IQueueMonitor#getMaxSize()
	 */
	@Override
	public int getMaxSize() 
	{
		return this.getQueue().getMax();
	}

	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.core.queue.monitor.IQueueMonitor#getSize()
	 */
	@Override
	public int getSize() 
	{
		return this.getQueue().size();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.core.queue.monitor.IQueueMonitor#getTotal()
	 */
	@Override
	public int getTotal() 
	{
		return this.getQueue().getAdded();
	}
	
	private ResourceGroupQueue getQueue()
	{
		// The live entity's queue is read on every call, so the values are never cached.
		return this.group.getEntity().getQueue();
	}
}
