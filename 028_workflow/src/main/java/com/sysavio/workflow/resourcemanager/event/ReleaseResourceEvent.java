/*
 * Asks for the release of a resource held by a token at a node within a resource group. Only the
 * resource id is kept, not the resource, and the consumer key is rebuilt from the token's process
 * on every call rather than stored.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;

import org.jbpm.graph.def.Node;

public class ReleaseResourceEvent extends ResourceManagementEvent implements IResourceConsumerAware {
    private static final long serialVersionUID = 294763934800607636L;
    private long resourceId;
    private Long resourceGroupId;
    private CustomToken token;
    private Node node;

    /**
     * A null resource leaves resourceId at 0; the token must be non-null, or
     * getResourceConsumerKey fails when it reads the process.
     */
    public ReleaseResourceEvent(Object source, CustomToken token, Node node, Long resourceGroupId, Resource resource) {
        super(source);
        if (resource != null) {
            this.resourceId = resource.getId();
        }
        this.token = token;
        this.node = node;
        this.resourceGroupId = resourceGroupId;
    }

    public long getResourceId() {
        return resourceId;
    }

    public Long getResourceGroupId() {
        return resourceGroupId;
    }

    public Node getNode() {
        return node;
    }

    public CustomToken getToken() {
        return token;
    }

    @Override
    public ResourceConsumerKey getResourceConsumerKey() {
        WorkflowProcess process = token.getProcessInstance();
        // The allocation key slot is null, and the priority is read from the process at call time,
        // so a priority changed after construction shows up in the key.
        return new ResourceConsumerKey(token.getId(), process.getId(), resourceGroupId, null, process.getPriority());
    }

    @Override
    public String toString() {
        return token + ", event RELEASE_RESOURCE";
    }
}
