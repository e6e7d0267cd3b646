/*
 * Counterpart of the subscribe event: notice that a resource left a resource group, carrying only
 * the group and resource ids.
 */
package com.sysavio.workflow.resourcemanager.event;

public class ResourceGroupUnsubscribeEvent extends ResourceManagementEvent {

    private static final long serialVersionUID = 4458339838257556465L;
    private long resourceGroupId;
    private long resourceId;

    /**
     * The argument order is group id, then resource id; both are long, so the compiler does not
     * catch a swap.
     */
    public ResourceGroupUnsubscribeEvent(long resourceGroupId, long resourceId) {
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
