/*
 * Turns workflow, timeout, task-status and service events into operations on resource-group queues
 * and resources, all reached through one shared ResourceManagerContext. Acquire requests pass a
 * protection-key check before the token is queued in its group; otherwise a
 * ResourceRequestRejectedEvent is sent asynchronously through the mediator. Pause, cancel and
 * token-failure events share one path that dequeues the token and then releases what it holds.
 * Node timeouts put the token's resource into an error state, and task-status events from external
 * sources either dequeue the token or try to allocate the reported device.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.auth.domain.IProtectionKeyAware;
import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.driver.event.NodeTimeoutEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.message.TaskCompleteEvent;
import com.sysavio.workflow.driver.event.message.TaskStatusEvent;
import com.sysavio.workflow.driver.event.message.TaskUpdateEvent;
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
import org.jbpm.graph.exe.Token;

class ResourceManagerEventHandler {
	private static final Logger logger = Logger.getLogger(ResourceManagerEventHandler.class);
	private ResourceManagerContext context;

	ResourceManagerEventHandler(ResourceManagerContext context) {
		this.context = context;
	}
	/**
	 * Queues the token only when the event names a known group and the token's protection keys
	 * match that group's key; an unknown or null group id is rejected without any key check.
	 */
	void handleAcquireResourceEvent(AcquireResourceEvent event) {
		long startTime = System.currentTimeMillis();
		Token token = event.getToken();
		long tokenId = token.getId();
		Long resourceGroupId = event.getResourceGroupId();
		
		if ((null != resourceGroupId) && 
			context.resourceGroups.containsKey(resourceGroupId)) {
			ResourceGroupContainer container = context.resourceGroups.get(resourceGroupId);
			ResourceGroup resourceGroup = container.getResourceGroup();
			int resourceGroupKey = resourceGroup.getProtectionKeyId();
			// Stays null unless the token implements IProtectionKeyAware, in which case allow
			// stays false and the request is rejected.
			Set<ProtectionKey> keys = null;
			
			if (token instanceof IProtectionKeyAware) {
				keys = ((IProtectionKeyAware)token).getProtectionKeys();
			}
			boolean allow = false;
			if (null != keys) {
				// An empty key set is accepted only for a group whose key is -1; for example, no
				// keys and group key 5 leaves allow false, and the loop finds nothing, so the
				// request is rejected.
				allow = ((0 == keys.size()) && (-1 == resourceGroupKey));
				if (!allow) {
					/*
					 * if there is a key, any key, 
					 * but the key from the group
					 * it is an invalid access and no go.
					 */
					for (ProtectionKey key : keys) {
						if (key.getId() == resourceGroup.getProtectionKeyId()) {
							allow = true;
							break;
						}
					}
				}
			}
			
			if (allow) {
				String allocationKey = event.getResourceAllocationKey();
				context.queueManager.queueToken(resourceGroup.getId(), tokenId, allocationKey);
				// Integer division truncates to whole seconds, so a 1500 ms enqueue is logged as
				// ~1 sec.
				long totalTime = (System.currentTimeMillis() - startTime) / 1000;
				// The queue size is read after queueToken, so it counts the token just added.
				int queueSize = resourceGroup.getQueue().getQueuedItems().size();
				String groupName = resourceGroup.getName();
				long groupId = resourceGroup.getId();
				logger.info(token + " added to group [" + groupId + "] " + groupName + " in ~" + totalTime + " sec, size " + queueSize);
			}
			else {
				rejectRequest(token);
			}
		}
		else {
			logger.error("Received an Acquire Resource Event for " + 
				"Token[" + tokenId + "] which is not mapped to a Resource Group or " +
				"mapped to an invalid group.");
			context.mediator.sendAsync(new ResourceRequestRejectedEvent(token));
		}
	}
	/**
	 * Used only for key mismatches; the unknown-group branch logs its own error and sends the same
	 * event directly.
	 */
	private void rejectRequest(Token token) {
		logger.warn(token + " (" + token.getNode().getName() + ") of template " +
				token.getProcessInstance().getProcessDefinition().getName() + 
				" and mapped Resource Group have different protection keys.");
		ResourceRequestRejectedEvent evt = new ResourceRequestRejectedEvent(token);
		context.mediator.sendAsync(evt);	
	}
	/**
	 * Casts to CustomToken and releases with the node from the event, unlike the single-argument
	 * release used for stopped work orders.
	 */
	void handleReleaseResourceEvent(ReleaseResourceEvent event) {
		CustomToken token = (CustomToken) event.getToken();
		context.queueManager.releaseToken(token, event.getNode());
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
	 * Dequeue runs before release so the token cannot be picked from the queue while its holdings
	 * are freed; with no mapped group, only the release happens.
	 */
	private void handleWorkOrderNotRunning(WorkflowProcessEvent event) {
		CustomToken token = (CustomToken) event.getToken();
		/* drop the token from its group's queue, then release whatever it holds */
		ResourceGroupContainer servants = getResourceGroupForToken(token);
		if (null != servants) {
			long groupId = servants.getResourceGroup().getId();
			context.queueManager.dequeueToken(groupId, token);
		}
		context.queueManager.releaseToken(token);
	}
	/**
	 * Only tokens still waiting in a queue are repositioned; running or other tokens ignore
	 * priority changes.
	 */
	void handlePriorityChangedEvent(WorkflowProcessEvent event) {
		CustomToken token = (CustomToken) event.getToken();
		ProcessStatus status = token.getStatus();
		if (status == ProcessStatus.QUEUED) {
			long tokenId = token.getId();
			ResourceGroupContainer servants = getResourceGroupForToken(token);
			if (null == servants) {
				return;
			}
			long groupId = servants.getResourceGroup().getId();
			context.queueManager.repositionQueuedToken(groupId, tokenId);
		}
	}
	/**
	 * Looks up the resource the timed-out token holds; the resource is persisted only if
	 * failResource reports a state change, but the failure event is sent whenever a resource is
	 * found.
	 */
	void handleNodeTimeoutEvent(NodeTimeoutEvent event) {
		Token token = event.getToken();
		Node node = event.getNode();
		if (null != token) {
			ResourceContainer servants = context.findResourceByToken(token.getId());
			if (null != servants) {
				Resource resource = servants.getResource();
				boolean stateChanged = context.stateManager.failResource(servants);
				if (stateChanged) {
					context.storeResource(resource.getId());
					logger.info(token + ", timeout has triggered Resource[" +
							resource.getId() + "] Error State.");
				}
				// Sends a clone rather than the live resource to the asynchronous listeners.
				Resource rClone = context.manager.cloneResource(resource);
				context.mediator.sendAsync(new ResourceFailedEvent(this, token, node, rClone));
			}
			else {
				long pId = token.getProcessInstance().getId();
				long tkId = token.getNode().getId();
				logger.warn("There is no resource associated with " +
						"Process[" + pId +"], Node[" + tkId + "], " +
						"ignoring the timeout event.");
			}
		}
		else {
			logger.error("There is no token associated with the " +
					"NodeTimeoutEvent.");
		}
	}
	/**
	 * Handles only update and complete events, as chosen by getEventName, and only for groups
	 * whose resources are acquired externally.
	 */
	void handleTaskStatusEvent(TaskStatusEvent event) {
		String evtName = getEventName(event);
		if (null == evtName) {
			return;
		}
		CustomToken token = (CustomToken) event.getToken();
		ResourceGroupContainer servants = getResourceGroupForToken(token);
		if (null == servants) {
			return;
		}
		ResourceGroup resourceGroup = servants.getResourceGroup();
		if (resourceGroup.isInternallyAcquired()) {
			/* only external resource sources can update allocation id and be failed */
			return;
		}
		if (event.hasFailed()) {
			// A failed external task removes the token from its group's queue without trying to
			// allocate.
			context.queueManager.dequeueToken(resourceGroup.getId(), token);
		}
		else {
			// The external source's connection string serves as the allocation id; when allocation
			// fails, the resource is looked up by that same string within the group and reported.
			String allocationId = DeviceTypeUtil.getConnectionString(event.getExternalSource());
			boolean allocated = context.queueManager.tryToAllocate(resourceGroup.getId(), allocationId, token.getId());
			if (!allocated) {
				Resource resource = context.manager.getResourceByConnectionString(allocationId, resourceGroup.getId());
				context.mediator.sendAsync(new ResourceAllocationFailedEvent(this, resource, event.getMessage(), event.getToken()));
			}
		}
	}
	/**
	 * Groups are initialized only after the "Process Manager" service reports STARTED; all other
	 * service events are ignored.
	 */
	void handleServiceEvent(ServiceEvent e) {
		if ("Process Manager".equals(e.getService().getServiceName())
				&& (e.getEvent() == ServiceEvents.STARTED)) {
			context.lifeCycleManager.initializeResourceGroups();
		}
		
	}
	/**
	 * Returns null for any other TaskStatusEvent subclass; the caller uses the name only as a
	 * filter.
	 */
	private String getEventName(TaskStatusEvent event) {
		String evt = null;
		if (event instanceof TaskUpdateEvent) {
			evt = "Task Status Update Event";
		}
		else if (event instanceof TaskCompleteEvent) {
			evt = "Task Complete Event";
		}
		return evt;
	}
	private ResourceGroupContainer getResourceGroupForToken(Token token) {
		return context.getResourceGroupForToken(token);
	}
}
