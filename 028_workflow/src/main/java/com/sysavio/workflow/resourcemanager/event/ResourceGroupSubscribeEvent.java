/*
 * Notice that a resource joined a resource group, carried as the two ids only, so receivers
 * resolve the entities from those ids.
 */
package com.sysavio.workflow.resourcemanager.event;

public class ResourceGroupSubscribeEvent extends ResourceManagementEvent {

    private static final long serialVersionUID = 4458339838257556465L;
    private long resourceGroupId;
    private long resourceId;

    /**
     * The group id comes first and the resource id second; both are long, so swapped arguments
     * still compile.
     */
    public ResourceGroupSubscribeEvent(long resourceGroupId, long resourceId) {
        this.resourceGroupId = resourceGroupId;
        this.resourceId = resourceId;
    }

    public long getResourceGroupId() {
        return resourceGroupId;
    }

    public long getResourceId() {
        return resourceId;
    }
}
