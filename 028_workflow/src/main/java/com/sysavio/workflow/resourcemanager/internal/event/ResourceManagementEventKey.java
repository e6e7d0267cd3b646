/*
 * Serializable key pairing a resource type id with an optional queue id; both values are set only
 * at construction and read through getters, with no setters.
 */
package com.sysavio.workflow.resourcemanager.internal.event;

import java.io.Serializable;

public class ResourceManagementEventKey implements Serializable {

    private static final long serialVersionUID = 1541740398011189863L;

    private Long resourceTypeId;
    private String queueId;

    /**
     * Queue id is left null here.
     */
    public ResourceManagementEventKey(Long resourceTypeId) {
	this(resourceTypeId, null);
    }

    public ResourceManagementEventKey(Long resourceTypeId, String queueId) {
	this.resourceTypeId = resourceTypeId;
	this.queueId = queueId;
    }

    public Long getResourceTypeId() {
	return resourceTypeId;
    }

    public String getQueueId() {
	return queueId;
    }
}
