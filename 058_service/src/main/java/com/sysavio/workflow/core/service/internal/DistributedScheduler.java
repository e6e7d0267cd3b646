package com.sysavio.workflow.core.service.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The implementation of the {@link ISchedulerService} interface backed by the cluster distributed scheduler.
 */
public class DistributedScheduler<T> extends com.ericsson.cms.neptune.cluster.service.impl.DistributedScheduler<T>
                implements ISchedulerService<T>, Service {

    /**
     * Constructor
     * 
     * @param name Service name
     */
    public DistributedScheduler(String name) {
        super(name);
    }

    /**
     * Constructor
     * 
     * @param name Service name
     * @param size Executor capacity
     */
    public DistributedScheduler(String name, int size) {
        super(name, size);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        // The cluster service is set from the registry before super.start(), so it is available
        // while the parent starts.
        this.setClusterService(getRegistry().lookup(IClusterService.class));
        super.start();
    }

    @Override
    public Future<?> schedule(Runnable runnable, long delay, long period) {
        // Delayed and periodic scheduling are not offered. Callers always get
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public Future<T> schedule(Callable<T> callable, long delay) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void purge() {
    }

    @Override
    public int count() {
        // Always reports zero, whatever has been submitted.
        return 0;
    }

    /**
     * Get the service registry.
     * 
     * @return the default service registry
     */
    protected ServiceRegistry getRegistry() {
        // Protected so that subclasses can supply a different registry.
        return ServiceRegistry.getDefault();
    }
}
