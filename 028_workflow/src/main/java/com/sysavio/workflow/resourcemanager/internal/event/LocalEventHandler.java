package com.sysavio.workflow.resourcemanager.internal.event;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.IMultiValueCacheService;
import com.sysavio.workflow.core.service.cache.PartitionEvent;
import com.sysavio.workflow.driver.event.NodeTimeoutEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.event.message.TaskCompleteEvent;
import com.sysavio.workflow.driver.event.message.TaskStatusEvent;
import com.sysavio.workflow.driver.event.message.TaskUpdateEvent;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.pluginmanager.event.ResourceGroupDescriptorChangeEvent;
import com.sysavio.workflow.pluginmanager.event.ResourceTypeDescriptorChangeEvent;
import com.sysavio.workflow.resourcemanager.LocalCacheNotReadyException;
import com.sysavio.workflow.resourcemanager.ResourceContainer;
import com.sysavio.workflow.resourcemanager.ResourceGroupContainer;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceStateManager;
import com.sysavio.workflow.resourcemanager.ResourceTypeContainer;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.resourcemanager.event.AcquireResourceEvent;
import com.sysavio.workflow.resourcemanager.event.ForwardedNodeTimeoutEvent;
import com.sysavio.workflow.resourcemanager.event.IResourceConsumerAware;
import com.sysavio.workflow.resourcemanager.event.ReleaseResourceEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAllocationFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceGroupCachedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceGroupSubscribeEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceGroupUnsubscribeEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceManagementEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceOnlineEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceRequestRejectedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceTypeCachedEvent;
import com.sysavio.workflow.resourcemanager.internal.ICloneService;
import com.sysavio.workflow.resourcemanager.internal.ILocatorService;
import com.sysavio.workflow.resourcemanager.internal.IResourceTypeIdAware;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.allocation.IResourceAllocationService;
import com.sysavio.workflow.resourcemanager.internal.container.IContainerService;
import com.sysavio.workflow.resourcemanager.internal.entity.ResourceProxy;
import com.sysavio.workflow.resourcemanager.internal.plugin.IPluginDescriptorChangeHandler;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEventLogger;
import com.sysavio.workflow.resourcemanager.mgmt.initialization.ResourceInitializationEvent;
import com.sysavio.workflow.resourcemanager.util.ResourceFailureLogWriter;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This is the local event handler of resource events that handles a resource event on local node only.<br/>
 * <br/>
 * 
 * Depending on the resource event, this handler also forwards the event to other local entities which can handle
 * specific events: resource containers ({@link IContainerService}), resource group container
 * ({@link ResourceGroupContainer}), resource allocator ({@link IResourceAllocationService}).<br/>
 * 
 */
public class LocalEventHandler extends ResourceManagementService implements IEventHandler, IResourceTypeIdAware {

    private static final Logger LOGGER = Logger.getLogger(LocalEventHandler.class);

    /**
     * Resource type id of the event being handled on the current thread. It is set through
     * setResourceTypeIdForRequest before handleEvent and cleared through
     * removeResourceTypeIdForRequest. A null value makes most handlers drop or reject the event.
     * If threads are reused, a value left set would apply to the next event handled on that
     * thread.
     */
    private final ThreadLocal<Long> localResourceTypeId = new ThreadLocal<Long>();

    @Override
    public void handleEvent(final WorkflowEvent wfsEvent) {
        long startTime = System.currentTimeMillis();
        if (wfsEvent instanceof AcquireResourceEvent) {
            handleAcquireResourceEvent((AcquireResourceEvent) wfsEvent);

        } else if (wfsEvent instanceof ReleaseResourceEvent) {
            handleReleaseResourceEvent((ReleaseResourceEvent) wfsEvent);

        } else if (wfsEvent instanceof WorkflowProcessEvent) {
            WorkflowProcessEvent wfEvent = (WorkflowProcessEvent) wfsEvent;
            WorkflowProcessEventType type = wfEvent.getType();
            switch (type) {
            case PAUSED:
                handlePauseWorkOrderEvent(wfEvent);
                break;

            case CANCELLED:
                handleCancelWorkOrderEvent(wfEvent);
                break;

            case PRIORITY_CHANGED:
                handlePriorityChangedEvent(wfEvent);
                break;

            case CRASHED:
                handleTokenCrashedEvent(wfEvent);
                break;

            case FAILED:
                handleTokenFailedEvent(wfEvent);
                break;

            case TIMEOUT:
                // Every TIMEOUT event is assumed to be a NodeTimeoutEvent; any other event of this
                // type fails with a ClassCastException.
                handleNodeTimeoutEvent((NodeTimeoutEvent) wfEvent);
                break;

            // Other process event types are ignored.
            default:
                break;
            }

        } else if (wfsEvent instanceof TaskStatusEvent) {
            handleTaskStatusEvent((TaskStatusEvent) wfsEvent);

        } else if (wfsEvent instanceof PartitionEvent) {
            handlePartitionEvent((PartitionEvent) wfsEvent);

        } else if (wfsEvent instanceof ResourceTypeDescriptorChangeEvent) {
            handleResourceTypeDescriptorChangeEvent((ResourceTypeDescriptorChangeEvent) wfsEvent);

        } else if (wfsEvent instanceof ResourceGroupDescriptorChangeEvent) {
            handleResourceGroupDescriptorChangeEvent((ResourceGroupDescriptorChangeEvent) wfsEvent);

        } else if (wfsEvent instanceof ResourceHeartBeatEvent) {
            handleResourceHeartBeatEvent((ResourceHeartBeatEvent) wfsEvent);

        } else if (wfsEvent instanceof ResourceInitializationEvent) {
            handleResourceInitializationEvent((ResourceInitializationEvent) wfsEvent);

        } else if (wfsEvent instanceof ResourceTypeCachedEvent) {
            handleResourceTypeCachedEvent((ResourceTypeCachedEvent) wfsEvent);

        } else if (wfsEvent instanceof ResourceGroupCachedEvent) {
            handleResourceGroupCachedEvent((ResourceGroupCachedEvent) wfsEvent);

        } else if (wfsEvent instanceof ResourceOnlineEvent) {
            handleResourceOnlineEvent((ResourceOnlineEvent) wfsEvent);

        } else if (wfsEvent instanceof ResourceGroupSubscribeEvent) {
            handleResourceGroupSubscribeEvent((ResourceGroupSubscribeEvent) wfsEvent);

        } else if (wfsEvent instanceof ResourceGroupUnsubscribeEvent) {
            handleResourceGroupUnsubscribeEvent((ResourceGroupUnsubscribeEvent) wfsEvent);

        }

        // The timing is logged for every event, including ones no branch handles.
        long endTime = System.currentTimeMillis();
        long lapsed = endTime - startTime;
        LOGGER.debug("[RM-Events] " + wfsEvent + " - localProcessing - " + lapsed + " ms.");
    }

    /**
     * A {@link AcquireResourceEvent} is triggered to acquire a resource by a workflow token in message processing
     * node.<br/>
     * <br/>
     * 
     * This local event handler is only responsible for sending the event to proper resource group container to
     * allocate resources.
     * 
     * @param acquireEvent - a {@link AcquireResourceEvent} to acquire resources for a workflow token
     */
    private void handleAcquireResourceEvent(final AcquireResourceEvent acquireEvent) {

        // Latency is logged before the checks, so rejected requests still show how long they took
        // to arrive.
        logEventReceivedTime(acquireEvent);

        // resource group id should be set already

        ResourceConsumerKey requesterKey = acquireEvent.getResourceConsumerKey();

        Long groupId = requesterKey.getResourceGroupId();

        // Unlike the other handlers, an invalid acquire is answered with a
        // ResourceRequestRejectedEvent sent through the mediator instead of being dropped.
        if (groupId == null) {
            // group id should always be set when resource is acquired
            LOGGER.error("Received an Acquire Resource Event for Token " + requesterKey
                    + " which is not mapped to a Resource Group.");
            getMediator().send(new ResourceRequestRejectedEvent(requesterKey));
            return;
        }

        // ensure resource type id is valid by checking whether the resource group id is valid.
        // the acquired resource group id should be always valid
        Long resourceTypeId = getResourceTypeIdForRequest();

        // The type id comes from the per-thread value, not from the event; null means the group
        // could not be mapped to a resource type.
        if (resourceTypeId == null) {
            // resource type id would be always set when event is received
            LOGGER.error("Received an Acquire Resource Event for Token " + requesterKey
                    + " which is mapped to an invalid group.");
            getMediator().send(new ResourceRequestRejectedEvent(requesterKey));
            return;
        }

        Set<ProtectionKey> protectionKeys = acquireEvent.getProtectionKeys();

        // The protection keys are passed on unchanged; the allocation itself is done by the
        // allocation service.
        getAllocationService().requestResourceAllocation(groupId, requesterKey, protectionKeys);
    }

    /**
     * A {@link ReleaseResourceEvent} is triggered to release the resource held by a workflow token in message
     * processing node.<br>
     * The event is handled by sending it to local {@link IResourceAllocationService}. <br/>
     * <br/>
     * 
     * @param releaseEvent - a {@link ReleaseResourceEvent} to release resources held by a workflow token
     */
    private void handleReleaseResourceEvent(final ReleaseResourceEvent releaseEvent) {

        // resource group id should be set already

        // we need to ensure resource type id is valid by checking whether the resource group id is valid.
        // the acquired resource group id should be always valid

        Long resourceTypeId = getResourceTypeIdForRequest();
        // A release without a resource type id is dropped silently, with no rejection event and no
        // latency log.
        if (resourceTypeId == null) {
            return;
        }

        logEventReceivedTime(releaseEvent);

        getAllocationService().releaseToken(releaseEvent.getToken(), releaseEvent.getResourceConsumerKey());
    }

    private void logEventReceivedTime(final ResourceManagementEvent resourceMgnetEvent) {
        long time = 0L;
        long created = resourceMgnetEvent.getCreateTime();

        // A create time of zero or below counts as unknown, leaving the latency at 0 so nothing is
        // logged.
        if (created > 0) {
            time = System.currentTimeMillis() - created;
        }

        // Only deliveries slower than one second are logged; e.g. created at 10000 and received at
        // 11500 gives 1500 ms, which is logged.
        if (time > 1000L) {
            Object objId = "";
            // Events without a consumer key are logged with an empty id.
            if (resourceMgnetEvent instanceof IResourceConsumerAware) { //set the resourcegroup id as id,
                objId = IResourceConsumerAware.class.cast(resourceMgnetEvent).getResourceConsumerKey()
                        .getResourceGroupId();
            }
            LOGGER.debug("PERF:Received event " + resourceMgnetEvent + " to resource[" + objId + "] in " + time
                    + " ms.");
        }
    }

    /**
     * A {@link WorkflowProcessEvent} of PAUSED is triggered when a work order is paused within a resource using
     * workflow. <br/>
     * <br/>
     * 
     * The token is handled as a work order which is not running (see {@link #handleWorkOrderNotRunning}).
     * 
     * @param pauseEvent - a {@link WorkflowProcessEvent} of PAUSED to pause a work order
     */
    private void handlePauseWorkOrderEvent(final WorkflowProcessEvent pauseEvent) {
        // Paused, cancelled, failed and crashed work orders are all handled the same way.
        handleWorkOrderNotRunning(pauseEvent);
    }

    /**
     * A {@link WorkflowProcessEvent} of CANCELLED is triggered when a work order is cancelled intentionally due to a
     * resource error or a custom policy. <br/>
     * <br/>
     * 
     * The token is handled as a work order which is not running (see {@link #handleWorkOrderNotRunning}).
     * 
     * @param cancelEvent - a {@link WorkflowProcessEvent} of CANCELLED to cancel a work order
     */
    private void handleCancelWorkOrderEvent(final WorkflowProcessEvent cancelEvent) {
        handleWorkOrderNotRunning(cancelEvent);
    }

    /**
     * A {@link WorkflowProcessEvent} of FAILED is triggered when a work order is failed for a node having a resource
     * using workflow. <br/>
     * <br/>
     * 
     * The token is handled as a work order which is not running (see {@link #handleWorkOrderNotRunning}).
     * 
     * @param failedEvent - a {@link WorkflowProcessEvent} of FAILED to fail a work order
     */
    private void handleTokenFailedEvent(final WorkflowProcessEvent failedEvent) {
        handleWorkOrderNotRunning(failedEvent);
    }

    /**
     * A {@link WorkflowProcessEvent} of CRASHED is triggered when a work order crashes resource or the node of a
     * process instance which a work order is from. <br/>
     * <br/>
     * 
     * The token is handled as a work order which is not running (see {@link #handleWorkOrderNotRunning}).
     * 
     * @param crashedEvent - a {@link WorkflowProcessEvent} of CRASHED to crash a work order
     */
    private void handleTokenCrashedEvent(final WorkflowProcessEvent crashedEvent) {
        handleWorkOrderNotRunning(crashedEvent);
    }

    /**
     * <p>
     * Handles a work order which is not in running state currently.<br/>
     * <br/>
     * 
     * The token is dequeued from the queue of its resource group through {@link IResourceAllocationService}; if it
     * was not queued, the resources held by the token are released.<br/>
     * </p>
     * 
     * @param notRunningEvent - a {@link WorkflowProcessEvent} of not-running (paused, crashed, cancelled etc.)
     */
    private void handleWorkOrderNotRunning(final WorkflowProcessEvent notRunningEvent) {

        // ensure resource type id is valid by checking whether the resource group id is valid.
        // the acquired resource group id is still valid

        Long resourceTypeId = getResourceTypeIdForRequest();
        // A token still in its group queue is only dequeued; a token that was not queued is
        // released. Without a group id nothing can be dequeued, so the token is always released.
        if (resourceTypeId == null) {
            return;
        }

        Long groupId = notRunningEvent.getResourceGroupId();

        boolean dequeued = false;
        if (groupId != null) {
            // dequeue the resource token of the group queue
            dequeued = getAllocationService().dequeueToken(groupId, notRunningEvent.getToken());
        }

        if (!dequeued) {
            // since it is not queued, it is already running and therefore, release it.
            getAllocationService().releaseToken(notRunningEvent.getToken(), getResourceConsumerKey(notRunningEvent));
        }
    }

    /**
     * A {@link WorkflowProcessEvent} of PRIORITY_CHANGED is triggered to handle a {@link ProcessPriority} change for a
     * process instance with a resource.<br/>
     * The event is handled by forwarding it to local {@link IResourceAllocationService} for the group of the process
     * instance. <br/>
     * <br/>
     * 
     * @param priorityEvent - a {@link WorkflowProcessEvent} of PRIORITY_CHANGED to change priority of a process
     *            instance
     */
    private void handlePriorityChangedEvent(final WorkflowProcessEvent priorityEvent) {

        // ensure resource type id is valid by checking whether the resource group id is valid

        Long resourceTypeId = getResourceTypeIdForRequest();

        if (resourceTypeId == null) {
            return;
        }

        long tokenId = priorityEvent.getToken().getId();
        ProcessPriority priority = priorityEvent.getProcess().getPriority();

        Long groupId = priorityEvent.getResourceGroupId();

        // Without a group id there is no queue to reposition the token in.
        if (groupId == null) {
            return;
        }
        getAllocationService().repositionQueuedToken(groupId, tokenId, priority);
    }

    /**
     * A {@link NodeTimeoutEvent} is triggered when a node of a process instance times out.<br/>
     * <br/>
     * 
     * The resource the timed-out token is mapped to is put into error state, unless the resource ignores timeouts, and
     * a {@link ResourceFailedEvent} or a {@link ForwardedNodeTimeoutEvent} is sent for the token.<br/>
     * <br/>
     * 
     * @param timeoutEvent - a {@link NodeTimeoutEvent} of the timed-out token
     */
    private void handleNodeTimeoutEvent(final NodeTimeoutEvent timeoutEvent) {

        // ensure resource type id is valid by checking whether the resource group id is valid.
        // the acquired resource type id is still valid

        Long resourceTypeId = getResourceTypeIdForRequest();

        if (resourceTypeId == null) {
            return;
        }

        CustomToken customToken = (CustomToken) timeoutEvent.getToken();

        long tokenId = customToken.getId();

        // use the locator for searching the resource; if it is not mapped, try with the database.

        ResourceContainer container = getLocatorService().findResource(tokenId);

        if (container == null) {

            // The database is consulted only when the locator has no container for the token.
            Resource resource = getManager().getResourceByToken(tokenId);
            if (resource == null) {
                // if search token[" + customToken + "] is failed through database as well,
                // then this means the token is failed during resource initialization, send ResourceFailedEvent
                // to fail the token and move it to failed area.
                ResourceFailureLogWriter.getInstance().writeLog(customToken.getResourceGroupID(), resource);
                // With no resource in the database either, the log entry is written with a null
                // resource and the token is failed asynchronously.
                WorkflowEvent newEvent = new ResourceFailedEvent(customToken);
                getMediator().sendAsync(newEvent);
                return;
            }
            String msg = "resource[" + resource.getId() + "] is not present in local cache.";
            // The resource exists but has no local container; the exception propagates out of
            // handleEvent instead of failing the token.
            throw new LocalCacheNotReadyException(msg);
        }

        // The write lock is needed because the resource state may change below. Readiness is
        // checked after taking the lock, since the container may have changed while this thread
        // waited.
        container.getWriteLock().lock();
        try {
            getContainerService().verifyContainerReady(container);

            Resource resource = container.getEntity();

            ResourceFailureLogWriter.getInstance().writeLog(customToken.getResourceGroupID(), resource);

            // Either way the event carries the result of cloneResource taken under the write lock,
            // not the cached entity. A resource that ignores timeouts keeps its state, and the
            // timeout is forwarded instead.
            if (!resource.getIgnoreTimeout()) {
                boolean isStateChanged = getStateManager().failResource(container);

                // The cache is written only when failResource reports a state change; the failed
                // event is sent either way.
                if (isStateChanged) {
                    container.updateEntity(true);
                    LOGGER.info("[Resource] " + customToken + ", timeout has triggered Resource " + resource
                            + " Error State.");
                }

                Resource clone = getCloneService().cloneResource(resource);

                getMediator().sendAsync(new ResourceFailedEvent(customToken, clone));
            } else {
                Resource clone = getCloneService().cloneResource(resource);

                getMediator().sendAsync(new ForwardedNodeTimeoutEvent(timeoutEvent, customToken, clone));
            }

        } finally {
            container.getWriteLock().unlock();
        }
    }

    private ResourceConsumerKey getResourceConsumerKey(final WorkflowProcessEvent wfsEvent) {
        return getResourceConsumerKey((CustomToken) wfsEvent.getToken(), wfsEvent.getResourceGroupId());
    }

    private ResourceConsumerKey getResourceConsumerKey(final TaskStatusEvent wfsEvent) {
        return getResourceConsumerKey((CustomToken) wfsEvent.getToken(), wfsEvent.getResourceGroupId());
    }

    /**
     * The key takes the token id, the process instance id and the process priority.
     * resourceGroupId may be null, and the fourth argument is always null here.
     */
    private ResourceConsumerKey getResourceConsumerKey(final CustomToken token, final Long resourceGroupId) {
        WorkflowProcess ip = token.getProcessInstance();

        ResourceConsumerKey requesterKey = new ResourceConsumerKey(token.getId(), ip.getId(), resourceGroupId, null,
                ip.getPriority());

        return requesterKey;
    }

    /**
     * A {@link TaskStatusEvent} is triggered from an external resource.<br/>
     * Events of internally acquired resource groups are ignored. On a failure notification the token is dequeued from
     * its resource group; otherwise an external allocation is performed for the event's connection string, and a
     * {@link ResourceAllocationFailedEvent} is sent if it fails. Events other than task update and task complete
     * events are ignored by this handler.<br/>
     * 
     * @param taskStatusEvent - a {@link TaskStatusEvent} triggered by external resource
     */
    private void handleTaskStatusEvent(final TaskStatusEvent taskStatusEvent) {

        // Only task update and task complete events are handled; the name is also used in the
        // error log below.
        String eventName = getEventName(taskStatusEvent);
        if (eventName == null) {
            return;
        }

        // The key is built before the group check but is only used after that check passes.
        ResourceConsumerKey requesterKey = getResourceConsumerKey(taskStatusEvent);

        Long groupId = taskStatusEvent.getResourceGroupId();

        if (groupId == null) {
            LOGGER.error("Cannot found resourceGroupId for taskStatusEvent:" + taskStatusEvent + " token: "
                    + taskStatusEvent.getToken());
            return;
        }

        CustomToken customToken = (CustomToken) taskStatusEvent.getToken();

        LOGGER.debug("Handling Event : " + taskStatusEvent.getClass().getSimpleName() + " " + customToken + " "
                + requesterKey + "on resource group [" + groupId);

        // ensure resource type id is valid by checking whether the resource group id is valid
        Long resourceTypeId = getResourceTypeIdForRequest();
        if (resourceTypeId == null) {
            LOGGER.error("Received a " + eventName + " for Token " + customToken
                    + " which is mapped to an invalid group.");
            return;
        }

        IMessageUID uid = taskStatusEvent.getMessage().getMessageUID();

        // The first check covers an absent or not-ready container before locking; the check under
        // the lock repeats it because the state may change in between.
        ResourceGroupContainer container = getResourceGroupContainerCache().get(groupId);
        String msg = "resource group[" + groupId + "]";
        getContainerService().verifyContainerReady(msg, container);

        container.getReadLock().lock();
        try {
            getContainerService().verifyContainerReady(container);

            ResourceGroup group = container.getEntity();
            // Returning inside the try still releases the read lock in finally. The lock covers
            // only this check, not the allocation below.
            if (group.isInternallyAcquired()) {
                LOGGER.debug(customToken + " is not queued for the externally acquired resource group "
                        + group.getName() + ", ignoring " + uid);
                return;
            }
        } finally {
            container.getReadLock().unlock();
        }

        // A failure only dequeues and releases nothing. The warning is written only when the token
        // was actually queued.
        if (taskStatusEvent.hasFailed()) {
            if (getAllocationService().dequeueToken(groupId, customToken)) {
                LOGGER.warn(String.format("%s, dequeued due to failure notification %s", customToken, uid));
            }
        } else {
            // External allocation is keyed by the connection string derived from the event's
            // external source, together with the _task_assigner command parameter.
            String connectionString = DeviceTypeUtil.getConnectionString(taskStatusEvent.getExternalSource());

            // external resource allocation
            String taskTapi = taskStatusEvent.getMessage().getCommand().getParameterValue("_task_assigner");

            LOGGER.debug("Trying to execute external resource allocation by key " + requesterKey + " on resource "
                    + connectionString + ", taskAssigner" + taskTapi);

            boolean allocateSuccess = getAllocationService().performExternalAllocation(requesterKey, connectionString,
                    taskTapi);

            if (!allocateSuccess) {
                // the allocation that was initiated can't be completed
                LOGGER.debug("Failed to assign resource for token " + customToken + " on TaskStatusEvent : "
                        + taskStatusEvent);

                // The failure event is sent even when no resource has this connection string; it
                // then carries a null resource.
                Resource resource = getManager().getResourceByConnectionString(connectionString);
                if (resource == null) {
                    LOGGER.warn(customToken
                            + ", rejecting external allocation of resource with connection string: "
                            + connectionString + ", no such resource exists.");
                }

                WorkflowEvent event = new ResourceAllocationFailedEvent(customToken, resource,
                        taskStatusEvent.getMessage());
                getMediator().sendAsync(event);

            }
        }
    }

    private String getEventName(final TaskStatusEvent taskStatusEvent) {
        String eventName = null;
        if (taskStatusEvent instanceof TaskUpdateEvent) {
            eventName = "Task Status Update Event";
        } else if (taskStatusEvent instanceof TaskCompleteEvent) {
            eventName = "Task Complete Event";
        }
        return eventName;
    }

    /**
     * A {@link PartitionEvent} is triggered when a partition of the resource type cache gets migrated to a different
     * node of the cache. <br/>
     * <br/>
     * 
     * 1) completed migration - local containers ({@link IContainerService}) are started for the migrated resource
     * types which have no local container yet.<br/>
     * 2) starting migration - the local containers of the resource types in the migrating partition are shut
     * down.<br/>
     * <br/>
     * 
     */
    private void handlePartitionEvent(final PartitionEvent partitionEvent) {

        // Events from any cache other than the resource type cache are ignored; the source is
        // expected to be non-null.
        Object resourceTypeCache = partitionEvent.getSource();
        if (!resourceTypeCache.equals(getResourceTypeCache())) {
            return;
        }

        LOGGER.debug("Received partition event for resource type cache.");

        // On completion, containers are started only for migrated type ids that have no local
        // container yet. Each key has its own try, so one failure does not stop the others.
        if (partitionEvent.isCompleted()) {
            // repopulate the local cache to ensure all local caches are in synch again after migration
            for (Serializable key : partitionEvent.getKeys()) {
                String msg = "resource type[" + key + "]";
                try {
                    //check to see if there are local containers managed for the resource type, if yes, no need
                    //to restart them
                    Object obj = getResourceTypeContainerCache().get(key);
                    if (obj == null) {
                        LOGGER.debug("Starting local containers for " + msg + " after migration.");
                        getContainerService().initializeContainers(key);
                        LOGGER.info("Completed migration of " + msg + ".");
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to migrate " + msg + ".", e);
                }

            }
        } else {
            // When migration starts, only local containers whose key maps to the migrating
            // partition are shut down. Failures are logged per key and the loop continues.
            int partitionId = partitionEvent.getPartitionId();
            ICacheService<ResourceTypeContainer> cache = getResourceTypeContainerCache();
            for (Serializable key : cache.getKeys()) {
                int partiZoneId = getClusterService().getPartitionId(key);
                //only destroy the local containers managed for the partition
                if (partiZoneId != partitionId) {
                    continue;
                }
                String msg = "resource type[" + key + "]";
                try {
                    LOGGER.debug("Stopping local containers for " + msg + " for migration.");
                    // shutdown the resource type container in local container cache
                    getContainerService().shutdownContainers(key);
                    LOGGER.info(msg + " has migrated away.");

                } catch (Exception e) {
                    LOGGER.error(msg + " has failed to migrate away.", e);
                }
            }
        }
    }

    /**
     * A {@link ResourceTypeDescriptorChangeEvent} is triggered when a resource type descriptor as a plugin is changed
     * in terms of version.<br/>
     * <br/>
     * 
     * This handler manages resource managements by delegating the change to proper {@link IPluginDescriptorChangeHandler}
     * .<br/>
     * 
     * @param typeDescrChangeEvent
     */
    private void handleResourceTypeDescriptorChangeEvent(final ResourceTypeDescriptorChangeEvent typeDescrChangeEvent) {

        LOGGER.info("XYZ: received a plugin change message source " + typeDescrChangeEvent.getSource() + "-> "
                + typeDescrChangeEvent.getDescriptor());

        getDescriptorChangeHandler().handleResourceTypeDescriptorChange(typeDescrChangeEvent.getDescriptor());
    }

    /**
     * A {@link ResourceGroupDescriptorChangeEvent} is triggered when a resource group descriptor as a plugin is changed
     * in terms of version.<br/>
     * <br/>
     * 
     * This handler manages resource managements by delegating the change to proper {@link IPluginDescriptorChangeHandler}
     * .<br/>
     * 
     * @param groupDescrChangeEvent
     */
    private void handleResourceGroupDescriptorChangeEvent(final ResourceGroupDescriptorChangeEvent groupDescrChangeEvent) {
        // Both the new and the previous group descriptor are passed on.
        getDescriptorChangeHandler().handleResourceGroupDescriptorChange(groupDescrChangeEvent.getDescriptor(),
                groupDescrChangeEvent.getOldDescriptor());
    }

    private void handleResourceInitializationEvent(final ResourceInitializationEvent event) {

        // A null error means the initialization succeeded.
        if (event.getError() == null) { // success

            internallyHandleInitializationSuccess(event);

        } else { // failure

            internallyHandleInitializationFailure(event);
        }
    }

    /**
     * Handles a success initialization reported by a {@link ResourceInitializationEvent}. <br/>
     * <br/>
     * The handling is two fold:<br/>
     * 1) to set the resource's state do recovery, if necessary; and <br/>
     * 2) to update the resource container and cache.<br/>
     * The resource container is acquired through a local cache. Once the resource state is changed, it is updated to
     * cache.<br/>
     * 
     * @param event - a {@link ResourceInitializationEvent} which reports an initialization success
     */
    private void internallyHandleInitializationSuccess(final ResourceInitializationEvent event) {

        ICacheService<ResourceContainer> containerCache = getResourceContainerCache();
        long resourceId = event.getParentResource().getId();
        ResourceContainer container = containerCache.get(resourceId);

        // The event is ignored when the local container cache has no entry for the resource.
        if (container == null) {
            return;
        }

        // Same pattern as the other state handlers: write lock, readiness check under the lock,
        // and a cache write only when the state manager reports a change.
        container.getWriteLock().lock();
        try {
            getContainerService().verifyContainerReady(container);
            boolean isStateChanged = getStateManager().handleInitializationSuccess(container);

            if (isStateChanged) {
                container.updateEntity(true);
            }
        } finally {
            container.getWriteLock().unlock();
        }
    }

    /**
     * Handles a failed initialization reported by a {@link ResourceInitializationEvent}. <br/>
     * <br/>
     * The handling is two fold:<br/>
     * 1) to set the resource's state do recovery, if necessary; and <br/>
     * 2) to update the resource container and cache.<br/>
     * The resource container is acquired through a local cache. Once the resource state is changed, it is updated to
     * cache.<br/>
     * 
     * @param event - a {@link ResourceInitializationEvent} which reports an initialization failure
     */
    private void internallyHandleInitializationFailure(final ResourceInitializationEvent event) {

        ICacheService<ResourceContainer> cache = getResourceContainerCache();
        long resourceId = event.getParentResource().getId();
        ResourceContainer container = cache.get(resourceId);

        if (container == null) {
            return;
        }

        container.getWriteLock().lock();
        try {
            getContainerService().verifyContainerReady(container);
            boolean isStateChanged = getStateManager().handleInitializationFailure(container);

            if (isStateChanged) {
                container.updateEntity(true);
            }
        } finally {
            container.getWriteLock().unlock();
        }
    }

    /**
     * A {@link ResourceHeartBeatEvent} is triggered to report the result of a recently executed resource heart beat
     * task. This handler decides whether to internally handle the success or failure of the task.<br/>
     * 
     * @param event - a {@link ResourceHeartBeatEvent} of which Work Flow managed the execution
     */
    private void handleResourceHeartBeatEvent(final ResourceHeartBeatEvent event) {

        if (event.getError() == null) { // success

            internallyHandleHeartBeatSuccess(event);

        } else { // failure

            internallyHandleHeartBeatFailure(event);

        }
    }

    /**
     * Handles a success task reported by a {@link ResourceHeartBeatEvent}. <br/>
     * <br/>
     * The handling is two fold:<br/>
     * 1) to set the resource's state do recovery, if necessary; and <br/>
     * 2) to update the resource container and cache.<br/>
     * The resource container is acquired through a local cache. Once the resource state is changed, it is updated to
     * cache.<br/>
     * 
     * @param event - a {@link ResourceHeartBeatEvent} which reports a task success.
     */
    private void internallyHandleHeartBeatSuccess(final ResourceHeartBeatEvent event) {

        ICacheService<ResourceContainer> cache = getResourceContainerCache();
        long resourceId = event.getParentResource().getId();
        ResourceContainer container = cache.get(resourceId);

        if (container == null) {
            return;
        }

        container.getWriteLock().lock();

        try {
            getContainerService().verifyContainerReady(container);
            boolean isStateChanged = getStateManager().handleHeartBeatSuccess(container);
            if (isStateChanged) {
                container.updateEntity(true);
            }
        } finally {
            container.getWriteLock().unlock();
        }
    }

    /**
     * Handles a failed task reported by a {@link ResourceHeartBeatEvent}. <br/>
     * <br/>
     * The handling is two fold:<br/>
     * 1) to set the resource's state do recovery, if necessary; and <br/>
     * 2) to update the resource container and cache.<br/>
     * The resource container is acquired through a local cache. Once the resource state is changed, it is updated to
     * cache.<br/>
     * 
     * @param event - a {@link ResourceHeartBeatEvent} which reports a task failure.
     */
    private void internallyHandleHeartBeatFailure(final ResourceHeartBeatEvent event) {

        ICacheService<ResourceContainer> cache = getResourceContainerCache();
        long resourceId = event.getParentResource().getId();
        ResourceContainer container = cache.get(resourceId);

        if (container == null) {
            return;
        }

        container.getWriteLock().lock();

        try {
            getContainerService().verifyContainerReady(container);
            boolean isStateChanged = getStateManager().handleHeartBeatFailure(container);
            if (isStateChanged) {
                container.updateEntity(true);
            }
            // Every current user gets a ResourceFailedEvent, all sharing one clone taken under the
            // write lock.
            if (container.getEntity().getUserCount() > 0) {
                Resource resource = container.getEntity();
                Resource clone = getCloneService().cloneResource(resource);
                for (ResourceUser user : resource.getUsers()) {
                    ResourceConsumerKey key = user.getResourceConsumerKey();
                    LOGGER.debug(key + " currently using Resource[" + resource.getId() + "]: " + resource.getName()
                            + " is being notified about a received heartbeat failure.");
                    // notify the failure to all the current resource users for
                    // this resource
                    getMediator().sendAsync(new ResourceFailedEvent(key, clone));
                }
            }
        } finally {
            // The heartbeat is logged in finally, so it is recorded even when the readiness check
            // throws.
            container.getWriteLock().unlock();
            // log event
            ResourceHeartBeatEventLogger heartBeatLogger = new ResourceHeartBeatEventLogger();
            heartBeatLogger.logEvent(event);
        }
    }

    private void handleResourceTypeCachedEvent(final ResourceTypeCachedEvent event) {

        // A type missing from the distributed cache is logged, not thrown, and no container is
        // created.
        long resourceTypeId = event.getResourceTypeId();
        ICacheService<ResourceType> cache = getResourceTypeCache();

        ResourceType resourceType = cache.get(resourceTypeId);
        if (resourceType != null) {
            IContainerService containerService = getContainerService();
            ResourceTypeContainer container = containerService.createResourceTypeContainer(resourceType);
            LOGGER.info("Started processing for new " + container);
        } else {
            LOGGER.error("Failed to find resource type[" + resourceTypeId
                    + "] in distributed cache, cannot create container for local cache.");
        }
    }

    private void handleResourceGroupCachedEvent(final ResourceGroupCachedEvent event) {
        long resourceTypeId = event.getResourceTypeId();
        long resourceGroupId = event.getResourceGroupId();
        ResourceGroup resourceGroup = null;
        // The group cache holds all groups of a type under the type id, so the group is found by a
        // linear scan by id.
        Collection<ResourceGroup> resourceGroups = getResourceGroupCache().get(event.getResourceTypeId());
        if (resourceGroups != null) {
            for (ResourceGroup group : resourceGroups) {
                if (group.getId() == resourceGroupId) {
                    resourceGroup = group;
                    break;
                }
            }
        }

        if (resourceGroup != null) {
            // The group-to-type mapping is recorded before the type container check, so it stays
            // set even if that check throws.
            getLocatorService().setResourceTypeIdForGroup(resourceGroup.getId(), resourceTypeId);

            IContainerService containerService = getContainerService();

            // need to get resource type container to perform ready check and get read lock
            ResourceTypeContainer typeContainer = getResourceTypeContainerCache().get(resourceTypeId);

            String msg = "resource type[" + resourceTypeId + "]";
            containerService.verifyContainerReady(msg, typeContainer);
            // The group container is created while holding the read lock of its type container,
            // after that container has been checked as ready.
            typeContainer.getReadLock().lock();
            try {
                containerService.verifyContainerReady(typeContainer);
                ResourceGroupContainer groupContainer = containerService.createResourceGroupContainer(resourceGroup);
                LOGGER.info("Started processing for new " + groupContainer);
            } finally {
                typeContainer.getReadLock().unlock();
            }

        } else {
            LOGGER.error("Failed to find resource group[" + resourceGroupId
                    + "] in distributed cache, cannot create container for local cache.");
        }
    }

    private void handleResourceOnlineEvent(final ResourceOnlineEvent event) {
        getAllocationService().notifyQueues(event.getResourceId());
    }

    private void handleResourceGroupSubscribeEvent(final ResourceGroupSubscribeEvent event) {
        long resourceGroupId = event.getResourceGroupId();
        long resourceId = event.getResourceId();
        updateResourceGroupMembership(resourceGroupId, resourceId, true);
    }

    private void handleResourceGroupUnsubscribeEvent(final ResourceGroupUnsubscribeEvent event) {
        long resourceGroupId = event.getResourceGroupId();
        long resourceId = event.getResourceId();
        updateResourceGroupMembership(resourceGroupId, resourceId, false);
    }

    private void updateResourceGroupMembership(final long resourceGroupId, final long resourceId, final boolean subscribe) {
        Long resourceTypeId = getResourceTypeIdForRequest();

        // Without a resource type id for this thread the membership change is dropped with no
        // reply.
        if (resourceTypeId == null) {
            return;
        }
        boolean notifyQueue = false;

        String msg = "resource group[" + resourceGroupId + "]";
        ResourceGroupContainer groupContainer = getResourceGroupContainerCache().get(resourceGroupId);
        // Checked before locking because the container may be absent or not ready, and checked
        // again after locking because its state may change in between.
        getContainerService().verifyContainerReady(msg, groupContainer);
        groupContainer.getWriteLock().lock();
        try {
            getContainerService().verifyContainerReady(groupContainer);
            ResourceGroup resourceGroup = groupContainer.getEntity();
            Resource resourceProxy = new ResourceProxy(resourceId);
            // Membership is tested with a proxy carrying only the resource id. A request that
            // matches the current state returns early, and the finally block still releases the
            // lock.
            if (subscribe && resourceGroup.getResources().contains(resourceProxy)) {
                //Subscribe but this resource already in this resource group
                return; //do nothing
            } else if (!subscribe && !resourceGroup.getResources().contains(resourceProxy)) {
                //Un-Subscribe from a resource but this group doesn't include this resource
                return; //do nothing
            }
            ResourceContainer resourceContainer = getResourceContainerCache().get(resourceId);
            // First try without locking the resource; resourceContainer may be null here when the
            // resource has no local container.
            if (updateResourceGroupMembership(resourceContainer, resourceGroup, resourceProxy, subscribe)) {
                groupContainer.updateEntity();
                return;
            }
            // check again under the read lock of the resource container whether the resource is active
            resourceContainer.getReadLock().lock();
            try {
                if (updateResourceGroupMembership(resourceContainer, resourceGroup, resourceProxy, subscribe)) {
                    groupContainer.updateEntity();
                    return;
                }
                Resource resource = resourceContainer.getEntity();
                // Membership follows the resource's own group list. The resource is added only if
                // it already lists this group, and removed only if it no longer does; otherwise
                // the group is left unchanged. Only an add sets notifyQueue.
                if (subscribe && resource.getResourceGroups().contains(resourceGroup)) {
                    resourceGroup.addResource(resourceProxy);
                    groupContainer.updateEntity();
                    notifyQueue = true;
                } else if (!subscribe && !resource.getResourceGroups().contains(resourceGroup)) {
                    resourceGroup.removeResource(resourceProxy);
                    groupContainer.updateEntity();
                }
            } finally {
                resourceContainer.getReadLock().unlock();
            }
        } finally {
            groupContainer.getWriteLock().unlock();
        }
        // only notify queue to trigger resource allocation when subscribe to a resource
        if (notifyQueue) {
            groupContainer.notifyQueue();
        }
    }

    private boolean updateResourceGroupMembership(final ResourceContainer resourceContainer, final ResourceGroup resourceGroup,
            final Resource resource, final boolean subscribe) {
        // && binds tighter than ||, so this reads as (a live container that is not stopped) or
        // (the manager reports the resource active). In that case the container is verified and
        // false is returned, so the caller handles the change under the resource lock. Otherwise
        // true means the change is settled here without touching the resource container.
        if (resourceContainer != null && !resourceContainer.isStopped() || getManager().isResourceActive(resource.getId())) {
            String rsrcMsg = "resource[" + resource.getId() + "]";
            getContainerService().verifyContainerReady(rsrcMsg, resourceContainer);
            return false;
        }
        if (!subscribe) { //to keep the resource state, do not purge a new added resource for a inaccessible resource  
            resourceGroup.removeResource(resource);
        }
        return true;
    }

    private Long getResourceTypeIdForRequest() {
        return this.localResourceTypeId.get();
    }

    /**
     * Must be paired with removeResourceTypeIdForRequest once the event has been handled.
     */
    @Override
    public void setResourceTypeIdForRequest(final Long resourceTypeId) {
        this.localResourceTypeId.set(resourceTypeId);
    }

    @Override
    public void removeResourceTypeIdForRequest() {
        this.localResourceTypeId.remove();
    }

    @Override
    public String getServiceName() {
        return "ResourceManagementLocalEventHandler";
    }

    /**
     * Services are looked up on every call rather than held in fields.
     */
    private ResourceManagement getManager() {
        return ServiceRegistry.getDefault().lookup(ResourceManagement.class);
    }

    private IMediator getMediator() {
        return DefaultMediator.getInstance();
    }

    private ICacheService<ResourceType> getResourceTypeCache() {
        return (ICacheService<ResourceType>) getService("WFS:ResourceTypeCache");
    }

    private IMultiValueCacheService<ResourceGroup> getResourceGroupCache() {
        return (IMultiValueCacheService<ResourceGroup>) getService("WFS:ResourceGroupCache");
    }

    private ICacheService<ResourceTypeContainer> getResourceTypeContainerCache() {
        return (ICacheService<ResourceTypeContainer>) getService("ResourceTypeContainerCache");
    }

    private ICacheService<ResourceGroupContainer> getResourceGroupContainerCache() {
        return (ICacheService<ResourceGroupContainer>) getService("ResourceGroupContainerCache");
    }

    private ICacheService<ResourceContainer> getResourceContainerCache() {
        return (ICacheService<ResourceContainer>) getService("ResourceContainerCache");
    }

    private IResourceAllocationService getAllocationService() {
        return getService(IResourceAllocationService.class);
    }

    private ResourceStateManager getStateManager() {
        return getService(ResourceStateManager.class);
    }

    private ILocatorService getLocatorService() {
        return getService(ILocatorService.class);
    }

    private IPluginDescriptorChangeHandler getDescriptorChangeHandler() {
        return getService(IPluginDescriptorChangeHandler.class);
    }

    private ICloneService getCloneService() {
        return getService(ICloneService.class);
    }

    private IContainerService getContainerService() {
        return getService(IContainerService.class);
    }
}
