/*
 * Routes resource-manager events for workflow tokens into the shared ResourceManagerContext: its
 * queue manager, state manager, resource manager and mediator. An acquire request queues a token
 * on its resource group only after the group's protection key is matched against the process
 * definition's keys. Release, pause, cancel and failure events dequeue and release tokens, and
 * priority changes reposition queued tokens. A node timeout puts the token's resource into error
 * state, and an external task status event tries to allocate the token to the reported device.
 * Results that other components act on are sent asynchronously through the mediator.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.ProtectionKey;
import com.sysavio.workflow.core.WFSInvisibleTemplate;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.event.NodeTimeoutEvent;
import com.sysavio.workflow.driver.event.TaskCompleteEvent;
import com.sysavio.workflow.driver.event.TaskStatusEvent;
import com.sysavio.workflow.driver.event.TaskUpdateEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.event.AcquireResourceEvent;
import com.sysavio.workflow.resourcemanager.event.ReleaseResourceEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAllocationFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceRequestRejectedEvent;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.util.Set;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

class ResourceManagerEventHandler {

    private static final Logger logger = Logger.getLogger(ResourceManagerEventHandler.class);

    /**
     * Holds all the state this handler works on; the handler keeps none of its own between events.
     */
    private ResourceManagerContext context;

    ResourceManagerEventHandler(ResourceManagerContext context) {
        this.context = context;
    }

    /**
     * Queues the token only when the event names a known group and the token's process definition
     * carries that group's protection key; a failed key check sends a rejection event instead.
     */
    void handleAcquireResourceEvent(AcquireResourceEvent event) {

        Token token = event.getToken();
        long tokenId = token.getId();

        // Find the resource group mapped to the token.
        Long groupId = event.getResourceGroupId();
        // A missing or unknown group is only logged: no rejection event is sent, so nothing is
        // queued or answered from here.
        if (groupId == null || !context.resourceGroups.containsKey(groupId)) {
            logger.error("Recieved an Acquire Resource Event for Token[" + tokenId
                    + "] which is not mapped to a Resource Group or mapped to an invalid group.");
            return;
        }

        ResourceGroupContainer container = context.resourceGroups.get(groupId);
        ResourceGroup resourceGroup = container.getResourceGroup();

        // check if the resource group has the same key of the process definition.
        boolean keysValid = false;
        int groupKeyId = resourceGroup.getProtectionKeyId();
        Set<ProtectionKey> keysSet = null;

        ProcessInstance pi = token.getProcessInstance();
        ProcessDefinition pd = pi.getProcessDefinition();

        // Any other definition type leaves keysSet null, so keysValid stays false and the request
        // is rejected.
        if (pd instanceof WorkflowTemplate) {
            keysSet = ((WorkflowTemplate) pd).getProtectionKeys();
        } else if (pd instanceof WFSInvisibleTemplate) {
            keysSet = ((WFSInvisibleTemplate) pd).getProtectionKeys();
        }
        if (keysSet != null) {
            // -1 is ID for "Empty or NULL" key
            if (keysSet.size() == 0 && groupKeyId == -1) {
                keysValid = true;
            } else {
                // An empty key set only matches a group key of -1; otherwise one key id must equal
                // the group's. Example: keys {3, 7} with group key 3 passes, keys {3} with group
                // key -1 is rejected, and an empty set with group key 5 is rejected.
                for (ProtectionKey key : keysSet) {
                    if (key.getId() == resourceGroup.getProtectionKeyId()) {
                        keysValid = true;
                        break;
                    }
                }
            }
        }
        if (keysValid) {
            context.queueManager.queueToken(resourceGroup.getId(), tokenId);
        } else {
            rejectRequest(token);
        }
    }

    /**
     * Logs the mismatch, then sends a ResourceRequestRejectedEvent for the token, which is never
     * queued.
     */
    private void rejectRequest(Token token) {
        logger.warn("Process [id=" + token.getProcessInstance().getId() + "]: "
                + token.getProcessInstance().getProcessDefinition().getName() + ", Node[id=" + token.getNode().getId()
                + "]: " + token.getNode().getName() + " and mapped Resource Group have different "
                + "protection keys.");

        ResourceRequestRejectedEvent rejectedEvent = new ResourceRequestRejectedEvent(token);
        context.mediator.sendAsync(rejectedEvent);
    }

    void handleReleaseResourceEvent(ReleaseResourceEvent event) {
        // The cast assumes every released token is a CustomToken; any other Token type throws
        // ClassCastException here.
        CustomToken token = (CustomToken) event.getToken();
        context.queueManager.releaseToken(token);
    }

    void handlePauseWorkOrderEvent(WorkflowProcessEvent event) {
        handleWorkOrderNotRunning(event);
    }

    void handleCancelWorkOrderEvent(WorkflowProcessEvent event) {
        handleWorkOrderNotRunning(event);
    }

    void handleTokenFailedEvent(WorkflowProcessEvent event) {
        handleWorkOrderNotRunning(event);
    }

    /**
     * Shared by pause, cancel and token failure. The token is removed from its group's queue when
     * a group is found, then released whether or not a group was found, so a waiting token and one
     * already holding a resource are both cleared.
     */
    private void handleWorkOrderNotRunning(WorkflowProcessEvent event) {
        CustomToken token = (CustomToken) event.getToken();

        ResourceGroupContainer container = getResourceGroupForToken(token);
        if (container != null) {
            long groupId = container.getResourceGroup().getId();
            context.queueManager.dequeueToken(groupId, token);
        }
        context.queueManager.releaseToken(token);
    }

    void handlePriorityChangedEvent(WorkflowProcessEvent event) {
        CustomToken token = (CustomToken) event.getToken();

        // Only QUEUED tokens are repositioned; a priority change for a token in any other state is
        // ignored.
        if (token.getStatus() == ProcessStatus.QUEUED) {

            long tokenId = token.getId();
            ResourceGroupContainer container = getResourceGroupForToken(token);
            if (container == null) {
                return;
            }
            long resourceGroupId = container.getResourceGroup().getId();

            // insert token in the right position
            context.queueManager.repositionQueuedToken(resourceGroupId, tokenId);
        }
    }

    /**
     * Puts the resource held by the timed-out token into error state and announces it with a
     * ResourceFailedEvent.
     */
    void handleNodeTimeoutEvent(NodeTimeoutEvent event) {

        Token token = event.getToken();
        Node node = event.getNode();

        if (token == null) {
            logger.error("There is no token associated with the NodeTimeoutEvent.");
            return;
        }
        ResourceContainer container = context.findResourceByToken(token.getId());
        if (container != null) {
            Resource resource = container.getResource();
            // put the resource to error state
            boolean result = context.stateManager.failResource(container);
            // The resource is stored and the timeout logged only when failResource reports a state
            // change, but the failed event below is sent either way.
            if (result == true) {
                context.storeResource(resource.getId());
                long processId = token.getProcessInstance().getId();
                logger.info("Node Timeout for Process[" + processId + "], token " + token.getId()
                        + " has triggered Resource[" + resource.getId() + "] Error State.");
            }

            // Send ResourceFailedEvent including the token.
            resource = context.manager.cloneResource(resource);
            // The event carries the object returned by cloneResource, not the instance held in the
            // container.
            context.mediator.sendAsync(new ResourceFailedEvent(this, token, node, resource));
        } else {
            // A token with no resource gets only a warning; no event is sent.
            long processId = token.getProcessInstance().getId();
            long nodeId = token.getNode().getId();
            logger.warn("There is no resource associated with Process[" + processId + "], Node[" + nodeId
                    + "], ignoring the timeout event.");
        }
    }

    /**
     * Reacts only to TaskUpdateEvent and TaskCompleteEvent, and only for tokens whose group is
     * acquired externally. A failed task dequeues the token; otherwise the event's external source
     * is turned into a connection string and the token is allocated to that device within the
     * group.
     */
    void handleTaskStatusEvent(TaskStatusEvent event) {
        String eventName = getEventName(event);
        if (eventName == null) {
            return;
        }

        // Identify Token and map to Resource / Resource Group
        CustomToken token = (CustomToken) event.getToken();
        ResourceGroupContainer container = getResourceGroupForToken(token);
        if (container == null) {
            return;
        }
        ResourceGroup resourceGroup = container.getResourceGroup();

        // ignore if Resource Group is configured Acquire Internally
        if (resourceGroup.isInternallyAcquired()) {
            return;
        }

        // try to allocate the token to the resource reported by external event
        if (event.hasFailed()) {
            context.queueManager.dequeueToken(resourceGroup.getId(), token);
        } else {
            String deviceId = DeviceTypeUtil.getConnectionString(event.getExternalSource());

            boolean allocated = context.queueManager.tryToAllocate(resourceGroup.getId(), deviceId, token.getId());
            // if unable to allocate, generate an event
            if (allocated == false) {
                // On failed allocation, the resource is looked up by the same connection string
                // within the token's group and sent with the task event's message and token.
                Resource resource = context.manager.getResourceByConnectionString(deviceId, resourceGroup.getId());
                context.mediator.sendAsync(new ResourceAllocationFailedEvent(this, resource,
                        event.getMessage(), event.getToken()));
            }
        }
    }

    /**
     * Returns a label for the two handled subtypes and null for any other; the caller only checks
     * for null.
     */
    private String getEventName(TaskStatusEvent event) {
        String eventName = null;
        if (event instanceof TaskUpdateEvent) {
            eventName = "Task Status Update Event";
        } else if (event instanceof TaskCompleteEvent) {
            eventName = "Task Complete Event";
        }
        return eventName;
    }


    /**
     * Delegates to the context, so every handler here resolves a token's group the same way;
     * callers treat null as no group.
     */
    private ResourceGroupContainer getResourceGroupForToken(Token token) {
        return context.getResourceGroupForToken(token);
    }
}
