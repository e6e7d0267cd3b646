/*
 * Announces a newly created resource group, carrying the group object; the event source is the
 * ResourceManagement service looked up from the service registry.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

public class ResourceGroupCreatedEvent extends ResourceManagementEvent {
    private static final long serialVersionUID = 3728625651503119572L;
    private ResourceGroup resourceGroup;

    public ResourceGroupCreatedEvent(ResourceGroup resourceGroup) {
        this.resourceGroup = resourceGroup;
    }

    public ResourceGroup getResourceGroup() {
        return resourceGroup;
    }
}
