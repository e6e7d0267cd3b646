/*
 * Runs a resource-group task under the key of its resource type id. performTask warns when the
 * task waited over 500 ms, binds the id to the looked-up service if that service is
 * IResourceTypeIdAware, runs the subclass's performServiceTask, then unbinds the id.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.sysavio.workflow.resourcemanager.IResourceGroupService;
import com.sysavio.workflow.resourcemanager.internal.IResourceTypeIdAware;
import com.sysavio.workflow.resourcemanager.internal.callable.ResourceManagementCallable;

import org.apache.log4j.Logger;

public abstract class ResourceGroupServiceCallable<V> extends ResourceManagementCallable<V> implements
        DistributedCallable<V> {
    private static final Logger LOGGER = Logger.getLogger(ResourceGroupServiceCallable.class);

    private static final long serialVersionUID = 394114387711038766L;
    /**
     * Stays null when the no-argument constructor is used, so getKey then returns null.
     */
    private Long resourceTypeId;

    protected ResourceGroupServiceCallable() {
    }

    protected ResourceGroupServiceCallable(Long id) {
        resourceTypeId = id;
    }

    @Override
    public Long getKey() {
        return getResourceTypeId();
    }

    public Long getResourceTypeId() {
        return resourceTypeId;
    }

    @Override
    protected V performTask() throws Exception {
        // Time since the task was created, e.g. created at 1000 and run at 1700 gives 700, which
        // is logged.
        long cost = System.currentTimeMillis() - getCreateTime();
        if (cost > 500) {
            LOGGER.warn("PEFRORMANCE:The resource management task took " + cost + " ms to get ready from local queue to be executed for event->  " + getTaskInfo());

        }
        // The id is bound only when the service implements IResourceTypeIdAware; other services
        // run the task without it.
        IResourceTypeIdAware service = null;
        if (IResourceTypeIdAware.class.isInstance(getService())) {
            service = IResourceTypeIdAware.class.cast(getService());
        }
        if (service != null) {
            service.setResourceTypeIdForRequest(getResourceTypeId());
        }
        try {
            return performServiceTask();
        } finally {
            if (service != null) {
                service.removeResourceTypeIdForRequest();
            }
        }
    }

    protected abstract V performServiceTask() throws Exception;

    protected IResourceGroupService getService() {
        return (IResourceGroupService) getService("LocalResourceGroupService");
    }
}
