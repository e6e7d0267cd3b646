/*
 * Tells a consumer, identified by its key, that its resource request was rejected; unlike the
 * failure events, it carries no resource or message.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;

/**
 * Resource Request Rejected
 */
public class ResourceRequestRejectedEvent extends ResourceManagementEvent implements IResourceConsumerAware {
    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = -4441650980946138917L;
    private ResourceConsumerKey key;

    /**
     * The key is stored as given, and getResourceConsumerKey returns that same object.
     */
    public ResourceRequestRejectedEvent(ResourceConsumerKey key) {
        this.key = key;
    }

    @Override
    public ResourceConsumerKey getResourceConsumerKey() {
        return key;
    }
}
