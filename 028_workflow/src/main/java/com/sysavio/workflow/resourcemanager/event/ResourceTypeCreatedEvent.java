/*
 * Announces a newly created resource type, carrying the ResourceType object as given, with the
 * registered ResourceManagement service as its source.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.resourcemanager.entities.ResourceType;

public class ResourceTypeCreatedEvent extends ResourceManagementEvent {
    private static final long serialVersionUID = -702662237569112459L;
    private ResourceType resourceType;

    public ResourceTypeCreatedEvent(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }
}
