/*
 * Notice that a resource group, together with its resource type, has been cached; only the two ids
 * are carried, and the source is the registered ResourceManagement service.
 */
package com.sysavio.workflow.resourcemanager.event;

public class ResourceGroupCachedEvent extends ResourceManagementEvent {
    private static final long serialVersionUID = -7971130402808110854L;
    private long resourceGroupId;
    private long resourceTypeId;

    public ResourceGroupCachedEvent(long resourceGroupId, long resourceTypeId) {
        this.resourceGroupId = resourceGroupId;
        this.resourceTypeId = resourceTypeId;
    }

    public long getResourceGroupId() {
        return resourceGroupId;
    }

    public long getResourceTypeId() {
        return resourceTypeId;
    }
}
