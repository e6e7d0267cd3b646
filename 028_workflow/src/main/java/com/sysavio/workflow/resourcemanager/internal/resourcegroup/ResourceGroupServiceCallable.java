/*
 * Base for serializable tasks that run against the local resource group service for one resource
 * type. performTask sets the type id on the service's thread-local when the service implements
 * IResourceTypeIdAware. It then runs the subclass's performServiceTask and clears the id in
 * finally. getKey reports the same type id unless a subclass overrides it.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.sysavio.workflow.resourcemanager.IResourceGroupService;
import com.sysavio.workflow.resourcemanager.internal.IResourceTypeIdAware;
import com.sysavio.workflow.resourcemanager.internal.callable.ResourceManagementCallable;

public abstract class ResourceGroupServiceCallable<V> extends ResourceManagementCallable<V> implements DistributedCallable<V>
{
    private static final long serialVersionUID = 394114387711038766L;

    /**
     * Null when the no-argument constructor is used. In that case the service scans all local
     * resource types.
     */
    private Long resourceTypeId;

    protected ResourceGroupServiceCallable()
    {
        super();
    }

    protected ResourceGroupServiceCallable(Long resourceTypeId)
    {
        super();
        this.resourceTypeId = resourceTypeId;
    }

    /* ---------------------------------------------------------------
     * DistributedCallable implementation
     * --------------------------------------------------------------- */

    public Long getKey()
    {
        return getResourceTypeId();
    }

    public Long getResourceTypeId()
    {
        return resourceTypeId;
    }

    /* ---------------------------------------------------------------
     * ResourceManagementCallable implementation
     * --------------------------------------------------------------- */

    @Override
    protected V performTask() throws Exception
    {
        IResourceTypeIdAware service = null;
        // A service that is not IResourceTypeIdAware runs the task with no per-request type id.
        if (IResourceTypeIdAware.class.isInstance(getService()))
        {
            service = IResourceTypeIdAware.class.cast(getService());
        }
        if (service != null)
        {
            // set the resourceTypeId for the current request thread.

            service.setResourceTypeIdForRequest(getResourceTypeId());
        }

        try
        {
            return performServiceTask();
        }
        finally
        {
            // Clearing in finally keeps the id from passing to the next task on this thread, even
            // when the task throws.
            if (service != null)
            {
                service.removeResourceTypeIdForRequest();
            }
        }
    }

    protected abstract V performServiceTask() throws Exception;

    protected IResourceGroupService getService()
    {
        return (IResourceGroupService) getService("LocalResourceGroupService");
    }
}
