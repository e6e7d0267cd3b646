/*
 * Keeps per-group queues of waiting tokens, lets operators reorder them, and hands queued tokens
 * resources. Enqueuing places a token by process priority and then queue date, records it in the
 * shared token-to-group lookup, wakes the group's queue and persists the group. Allocation walks a
 * group's queue, drops tokens that are gone or no longer QUEUED, asks either the connection string
 * match or the group's strategy for a resource, and on success turns the queue item into a
 * resource user. Releasing removes that user and wakes every group tied to the resource. Queue
 * timing and usage timing are reported as asynchronous status-log events.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.resourcemanager.event.QueueOrderChangedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAcquiredEvent;
import com.sysavio.workflow.resourcemanager.event.WorkflowProcessStatusLogEvent;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.AllocationUtility;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.IKeyBasedAllocationStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.ResourceAllocationStrategy;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * This class is responsible for handling resource queue operations.
 */
final class ResourceQueueManager {
    private static final Logger logger = Logger.getLogger(ResourceQueueManager.class);

    /**
     * Shared state reached through this context: the group and resource container maps, the
     * token-to-group lookup, the mediator for events, and the store calls that persist groups and
     * resources.
     */
    private ResourceManagerContext context;

    ResourceQueueManager(ResourceManagerContext context) {
        this.context = context;
    }

    /**
     * Looks up the group container directly, so the group id must already be registered in the
     * context. Duplicate token ids are rejected by enqueueItem, and that false is returned here.
     */
    boolean queueToken(long resourceGroupId, long tokenId, String allocationKey) {
        ResourceGroupContainer container = context.resourceGroups.get(resourceGroupId);
        ResourceGroup resourceGroup = container.getResourceGroup();

        ResourceGroupQueueItem newQueueItem = new ResourceGroupQueueItem();
        newQueueItem.setResourceGroup(resourceGroup);
        newQueueItem.setTokenId(tokenId);
        newQueueItem.setAllocationKey(allocationKey);
        return enqueueItem(resourceGroup, newQueueItem);
    }


    /**
     * Matches by token id, not queue item id. On a hit the time spent queued is logged with no
     * resource, and the group is persisted. On a miss nothing is stored and false is returned.
     */
    boolean dequeueToken(long resourceGroupId, CustomToken token) {
        boolean result = false;

        ResourceGroupContainer container = context.resourceGroups.get(resourceGroupId);
        ResourceGroup resourceGroup = container.getResourceGroup();
        
        ResourceGroupQueueItem queueItem = dequeueItem(resourceGroup, token.getId());
        if (queueItem != null) {
            result = true;
            storeProcessQueuedLog(resourceGroup, null, queueItem, token);
            context.storeResourceGroup(resourceGroup.getId());
        }

        return result;
    }


    /**
     * Removing and re-adding the item reinserts it by the token's current priority and the item's
     * own queued date. Because the item was just removed, the duplicate check in enqueueItem
     * passes. The re-add also notifies and persists the group. An unknown token gives false with
     * no store.
     */
    boolean repositionQueuedToken(long resourceGroupId, long tokenId) {
        boolean result = false;

        ResourceGroupContainer container = context.resourceGroups.get(resourceGroupId);
        ResourceGroup resourceGroup = container.getResourceGroup();
        
        ResourceGroupQueueItem queueItem = dequeueItem(resourceGroup, tokenId);
        if (queueItem != null) {
            result = enqueueItem(resourceGroup, queueItem);
        }
        
        return result;
    }


    /**
     * Both end moves and both neighbour moves take queue item ids, not token ids.
     */
    boolean moveQueueItemToTop(long resourceGroupId, long queueItemId) {        
        return moveQueueItemToEnd(resourceGroupId, queueItemId, true);
    }


    boolean moveQueueItemToBottom(long resourceGroupId, long queueItemId) {
        return moveQueueItemToEnd(resourceGroupId, queueItemId, false);
    }    


    boolean moveQueueItemUp(long resourceGroupId, long queueItemId, long neighborQueueItemId) {
        return moveQueueItem(resourceGroupId, queueItemId, neighborQueueItemId, true);
    }
    

    boolean moveQueueItemDown(long resourceGroupId, long queueItemId, long neighborQueueItemId) {
        return moveQueueItem(resourceGroupId, queueItemId, neighborQueueItemId, false);
    }
    

    /**
     * The duplicate scan runs before anything is changed, so a token already in this group's queue
     * leaves the queue, the lookup and the store untouched.
     */
    private boolean enqueueItem(ResourceGroup resourceGroup, ResourceGroupQueueItem queueItem) {
        List<ResourceGroupQueueItem> queueItems = resourceGroup.getQueue().getQueuedItems();
        for (Iterator iterator = resourceGroup.getQueue().getQueuedItems().iterator(); iterator.hasNext();) {
            ResourceGroupQueueItem currentQueueItem = (ResourceGroupQueueItem) iterator.next();
            if(queueItem.getTokenId() == currentQueueItem.getTokenId()) {
                logger.error("The Token: " + currentQueueItem.getTokenId() +
                                " is already queued for [group " + resourceGroup.getId() + "]: " +
                                resourceGroup.getName() + ", and cannot be enqueued again.");
                return false;
            }
        }

        queueItem.setResourceGroup(resourceGroup);
        long tokenId = queueItem.getTokenId();
        int size = queueItems.size();
        logger.debug("[" + tokenId + "], adding to queue for [group " + resourceGroup.getId() + "] of size " + size);

        long current = System.currentTimeMillis();
        // Binary search assumes the list is already ordered by the same comparator. Every insert
        // through this method keeps that order.
        int insertIndex = getInsertIndex(queueItems, queueItem);
        queueItems.add(insertIndex, queueItem);
        // The lookup entry is what ties a token back to its group. Each removal path in this class
        // clears it again.
        context.queuedTokenLookup.put(queueItem.getTokenId(), resourceGroup.getId());

        double diff = (System.currentTimeMillis() - current) / 1000.0;
        logger.debug("[" + tokenId + "], added to queue for [group " + resourceGroup.getId() +
                        "] at index " + insertIndex + " in " + diff + " sec");

        long resourceGroupId = resourceGroup.getId();
        ResourceGroupContainer container = context.resourceGroups.get(resourceGroupId);
        // Waking the group's queue after the insert lets waiting allocation logic see the new
        // item.
        container.notifyQueue();
        context.storeResourceGroup(resourceGroupId);
        return true;
    }


    /**
     * The comparator ranks items in descending ProcessPriority order. Equal priorities are ordered
     * by ascending queued date. Because it never returns zero, binarySearch always reports "not
     * found" as -(insertion point) - 1.
     */
    private int getInsertIndex(List<ResourceGroupQueueItem> queueItems, ResourceGroupQueueItem queueItem) {
        int insertIndex = Collections.binarySearch(queueItems, queueItem, new Comparator<ResourceGroupQueueItem>() {
            public int compare(ResourceGroupQueueItem i1, ResourceGroupQueueItem i2) {
                // Each comparison loads both tokens through the persistence service, so one insert
                // costs about two lookups per binary-search step.
                ProcessPriority p1 = getToken(i1.getTokenId()).getProcessInstance().getPriority();
                ProcessPriority p2 = getToken(i2.getTokenId()).getProcessInstance().getPriority();
                int diff = p2.compareTo(p1);
                if (diff != 0) {
                    return diff;
                }

                // When priority and date both tie, the result is -1. The list element is then
                // treated as smaller than the new item, so the new item lands after equal ones.
                diff = i1.getQueuedDate().compareTo(i2.getQueuedDate());
                if (diff != 0) {
                    return diff;
                }
                // never report equality so the search always yields an insertion point
                return -1;
            }
        });

        // Inverts binarySearch's negative result. For example, a result of -3 gives insertion
        // index 2.
        return -(insertIndex + 1);
    }


    /**
     * Only the first item with the token id is removed. The list iterator's remove is used so the
     * list can be changed safely while looping. Returns null when the token is not queued.
     */
    private ResourceGroupQueueItem dequeueItem(ResourceGroup resourceGroup, long tokenId) {
        ResourceGroupQueueItem result = null;
        
        List<ResourceGroupQueueItem> queueItems = resourceGroup.getQueue().getQueuedItems();
        for (ListIterator<ResourceGroupQueueItem> i = queueItems.listIterator();i.hasNext();) {
            ResourceGroupQueueItem queueItem = i.next();
            if(queueItem.getTokenId() !=  tokenId){
                continue;
            }
            
            result = queueItem;
            i.remove();
            
            context.queuedTokenLookup.remove(tokenId);
            logger.debug("Queue Item with Token: " + queueItem.getTokenId() + " removed from " +
                            "queue for [group " + queueItem.getResourceGroup().getId() + "]");
            break;
        }

        return result;
    }


    /**
     * For [A,B,C], moving A to the bottom removes A to give [B,C], and index 1 picks C. C's
     * priority is sent for A, and the index is bumped to 2, giving [B,C,A]. A single-item queue is
     * left as is, but it is still persisted and true is returned.
     */
    private boolean moveQueueItemToEnd(long resourceGroupId, long queueItemId, boolean moveTop) {        
        ResourceGroupContainer container = context.resourceGroups.get(resourceGroupId);
        ResourceGroup resourceGroup = container.getResourceGroup();
        
        List<ResourceGroupQueueItem> queueItems = resourceGroup.getQueue().getQueuedItems();
        
        ResourceGroupQueueItem queueItem = findQueueItem(queueItems, queueItemId);
        if (queueItem == null) {
            return false;
        }
        
        if (queueItems.size() > 1) {
            queueItems.remove(queueItem);
            // The end index is taken after the removal, so it points at the item that will become
            // the moved item's neighbour.
            int index = moveTop ? 0 : queueItems.size() - 1;
            ResourceGroupQueueItem endQueueItem = queueItems.get(index);
            // The moved item takes the priority of its new neighbour at the chosen end.
            copyPriority(endQueueItem, queueItem);
            
            if(!moveTop) {
                index++;
            }
            queueItems.add(index, queueItem);            
        }
        
        context.storeResourceGroup(resourceGroupId);
        return true;
    }


    /**
     * Insertion goes before the neighbour when moving up and after it when moving down. For
     * [A,B,C], moving C up beside A removes C to give [A,B], indexOf(A) is 0, and the result is
     * [C,A,B].
     */
    private boolean moveQueueItem(long resourceGroupId, long queueItemId, long neighborQueueItemId,
            boolean moveUp) {
        ResourceGroupContainer container = context.resourceGroups.get(resourceGroupId);
        ResourceGroup resourceGroup = container.getResourceGroup();

        List<ResourceGroupQueueItem> queueItems = resourceGroup.getQueue().getQueuedItems();

        ResourceGroupQueueItem queueItem = findQueueItem(queueItems, queueItemId);
        if (queueItem == null) {
            return false;
        }

        ResourceGroupQueueItem neighbour = findQueueItem(queueItems, neighborQueueItemId);
        // If the neighbour id is not in the queue, nothing moves, yet the group is still stored
        // and true is returned.
        if (neighbour != null) {
            queueItems.remove(queueItem);
            copyPriority(neighbour, queueItem);
            // The index is looked up after the removal, so it reflects the shortened list.
            int index = queueItems.indexOf(neighbour) + (moveUp ? 0 : 1);
            queueItems.add(index, queueItem);
        }
        
        context.storeResourceGroup(resourceGroupId);
        return true;        
    }  //moveQueueItem()


    /**
     * A linear scan by queue item id that returns the first match, or null.
     */
    private ResourceGroupQueueItem findQueueItem(List<ResourceGroupQueueItem> queueItems, long queueItemId) {
        ResourceGroupQueueItem match = null;
        
        for (ResourceGroupQueueItem item : queueItems) {
            if (item.getId() == queueItemId) {
                match = item;
                break;
            }
        }
        
        return match;
    }
    
    
    /**
     * Sends a QueueOrderChangedEvent for the target's token. It carries the source process's
     * current priority, so a moved item is described with the same priority as the item it now
     * sits beside.
     */
    private void copyPriority(ResourceGroupQueueItem source, ResourceGroupQueueItem target) {
        Token token = getToken(source.getTokenId());
        WorkflowProcess process = (WorkflowProcess)token.getProcessInstance();
        ProcessPriority priority = process.getPriority();
        
        token = getToken(target.getTokenId());
        WorkflowEvent event = new QueueOrderChangedEvent(context.manager, (CustomToken)token, priority);
        context.mediator.send(event);
    }


    /**
     * An internal request. A token id of -1 is passed, and getItemForAllocation ignores it for
     * internally acquired groups.
     */
    boolean tryToAllocate(long resourceGroupId) {
        return tryAllocation(resourceGroupId, null, -1);
    }


    /**
     * An external request. The connection string picks the resource, and only the queue item for
     * this token id can be served.
     */
    boolean tryToAllocate(long resourceGroupId, String connectionString, long tokenId) {
        return tryAllocation(resourceGroupId, connectionString, tokenId);
    }


    /**
     * False when the resource id has no container. Otherwise the answer comes from
     * AllocationUtility.
     */
    boolean isResourceAvailableForAllocation(long resourceId) {
        ResourceContainer container = context.resources.get(resourceId);
        
        if((container != null) && (AllocationUtility.isResourceAvailable(container.getResource()))) {
            return true;
        }else{
            return false;
        }

    }


    void releaseToken(CustomToken token) {
        releaseToken(token, token.getNode());
    }


    /**
     * A token is matched to its user by id, because users are created with the token id. A token
     * holding no resource returns early and changes nothing.
     */
    void releaseToken(CustomToken token, Node node) {
        ResourceContainer container = context.findResourceByToken(token.getId());
        if(container == null) {
            return;
        }
        
        Resource resource = container.getResource();
        ResourceUser userToRelease = null;
        for (ResourceUser user : resource.getUsers()) {
            if (user.getId() == token.getId()) {
                userToRelease = user;
                break;
            }
        }
        if (userToRelease == null) {
            logger.debug("Attempting to release " + token + ", but Token is not using a Resource.");
            return;
        }
        
        resource.removeUser(userToRelease);
        // The usage interval, from the user's start date to now, is logged against the node passed
        // in. That node may differ from the token's current one.
        storeProcessStatusLog(resource, userToRelease, token, node);

        // The resource is only persisted when the state manager reports that the release changed
        // its state.
        boolean stateChanged = context.stateManager.tryTakeResourceOffline(container);
        if(stateChanged) {
            context.storeResource(resource.getId());
        }
        
        logger.info(token + " released resource [" + resource.getId() + "]: " + resource.getName() +
                ", " + resource.getUserCount() + " users");
        // Freed capacity wakes every group listed on the resource, in that resource's notification
        // order.
        notifyQueuesByResource(resource.getId());
    }


    /**
     * Returns true only when a resource was attached to a queue item. A missing group, a missing
     * connection string for an external group, an empty queue and a rejected resource all return
     * false.
     */
    private boolean tryAllocation(long resourceGroupId, String connectionString, long tokenId) {
        ResourceGroupContainer container = context.resourceGroups.get(resourceGroupId);
        if(container == null) {
            return false;
        }

        ResourceGroup resourceGroup = container.getResourceGroup();

        if (!resourceGroup.isInternallyAcquired() && connectionString == null) {
            // Here the token is loaded only to build the error message with its node name.
            Token token = getToken(tokenId);
            String nodeName = token.getNode().getName();
            String msg = "Received an external allocation request for " + token + " at node("  + nodeName + 
                ") with an invalid(null) Resource Connection String.";
            logger.error(msg);
            return false;
        }

        ResourceAllocationStrategy strategy = container.getAllocationStrategy();
        boolean keyBasedAllocation =
            resourceGroup.isInternallyAcquired() && strategy instanceof IKeyBasedAllocationStrategy;

        Resource resource = null;
        ResourceGroupQueueItem queueItem = null;

        boolean allocationCompleted = false;
        List<ResourceGroupQueueItem> queue = resourceGroup.getQueue().getQueuedItems();
        // The same iterator is shared across loop passes. Each call to getItemForAllocation
        // resumes after the last examined item, so no item is tried twice.
        Iterator<ResourceGroupQueueItem> iterator = (queue != null) ? queue.iterator() : null;
        while(!allocationCompleted) {
            queueItem = getItemForAllocation(resourceGroup, tokenId, iterator);
            if(queueItem == null) {
                return false;
            }

            resource = getAllocatedResource(resourceGroupId, connectionString, queueItem);
            if((resource != null) && isValidAllocatedResource(resourceGroup, resource)) {
                allocationCompleted = true;
            }else{
                // key based allocation keeps trying the next queued items
                resource = null;
                // For non-key-based allocation the loop ends after the first candidate. A rejected
                // resource then makes the method return false without trying later items.
                allocationCompleted = !keyBasedAllocation;
            }
        }
        
        if(resource == null) {
            return false;
        }

        allocateResourceForQueueItem(resourceGroup, resource, queueItem);
        context.storeResourceGroup(resourceGroup.getId());
        return true;
    }  //tryAllocation()


    /**
     * Returns the next eligible item from the iterator's current position, or null when the queue
     * runs out. Tokens that are missing or not QUEUED are purged on the way.
     */
    private ResourceGroupQueueItem getItemForAllocation(ResourceGroup resourceGroup, long tokenId,
                                                  Iterator<ResourceGroupQueueItem> iterator) {
        ResourceGroupQueueItem queueItemToAllocate = null;
        boolean isQueueModified = false;

        while(iterator.hasNext()) {
            ResourceGroupQueueItem queueItem = iterator.next();

            CustomToken token = getToken(queueItem.getTokenId());
            if(!isValidQueuedToken(token)) {
                iterator.remove();
                context.queuedTokenLookup.remove(queueItem.getTokenId());
                if(token != null) {
                    // Queue time is logged only when the token still exists, because the log event
                    // reads its node and status.
                    storeProcessQueuedLog(resourceGroup, null, queueItem, token);
                }
                isQueueModified = true;
            }else if(resourceGroup.isInternallyAcquired() || (queueItem.getTokenId() == tokenId)) {
                queueItemToAllocate = queueItem;
                break;
            }
        }

        // The group is persisted once per call, and only if stale items were purged.
        if(isQueueModified) {
            context.storeResourceGroup(resourceGroup.getId());
        }
        
        return queueItemToAllocate;
    }  //getItemForAllocation()


    /**
     * A null token counts as invalid, so queue items whose token can no longer be loaded get
     * purged.
     */
    private boolean isValidQueuedToken(Token token) {
        boolean result = false;
        if (token == null) {
            return result;
        }

        result = ((CustomToken)token).getStatus() == ProcessStatus.QUEUED;
        return result;
    }


    private Resource getAllocatedResource(long resourceGroupId, String connectionString,
                                          ResourceGroupQueueItem queueItem) {
        Resource allocatedResource = null;

        ResourceGroupContainer rgContainer = context.resourceGroups.get(resourceGroupId);
        ResourceGroup resourceGroup = rgContainer.getResourceGroup();
        // An empty group short-circuits with a warning before any strategy is consulted.
        if(resourceGroup.getResources().size() == 0)
        {
            logger.warn("There are no resources present in [group " + resourceGroup.getId() +
                            "]: " + resourceGroup.getName());
            return allocatedResource;
        }

        if(!resourceGroup.isInternallyAcquired())
        {            
            // The external match scans every resource in the context, not just this group's.
            // isValidAllocatedResource later rejects a match outside the group.
            for (ResourceContainer container : context.resources.values()) {
                Resource resource = container.getResource();
                if((resource.getConnectionString() != null) &&
                   (resource.getConnectionString().equals(connectionString))) {
                    allocatedResource = resource;
                    break;
                }
            }
        }else{
            try {
                ResourceAllocationStrategy strategy = rgContainer.getAllocationStrategy();
                // The strategy works on a clone of the group. The resource it picks is then mapped
                // back by id to the live instance in the context, and an id with no container
                // yields null.
                ResourceGroup clone = context.manager.cloneResourceGroup(resourceGroup);
                Resource resource = null;
                if(strategy instanceof IKeyBasedAllocationStrategy) {
                    IKeyBasedAllocationStrategy keyBasedStrategy = (IKeyBasedAllocationStrategy)strategy;
                    resource = keyBasedStrategy.allocateResource(clone, queueItem.getAllocationKey());
                }else{
                    resource = strategy.allocateResource(clone);
                }

                if(resource != null) {
                    ResourceContainer container = context.resources.get(resource.getId());
                    allocatedResource = (container != null) ? container.getResource() : null;
                }
            } catch (Exception ex) {
                String msg = new StringBuilder("The allocation strategy for [group ").append(resourceGroupId)
                     .append("]: ").append(resourceGroup.getName()).append(" has failed when attempting to ")
                     .append("allocate a resource for token: ").append(queueItem.getTokenId()).toString();
                logger.warn(msg, ex);
            }
        }  //if !resourceGroup.isInternallyAcquired()

        return allocatedResource;
    }  //getAllocatedResource()


    /**
     * Both checks use the live resource. Membership in the group is checked first, then
     * availability. Either failure is logged and rejects the allocation.
     */
    private boolean isValidAllocatedResource(ResourceGroup resourceGroup, Resource resource) {
        String groupMsg = resourceGroup.isInternallyAcquired() ? "" : "externally acquired ";

        if(!resourceGroup.getResources().contains(resource)) {
            String msg = new StringBuilder("[resource ").append(resource.getId()).append("]: ")
                         .append(resource.getName()).append(" has been allocated when processing allocation ")        
                         .append("request for ").append(groupMsg).append("[group ").append(resourceGroup.getId())
                         .append("]: ").append(resourceGroup.getName())
                         .append(", but resource does not belong to the Resource Group. Ignoring allocation.")
                         .toString();
            logger.error(msg);
            return false;
        }

        if(!isResourceAvailableForAllocation(resource.getId())) {
            String msg = new StringBuilder("[resource ").append(resource.getId()).append("]: ")
                         .append(resource.getName()).append(" has been allocated when processing allocation ")
                         .append("request for ").append(groupMsg).append("[group ").append(resourceGroup.getId())
                         .append("]: ").append(resourceGroup.getName())
                         .append(", but resource is not available for allocation. Ignoring allocation.")
                         .toString();
            logger.error(msg);
            return false;
        }

        return true;
    }


    private void allocateResourceForQueueItem(ResourceGroup resourceGroup, Resource resource,
                                              ResourceGroupQueueItem queueItem) {
        long tokenId = queueItem.getTokenId();
        CustomToken token = getToken(tokenId);

        resourceGroup.getQueue().getQueuedItems().remove(queueItem);
        context.queuedTokenLookup.remove(tokenId);
        // The user is keyed by token id and remembers the group, which lets releaseToken and the
        // status log find both later.
        ResourceUser user = new ResourceUser(queueItem.getTokenId(), resourceGroup.getId());
        resource.addUser(user);
      
        // move this group to the end of the resource's notification order
        resource.getOrderedListOfResGroups().remove(resourceGroup);
        resource.getOrderedListOfResGroups().add(resourceGroup);

        // Logs the queued interval, now with the assigned resource, before the acquisition event
        // goes out.
        storeProcessQueuedLog(resourceGroup, resource, queueItem, token);

        // The event carries a copy of the resource and a key generated from that copy, not the
        // live instance that this manager keeps mutating.
        Resource clone = new Resource(resource);
        String allocationKey = context.allocationKeyService.generateAllocationKey(clone);
        
        final WorkflowEvent resAcqEvent = new ResourceAcquiredEvent(token, clone, allocationKey);
        context.mediator.sendAsync(resAcqEvent);

        String resType = resourceGroup.isInternallyAcquired() ? "" : "externally acquired ";
        logger.info(token + " assigned " + resType + "resource [" + resource.getId() +
                        "]: " + resource.getName() + " via group [" + resourceGroup.getId() + 
                        "], " + resource.getUserCount() + " users");
    }  //allocateResourceForQueueItem()


    /**
     * Unknown resource ids and resources with no group list are ignored. Because allocation moves
     * the served group to the end of this list, groups served least recently are woken first.
     */
    void notifyQueuesByResource(long resourceId) {
        ResourceContainer container = context.resources.get(resourceId);
        if(container == null) {
            return;
        }

        List<ResourceGroup> orderedGroupList = container.getResource().getOrderedListOfResGroups();
        if(orderedGroupList != null) {
            for(ResourceGroup group : orderedGroupList) {
                logger.debug("notifying: " + group.getName());
                ResourceGroupContainer rgContainer = context.resourceGroups.get(group.getId());
                if(rgContainer != null) {
                    rgContainer.notifyQueue();
                }
            }
        }
    }


    /**
     * The flag true marks a queue-time entry, timed from the item's queued date until now. Group
     * and resource are sent as id-only instances. The resource stays null when the token left the
     * queue without one.
     */
    private void storeProcessQueuedLog(ResourceGroup resourceGroup, Resource resource, 
                                       ResourceGroupQueueItem queueItem, CustomToken token) {
        ResourceGroup cloneGroup = new ResourceGroup(resourceGroup.getId());
        Resource cloneResource = null;
        if(resource != null) {
            cloneResource = new Resource(resource.getId());
        }

        Date startTime = queueItem.getQueuedDate();
        Date endTime   = new Date();
        final WorkflowEvent event = new WorkflowProcessStatusLogEvent(true, token, token.getNode(), null,
            cloneGroup, cloneResource, startTime, endTime, token.getStatus(), token.getRequestedStatus());
        context.mediator.sendAsync(event);
    }


    /**
     * The flag false marks a resource-usage entry, timed from the user's usage start until now,
     * for the user's own group id.
     */
    private void storeProcessStatusLog(Resource resource, ResourceUser user, CustomToken token, Node node) {
        long resourceGroupId = user.getResourceGroupId();
        ResourceGroup cloneGroup = new ResourceGroup(resourceGroupId);
        Resource cloneResource = new Resource(resource.getId());

        Date startTime = user.getUsageStartDate();
        Date endTime = new Date();
        final WorkflowEvent event = new WorkflowProcessStatusLogEvent(false, token, node, null,
            cloneGroup, cloneResource, startTime, endTime, token.getStatus(), token.getRequestedStatus());
        context.mediator.sendAsync(event);
    }


    /**
     * Looks up the persistence service on every call. The returned token can be null, which
     * isValidQueuedToken treats as an invalid queue entry.
     */
    private CustomToken getToken(long tokenId) {
        IPersistenceService service =
            (IPersistenceService)ServiceRegistry.getDefault().lookup(IPersistenceService.class);
        return service.getToken(tokenId);
    }

}
