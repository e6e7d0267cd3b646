/*
 * Reports that allocating a resource to a token failed, carrying an optional resource id and a
 * workflow message, with a key built from the token.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;

public class ResourceAllocationFailedEvent extends ResourceManagementEvent implements IResourceConsumerAware {
    private static final long serialVersionUID = 9133500338959091171L;
    private Long resourceId;
    private WorkflowMessage message;
    private ResourceConsumerKey key;

    public ResourceAllocationFailedEvent(CustomToken token, Resource resource, WorkflowMessage message) {
        // A null resource gives a null resourceId, which is why the id is held as a Long.
        this.resourceId = resource != null ? resource.getId() : null;
        this.message = message;
        WorkflowProcess process = token.getProcessInstance();
        // The group id is fixed at -1 and the allocation key is null; the token and its process
        // instance must be non-null.
        this.key = new ResourceConsumerKey(token.getId(), process.getId(), -1L, null, process.getPriority());
    }

    public Long getResourceId() {
        return resourceId;
    }

    public WorkflowMessage getMessage() {
        return message;
    }

    @Override
    public ResourceConsumerKey getResourceConsumerKey() {
        return key;
    }
}
