/*
 * Carries the id and type id of a resource that came online; its source is the registered
 * ResourceManagement service, set through the base no-argument constructor.
 */
package com.sysavio.workflow.resourcemanager.event;

/**
 * Resource state change notification.
 */
public class ResourceOnlineEvent extends ResourceManagementEvent {
    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 5840711383871951130L;
    private long resourceId;
    private long resourceTypeId;

    /**
     * The resource id comes before the type id; both are long, so swapped arguments compile
     * without error.
     */
    public ResourceOnlineEvent(long resourceId, long resourceTypeId) {
        this.resourceId = resourceId;
        this.resourceTypeId = resourceTypeId;
    }

    /**
     * @return the resourceTypeId
     */
    public long getResourceTypeId() {
        return resourceTypeId;
    }

    /**
     * @return the resourceId
     */
    public long getResourceId() {
        return resourceId;
    }
}
