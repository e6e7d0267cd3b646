/*
 * Notice that a resource type has been cached, carrying only its id; the source is the registered
 * ResourceManagement service.
 */
package com.sysavio.workflow.resourcemanager.event;

public class ResourceTypeCachedEvent extends ResourceManagementEvent {
    private static final long serialVersionUID = -7971130402808110854L;
    private long resourceTypeId;

    public ResourceTypeCachedEvent(long resourceTypeId) {
        this.resourceTypeId = resourceTypeId;
    }

    public long getResourceTypeId() {
        return resourceTypeId;
    }
}
