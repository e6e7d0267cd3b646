/*
 * Implemented by events that can report the resource consumer key they concern.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;

public interface IResourceConsumerAware {
    ResourceConsumerKey getResourceConsumerKey();
}
