/*
 * Sets whether one resource group's queue is allocatable. It first records the change in the
 * internal resource service, adding the group id when the group becomes non-allocatable and
 * removing it when the group becomes allocatable. It then calls
 * setResourceGroupQueueAllocatability on the local service.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.IInternalResourceService;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.List;

public class SetResourceGroupAllocatableCallable extends ResourceGroupServiceCallable<List<ResourceGroup>>
{
    private static final long serialVersionUID = 3812658902423694920L;

    private long resourceGroupId;

    private boolean allocatable;

    public SetResourceGroupAllocatableCallable(long resourceTypeId, long resourceGroupId, boolean allocatable)
    {
        super(resourceTypeId);
        this.resourceGroupId = resourceGroupId;
        this.allocatable = allocatable;
    }

    @Override
    protected List<ResourceGroup> performServiceTask() throws Exception
    {
        // track non-allocatable groups in the internal resource service.
        IInternalResourceService internalResourceService =
            ServiceRegistry.getDefault().lookup(IInternalResourceService.class);
        if (allocatable)
        {
            internalResourceService.remove(resourceGroupId);
        }
        else
        {
            internalResourceService.add(resourceGroupId);
        }

        return getService().setResourceGroupQueueAllocatability(resourceGroupId, allocatable);
    }

    /**
     * Returning null replaces the type id as the key. The constructor's type id is still set on
     * the request thread by performTask, since only getKey is overridden.
     */
    @Override
    public Long getKey()
    {
        // no key: the call is not bound to a single resource type.
        return null;
    }
}
