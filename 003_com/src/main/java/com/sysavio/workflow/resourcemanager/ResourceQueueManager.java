package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;
import com.sysavio.workflow.log.events.WorkflowProcessStatusLogEvent;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.resourcemanager.event.QueueOrderChangedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAcquiredEvent;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.AllocationUtility;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * <code>ResourceQueueManager</code> manages the contents of the ResourceGroup
 * queues and interacts with queued items. 
 */
final class ResourceQueueManager
{

	private static final Logger logger 
			= Logger.getLogger(ResourceQueueManager.class);

	private ResourceManagerContext context;

	ResourceQueueManager(ResourceManagerContext context)
	{
		this.context = context;
	}

	/**
	 * Adds the <code>CustomToken</code> to the queue of the 
	 * <code>ResourceGroup</code> sorted by Token's ProcessInstance 
	 * Priority and the date it was queued.
	 * 
	 * @param resourceGroupId the ID of the ResourceGroup to add the Token to
	 * @param tokenId the ID of the Token being added
	 * @return true if successful, false otherwise
	 */
	boolean queueToken(long resourceGroupId, long tokenId)
	{
		// The group must be registered in context. Unlike tryAllocation, a missing container here
		// throws a NullPointerException.
		ResourceGroupContainer container 
				= context.resourceGroups.get(resourceGroupId);
		ResourceGroup resourceGroup = container.getResourceGroup();
		ResourceGroupQueueItem newQueueItem = new ResourceGroupQueueItem();
		newQueueItem.setResourceGroup(resourceGroup);
		newQueueItem.setTokenId(tokenId);
		return enqueueItem(resourceGroup, newQueueItem);
	}

	/**
	 * Removes the queue item with the token from the queue of the 
	 * <code>ResourceGroup</code>.
	 * The token may not be removed if it is not present in the queue.
	 * 
	 * @param resourceGroupId the ID of the ResourceGroup being modified
	 * @param token the Token that is being removed
	 * @return true if the Token was present in the queue and removed, 
	 * 		false otherwise
	 */
	boolean dequeueToken(long resourceGroupId, CustomToken token)
	{
		boolean result = false;
		ResourceGroupContainer container 
				= context.resourceGroups.get(resourceGroupId);
		ResourceGroup resourceGroup = container.getResourceGroup();
		ResourceGroupQueueItem queueItem = dequeueItem(resourceGroup, 
				token.getId());
		if (queueItem != null)
		{
			result = true;
			// Logged with no resource, covering the time the token spent queued until its removal.
			storeProcessQueuedLog(resourceGroup, null, queueItem, token);
			// Stored only when something was removed; an absent token leaves the group untouched.
			context.storeResourceGroup(resourceGroup.getId());
		}
		return result;

	}

	/**
	 * Reposition (dequeue and enqueue) the <code>CustomToken</code> for
	 * the <code>ResourceGroup</code>.
	 * 
	 * @param resourceGroupId the identifier of the <code>ResourceGroup</code>
	 * whose queue is being modified
	 * @param tokenId The Token belonging to the WorkflowProcess whose queue
	 * position has changed and needs to be updated according the new 
	 * WorkflowProcess Priority.
	 */
	boolean repositionQueuedToken(long resourceGroupId, long tokenId)
	{
		boolean result = false;
		ResourceGroupContainer container 
				= context.resourceGroups.get(resourceGroupId);
		ResourceGroup resourceGroup = container.getResourceGroup();
		// Dequeue does not store Resource Group
		ResourceGroupQueueItem queueItem = dequeueItem(resourceGroup, tokenId);
		// If we successfully removed the item, add it to the queue again.
		if (queueItem != null)
		{
			// The item keeps its original queued date, so among equal priorities it returns to its
			// FIFO place. If the token is not queued, nothing is changed or stored.
			result = enqueueItem(resourceGroup, queueItem);
		}
		return result;
	}
	
	/**
	 * Moves the specified <code>ResourceGroupQueueItem</code> to the front
	 * of the queue and requests a change of its WorkflowProcess' Priority
	 * to that of the front queued item.
	 * @param resourceGroupId -- the resource group id containing the queue
	 * @param queueItemId -- the queue item being moved
	 * @return true on success, false otherwise
	 */
	boolean moveQueueItemToTop(long resourceGroupId, long queueItemId)
	{
		return moveQueueItemToEnd(resourceGroupId, queueItemId, true);
	}
	
	/**
	 * Moves the specified <code>ResourceGroupQueueItem</code> to the back
	 * of the queue and requests a change of its WorkflowProcess' Priority
	 * to that of the last queued item.
	 * @param resourceGroupId -- the resource group to containing the queue
	 * @param queueItemId -- the queue item being moved
	 * @return true on success, false otherwise
	 */
	boolean moveQueueItemToBottom(long resourceGroupId, long queueItemId)
	{
		return moveQueueItemToEnd(resourceGroupId, queueItemId, false);
	}
	
	/**
	 * Shifts the queue position of the specified <code>ResourceGroupQueueItem</code>
	 * above its neighbor (which is specified by the neighbor queue item ID
	 * parameter).  A change of the priority of the specified queue item to
	 * that of its neighbor is requested.
	 * @param resourceGroupId -- the resource group to containing the neighbor queue item
	 * @param queueItemId -- the queue item that is being repositioned
	 * @param neighborQueueItemId -- the neighbor queue item
	 * @return true on success, false otherwise
	 */
	boolean moveQueueItemUp(long resourceGroupId, long queueItemId, 
			long neighborQueueItemId)
	{
		return moveQueueItem(resourceGroupId, queueItemId, 
				neighborQueueItemId, true);
	}

	/**
	 * Shifts the queue position of the specified <code>ResourceGroupQueueItem</code>
	 * below its neighbor (which is specified by the neighbor queue item ID 
	 * parameter).  A change of the priority of the specified queue item to
	 * that of its neighbor is requested.
	 * @param resourceGroupId -- the resource group to containing the neighbor queue item
	 * @param queueItemId -- the queue item that is being repositioned
	 * @param neighborQueueItemId -- the neighbor queue item
	 * @return true on success, false otherwise
	 */
	boolean moveQueueItemDown(long resourceGroupId, long queueItemId, 
			long neighborQueueItemId)
	{
		return moveQueueItem(resourceGroupId, queueItemId, 
				neighborQueueItemId, false);
	}
	
	/**
	 * Adds the <code>ResourceGroupQueueItem</code> to the queue of the specified
	 * <code>ResourceGroup</code> sorted by specified queue item's 
	 * <code>WorkflowProcess</code> <code>ProcessPriority</code> and the date 
	 * it was queued (FIFO).
	 * 
	 * @param resourceGroup the <code>ResourceGroup</code> to add the queue item to
	 * @param queueItem the <code>ResourceGroupQueueItem</code> being added
	 * @return true if successful, false otherwise
	 */
	private boolean enqueueItem(ResourceGroup resourceGroup, 
			ResourceGroupQueueItem queueItem)
	{
		List<ResourceGroupQueueItem> queueItems 
				= resourceGroup.getQueue().getQueuedItems();
		for (ResourceGroupQueueItem currentQueueItem 
				: resourceGroup.getQueue().getQueuedItems())
		{
			// Duplicates are detected by token id. A token that is already queued is rejected with
			// false, and nothing is stored or notified.
			if (queueItem.getTokenId() == currentQueueItem.getTokenId())
			{
				logger.error("The Token: " + currentQueueItem.getTokenId() 
						+ " is already queued for [group " + 
						resourceGroup.getId() + "]: " + resourceGroup.getName()
						+ ", and cannot be enqueued again.");
				return false;
			}
		}
		queueItem.setResourceGroup(resourceGroup);
		long tokenId = queueItem.getTokenId();
		int size = queueItems.size();
		logger.debug("["+tokenId+"]"+", adding to queue for [group " 
				+ resourceGroup.getId() + "] of size " + size);
		long current = System.currentTimeMillis();
		int insertIndex = getInsertIndex(queueItems, queueItem);
		queueItems.add(insertIndex, queueItem);
		// queuedTokenLookup maps each queued token to its group. Every removal path in this class
		// also removes the entry, keeping the map in step with the queues.
		context.queuedTokenLookup.put(queueItem.getTokenId(), 
				resourceGroup.getId());
		// Elapsed time of the search and insert, in seconds; 250 ms logs as 0.25.
		double diff = (double)( System.currentTimeMillis() - current ) / 1000;
		logger.debug("["+tokenId+"]"+", added to queue for [group " 
				+ resourceGroup.getId() + "] at index " + insertIndex + " in " 
				+ diff + " sec");
		long resourceGroupId = resourceGroup.getId();
		ResourceGroupContainer container 
				= context.resourceGroups.get(resourceGroupId);
		container.notifyQueue();
		context.storeResourceGroup(resourceGroupId);
		return true;
	}

	/**
	 * Gets the index where the <code>ResourceGroupQueueItem</code> should be 
	 * inserted into the queue.
	 * 
	 * @param queueItems the list to get the index for
	 * @param queueItem the <code>ResourceGroupQueueItem</code> being inserted
	 * @return int value with the index of where to insert  
	 */
	private int getInsertIndex(List<ResourceGroupQueueItem> queueItems, 
			ResourceGroupQueueItem queueItem)
	{
		// The comparator never returns 0, so binarySearch never reports a match and always yields
		// -(insertion point) - 1. Higher priorities sort toward the front, and equal priorities
		// fall back to the queued date, oldest first. The list must already be in this order for
		// the search to place items correctly.
		int insertIndex = Collections.binarySearch(queueItems, queueItem, 
			new Comparator<ResourceGroupQueueItem>() 
			{
				public int compare(ResourceGroupQueueItem i1, 
						ResourceGroupQueueItem i2) 
				{
					// Every queued token must resolve through the engine driver. A null token here
					// ends the search with a NullPointerException.
					ProcessPriority p1 = getToken(i1.getTokenId())
								.getProcessInstance().getPriority();
					ProcessPriority p2 = getToken(i2.getTokenId())
								.getProcessInstance().getPriority();
					int diff = p2.compareTo(p1);
					// If the is a difference in process priority, then 
					// return the difference
					if (diff != 0)
					{
						return diff;
					}
					// If priority is equal, then use FIFO
					diff = i1.getQueuedDate().compareTo(i2.getQueuedDate());
					if (diff != 0)
					{
						return diff;
					}
					// If queued date is equal, return i2 after i1
					return -1;
				}
			}
		);
		// Converts the search result back to the insertion point. For the example above, -(-3 + 1)
		// = 2, so the item is appended.
		return -(insertIndex + 1);
	}

	/**
	 * Removes the <code>ResourceGroupQueueItem</code> of the specified Token
	 * from the queue of the specified <code>ResourceGroup</code>.
	 * 
	 * @param resourceGroup the <code>ResourceGroup</code> whose queue contains
	 * 		the <code>ResourceGroupQueueItem</code> to be removed
	 * @param tokenId the <code>Token</code> that is being removed
	 * @return the removed queue item, or <code>null</code> if none matched
	 */
	private ResourceGroupQueueItem dequeueItem(ResourceGroup resourceGroup, 
			long tokenId)
	{
		ResourceGroupQueueItem result = null;
		List<ResourceGroupQueueItem> queueItems = resourceGroup.getQueue()
			.getQueuedItems();
		ListIterator<ResourceGroupQueueItem> i = queueItems.listIterator();
		while (i.hasNext())
		{
			ResourceGroupQueueItem queueItem = i.next();
			if (queueItem.getTokenId() == tokenId)
			{
				result = queueItem;
				i.remove();
				context.queuedTokenLookup.remove(tokenId);
				logger.debug("Queue Item with Token: " 
						+ queueItem.getTokenId() + " removed from " 
						+ "queue for [group " + queueItem.getResourceGroup().getId() 
						+ "]");
				// Only the first matching item is removed. enqueueItem rejects duplicate tokens,
				// so at most one match is expected.
				break;
			}
		}
		return result;
	}
	
	private boolean moveQueueItemToEnd(long resourceGroupId, long queueItemId, boolean moveTop)
	{
		ResourceGroupContainer container 
				= context.resourceGroups.get(resourceGroupId);
		ResourceGroup resourceGroup = container.getResourceGroup();
		List<ResourceGroupQueueItem> queueItems 
				= resourceGroup.getQueue().getQueuedItems();
		ResourceGroupQueueItem queueItem = findQueueItem(queueItems, queueItemId);
		if (queueItem == null) { return false; }
		
		// With a single item nothing moves and no priority change is requested, but the group is
		// still stored and true is returned.
		if (queueItems.size() > 1)
		{
			queueItems.remove(queueItem);
			// The item is removed first, so index and endQueueItem refer only to the remaining
			// items, and the item never copies its own priority. Example: moving the second of
			// four items to the bottom leaves three, and index 2 is the current last item.
			int index = moveTop ? 0 : queueItems.size() - 1;
			ResourceGroupQueueItem endQueueItem = queueItems.get(index);
			// This class only sends a request to change the priority; it does not alter the
			// process priority itself.
			copyPriority(endQueueItem, queueItem);
			if (!moveTop)
			{
				// Inserts after the current last item. In the example, index becomes 3, which is
				// the end of the restored four-item list.
				index++;
			}
			queueItems.add(index, queueItem);			
		}
		context.storeResourceGroup(resourceGroupId);

		return true;
	}
	
	private boolean moveQueueItem(long resourceGroupId, long queueItemId, long neighborQueueItemId, boolean moveUp)
	{
		ResourceGroupContainer container 
				= context.resourceGroups.get(resourceGroupId);
		ResourceGroup resourceGroup = container.getResourceGroup();
		List<ResourceGroupQueueItem> queueItems 
				= resourceGroup.getQueue().getQueuedItems();
		ResourceGroupQueueItem queueItem = findQueueItem(queueItems, queueItemId);
		if (queueItem == null) { return false; }
		
		ResourceGroupQueueItem neighbour = findQueueItem(queueItems, neighborQueueItemId);
		// An unknown neighbour leaves the queue untouched, but the group is still stored and true
		// is returned.
		if (neighbour != null)
		{
			// Removing before indexOf makes the neighbour's index refer to the shortened list, so
			// adding 1 for a move down lands directly after the neighbour.
			queueItems.remove(queueItem);
			copyPriority(neighbour, queueItem);
			int index = queueItems.indexOf(neighbour)+ (moveUp ? 0 : 1);
			queueItems.add(index, queueItem);			
		}
		context.storeResourceGroup(resourceGroupId);

		return true;
	}
	
	/**
	 * Matches by queue item id, not token id, and returns null when no item matches.
	 */
	private ResourceGroupQueueItem findQueueItem(List<ResourceGroupQueueItem> queueItems, long queueItemId)
	{
		ResourceGroupQueueItem match = null;
		for (ResourceGroupQueueItem item : queueItems)
		{
			if (item.getId() == queueItemId)
			{
				match = item;
				break;
			}
		}
		return match;
	}
	
	private void copyPriority(ResourceGroupQueueItem source, ResourceGroupQueueItem target)
	{
		Token token = getToken(source.getTokenId());
		// The process instance of a queued token must be a WorkflowProcess, otherwise the cast
		// throws ClassCastException.
		WorkflowProcess process = (WorkflowProcess)token.getProcessInstance();
		ProcessPriority priority = process.getPriority();
		
		CustomToken targetToken = getToken(target.getTokenId());
		WorkflowEvent event = new QueueOrderChangedEvent(context.manager, targetToken, priority);
		context.mediator.send(event);
	}

	/**
	 * Tries to allocate a Resource in the specified Resource Group for the
	 * next suitable queued item. If an appropriate Resource is found, a
	 * <code>ResourceAcquiredEvent</code> is sent for the Token belonging
	 * to the ResourceGroupQueueItem.
	 * 
	 * @param resourceGroupId the identifier of the <code>ResourceGroup</code>
	 * @return true if the allocation was successful, false otherwise
	 */
	boolean tryToAllocate(long resourceGroupId)
	{
		// For an externally acquired group, the null connection string is always rejected, so this
		// overload can only allocate for internally acquired groups.
		return tryAllocation(resourceGroupId, null, -1);
	}
	
	/**
	 * Allocates the Resource with the specified Resource Connection String
	 * to the specified Resource Group.
	 * 
	 *@param resourceGroupId the identifier of the <code>ResourceGroup</code>
	 *@param connectionString the <code>resource</code> connection string to allocate
	 *@param tokenId the token to allocate the resource for
	 *@return true if successful, false otherwise
	 */
	boolean tryToAllocate(long resourceGroupId, String connectionString, long tokenId)
	{
		return tryAllocation(resourceGroupId, connectionString, tokenId);
	}
	
	/**
	 * Verifies whether the <code>Resource</code> specified by the 
	 * resourceId parameter is available for allocation.
	 * 
	 * @param resourceId the resourceId of the Resource to verify availability for 
	 * @return true if available for allocation, false if not available for allocation
	 */
	boolean isResourceAvailableForAllocation(long resourceId)
	{
		ResourceContainer container = context.resources.get(resourceId);
		if (container == null)
		{
			return false;
		}
		return AllocationUtility.isResourceAvailable(container.getResource());
	}
	
	/**
	 * Releases/removes the Token from being an 
	 * user of its associated <code>Resource</code>.
	 * 
	 * @param token containing the <code>Resource</code>
	 * 		to remove the <code>User</code> item for.
	 */
	void releaseToken(CustomToken token)
	{
		ResourceContainer container = context.findResourceByToken(token.getId());
		// A token that holds no resource is ignored silently. A token whose resource does not list
		// it as a user is logged at debug level.
		if (container == null) { return; }
		Resource resource = container.getResource();
		ResourceUser userToRelease = null;
		ProcessInstance process = token.getProcessInstance();
		for (ResourceUser user : resource.getUsers())
		{
			// Users are matched by comparing their id with the token id.
			// allocateResourceForQueueItem builds each user from the queued token id.
			if (user.getId() == token.getId())
			{
				userToRelease = user;
				break;
			}
		}
		if (userToRelease == null)
		{
			logger.debug("Attempting to release [" + process.getId()  
					+ "] token: " + token.getId() 
					+ ", but Token is not using a Resource.");
			return;			
		}
		resource.removeUser(userToRelease);
		// The usage start date for the log is taken from the released user
		storeProcessStatusLog(resource, userToRelease, token);	
		// Take the Resource offline if it is waiting to go offline
		context.stateManager.tryTakeResourceOffline(container);
		// Stored after the offline attempt, so a state change from it is persisted together with
		// the removed user.
		context.storeResource(resource.getId());			
		logger.info(token + " released resource [" + resource.getId() + "]: " 
				+ resource.getName());

		// Queues are notified last, after the user is removed and the resource stored, so waiting
		// groups see the freed resource.
		notifyQueuesByResource(resource.getId());
	}

	/**
	 * Tries to allocate a Resource for the specified Resource Group. If the <code>resourceGroupId</code>
	 * parameter references an internally acquired Resource Group then an appropriate Resource is 
	 * selected based on the Resource Group's allocation strategy. If the 
	 * <code>resourceGroupId</code> parameter references an externally acquired Resource Group and 
	 * <code>connectionString</code> isn't <code>null</code> then the Resource with the corresponding
	 * Resource Connection String is assigned to the Resource Group. 
	 * 
	 * @param resourceGroupId the identifier of the <code>ResourceGroup</code>
	 * @param connectionString the <code>Resource</code> connection string
	 * @param tokenId the token to allocate the resource for
	 * @return true a resource allocated, false if no resources can be allocated
	 */
	private boolean tryAllocation(long resourceGroupId, String connectionString, long tokenId)
	{
		ResourceGroupContainer container 
				= context.resourceGroups.get(resourceGroupId);
		if (container == null) { return false; }
		ResourceGroup resourceGroup = container.getResourceGroup();
		// Runs before the connection string check, so invalid queued tokens are purged and stored
		// even when the request is then rejected.
		ResourceGroupQueueItem queueItem = getItemForAllocation(resourceGroup, tokenId);
		if (queueItem == null) 
		{ 
			return false;
		}
		
		// If the Resource Connection String is null and the Resource Group isn't
		// internally acquired then log the error and return
		if (connectionString == null && !resourceGroup.isInternallyAcquired())
		{
			Token token = getToken(tokenId);
			long processId = token.getProcessInstance().getId();
			long nodeId = token.getNode().getId();
			String msg = "Received an external allocation request for " 
					+ "Process[" + processId + "], [Node " 
					+ nodeId + "] with an invalid(null) Resource Connection "
					+ "String.";
			logger.error(msg);
			return false;
		}
		
		Resource resource = getAllocatedResource(resourceGroupId, connectionString);
		if (resource == null) 
		{ 
			return false;
		}
		if (!isValidAllocatedResource(resourceGroup, resource))
		{
			return false;
		}
		allocateResourceForQueueItem(resourceGroup, resource, queueItem);
		context.storeResourceAndGroup(resource.getId(), resourceGroup.getId());
		return true;
	}

	/**
	 * <p>Gets the queued item based on the Resource Group's type and allocation
	 * parameters.</p>
	 * <p>Note: This method contains some statefulness. The queue is modified. 
	 * If a Token in the queue is invalid, then it is removed during iteration.</p>
	 * <p>For an internally acquired Resource Group the first valid Queue Item 
	 * is returned. Otherwise the queue is iterated over until the Queue Item 
	 * of the Token with <code>tokenId</code> is found, or the end of the 
	 * queue is reached.</p>
	 * 
	 * @param resourceGroup that <code>ResourceGroup</code> to get the Queue Item from
	 * @param tokenId a <code>long</code> containing the Token identifier to 
	 * 		get the queue item for
	 * @return a <code>ResourceGroupQueueItem</code> item if a item match for 
	 * 		the criterion is found, <code>null</code> otherwise
	 */
	private ResourceGroupQueueItem getItemForAllocation(
			ResourceGroup resourceGroup, long tokenId)
	{
		ResourceGroupQueueItem queueItemToAllocate = null;
		boolean isQueueModified = false;
		List<ResourceGroupQueueItem> queueItems 
				= resourceGroup.getQueue().getQueuedItems();
		if (queueItems == null)
		{
			return queueItemToAllocate;
		}
		ListIterator<ResourceGroupQueueItem> itr = queueItems.listIterator();
		while (itr.hasNext())
		{
			ResourceGroupQueueItem queueItem = itr.next();
			CustomToken token = getToken(queueItem.getTokenId());
			if (!isValidQueuedToken(token))
			{
				itr.remove();
				context.queuedTokenLookup.remove(queueItem.getTokenId());
				// storeProcessQueuedLog reads the token's node and status, so an item whose token
				// cannot be resolved is dropped without a log entry.
				if (token != null)
				{
					storeProcessQueuedLog(resourceGroup, null, queueItem, token);
				}
				isQueueModified = true;				
				continue;
			}
			// An internally acquired Resource Group takes the first valid 
			// item in the queue, otherwise only the item of the requested 
			// token is taken
			if (resourceGroup.isInternallyAcquired() 
				|| queueItem.getTokenId() == tokenId)
			{
				queueItemToAllocate = queueItem;
				// For an externally acquired group the loop stops at the requested token, so
				// invalid items behind it stay queued until a later pass.
				break;						
			}
		}
		
		// If an item in the queue was removed, save the Resource Group
		if (isQueueModified)
		{
			// Stored once after the loop rather than once per removed item.
			context.storeResourceGroup(resourceGroup.getId());
		}
		return queueItemToAllocate;
	}

	/**
	 * Determines if the token has a valid status.
	 * A valid status is equal to QUEUED, any 
	 * other status is not valid.
	 * 
	 * @param token the <code>CustomToken</code> to validate
	 * @return true if the <code>CustomToken</code> has a valid status, false otherwise
	 */
	private boolean isValidQueuedToken(Token token)
	{
		boolean result = false;
		if (token == null)
		{
			logger.error("Failed to get the Token from the EngineDriver.");
			return result;
		}
		// An unresolvable token or any status other than QUEUED makes the item eligible for
		// removal from the queue.
		result = ((CustomToken)token).getStatus() == ProcessStatus.QUEUED;
		return result;
	}
	
	/**
	 * This method is called by the <code>tryAllocation</code> method in order to
	 * get the <code>Resource</code> that will be allocated. For an internally acquired
	 * Resource Group the allocation strategy is used to do the allocation. Otherwise, the
	 * <code>Resource</code> that matches the <code>connectionString</code> is returned.
	 *  
	 * @param resourceGroupId the identifier of the <code>ResourceGroup</code>
	 * @param connectionString the <code>resource</code> connection string
	 * @return the <code>Resource</code> to be allocated
	 */
	private Resource getAllocatedResource(long resourceGroupId, String connectionString)
	{
		// Get the allocated resource
		Resource allocatedResource = null;
		ResourceGroupContainer rgContainer 
				= context.resourceGroups.get(resourceGroupId);
		ResourceGroup resourceGroup = rgContainer.getResourceGroup();
		// An empty group returns null before either branch, so neither the connection string
		// search nor the strategy runs.
		if (resourceGroup.getResources().size() == 0)
		{
			logger.warn("There are no resources present in [group " 
					+ resourceGroup.getId() + "]: " + resourceGroup.getName());				
			return allocatedResource;
		}
		//external acquired case
		if (!resourceGroup.isInternallyAcquired())
		{
			// Searches every known resource, not only the group's members; membership is checked
			// afterwards in isValidAllocatedResource. The first resource with an equal connection
			// string wins, and a null connectionString matches nothing.
			for (ResourceContainer container : context.resources.values())
			{
				Resource resource = container.getResource();
				if (resource.getConnectionString() != null && 
						resource.getConnectionString().equals(connectionString))
				{
					allocatedResource = resource;
					break;
				}
			}
		}
		//internal acquired case 
		else 
		{
			try
			{
				// The allocation strategy works on a clone of the Resource Group
				ResourceGroup clone 
						= context.manager.cloneResourceGroup(resourceGroup);
				Resource resource = rgContainer.getAllocationStrategy()
					.allocateResource(clone);
				if (resource != null)
				{
					// The strategy returns a resource from the clone, so the live instance is
					// looked up by id. If that id is no longer known, nothing is allocated.
					ResourceContainer container 
							= context.resources.get(resource.getId());					
					allocatedResource = container != null ? container.getResource() : null;
				}
			}
			catch (Exception ex)
			{
				// A failing strategy is logged as a warning and treated as no resource found, so
				// tryAllocation returns false instead of propagating the exception.
				String msg = "The allocation strategy for [group " 
					+ resourceGroupId + "]: " + resourceGroup.getName() 
						+ " has failed when attempting to allocate a Resource.";
				logger.warn(msg, ex);
			}
		}
		return allocatedResource;
	}
	
	private boolean isValidAllocatedResource(ResourceGroup resourceGroup, Resource resource)
	{
		// If the allocated resource doesn't belong to the group, 
		// log an error and return
		String groupMsg = resourceGroup.isInternallyAcquired() ? "" : "externally acquired ";
		// Membership relies on the group's collection contains, and so on Resource equality.
		if (!resourceGroup.getResources().contains(resource))
		{
			String msg = "[resource " + resource.getId() + "]: " 
					+ resource.getName() + " has been allocated when " 
					+ "processing allocation request for " + groupMsg 
					+ "[group " + resourceGroup.getId() + "]: " 
					+ resourceGroup.getName() + ", but resource does not " 
					+ "belong to the Resource Group. Ignoring allocation.";
			logger.error(msg);
			return false;
		}

		// If the Resource is not available for allocation, ignore
		// the request and log the error.
		if (!isResourceAvailableForAllocation(resource.getId()))
		{
			String msg = "[resource " + resource.getId() 
					+ "]: " + resource.getName() + " has been allocated when " 
					+ "processing allocation request for " + groupMsg 
					+ "[group " + resourceGroup.getId() + "]: " 
					+ resourceGroup.getName() + ", but resource is not " 
					+ "available for allocation. Ignoring allocation.";
			logger.error(msg);
			return false;
		}
		return true;
	}
	
	private void allocateResourceForQueueItem(ResourceGroup resourceGroup, 
			Resource resource, ResourceGroupQueueItem queueItem)
	{
		long tokenId = queueItem.getTokenId();
		CustomToken token = getToken(tokenId);
		
		// The token is taken off the queue and out of queuedTokenLookup before it becomes a user
		// of the resource.
		resourceGroup.getQueue().getQueuedItems().remove(queueItem);
		context.queuedTokenLookup.remove(tokenId);
		
		ResourceUser user = new ResourceUser(queueItem.getTokenId(), 
				resourceGroup.getId());
		resource.addUser(user);		
		
		// Move the Resource Group to the back of the list, 
		// making it the most recently used item.
		resource.getOrderedListOfResGroups().remove(resourceGroup);
		// notifyQueuesByResource walks this list in order, so the groups served least recently are
		// notified first.
		resource.getOrderedListOfResGroups().add(resourceGroup);
				
		// The item's queued date becomes the start time, so this entry covers the wait in the
		// queue up to allocation.
		storeProcessQueuedLog(resourceGroup, resource, queueItem, token);
		// The event carries a clone and is sent asynchronously. Persisting the resource and group
		// is left to tryAllocation.
		Resource clone = context.manager.cloneResource(resource);
		ResourceAcquiredEvent resAcqEvent 
			= new ResourceAcquiredEvent(token, clone);
		context.mediator.sendAsync(resAcqEvent);
		String resType = resourceGroup.isInternallyAcquired() 
			? "" : "externally acquired ";
		logger.info(token + " assigned " + resType + "resource [" 
				+ resource.getId() + "]: " + resource.getName()
				+ " via group [" + resourceGroup.getId() + "]");
	}
	
	void notifyQueuesByResource(long resourceId)
	{
		ResourceContainer container = context.resources.get(resourceId);
		if (container == null) { return; }
		List<ResourceGroup> orderedGroupList 
				= container.getResource().getOrderedListOfResGroups();
		if (orderedGroupList != null)
		{
			for (ResourceGroup group : orderedGroupList)
			{
				logger.debug("notifying: " + group.getName());
				ResourceGroupContainer rgContainer 
						= context.resourceGroups.get(group.getId());
				// Groups no longer known to the context are skipped.
				if (rgContainer != null)
				{
					rgContainer.notifyQueue();
				}
			}
		}
	}
	
	private void storeProcessQueuedLog(ResourceGroup resourceGroup,
			Resource resource, ResourceGroupQueueItem queueItem, 
			CustomToken token)
	{
		// Copies holding only the identifiers are logged rather than the
		// actual objects
		ResourceGroup cloneGroup = new ResourceGroup(resourceGroup.getId());
		// The resource is null when an item leaves the queue without an allocation, and set when
		// the item was allocated.
		Resource cloneResource = null;
		if (resource != null)
		{
			cloneResource = new Resource(resource.getId());
		}
		Date startTime = queueItem.getQueuedDate();
		Date endTime = new Date();
		WorkflowProcessStatusLogEvent event
				= new WorkflowProcessStatusLogEvent(
					true, token, token.getNode(), null,
					cloneGroup,	cloneResource, startTime, endTime,
					token.getStatus(), token.getRequestedStatus());
		context.mediator.sendAsync(event);
	}
		
	private void storeProcessStatusLog(Resource resource, 
			ResourceUser user, CustomToken token)
	{
		// Copies holding only the identifiers are logged rather than the
		// actual objects
		long resourceGroupId = user.getResourceGroupId();
		ResourceGroup cloneGroup = new ResourceGroup(resourceGroupId);
		Resource cloneResource = new Resource(resource.getId());
		// Using the released user's usage start date makes this entry span the time the token held
		// the resource.
		Date startTime = user.getUsageStartDate();
		Date endTime = new Date();
		WorkflowProcessStatusLogEvent event
				= new WorkflowProcessStatusLogEvent(
					false, token, token.getNode(), 
					null, cloneGroup, cloneResource, startTime, 
					endTime, token.getStatus(), token.getRequestedStatus());
		context.mediator.sendAsync(event);
	}
	
	private CustomToken getToken(long tokenId)
	{
		IEngineDriver driver = EngineDriver.getInstance();
		return driver.getToken(tokenId);
	}
	
}
