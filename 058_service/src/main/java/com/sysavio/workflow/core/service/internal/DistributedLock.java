/*
 * Lock service that returns cluster-wide locks taken from the cluster instance; start and stop do
 * nothing. The cluster service is looked up from the default registry on the first getLock call
 * and then kept.
 */
package com.sysavio.workflow.core.service.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.lock.IDistributedLock;

import java.util.concurrent.locks.Lock;

/**
 * Distributed lock service implementation.
 * 
 */
public class DistributedLock implements IDistributedLock {

    private IClusterService clusterService;

    @Override
    public String getServiceName() {
        return getClass().getName();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * @return the clusterService
     */
    private IClusterService getClusterService() {
        if (clusterService == null) {
            clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        }
        return clusterService;
    }

    @Override
    public Lock getLock(String lockIdentifier) {
        // Each call asks the instance for the lock by name, so equal identifiers reach the same
        // cluster lock.
        return getClusterService().getInstance().getLock(lockIdentifier);
    }
}
