package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.resourcemanager.ActionException;
import com.sysavio.workflow.resourcemanager.DataOperationException;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.IResourceGroupService;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.internal.IDistributedServiceTaskExecutor;
import com.sysavio.workflow.resourcemanager.internal.ILocatorService;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Resource Group Service Java Bean Implementation
 * 
 */

public class DistributedResourceGroupService extends ResourceManagementService implements IResourceGroupService, IResourceManagementService {
	
    /**
     * Get all resource groups from all resource types.
     */
	@Override
	public List<ResourceGroup> getAllResourceGroups() {
		
		// The per-node results are merged into a fresh list. A null results collection or a null
		// per-node list is skipped, so callers always get a non-null list, possibly empty.
		// Duplicates across nodes are kept.
		List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();
		
		Callable<List<ResourceGroup>> callable = new GetAllResourceGroupsCallable();
		String failureMessage = "Failed to get all resource groups";

		IDistributedServiceTaskExecutor distributedExecutor = getDistributedExecutor();
		Collection<List<ResourceGroup>> results = distributedExecutor.runMultiTask(callable, failureMessage);
		
		if (results != null)
		{
			for (List<ResourceGroup> result : results)
			{
				if (result != null)
				{
					resourceGroupList.addAll(result);
				}
			}
		}
		
		return resourceGroupList;
	}
	
    /**
     * Get a list of the resource groups that have their queue visible in the UI.
	 */
	@Override
	public List<ResourceGroup> getVisibleResourceGroups() {
		
		// This follows the same merge rules as getAllResourceGroups: null results and null
		// per-node lists are skipped, and the returned list is never null.
		List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();
		
		Callable<List<ResourceGroup>> callable = new GetVisibleResourceGroupsCallable();
		String failureMessage = "Failed to get visible resource groups";
		
		IDistributedServiceTaskExecutor distributedExecutor = getDistributedExecutor();
		Collection<List<ResourceGroup>> results = distributedExecutor.runMultiTask(callable, failureMessage);
		
		if (results != null)
		{
			for (List<ResourceGroup> result : results)
			{
				if (result != null)
				{
					resourceGroupList.addAll(result);
				}
			}
		}
		
		return resourceGroupList;
	}
	
    /**
     * Get the resource group with the given identity. 
     * Throws the {@link com.sysavio.workflow.resourcemanager.FinderException FinderException} 
     * exception if the resource group does not exist.
     */
	@Override
	public ResourceGroup getResourceGroup(long resourceGroupId)
			throws FinderException {
		
		// A group whose type the locator cannot resolve fails here with FinderException, before
		// any task is dispatched.
		Long resourceTypeId = getLocatorService().getResourceTypeIdForGroup(resourceGroupId);
		if (resourceTypeId == null)
		{
			String msg = "Could not find resource group[" + resourceGroupId + "]";
			throw new FinderException(msg);
		}

		ResourceGroup group = null;
		Callable<ResourceGroup> callable = new GetResourceGroupCallable(resourceTypeId, resourceGroupId);
		String failureMessage = "Failed to get resource group[" + resourceGroupId + "]";
		
		try
		{
			IDistributedServiceTaskExecutor distributedExecutor = getDistributedExecutor();
			// The executor is told to let FinderException through unwrapped. Any other failure is
			// turned into a wrapped error by the last catch. The FinderException catch must stay
			// ahead of the Exception catch; if it were removed, a missing group would surface as a
			// wrapped error.
			group = distributedExecutor.runTask(callable, failureMessage, FinderException.class);
		}
		catch (FinderException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw getDistributedExecutor().wrapError(failureMessage, e);
		}
		
		return group;
	}

    /**
     * Get all the resource groups of a particular type. 
     */
	@Override
	public List<ResourceGroup> getResourceGroupsByResourceType(long resourceTypeId) {
		
		Callable<List<ResourceGroup>> callable = new GetResourceGroupsByResourceTypeCallable(resourceTypeId);
		String failureMessage = "Failed to get resource groups by type[" + resourceTypeId + "]";

		IDistributedServiceTaskExecutor distributedExecutor = getDistributedExecutor();
		// The result is returned exactly as the executor gives it, with no null check or copy,
		// unlike the merged multi-node lookups.
		return distributedExecutor.runTask(callable, failureMessage);
	}
	
    /**
     * Get the resource groups corresponding to the given resource. 
     * Returns an empty list if the resource type of the resource cannot be found.
     */
	@Override
	public List<ResourceGroup> getResourceGroupsByResource(long resourceId) {
		
		Long resourceTypeId = getLocatorService().getResourceTypeIdForResource(resourceId);
		if (resourceTypeId == null)
		{
			// An unresolved resource gives an empty list rather than an exception, unlike the
			// group-id lookups, which throw FinderException.
			return new ArrayList<ResourceGroup>();
		}
		
		Callable<List<ResourceGroup>> callable = new GetResourceGroupsByResourceCallable(resourceTypeId, resourceId);
		String failureMessage = "Failed to get resource groups by resource[" + resourceId + "]";

		IDistributedServiceTaskExecutor distributedExecutor = getDistributedExecutor();
		return distributedExecutor.runTask(callable, failureMessage);
	}
	
    /**
     * Get the resource group for the given tokenId.
     * Returns null if not currently contained within any resource group.
     */
	@Override
	public ResourceGroup getResourceGroupByToken(long tokenId) {
		
		Callable<ResourceGroup> callable = new GetResourceGroupByTokenCallable(tokenId);
		String failureMessage = "Failed to get resource group for token " + tokenId;

		IDistributedServiceTaskExecutor distributedExecutor = getDistributedExecutor();
		// Each node may answer, and the first non-null group in the collection's iteration order
		// wins. If no node holds the token, or the results collection is null, the method returns
		// null.
		Collection<ResourceGroup> results = distributedExecutor.runMultiTask(callable, failureMessage);
		
		if (results != null)
		{
			for (ResourceGroup result : results)
			{
				if (result != null)
				{
					return result;
				}
			}
		}
		
		return null;

	}
	
    /**
     * Get a list of all the external reservation resource groups a user is currently in.
     * Returns an empty list if the external resource type cannot be found.
     * 
     * @param userName the name of the user
     * @return List<ResourceGroup> the list of resource groups
     */
	@Override
	public List<ResourceGroup> getExternallyAcquiredResourceGroupsByUser(String userName) {
		
		// The device code literal is passed to the locator as given. An unresolved type yields an
		// empty list instead of a remote call.
		Long resourceTypeId = getLocatorService().getResourceTypeIdForDevice("04");
		if (resourceTypeId == null)
		{
			return new ArrayList<ResourceGroup>();
		}
		
		Callable<List<ResourceGroup>> callable = new GetExternallyAcquiredResourceGroupsByUserCallable(resourceTypeId, userName);
		String failureMessage = "Failed to get externally acquired resource groups by user " + userName;
		
		IDistributedServiceTaskExecutor distributedExecutor = getDistributedExecutor();
		return distributedExecutor.runTask(callable, failureMessage);
	}

    /**
     * Determine if the given resource group is an externally acquired resource group.
     * Throws FinderException if the resource group does not exist.
     */
	@Override
	public boolean isExternallyAcquiredResourceGroup(long resourceGroupId) throws FinderException {
		
		Long resourceTypeId = getLocatorService().getResourceTypeIdForGroup(resourceGroupId);
		if (resourceTypeId == null)
		{
			String msg = "Could not find resource group[" + resourceGroupId + "]";
			throw new FinderException(msg);
		}
		
		Boolean result = null;
		Callable<Boolean> callable = new IsExternallyAcquiredResourceGroupCallable(resourceTypeId, resourceGroupId);
		String failureMessage = "Failed to determine if resource group[" + resourceGroupId + "] is externally acquired";
		
		try
		{
			IDistributedServiceTaskExecutor distributedExecutor = getDistributedExecutor();
			// The task must return a non-null Boolean, because unboxing a null result on return
			// throws NullPointerException.
			result = distributedExecutor.runTask(callable, failureMessage, FinderException.class);
		}
		catch (FinderException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw getDistributedExecutor().wrapError(failureMessage, e);
		}
		
		return result;
	}
	
    /**
     * Move a queue item (resource token) from any position in the queue to the top of the queue.
     */
	@Override
	public ResourceGroup moveQueueItemToTop(long resourceGroupId, long queueItemId) throws ActionException, FinderException {

		Long resourceTypeId = getLocatorService().getResourceTypeIdForGroup(resourceGroupId);
		// The type id may be null here; the helper throws FinderException before any callable is
		// built.
		ensureValidQueueOperation(resourceTypeId, resourceGroupId);

		Callable<ResourceGroup> callable = new MoveQueueItemToTopCallable(resourceTypeId, resourceGroupId,queueItemId);
		return performQueueOperation(callable);
	}
	
    /**
     * Move a queue item (resource token) from any position in the queue to the bottom of the queue.
     */
	@Override
	public ResourceGroup moveQueueItemToBottom(long resourceGroupId, long queueItemId) throws ActionException, FinderException {

		Long resourceTypeId = getLocatorService().getResourceTypeIdForGroup(resourceGroupId);
		ensureValidQueueOperation(resourceTypeId, resourceGroupId);

		Callable<ResourceGroup> callable = new MoveQueueItemToBottomCallable(resourceTypeId, resourceGroupId, queueItemId);
		return performQueueOperation(callable);
	}

    /**
     * Move a queue item (resource token) up in the queue, relative to the given neighbor queue item.
     */
	@Override
	public ResourceGroup moveQueueItemUp(long resourceGroupId, long queueItemId, long neighborQueueItemId) throws ActionException, FinderException {

		Long resourceTypeId = getLocatorService().getResourceTypeIdForGroup(resourceGroupId);
		ensureValidQueueOperation(resourceTypeId, resourceGroupId);

		Callable<ResourceGroup> callable = new MoveQueueItemUpCallable(resourceTypeId, resourceGroupId, queueItemId, neighborQueueItemId);
		return performQueueOperation(callable);
	}
	
    /**
     * Move a queue item (resource token) down in the queue, relative to the given neighbor queue item.
     */
	@Override
	public ResourceGroup moveQueueItemDown(long resourceGroupId, long queueItemId, long neighborQueueItemId) throws ActionException, FinderException {

		Long resourceTypeId = getLocatorService().getResourceTypeIdForGroup(resourceGroupId);
		ensureValidQueueOperation(resourceTypeId, resourceGroupId);

		Callable<ResourceGroup> callable = new MoveQueueItemDownCallable(resourceTypeId, resourceGroupId, queueItemId, neighborQueueItemId);
		return performQueueOperation(callable);
	}

	/**
	 * Shared precondition for the four queue moves: a null type id means the locator does not know
	 * the group, reported as FinderException.
	 */
	private void ensureValidQueueOperation(Long resourceTypeId, long resourceGroupId) throws FinderException
	{
		if (resourceTypeId == null)
		{
			String msg = "Could not find resource group[" + resourceGroupId + "]";
			throw new FinderException(msg);
		}
	}
	
	/**
	 * Runs one queue-move callable on the node for the group's type. FinderException and
	 * ActionException reach the caller as thrown; anything else is wrapped. All four moves share
	 * one failure message, so it does not say which move failed.
	 */
	private ResourceGroup performQueueOperation(Callable<ResourceGroup> operation) throws ActionException, FinderException
	{
		ResourceGroup group = null;
		String failureMessage = "Failed to move queue item";
		
		try
		{
			IDistributedServiceTaskExecutor distributedExecutor = getDistributedExecutor();
			// The exception classes listed here must match the catch clauses below. If a type is
			// removed from this call, that exception arrives wrapped and its catch no longer
			// matches.
			group = distributedExecutor.runTask(operation, failureMessage, FinderException.class, ActionException.class);
		}
		catch (FinderException e)
		{
			throw e;
		}
		catch (ActionException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw getDistributedExecutor().wrapError(failureMessage, e);
		}
		
		return group;
	}

	
    /**
     * Set the UI visibility of a resource group.
     * Throws FinderException if the resource group does not exist.
     */
    @Override
	public ResourceGroup setResourceGroupQueueUIVisibility(long resourceGroupId, boolean visible) throws FinderException, DataOperationException {

		Long resourceTypeId = getLocatorService().getResourceTypeIdForGroup(resourceGroupId);
		if (resourceTypeId == null)
		{
			String msg = "Could not find resource group[" + resourceGroupId + "]";
			throw new FinderException(msg);
		}

    	ResourceGroup group = null;
		Callable<ResourceGroup> callable = new SetResourceGroupVisibleCallable(resourceTypeId, resourceGroupId, visible);
		String failureMessage = "Failed to set resource group queue UI visibility";
		
		try
		{
			IDistributedServiceTaskExecutor distributedExecutor = getDistributedExecutor();
			// This goes through the data-operation path, which lets both FinderException and
			// DataOperationException pass through unwrapped.
			group = distributedExecutor.runDataOperationTask(callable, failureMessage, FinderException.class, DataOperationException.class);
		}
		catch (FinderException e)
		{
			throw e;
		}
		catch (DataOperationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw getDistributedExecutor().wrapError(failureMessage, e);
		}
		
		return group;
	}
	
    /**
     * Set the allocatability of a resource group.
     * Throws FinderException if the resource group does not exist.
     */
	@Override
	public List<ResourceGroup> setResourceGroupQueueAllocatability(long resourceGroupId, boolean allocatable) throws FinderException, DataOperationException {
		
		Long resourceTypeId = getLocatorService().getResourceTypeIdForGroup(resourceGroupId);
		if (resourceTypeId == null)
		{
			String msg = "Could not find resource group[" + resourceGroupId + "]";
			throw new FinderException(msg);
		}
		
		Collection<List<ResourceGroup>> groups = null;
		Callable<List<ResourceGroup>> callable = new SetResourceGroupAllocatableCallable(resourceTypeId, resourceGroupId, allocatable);
		String failureMessage = "Failed to set resource group allocatability";
		
		try
		{
			IDistributedServiceTaskExecutor distributedExecutor = getDistributedExecutor();
			// This runs on every node instead of only the one found for the group's type, and each
			// node returns a list. The lists are merged below, so the caller gets the groups from
			// all nodes.
			groups = distributedExecutor.runDataOperationMultiTask(callable, failureMessage, FinderException.class, DataOperationException.class);
		}
		catch (FinderException e)
		{
			throw e;
		}
		catch (DataOperationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw getDistributedExecutor().wrapError(failureMessage, e);
		}
		
		// Flattening happens after the try, so a pass-through exception leaves nothing partially
		// merged. A null results collection gives an empty list.
		List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();
		if (groups != null)
		{
			for (List<ResourceGroup> result : groups)
			{
				if (result != null)
				{
					resourceGroupList.addAll(result);
				}
			}
		}
		
		return resourceGroupList;
		
	}

    /**
     * Releases the token with the given identity from the given resource group.
     * Throws FinderException if the resource group does not exist.
     */
	@Override
	public ResourceGroup releaseResource(long resourceGroupId, long tokenId)
			throws FinderException, DataOperationException {

		Long resourceTypeId = getLocatorService().getResourceTypeIdForGroup(resourceGroupId);
		if (resourceTypeId == null)
		{
			String msg = "Could not find resource group[" + resourceGroupId + "]";
			throw new FinderException(msg);
		}

    	ResourceGroup group = null;
		Callable<ResourceGroup> callable = new ReleaseResourceCallable(resourceTypeId, resourceGroupId, tokenId);
		String failureMessage = "Failed to release a user from the resource";
		
		try
		{
			IDistributedServiceTaskExecutor distributedExecutor = getDistributedExecutor();
			// The group returned by the executor is passed straight back, and it may be null if
			// the task yields null.
			group = distributedExecutor.runDataOperationTask(callable, failureMessage, FinderException.class, DataOperationException.class);
		}
		catch (FinderException e)
		{
			throw e;
		}
		catch (DataOperationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw getDistributedExecutor().wrapError(failureMessage, e);
		}
		
		return group;

	}

	@Override
	public String getServiceName() {
		return "DistributedResourceGroupService";
	}

	/**
	 * The executor is looked up through getService on every call, including inside catch blocks;
	 * no reference is cached in this class.
	 */
	private IDistributedServiceTaskExecutor getDistributedExecutor()
	{
		return getService(IDistributedServiceTaskExecutor.class);
	}
	
	/**
	 * The locator is also looked up on each call.
	 */
	private ILocatorService getLocatorService()
	{
		return getService(ILocatorService.class);
	}
}
