package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.List;

/**
 * Queue moves, visibility changes and releases return the updated group. Changing allocatability
 * returns a list of groups instead.
 */
public interface IResourceGroupService extends Service
{
	public abstract List<ResourceGroup> getAllResourceGroups();
	
	/**
	 * Like getAllResourceGroups, this declares no checked exception and returns a list.
	 */
	public abstract List<ResourceGroup> getVisibleResourceGroups();
	
	/**
	 * Of the lookups declared here, only the single-group lookup by id, and the
	 * externally-acquired check, declare FinderException. A caller must handle it for a missing
	 * id.
	 */
	public abstract ResourceGroup getResourceGroup(long resourceGroupId) throws FinderException;
	
	/**
	 * Lookups by resource type or by resource return lists and declare no checked exceptions. An
	 * empty result is possible rather than an error.
	 */
	public abstract List<ResourceGroup> getResourceGroupsByResourceType(long resourceTypeId);
	
	public abstract List<ResourceGroup> getResourceGroupsByResource(long resourceId);
	
	/**
	 * Retrieve a resource group based on the unique allocation token.
	 * 
	 * @param token the allocation token
	 * @return the resource group associated with the token
	 */
	public abstract ResourceGroup getResourceGroupByToken(long token);
	
	/**
	 * Retrieve a list of all of the externally-acquired resource groups owned by a given user.
	 * 
	 * @param userName - the user that owns the resource groups
	 * @return the list of resource groups owned;  an empty list if none found
	 */
	public abstract List<ResourceGroup> getExternallyAcquiredResourceGroupsByUser(String userName);
	
	/**
	 * Indicate if the resource group is externally acquired
	 * 
	 * @param resourceGroupId - the unique id of the resource group
	 * @return a value of true indicates the resource group is externally acquired, false indicates it is not
	 */
	public abstract boolean isExternallyAcquiredResourceGroup(long resourceGroupId) throws FinderException;	
	
	/**
	 * Move a queue item to the top position within the resource group's allocation queue.
	 * 
	 * @param resourceGroupId - the unique identifier of the resource group
	 * @param queueItemId - the unique identifier of the queue item to move
	 * @return the updated resource group
	 */
	public abstract ResourceGroup moveQueueItemToTop(long resourceGroupId, long queueItemId)
			throws ActionException, FinderException;
	
	/**
	 * Move a queue item to the bottom position within the resource group's allocation queue.
	 * 
	 * @param resourceGroupId - the unique identifier of the resource group
	 * @param queueItemId - the unique identifier of the queue item to move
	 * @return the updated resource group
	 */
	public abstract ResourceGroup moveQueueItemToBottom(long resourceGroupId, long queueItemId)
			throws ActionException, FinderException;	

	/**
	 * Move a queue item up a given number of positions within the resource group's allocation queue.
	 * 
	 * @param resourceGroupId - the unique identifier of the resource group
	 * @param queueItemId - the unique identifier of the queue item to move
	 * @param shiftPosition - the number of positions to shift up
	 * @return the updated resource group
	 */
	public abstract ResourceGroup moveQueueItemUp(long resourceGroupId, long queueItemId, long shiftPosition)
			throws ActionException, FinderException;
	
	/**
	 * Move a queue item down a given number of positions within the resource group's allocation queue.
	 * 
	 * @param resourceGroupId - the unique identifier of the resource group
	 * @param queueItemId - the unique identifier of the queue item to move
	 * @param shiftPosition - the number of positions to shift down
	 * @return the updated resource group
	 */
	public abstract ResourceGroup moveQueueItemDown(long resourceGroupId, long queueItemId, long shiftPosition)
			throws ActionException, FinderException;
	
	/**
	 * Set the user interface visibility of a resource group.
	 * 
	 * @param resourceGroupId - the unique id of the resource group
	 * @param visible - indicate if the resource group is visible (true) or not (false)
	 * @return the updated resource group
	 */
	public abstract ResourceGroup setResourceGroupQueueUIVisibility(long resourceGroupId, boolean visible)
			throws FinderException, DataOperationException;
	
	/**
	 * Set the internal allocation ability of a resource group.  This controls whether a resource group
	 * can be allocated by the work flow engine.
	 * 
	 * @param resourceGroupId - the unique id of the resource group
	 * @param allocatable - indicate if the resource group can be allocated (true) or not (false)
	 * @return the updated resource groups
	 */
	public abstract List<ResourceGroup> setResourceGroupQueueAllocatability(long resourceGroupId, boolean allocatable)
			throws FinderException, DataOperationException;
	
	/**
	 * Release a resource locked by a task that is external to the work flow process.
	 * 
	 * @param resourceGroupId - the resource group that will have the resource released
	 * @param workflowId - the workflow that is holding the resource
	 * @return the updated resource group
	 */
	public abstract ResourceGroup releaseResource(long resourceGroupId, long workflowId)
			throws DataOperationException, FinderException;
}
