/*
 * Signals that a resource used by a consumer failed. The key is either passed in or built from the
 * token with group id -1, and the heartbeat flag comes from the resource's operational state at
 * construction.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;

public class ResourceFailedEvent extends ResourceManagementEvent implements IResourceConsumerAware {
    private static final long serialVersionUID = 3793767724467144568L;
    private long resourceId;
    private ResourceConsumerKey key;
    private boolean heartbeatFailure;
    private CustomToken token;

    /**
     * The token stays null with this constructor, so getToken returns null; the resource must be
     * non-null.
     */
    public ResourceFailedEvent(ResourceConsumerKey key, Resource resource) {
        this.key = key;
        this.resourceId = resource.getId();
        // True only when the state is HEARTBEAT_ERROR at construction; later changes to the
        // resource's state are not reflected.
        this.heartbeatFailure = resource.getOperationalState() == ResourceState.HEARTBEAT_ERROR;
    }

    public ResourceFailedEvent(CustomToken token, Resource resource) {
        WorkflowProcess process = token.getProcessInstance();
        this.key = new ResourceConsumerKey(token.getId(), process.getId(), -1L, null, process.getPriority());
        this.resourceId = resource.getId();
        this.heartbeatFailure = resource.getOperationalState() == ResourceState.HEARTBEAT_ERROR;
        this.token = token;
    }

    /**
     * Without a resource, resourceId stays 0 and heartbeatFailure stays false.
     */
    public ResourceFailedEvent(CustomToken token) {
        WorkflowProcess process = token.getProcessInstance();
        this.key = new ResourceConsumerKey(token.getId(), process.getId(), -1L, null, process.getPriority());
        this.token = token;
    }

    @Override
    public ResourceConsumerKey getResourceConsumerKey() {
        return key;
    }

    public long getResourceId() {
        return resourceId;
    }

    public boolean isHeartBeatFailure() {
        return heartbeatFailure;
    }

    public CustomToken getToken() {
        return token;
    }
}
