package com.sysavio.workflow.exe.message;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.exe.AbstractAction;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.resourcemanager.IInternalResourceService;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.util.ResourceFailureLogWriter;

import java.util.UUID;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

/**
 * Simple base class for any message handler. It is responsible for the message
 * exchange with the device and tries to hide all of the details from the down
 * stream implementations. Many of the entry points throw a simple ActionException
 * to prevent leakage of any checked exception(s).
 */
public abstract class AbstractMessageHandler extends AbstractAction {
    private static final long serialVersionUID = 1L;

    protected Resource getResource(ExecutionContext context) {
        // Each call without a needed resource builds a new resource with a fresh random name. Two
        // calls in one action, such as in doSend and logResourceFailure, therefore get different
        // resources.
        if (!needsResource(context)) {
            return autoGenerateResource();
        }
        ContextInstance c = context.getContextInstance();
        Resource resource = (Resource)c.getTransientVariable("_resource_" + context.getToken().getId());
        if (resource == null) {
            throw new ActionException(context.getToken() + ", resource unavailable");
        }
        return resource;
    }

    protected boolean needsResource(ExecutionContext context) {
        CustomToken token = (CustomToken) context.getToken();
        Node node = token.getCurrentNode();
        // The current node must implement ResourceGroupAware, or this cast fails.
        Long resourceGroupId = ((ResourceGroupAware)node).getResourceGroupID();
        if (resourceGroupId == null) {
            return false;
        }
        IInternalResourceService service = ServiceRegistry.getDefault().lookup(IInternalResourceService.class);
        // Setting the system property
        // com.sysavio.workflow.resourcemanager.consumertrace.disable to true switches off
        // resource use for every group.
        return service.needsResource(resourceGroupId) && !Boolean.getBoolean("com.sysavio.workflow.resourcemanager.consumertrace.disable");
    }

    protected Resource autoGenerateResource() {
        Resource resource = new Resource();
        ResourceType rt = new ResourceType();
        rt.setConnectionType(ResourceConnectionType.URL);
        String name = UUID.randomUUID().toString();
        resource.setConnectionString("resource:///" + name);
        resource.setName(name);
        resource.setResourceType(rt);
        return resource;
    }

    protected void logResourceFailure(WorkflowMessage response, ExecutionContext context) {
        Resource resource = getResource(context);
        Token token = context.getToken();
        // Failure means no response or a nack. It is only recorded when the token has a resource
        // group.
        if (response == null ||
                response.getType() == WorkflowMessage.MessageType.nack) {
            // failure of a resource is defined as no response or a nack from the resource
            Long resourceGroupID = CustomToken.class.cast(token).getResourceGroupID();
            if (resourceGroupID != null) {
                ResourceFailureLogWriter.getInstance().writeLog(resourceGroupID, resource);
            }
        }
    }
}
