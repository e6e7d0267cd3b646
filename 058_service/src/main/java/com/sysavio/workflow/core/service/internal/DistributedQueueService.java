/*
 * Queue service that returns named cluster queues from the instance of a cluster service looked up
 * lazily from the default registry. The name passed to the constructor is only the service name;
 * getQueue and removeQueue take their own queue names. start and stop do nothing.
 */
package com.sysavio.workflow.core.service.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.hazelcast.core.IQueue;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.queue.IDistributedQueueService;

import java.util.concurrent.BlockingQueue;

/**
 * Distributed queue service component
 */
public class DistributedQueueService<T> implements IDistributedQueueService<T> {

    private String name;

    private IClusterService clusterService;

    /**
     * @return the clusterService
     */
    private IClusterService getClusterService() {
        if (clusterService == null) {
            clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        }
        return clusterService;
    }

    /**
     * Constructor of the distributed queue service
     * 
     * @param name Queue service name
     */
    public DistributedQueueService(String name) {
        this.name = name;
    }

    @Override
    public BlockingQueue<T> getQueue(String name) {
        // The result is the instance's queue typed as a BlockingQueue, and removeQueue casts it
        // back to IQueue to destroy it.
        return getClusterService().getInstance().getQueue(name);
    }

    @Override
    public void removeQueue(String name) {
        // destroy the queue and its backing map
        ((IQueue<T>) getQueue(name)).destroy();
        // After the queue itself, the map named by the "q:" prefix followed by the queue name is
        // destroyed too.
        getClusterService().getInstance().getMap("q:" + name).destroy();
    }

    @Override
    public String getServiceName() {
        return name;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
