package com.sysavio.workflow.core.service.queue;

import com.sysavio.workflow.core.service.Service;

import java.util.concurrent.BlockingQueue;

/**
 * Service giving access to named queues shared by the cluster members
 * 
 * @param <T> the type of the queued elements
 */
public interface IDistributedQueueService<T> extends Service
{
    /**
     * Returns the cluster queue of the given name, creating it on first use
     * 
     * @param name the queue name
     * @return the queue
     */
    public BlockingQueue<T> getQueue(String name);

    /**
     * Destroys the cluster queue of the given name and what backs it
     * 
     * @param name the queue name
     */
    public void removeQueue(String name);
}
