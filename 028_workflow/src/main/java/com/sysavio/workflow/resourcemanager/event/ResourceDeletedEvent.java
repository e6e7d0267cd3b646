/*
 * Announces that a resource was deleted, holding the resource object exactly as it was passed in.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.resourcemanager.entities.Resource;

public class ResourceDeletedEvent extends ResourceManagementEvent {
    private static final long serialVersionUID = 6402405613402768306L;
    private Resource resource;

    public ResourceDeletedEvent(Resource resource) {
        this.resource = resource;
    }

    public Resource getResource() {
        return resource;
    }
}
