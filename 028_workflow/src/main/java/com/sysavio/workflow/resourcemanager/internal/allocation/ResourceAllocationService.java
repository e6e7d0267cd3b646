/*
 * Grants, queues and releases resources for workflow tokens across resource groups. A request
 * first checks the group's protection key. It is then either allocated at once, for groups with
 * consumer tracing disabled, or placed in the group's queue. performAllocation later walks that
 * queue, gets a resource from the group's allocation strategy or from the external connection
 * string, adds a user and announces a ResourceAcquiredEvent. Releasing a token removes its user
 * from the resource and notifies that resource's groups. Where a group lock and a resource lock
 * are both held, the group lock is taken first, and caches and collaborators are looked up again
 * on each call.
 */
package com.sysavio.workflow.resourcemanager.internal.allocation;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.resourcemanager.IAllocationKeyService;
import com.sysavio.workflow.resourcemanager.LocalCacheNotReadyException;
import com.sysavio.workflow.resourcemanager.ResourceContainer;
import com.sysavio.workflow.resourcemanager.ResourceGroupContainer;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceStateManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueue;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.resourcemanager.event.QueueOrderChangedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAcquiredEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceRequestRejectedEvent;
import com.sysavio.workflow.resourcemanager.event.WorkflowProcessStatusLogEvent;
import com.sysavio.workflow.resourcemanager.internal.ICloneService;
import com.sysavio.workflow.resourcemanager.internal.ILocatorService;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.container.IContainerService;
import com.sysavio.workflow.resourcemanager.internal.resource.LocalResourceService;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.AllocationUtility;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.IKeyBasedAllocationStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.ResourceAllocationStrategy;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

/**
 * Provides allocation capabilities and management of {@link ResourceContainer}, {@link Resource}, and {@link ResourceGroupQueue} access for the item within such collection.
 *
 */
public final class ResourceAllocationService extends ResourceManagementService
        implements IResourceAllocationService {

    private static final Logger LOGGER = Logger.getLogger(ResourceAllocationService.class);

    /**
     * Entry point for a token asking for a resource in a group. A refused protection key sends
     * ResourceRequestRejectedEvent and returns false. With consumer tracing disabled, true means a
     * resource was granted right away. Otherwise true only means the item was queued, and the
     * grant happens later in performAllocation.
     */
    @Override
    public boolean requestResourceAllocation(long resourceGroupId, ResourceConsumerKey resourceId,
            Set<ProtectionKey> protectionKeys) {
        boolean allocated = false;
        long startTime = System.currentTimeMillis();
        String groupName = null;
        // The container is checked before locking, because the lock comes from the container
        // itself, and checked again once the lock is held.
        ResourceGroupContainer groupContainer = getResourceGroupContainerCache().get(resourceGroupId);
        getContainerService().verifyContainerReady("resource group[" + resourceGroupId + "]", groupContainer);
        boolean allowedAccess = false;
        boolean disableConsumerTracing = false;
        groupContainer.getReadLock().lock();
        try {
            getContainerService().verifyContainerReady(groupContainer);
            ResourceGroup group = groupContainer.getEntity();
            int protectionKeyId = group.getProtectionKeyId();
            // -1 marks a group without protection key
            allowedAccess = protectionKeyId == -1;
            if (protectionKeys != null && !allowedAccess) {
                for (ProtectionKey pk : protectionKeys) {
                    if (pk.getId() == group.getProtectionKeyId()) {
                        allowedAccess = true;
                        break;
                    }
                }
            }
            // With tracing disabled the request skips the queue. A new queue item is built only to
            // carry the consumer key to the strategy and to allocateResource. Called with false,
            // allocateResource neither removes it from a queue nor records a user.
            disableConsumerTracing = group.isConsumerTracingDisabled();
            if (allowedAccess && disableConsumerTracing) {
                groupName = groupContainer.toString();
                ResourceGroupQueueItem queueItem = new ResourceGroupQueueItem(resourceId);
                Long freeResourceId = getResourceForAllocation(groupContainer, null, queueItem);
                if (freeResourceId != null) {
                    allocated = allocateResource(freeResourceId.longValue(), groupContainer, queueItem, false, null);
                }
            }
        } finally {
            groupContainer.getReadLock().unlock();
        }
        // Rejection logging and events happen after the read lock is released. A refused key
        // always returns false.
        if (!allowedAccess) {
            LOGGER.warn(resourceId + " and mapped " + groupContainer + " have different protection keys.");
            getMediator().send(new ResourceRequestRejectedEvent(resourceId));
            allocated = false;
        } else {
            if (disableConsumerTracing) {
                if (allocated) {
                    allocated = true;
                } else {
                    // There is no free resource and no queue to fall back on, so the request is
                    // rejected outright.
                    LOGGER.warn(resourceId + " cannot be allocated an available resource in "
                            + " resource group[" + resourceGroupId + "]" + " Queueing disabled for " + groupName
                            + ", rejecting request.");
                    getMediator().send(new ResourceRequestRejectedEvent(resourceId));
                }
            } else {
                // queue token
                ResourceGroupQueueItem queueItem = new ResourceGroupQueueItem(resourceId);
                // A fresh queue item is queued under the group's write lock, taken separately
                // after the read lock above was released.
                allocated = queueToken(resourceGroupId, queueItem);
            }
        }
        long duration = System.currentTimeMillis() - startTime;
        LOGGER.debug(resourceId + " request for resource group[" + resourceGroupId + "] allocation completed in ~"
                + duration + " ms.");
        return allocated;
    }

    /**
     * Removes a token's waiting item under the group's write lock and persists the group through
     * updateEntity. It then sends a status log event covering the time from the queued date to
     * now. Groups with consumer tracing disabled return false at once without locking for write.
     */
    @Override
    public boolean dequeueToken(long resourceGroupId, Token token) {
        if (isConsumerTracingDisabled(resourceGroupId)) {
            return false;
        }
        long startTime = getStartTime();
        int queueSize = -1;
        boolean dequeued = false;
        ResourceGroupContainer groupContainer = getResourceGroupContainerCache().get(resourceGroupId);
        getContainerService().verifyContainerReady(getGroupName(resourceGroupId), groupContainer);
        groupContainer.getWriteLock().lock();
        try {
            getContainerService().verifyContainerReady(groupContainer);
            ResourceGroup group = groupContainer.getEntity();
            ResourceGroupQueueItem queueItem = dequeueItem(group, token.getId());
            if (queueItem != null) {
                dequeued = true;
                groupContainer.updateEntity();
                sendQueueUsageEvent(queueItem, token);
            }
            // The size is read inside the lock, so the log line reflects the queue right after the
            // removal.
            queueSize = groupContainer.getEntity().getQueue().size();
            if (dequeued) {
                long duration = getDuration(startTime);
                LOGGER.info(queueItem.getResourceConsumerKey() + " removed from " + groupContainer + " in ~" + duration
                        + " msec, " + queueSize + " items.");
            }
        } finally {
            groupContainer.getWriteLock().unlock();
        }
        return dequeued;
    }

    /**
     * Changes a queued token's priority by removing its item and adding it again, letting
     * queue.add choose the new position. The order date is reset to the original queued date,
     * replacing any order date copied in by a manual move. Returns false when tracing is disabled
     * or the token is not queued.
     */
    @Override
    public boolean repositionQueuedToken(long resourceGroupId, long tokenId, ProcessPriority newPriority) {
        if (isConsumerTracingDisabled(resourceGroupId)) {
            return false;
        }
        long startTime = getStartTime();
        int queueSize = -1;
        boolean repositioned = false;
        ResourceGroupContainer groupContainer = getResourceGroupContainerCache().get(resourceGroupId);
        getContainerService().verifyContainerReady(getGroupName(resourceGroupId), groupContainer);
        groupContainer.getWriteLock().lock();
        try {
            getContainerService().verifyContainerReady(groupContainer);
            ResourceGroup group = groupContainer.getEntity();
            ResourceGroupQueueItem queueItem = dequeueItem(group, tokenId);
            if (queueItem != null) {
                queueItem.setPriority(newPriority);
                queueItem.setQueueOrderDate(queueItem.getQueuedDate());
                // enqueueItem finds no duplicate here, because the item was just removed, and it
                // also notifies the group's queue.
                repositioned = enqueueItem(group, queueItem);
                groupContainer.updateEntity();
            }
            queueSize = groupContainer.getEntity().getQueue().size();
            if (repositioned) {
                long duration = getDuration(startTime);
                LOGGER.info(queueItem.getResourceConsumerKey() + " repositioned in " + groupContainer + " in ~"
                        + duration + " msec, " + queueSize + " items.");
            }
        } finally {
            groupContainer.getWriteLock().unlock();
        }
        return repositioned;
    }

    /**
     * Both ends delegate to moveQueueItemToEnd, with true meaning the head of the queue.
     */
    @Override
    public boolean moveQueueItemToTop(long resourceGroupId, long queueItemId) {
        return moveQueueItemToEnd(resourceGroupId, queueItemId, true);
    }

    @Override
    public boolean moveQueueItemToBottom(long resourceGroupId, long queueItemId) {
        return moveQueueItemToEnd(resourceGroupId, queueItemId, false);
    }

    /**
     * Up and down delegate to moveQueueItem, which places the item directly before (up) or after
     * (down) the neighbour item.
     */
    @Override
    public boolean moveQueueItemUp(long resourceGroupId, long queueItemId, long neighbourQueueItemId) {
        return moveQueueItem(resourceGroupId, queueItemId, neighbourQueueItemId, true);
    }

    @Override
    public boolean moveQueueItemDown(long resourceGroupId, long queueItemId, long neighbourQueueItemId) {
        return moveQueueItem(resourceGroupId, queueItemId, neighbourQueueItemId, false);
    }

    /**
     * A short read-locked check used as an early exit by dequeue, reposition and both release
     * methods. The flag is read and the lock dropped, so callers act on that snapshot.
     */
    private boolean isConsumerTracingDisabled(long resourceGroupId) {
        ResourceGroupContainer groupContainer = getResourceGroupContainerCache().get(resourceGroupId);
        getContainerService().verifyContainerReady("resource group[" + resourceGroupId + "]", groupContainer);
        groupContainer.getReadLock().lock();
        try {
            return groupContainer.getEntity().isConsumerTracingDisabled();
        } finally {
            groupContainer.getReadLock().unlock();
        }
    }

    /**
     * Adds the item under the group's write lock and persists the group only when enqueueItem
     * accepted it. Logging happens after unlocking, using the size read while locked.
     */
    private boolean queueToken(long resourceGroupId, ResourceGroupQueueItem queueItem) {
        long startTime = getStartTime();
        int queueSize = -1;
        boolean queued = false;
        ResourceGroupContainer groupContainer = getResourceGroupContainerCache().get(resourceGroupId);
        getContainerService().verifyContainerReady(getGroupName(resourceGroupId), groupContainer);
        groupContainer.getWriteLock().lock();
        try {
            getContainerService().verifyContainerReady(groupContainer);
            ResourceGroup group = groupContainer.getEntity();
            queued = enqueueItem(group, queueItem);
            if (queued) {
                groupContainer.updateEntity();
            }
            queueSize = groupContainer.getEntity().getQueue().size();
        } finally {
            groupContainer.getWriteLock().unlock();
        }
        if (queued) {
            long duration = getDuration(startTime);
            LOGGER.info(queueItem.getResourceConsumerKey() + " added to " + groupContainer + " in ~" + duration
                    + " msec, " + queueSize + " items.");
        }
        return queued;
    }

    /**
     * Enqueue the item to  resourceGroupQueue
     * @param resourceGroup The resource group owns the queue
     * @param queueItem The queue item Request
     * @return True if the queue item was enqueued, false if its token is already queued
     */
    private boolean enqueueItem(ResourceGroup resourceGroup, ResourceGroupQueueItem queueItem) {
        boolean enqueued = false;
        ResourceGroupQueue queue = resourceGroup.getQueue();
        // Duplicates are detected by token id, so one token can wait in a group's queue only once.
        ResourceGroupQueueItem item = queue.findItem(queueItem.getTokenId());
        ResourceConsumerKey rckey = queueItem.getResourceConsumerKey();
        if (item != null) {
            // the same token should only enqueued once, fail this enqueue
            LOGGER.error(rckey + " is already queued for resource group" + resourceGroup
                    + ", and cannot be enqueued again.");
            return false;
        }
        int size = queue.size();
        LOGGER.debug(rckey + ", adding to queue for resource group" + resourceGroup + " of size " + size);
        long current = getStartTime();
        // queue.add picks the position itself and returns the index it used, which is only logged
        // here.
        int pos = queue.add(queueItem);
        long diff = getDuration(current);
        LOGGER.debug(rckey + ", added to queue for resource group" + resourceGroup + " at index " + pos + " in "
                + diff + " msec");
        enqueued = true;
        long resourceGroupId = resourceGroup.getId();
        // The container is fetched again from the cache by the group id to call notifyQueue. Every
        // caller already holds this container's write lock.
        ResourceGroupContainer groupContainer = getResourceGroupContainerCache().get(resourceGroupId);
        groupContainer.notifyQueue();
        return enqueued;
    }

    /**
     * Remove the queue item of the given token from the resourceGroupQueue
     * @param resourceGroup The resource group owns the queue
     * @param tokenId The tokenId of workflow process instance
     * @return the queue item found for the token, or null if the token is not queued
     */
    private ResourceGroupQueueItem dequeueItem(ResourceGroup resourceGroup, long tokenId) {
        ResourceGroupQueueItem item = null;
        ResourceGroupQueue queue = resourceGroup.getQueue();
        // The found item is returned even when remove reports false. Callers treat any non-null
        // result as dequeued.
        item = queue.findItem(tokenId);
        if (item != null) {
            if (queue.remove(item)) {
                LOGGER.debug("Queue Item for " + item.getResourceConsumerKey() + " removed from queue for resource group"
                        + resourceGroup);
            }
        }
        return item;
    }

    /**
     * Moves an item to the head (moveTop) or the tail of the queue and gives it the priority and
     * order date of the item already at that end. Example with queue [A,B,C,D], moving B to the
     * bottom: B is at index 1 and removal leaves [A,C,D]. Index 2 points at D, so B copies D's
     * values. The index then becomes 3 and B is added after D, giving [A,C,D,B]. Returns false
     * only when the item is not in the queue.
     */
    private boolean moveQueueItemToEnd(long resourceGroupId, long queueItemId, boolean moveTop) {
        ResourceGroupContainer groupContainer = getResourceGroupContainerCache().get(resourceGroupId);
        getContainerService().verifyContainerReady(getGroupName(resourceGroupId), groupContainer);
        groupContainer.getWriteLock().lock();
        try {
            getContainerService().verifyContainerReady(groupContainer);
            ResourceGroup group = groupContainer.getEntity();
            ResourceGroupQueue queue = group.getQueue();
            // The lookup uses a new item built from the id, so finding the queued item depends on
            // how ResourceGroupQueueItem equality compares that id.
            ResourceGroupQueueItem tempQueueItem = new ResourceGroupQueueItem(queueItemId);
            int itemIndex = queue.indexOf(tempQueueItem);
            if (itemIndex == -1) {
                return false;
            }
            int size = queue.size();
            // An item already at the requested end counts as moved without touching the queue or
            // sending an order event.
            if ((moveTop && itemIndex == 0) || (!moveTop && itemIndex == size - 1)) {
                return true;
            }
            // A single-item queue has already returned above. So here the queue has at least two
            // items, and still at least one after the removal below, which queue.get relies on.
            if (size > 1) {
                ResourceGroupQueueItem queueItem = queue.get(itemIndex);
                queue.remove(queueItem);

                int index = moveTop ? 0 : queue.size() - 1;
                ResourceGroupQueueItem endQueueItem = queue.get(index);
                copyPriority(endQueueItem, queueItem);

                // A move to the bottom inserts after the last remaining item, hence the increment.
                // For the top, index 0 places the item before the old head.
                if (!moveTop) {
                    index++;
                }
                queue.add(index, queueItem);
                groupContainer.updateEntity();
            }
        } finally {
            groupContainer.getWriteLock().unlock();
        }
        return true;
    }

    /**
     * Places an item directly above (moveUp) or below its neighbour and copies the neighbour's
     * priority and order date onto it. Example with [A,B,C,D], moving D up to neighbour B: indexes
     * 3 and 1 pass the check, removal gives [A,B,C], and B's index 1 plus 0 inserts D there,
     * giving [A,D,B,C]. Moving A down to neighbour C: removal gives [B,C,D], and C's index 1 plus
     * 1 gives [B,C,A,D].
     */
    private boolean moveQueueItem(long resourceGroupId, long queueItemId, long neighbourQueueItemId, boolean moveUp) {
        ResourceGroupContainer groupContainer = getResourceGroupContainerCache().get(resourceGroupId);
        getContainerService().verifyContainerReady(getGroupName(resourceGroupId), groupContainer);
        groupContainer.getWriteLock().lock();
        try {
            getContainerService().verifyContainerReady(groupContainer);
            ResourceGroup group = groupContainer.getEntity();
            ResourceGroupQueue queue = group.getQueue();
            ResourceGroupQueueItem tempQueueItem = new ResourceGroupQueueItem(queueItemId);
            int itemIndex = queue.indexOf(tempQueueItem);
            if (itemIndex == -1) {
                return false;
            } else {
                tempQueueItem = new ResourceGroupQueueItem(neighbourQueueItemId);
                int neighbourIndex = queue.indexOf(tempQueueItem);
                if (neighbourIndex != -1) {
                    // A request that would not move the item in the asked direction is refused
                    // with IllegalArgumentException. The exception reaches the caller after the
                    // finally block releases the lock.
                    if (itemIndex < neighbourIndex && moveUp) {
                        throw new IllegalArgumentException(
                                "Cannot move item above neighbor since the item is already above the neighbor.");
                    } else if (itemIndex > neighbourIndex && !moveUp) {
                        throw new IllegalArgumentException(
                                "Cannot move item below neighbor since the item is already below the neighbor.");
                    }
                    // The items are fetched again by key, so the queued instances themselves are
                    // removed and reinserted rather than the lookup items built above.
                    tempQueueItem = queue.findItemByKey(queueItemId);
                    ResourceGroupQueueItem queueItem = tempQueueItem;
                    tempQueueItem = queue.findItemByKey(neighbourQueueItemId);
                    ResourceGroupQueueItem neighbour = tempQueueItem;
                    queue.remove(queueItem);
                    copyPriority(neighbour, queueItem);
                    // The neighbour's index is read after the removal, because removing an item
                    // above it shifts it up by one position.
                    int index = queue.indexOf(neighbour) + (moveUp ? 0 : 1);
                    queue.add(index, queueItem);
                    groupContainer.updateEntity();
                }
            }
        } finally {
            groupContainer.getWriteLock().unlock();
        }
        return true;
    }

    /**
     * The moved item takes the priority and order date of the item it is placed next to, so its
     * ordering values match its new position. QueueOrderChangedEvent is sent asynchronously while
     * the caller still holds the group's write lock.
     */
    private void copyPriority(ResourceGroupQueueItem source, ResourceGroupQueueItem target) {
        target.setPriority(source.getPriority());
        target.setQueueOrderDate(source.getQueueOrderDate());
        getMediator().sendAsync(new QueueOrderChangedEvent(target.getResourceConsumerKey(), source.getPriority()));
    }

    /**
     * Internal allocation serves whatever the group's queue offers. It passes no connection string
     * and -1 as the token id, which getItemForAllocation ignores for internally acquired groups.
     */
    @Override
    public boolean performInternalAllocation(long resourceGroupId) {
        return performAllocation(resourceGroupId, null, -1, null);
    }

    /**
     * External allocation targets one token. The consumer key supplies both the group id and the
     * token id, and the connection string picks the resource. A null string is refused here,
     * because performAllocation would read null as a request for internal allocation.
     */
    @Override
    public boolean performExternalAllocation(ResourceConsumerKey key, String connectionString, String taskAssigner) {
        if (connectionString == null) {
            throw new IllegalArgumentException(
                    "Received an external allocation request for " + key + ") with an invalid(null) resource connection string.");
        }
        return performAllocation(key.getResourceGroupId(), connectionString, key.getId(), taskAssigner);
    }

    /**
     * Releases the resource a token is using. It finds the resource container by token id and
     * removes the matching user under the container's write lock. It then logs a usage event from
     * the user's start date to now, updates the container and notifies the resource's groups.
     * Returns false when tracing is disabled, no container is found or the token has no user
     * there.
     */
    @Override
    public boolean releaseToken(Token token, ResourceConsumerKey key) {

        if (isConsumerTracingDisabled(key.getResourceGroupId())) {
            LOGGER.debug("Cancel Release execution for a consumerTracingDisable token " + token + "  key:" + key);
            return false;
        }
        long start = getStartTime();
        ResourceContainer resourceContainer = getResourceContainerByTokenId(key.getId());
        if (resourceContainer == null) {
            LOGGER.debug("No Resource Container available for token token " + token + "  key:" + key);
            return false;
        }

        // The wait for the write lock is measured so that acquisitions slower than 200 ms can be
        // logged.
        long duration = System.currentTimeMillis() - start;
        resourceContainer.getWriteLock().lock();
        try {
            duration = System.currentTimeMillis() - start;
            if (duration > 200) {
                LOGGER.debug("PERF: get write Lock for " + resourceContainer + " took  " + duration + " ms for token "
                        + token);
            }
            ResourceUser userToRelease = removeResourceUser(resourceContainer, key.getId());
            if (userToRelease == null) {
                return false;
            }
            
            Resource resource = resourceContainer.getEntity();
            sendResourceUsageEvent(resource, userToRelease, token, key.getId());
            // The container update runs after the user is removed and before the write lock is
            // released.
            updateResourceContainer(resourceContainer);
            duration = getDuration(start);
            LOGGER.info(key + " released " + resourceContainer + " in ~" + duration + " msec, "
                    + resource.getUserCount() + " users.");
        } finally {
            resourceContainer.getWriteLock().unlock();
        }
        // Notification happens only after the write lock is released, because notifyQueues takes
        // the container's read lock itself.
        notifyQueues(resourceContainer.getEntity().getId());
        return true;
    }

    /**
     * Same release path, keyed only by token id. Unlike the other overload it sends no usage
     * event, so no Token is needed.
     */
    @Override
    public boolean releaseToken(long resourceGroupId, long tokenId) {

        if (isConsumerTracingDisabled(resourceGroupId)) {
            LOGGER.debug("Cancel the release for a consumerTracingDisable status token " + tokenId + " resource group[" + resourceGroupId
                    + "]");
            return false;
        }
        long start = getStartTime();
        ResourceContainer resourceContainer = getResourceContainerByTokenId(tokenId);
        if (resourceContainer == null) {
            return false;
        }

        resourceContainer.getWriteLock().lock();
        try {
        
            ResourceUser userToRelease = removeResourceUser(resourceContainer, tokenId);
            if (userToRelease == null)
                return false;
            
            updateResourceContainer(resourceContainer);
            long duration = getDuration(start);
            LOGGER.info("tokenId [" + tokenId + "] released " + resourceContainer + " in ~" + duration + " msec, "
                    + resourceContainer.getEntity().getUserCount() + " users.");
        } finally {
            resourceContainer.getWriteLock().unlock();
        }
        notifyQueues(resourceContainer.getEntity().getId());
        return true;
    }

    @Override
    public void notifyQueues(long resourceId) {
        // A missing container is ignored and a stopped one is not asked to notify. Otherwise
        // notifyResourceGroups runs under the container's read lock.
        ResourceContainer resourceContainer = getResourceContainerCache().get(resourceId);
        if (resourceContainer == null) {
            return;
        }
        resourceContainer.getReadLock().lock();
        try {
            if (!resourceContainer.isStopped()) {
                resourceContainer.notifyResourceGroups();
            }
        } finally {
            resourceContainer.getReadLock().unlock();
        }
    }

    private ResourceContainer getResourceContainerByTokenId(long tokenId) {
        // When the locator knows no container but the manager still maps the token to a resource,
        // the local cache is behind. In that case LocalCacheNotReadyException is thrown instead of
        // returning null, so null means neither source knows the token.
        ResourceContainer resourceContainer = getLocatorService().findResource(tokenId);
        if (resourceContainer == null) {
            /* Check for the resource within the manager before silently returning */
            Resource resource = getManager().getResourceByToken(tokenId);
            if (resource != null) {
                throw new LocalCacheNotReadyException("resource" + resource + " is not present in local cache.");
            }
        }
        return resourceContainer;
    }

    private ResourceUser removeResourceUser(ResourceContainer resourceContainer, long tokenId) {
        // The container is verified before its entity is touched, and every caller holds its write
        // lock.
        getContainerService().verifyContainerReady(resourceContainer);
        Resource resource = resourceContainer.getEntity();
        return removeResourceUser(resource, tokenId);
    }

    private ResourceUser removeResourceUser(Resource resource, long tokenId) {

        ResourceUser userToRelease = null;
        // Users are matched by id against the token id, and only the first match is removed. Null
        // means the token holds nothing on this resource.
        for (ResourceUser user : resource.getUsers()) {
            if (user.getId() == tokenId) {
                userToRelease = user;
                break;
            }
        }
        if (userToRelease == null) {
            LOGGER.debug("Attempting to release " + tokenId + ", but token is not using a resource. " + resource);
            return userToRelease;
        } else {
            /* normal flow when releasing a resource */
            resource.removeUser(userToRelease);
            LOGGER.debug("Remove User " + userToRelease.getResourceConsumerKey() + " for token " + tokenId
                    + " from current resource " + resource);
        }
        return userToRelease;
    }

    private void updateResourceContainer(ResourceContainer resourceContainer) {
        // Try to take the resource offline; a changed state is passed on to the entity update.
        boolean stateChanged = getStateManager().tryTakeResourceOffline(resourceContainer);
        if (stateChanged) {
            resourceContainer.updateEntity(true);
        } else {
            resourceContainer.updateEntity();
        }
    }

    /**
     * Attempt to allocate a token to its resource group.
     * @param resourceGroupId     The ID of the resource group in question.
     * @param resourceConnection  The token's resource connection string. This value must not be <code>null</code>
     *                            if the process is to be allocated using an externally acquired resource
     *                            group; otherwise, it must be <code>null</code>.
     * @param resourceTokenId     If the resulting allocation is to be associated with a specific token, the ID of that
     *                            token. Otherwise, -1 to indicate internal allocation.
     * @param taskAssignerToken   The task assigner passed on with the acquired resource.
     * @return true if a resource was allocated to the requested token, otherwise false; also false if
     *         <code>resourceConnection</code> contradicts the allocation configuration of the resource group.
     */
    private boolean performAllocation(long resourceGroupId, String resourceConnection, long resourceTokenId,
            String taskAssignerToken) {
        boolean allocated = false;
        boolean allocationAttempted = false;
        LocalResourceService localService = getLocalResourceService();
        ResourceGroupContainer groupContainer = getResourceGroupContainerCache().get(resourceGroupId);
        getContainerService().verifyContainerReady(getGroupName(resourceGroupId), groupContainer);
        groupContainer.getWriteLock().lock();
        try {
            getContainerService().verifyContainerReady(groupContainer);
            ResourceGroup resourceGroup = groupContainer.getEntity();
            // A null connection string means internal allocation. A mismatch with the group's mode
            // throws here, but the catch below turns it into a logged false.
            boolean internalAllocation = resourceConnection == null;
            if (internalAllocation != resourceGroup.isInternallyAcquired()) {
                throw new IllegalArgumentException(groupContainer
                        + " performs "
                        + (resourceGroup.isInternallyAcquired() ? "internal" : "external")
                        + " allocation, cannot attempt "
                        + (internalAllocation ? "internal" : "external")
                        + " allocation.");
            }
            ResourceAllocationStrategy allocationStrategy = groupContainer.getAllocationStrategy();
            // Only internally acquired groups can count as key based. For them an unavailable
            // resource moves on to the next queue item instead of ending the pass.
            boolean hasKeyBasedStrategy = resourceGroup.isInternallyAcquired()
                    && allocationStrategy instanceof IKeyBasedAllocationStrategy;
            ResourceGroupQueueItem resourceItem = null;
            boolean processedQueue = false;
            // One iterator is shared across loop passes, so each pass continues after the items
            // already tried. It is replaced only after a successful internal allocation, because
            // allocateResource has removed the allocated item from the queue.
            Iterator<ResourceGroupQueueItem> iter = resourceGroup.getQueue().iterator();
            // processedQueue is set only after an external allocation. An internal pass keeps
            // looping until no further item is found and then leaves through the no-item return
            // below.
            while (!processedQueue) {
                allocated = false;
                if (resourceTokenId > 0)
                    LOGGER.debug("Locating the queue item for token " + resourceTokenId + " in resource container " + groupContainer);
                // For external groups this picks the item of the given token. For internal groups
                // it is simply the next item.
                resourceItem = getItemForAllocation(resourceGroup, resourceTokenId, iter);
                if (resourceItem == null) {
                    if (resourceTokenId > 0) {
                        LOGGER.debug("No resource queue item available for token " + resourceTokenId + " to allocate in " + groupContainer);
                        return false;
                    }
                    // Queue was empty (or fully processed by prior loops), there is nothing left to allocate.
                    LOGGER.debug("No resource queue item available for allocation in " + groupContainer);
                    return false;
                } else {
                    LOGGER.debug("Found a resource queue item " + resourceItem.getResourceConsumerKey() + " for allocation in " + groupContainer);
                }
                Long resourceId = getResourceForAllocation(groupContainer, resourceConnection, resourceItem);
                // A null or non-positive id is only logged; the availability check below decides
                // what happens next.
                if (resourceId == null || resourceId <= 0) {
                    LOGGER.debug("Cannot find resource id for queue item " + resourceItem.getResourceConsumerKey() + "  in " + groupContainer);
                }

                // Availability is checked on the resource returned by the local resource service.
                // allocateResource checks it again under the resource's own lock.
                if ((resourceId != null) && AllocationUtility.isResourceAvailable(localService.getResource(resourceId))) {
                    LOGGER.debug("Allocating resource queue item " + resourceItem.getResourceConsumerKey() + "  in " + groupContainer);

                    // This is set before the attempt, so a failure from here on still persists the
                    // group state in the catch.
                    allocationAttempted = true;
                    allocated = allocateResource(resourceId.longValue(), groupContainer, resourceItem,
                            taskAssignerToken);
                } else {
                    // generic based strategy expects a resource to exist given the allocate request.
                    // otherwise terminate processing of the resource group queue items.
                    if (!hasKeyBasedStrategy) {
                        LOGGER.debug("No resources available for allocation in " + groupContainer 
                        		+ " for queue item:" + resourceItem + " token : " + resourceTokenId);
                        return false;
                    }
                }
                if (allocated) {
                    // The group entity is persisted after each successful allocation, since its
                    // queue has just lost the allocated item.
                    groupContainer.updateEntity();
                    if (resourceGroup.isInternallyAcquired()) {
                        // attempt next queue item, so reset iteration over the queue.
                        iter = resourceGroup.getQueue().iterator();
                    } else {
                        processedQueue = true;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including the mode mismatch above, ends in false. The group is
            // persisted again only if an allocation had started, since the queue may already have
            // changed.
            LOGGER.error("Allocation failed in " + groupContainer, ex);
            if (allocationAttempted) {
                groupContainer.updateEntity();
            }
            return false;
        } finally {
            groupContainer.getWriteLock().unlock();
        }
        return allocated;
    }

	/**
	 * Advances the shared iterator. Internal groups take the next item, while external groups skip
	 * items until one has the requested token id. Null means the iterator is exhausted.
	 */
	private ResourceGroupQueueItem getItemForAllocation(ResourceGroup resourceGroup, long resourceTokenId,
			Iterator<ResourceGroupQueueItem> iter) {
		ResourceGroupQueueItem resourceItem;
		ResourceGroupQueueItem queueItem = null;
		while (iter.hasNext()) {
		    resourceItem = iter.next();
		    if (resourceGroup.isInternallyAcquired() || resourceItem.getTokenId() == resourceTokenId) {
		        queueItem = resourceItem;
		        break;
		    }
		}
		
		return queueItem;
	}

    /**
     * Determines the resource to be used for allocation based on the allocation strategy.
     * 
     * @param groupContainer the owning resource group of the queue item
     * @param connectionString represents the optional connection string
     * @param resourceItem is the resource to be allocated
     * @return the identifier for the resource determined for allocation
     */
    private Long getResourceForAllocation(ResourceGroupContainer groupContainer, String connectionString,
            ResourceGroupQueueItem resourceItem) {

        Long allocationResourceId = null;
        ResourceGroup resourceGroup = groupContainer.getEntity();
        // An empty group yields null without consulting the strategy.
        if (resourceGroup.getResources().size() == 0) {
            LOGGER.warn("There are no resources present in " + groupContainer);
            return null;
        }
        if (resourceGroup.isInternallyAcquired()) {
            Resource freeResource = null;
            try {
                ResourceAllocationStrategy strategy = groupContainer.getAllocationStrategy();
                // The strategy works on the group returned by cloneResourceGroup, not on the
                // container's entity. That group's resources are refreshed from the local resource
                // service and its queue's current item is set to the requester.
                ResourceGroup resourceGroupClone = getCloneService().cloneResourceGroup(groupContainer.getEntity());
                updateResourcesForGroup(resourceGroupClone);
                resourceGroupClone.getQueue().setCurrent(resourceItem);
                freeResource = null;
                // Key-based strategies also receive the item's allocation key.
                if (strategy instanceof IKeyBasedAllocationStrategy) {
                    IKeyBasedAllocationStrategy keyStrategy = (IKeyBasedAllocationStrategy) strategy;
                    freeResource = keyStrategy.allocateResource(resourceGroupClone, resourceItem.getAllocationKey());
                } else {
                    freeResource = strategy.allocateResource(resourceGroupClone);
                }
                allocationResourceId = (freeResource != null) ? freeResource.getId() : null;

            } catch (Exception ex) {
                // A failing strategy is logged and treated as no resource found, so null is
                // returned.
                String msg = "The allocation strategy for " + groupContainer
                        + " has failed when attempting to allocate a resource for " + resourceItem.getResourceConsumerKey();
                LOGGER.warn(msg, ex);
            }
        } else {
            // External groups ignore the strategy. Every cached resource container is scanned
            // under its read lock for one that belongs to this group and has the requested
            // connection string, and the first match wins. connectionString must be non-null here,
            // because equals is called on it.
            ICacheService<ResourceContainer> cache = getResourceContainerCache();
            for (Serializable resourceId : cache.getKeys()) {
                ResourceContainer container = cache.get(resourceId);
                if (container != null) {
                    container.getReadLock().lock();
                    try {
                        Resource resource = container.getEntity();
                        if (resource.getResourceGroups().contains(resourceGroup)) {
                            if (connectionString.equals(resource.getConnectionString())) {
                                // location found, break out of the loop
                                allocationResourceId = resource.getId();
                                break;
                            }
                        }
                    } finally {
                        container.getReadLock().unlock();
                    }
                }
            }
        }
        return allocationResourceId;
    }

    /**
     * Update the resource group information in resource container for allocation
     * @param resourceGroup The resource group to be updated
     */
    private void updateResourcesForGroup(ResourceGroup resourceGroup) {
        LocalResourceService localService = getLocalResourceService();
        // The resource type id is set on the local service for the duration of the lookups and is
        // always cleared in finally.
        localService.setResourceTypeIdForRequest(resourceGroup.getResourceType().getId());
        try {
            Set<Resource> resources = new HashSet<Resource>();
            for (Resource resource : resourceGroup.getResources()) {
                try {
                    // Resources whose lookup throws or returns null are left out, so the group's
                    // resource set can shrink.
                    Resource res = localService.getResource(resource.getId());
                    if (res != null) {
                        resources.add(res);
                    }
                } catch (Exception ex) {
                    continue;
                }
            }
            resourceGroup.setResources(resources);
        } finally {
            localService.removeResourceTypeIdForRequest();
        }
    }

    /**
     * Allocates a resource from within a requested resource group.
     * @param resourceId      The ID of the resource in question.
     * @param groupContainer  The resource group to which the allocation must take place.
     * @param queueItem       The queue item referencing the process being allocated.
     * @return <code>true</code> if the allocation was successful. Otherwise <code>false</code>.
     */
    private boolean allocateResource(long resourceId, ResourceGroupContainer groupContainer, ResourceGroupQueueItem queueItem,
            String taskAssignerTokenId) {
        // Queue-backed form: the item is removed from the group queue and a user is added to the
        // resource.
        return allocateResource(resourceId, groupContainer, queueItem, true, taskAssignerTokenId);
    }

    /**
     * Allocates a resource from within a requested resource group.
     * @param resourceId          The ID of the resource in question.
     * @param groupContainer      The resource group to which the allocation must take place.
     * @param queueItem           The queue item referencing the process being allocated.
     * @param isQueueItemExist    Whether the queue item is held in the resource group queue.
     * @param taskAssignerTokenId The task assigner passed on with the acquired resource.
     * @return <code>true</code> if the allocation was successful. Otherwise <code>false</code>.
     */
    private boolean allocateResource(long resourceId,
                                     ResourceGroupContainer groupContainer,
                                     ResourceGroupQueueItem queueItem
                                     , boolean isQueueItemExist, String taskAssignerTokenId) {
        ResourceContainer container = getResourceContainerCache().get(resourceId);
        // On the queue path, a missing or stopped container simply fails the allocation. The
        // direct path uses verifyContainerReady instead.
        if (isQueueItemExist) {
            if (container == null || container.isStopped()) {
                return false;
            }
        } else {
            String name = "resource[" + resourceId + "]";
            getContainerService().verifyContainerReady(name, container);
        }
        // The queue path changes the resource's user list and takes the write lock. The direct
        // path only reads the resource and takes the read lock.
        Lock containerLock = isQueueItemExist ? container.getWriteLock() : container.getReadLock();
        containerLock.lock();
        try {
            if (isQueueItemExist) {
                // The stopped check is repeated once the lock is held.
                if (container.isStopped()) {
                    LOGGER.warn("Container is stopped, cancel the allocation for queue item " + queueItem + "  in Container"
                            + container);
                    return false;
                }
            } else {
                getContainerService().verifyContainerReady(container);
            }
            ResourceGroup resourceGroup = groupContainer.getEntity();
            Resource resource = container.getEntity();
            String acquiredStr = resourceGroup.isInternallyAcquired() ? "" : "externally acquired ";
            // Membership and availability are checked again under the lock, because the resource
            // was chosen before it was locked.
            if (!resource.getResourceGroups().contains(resourceGroup)) {
                String msg = container + " selected for allocation for " + acquiredStr + groupContainer
                        + ", but resource not in resource group. Ignoring allocation.";
                LOGGER.error(msg);
                return false;
            }
            if (!AllocationUtility.isResourceAvailable(resource)) {
                String msg = container + " selected for allocation for " + acquiredStr + groupContainer
                        + ", but resource is not available for allocation. Ignoring allocation.";
                LOGGER.error(msg);
                return false;
            }

            // Only the queue path removes the item, records a ResourceUser built from the consumer
            // key, marks the group for notification and persists the container. The direct path
            // leaves no user on the resource.
            if (isQueueItemExist) {
                resourceGroup.getQueue().remove(queueItem);
                LOGGER.debug("Removed the queue item " + queueItem.getResourceConsumerKey() + " from queue in resource "
                        + resourceGroup + ", do the  allocation now");
                ResourceUser user = new ResourceUser(queueItem.getResourceConsumerKey());
                resource.addUser(user);
                container.updateResourceGroupsForNotification(resourceGroup.getId());
                container.updateEntity();
            }
            // The event carries objects from cloneResource, queueItem.clone() and a group built
            // from the id alone, not the cached group entity.
            Resource resourceClone = getCloneService().cloneResource(resource);
            IAllocationKeyService aks = getManager().getAllocationKeyService();
            String allocationKey = aks.generateAllocationKey(resource);
            ResourceConsumerKey resourceConsumerKey = queueItem.getResourceConsumerKey();
            // The generated allocation key is written to the queue item's own consumer key before
            // the item is cloned for the event.
            resourceConsumerKey.setAllocationKey(allocationKey);

            ResourceGroupQueueItem queueItemClone = (ResourceGroupQueueItem) queueItem.clone();
            ResourceGroup clonedResourceGroup = new ResourceGroup(resourceGroup.getId());
            queueItemClone.setResourceGroup(clonedResourceGroup);

            ResourceAcquiredEvent event = new ResourceAcquiredEvent(queueItemClone, resourceClone, taskAssignerTokenId);
            // The event is sent synchronously while both the resource lock and the caller's group
            // lock are held.
            getMediator().send(event);
            String resourceAcquiredStr = resourceGroup.isInternallyAcquired() ? "" : "externally acquired ";
            LOGGER.info(resourceConsumerKey + " assigned " + resourceAcquiredStr + container + " via "
            + groupContainer + ", " + resource.getUserCount() + " users");
        } finally {
            containerLock.unlock();
        }
        return true;
    }

    /**
     * Label passed to verifyContainerReady for group containers.
     */
    private String getGroupName(long resourceGroupId) {
        return "resource group[" + resourceGroupId + "]";
    }

    private void sendQueueUsageEvent(ResourceGroupQueueItem queueItem, Token token) {
        // Queue usage is logged with the flag true, no resource, and a period from the item's
        // queued date to now. The group is passed as a new object carrying only its id.
        ResourceGroup groupClone = new ResourceGroup(queueItem.getResourceGroup().getId());
        Date startTime = queueItem.getQueuedDate();
        Date endTime = new Date();
        WorkflowEvent event = new WorkflowProcessStatusLogEvent(true, token, groupClone, null, startTime, endTime);
        getMediator().send(event);
    }

    private void sendResourceUsageEvent(Resource resource, ResourceUser userToRelease, Token token, long tokenId) {
        // Resource usage is logged with the flag false, the user's group id and usage start date,
        // and a resource object built from the id alone.
        ResourceGroup groupClone = new ResourceGroup(userToRelease.getResourceGroupId());
        Date startTime = userToRelease.getUsageStartDate();
        Date endTime = new Date();
        WorkflowEvent event = new WorkflowProcessStatusLogEvent(false, token, groupClone, new Resource(resource.getId()),
                startTime, endTime);
        getMediator().send(event);
    }

    private long getStartTime() {
        return System.currentTimeMillis();
    }

    private long getDuration(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Collaborators are looked up on every call, so none is held in a field.
     */
    private ResourceManagement getManager() {
        return ServiceRegistry.getDefault().lookup(ResourceManagement.class);
    }

    private IMediator getMediator() {
        return DefaultMediator.getInstance();
    }

    /**
     * Caches are looked up by name and cast unchecked, so the registered service must actually
     * hold containers of this type.
     */
    @SuppressWarnings("unchecked")
    private ICacheService<ResourceGroupContainer> getResourceGroupContainerCache() {
        return (ICacheService<ResourceGroupContainer>) getService("ResourceGroupContainerCache");
    }

    @SuppressWarnings("unchecked")
    private ICacheService<ResourceContainer> getResourceContainerCache() {
        return (ICacheService<ResourceContainer>) getService("ResourceContainerCache");
    }

    private ResourceStateManager getStateManager() {
        return getService(ResourceStateManager.class);
    }

    private ILocatorService getLocatorService() {
        return getService(ILocatorService.class);
    }

    private ICloneService getCloneService() {
        return getService(ICloneService.class);
    }

    private IContainerService getContainerService() {
        return getService(IContainerService.class);
    }

    private LocalResourceService getLocalResourceService() {
        return (LocalResourceService) getService("LocalResourceService");
    }

}
