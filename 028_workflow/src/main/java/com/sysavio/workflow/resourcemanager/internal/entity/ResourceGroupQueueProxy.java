package com.sysavio.workflow.resourcemanager.internal.entity;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueue;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;

import java.util.Iterator;

/**
 *	Snapshot of a ResourceGroupQueue that only keeps its size.  All other operations are not permitted.
 */
public class ResourceGroupQueueProxy extends ResourceGroupQueue
{
	/**
	 * Only the recorded size is serialized from this subclass.
	 */
	private static final long serialVersionUID = -9020714261502355803L;

    /**
     *  The size of the queue at the time this proxy was created.  It does not reflect items
     *  added to or removed from the underlying queue afterwards.
     */
    private int size = 0;

    /**
     *  Convenience constructor
     */
	public ResourceGroupQueueProxy()
	{
	}

	/**
	 *	Creates a proxy recording the size of the given queue
	 *
	 *	@param ResourceGroupQueue
	 */
	public ResourceGroupQueueProxy(ResourceGroupQueue queue)
	{
        // Store the size of the queue for later use
        size = queue.size();
	}

    /**
     * The snapshot keeps no items or counters, so every operation except size and isEmpty throws.
     */
    @Override
    public ResourceGroupQueueItem getCurrent()
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public void setCurrent(ResourceGroupQueueItem current)
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public int getMax()
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public int getAdded()
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public int getRemoved()
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public long getTotalDelay()
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public int add(ResourceGroupQueueItem queueItem)
    {
        // Mutators throw as well, so the recorded size can never change after construction.
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public void add(int index, ResourceGroupQueueItem queueItem)
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public boolean remove(ResourceGroupQueueItem queueItem)
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public void clear()
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public ResourceGroupQueueItem get(int index)
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public boolean contains(ResourceGroupQueueItem queueItem)
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public int indexOf(ResourceGroupQueueItem queueItem)
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public ResourceGroupQueueItem findItem(long tokenId)
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public ResourceGroupQueueItem findItemByKey(long queueItemId)
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public boolean isEmpty()
    {
        // Derived from the stored count. A queue of 3 at creation still reports false after the
        // real queue drains.
        return (size == 0);
    }

    @Override
    public Iterator<ResourceGroupQueueItem> iterator()
    {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public int size()
    {
        // Returns the count from construction, or 0 for the no-argument constructor.
        return size;
    }
}
