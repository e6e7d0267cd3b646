package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.health.IHealthAware;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.List;

/**
 * Implementations must satisfy IHealthAware as well as Service.
 */
public interface IResourceService extends IHealthAware, Service
{
	public abstract List<Resource> getAllResources();

	/**
	 * Retrieve a list of resources based on a given search criteria.
	 * 
	 * @param criteria - the filters that constrain the resource list
	 * @return a list of all resources matching the search criteria
	 * @throws DataOperationException
	 */
	public abstract List<Resource> getResourcesBySearchCriteria(SearchCriteria criteria)
			throws DataOperationException;

	/**
	 * Get the number of resources that have an <code>online</code> state.
	 * 
	 * @return the number of resources that are active
	 */
	public abstract int getActiveResourcesCount();

	/**
	 * Retrieve a resource based on its unique identifier.
	 * 
	 * @param resourceId - the unique identifier for the resource
	 * @return the resource with the given identifier
	 */
	public abstract Resource getResource(long resourceId) throws FinderException, DataOperationException;

	/**
	 * Retrieve a resource based on either its name or its full connection string.
	 * 
	 * @param resourceName - the name of the resource, or its full connection string
	 * @return the resource that matches either the name or the full connection string
	 */
	public abstract Resource getResourceByName(String resourceName) throws FinderException, DataOperationException;

	/**
	 * These list lookups declare no checked exceptions, unlike getResource and getResourceByName.
	 */
	public abstract List<Resource> getResourcesByResourceType(long resourceTypeId);

	public abstract List<Resource> getResourcesBySystemId(String systemId);

	public abstract List<Resource> getResourcesByGroup(long resourceGroupId);

	/**
	 * This is looked up by group name, whereas getResourcesByGroup uses the group's numeric id.
	 */
	public abstract List<Resource> getResourcesByGroupName(String resourceGroupName);
	
	/**
	 * Retrieve a resource based on a Work Flow Engine-generated token.  This is an
	 * internal call, used to relate the acquisition of a resource to an in-progress
	 * task.  It is not to be used for searching a resource.
	 * 
	 * @param workFlowId - the unique work flow task identifier
	 * @return the resource that matches the work flow id
	 */
	public abstract Resource getResourceByToken(long workFlowId);
	
	/**
	 * Returns a single resource for a user, not a list, and declares no checked exception.
	 */
	public abstract Resource getResourceByUser(String userName);

	/**
	 * Retrieve a resource based on its full connection string.
	 * 
	 * @param connectionString - the full connection string of the resource
	 * @return the resource that matches the parameter string
	 */
	public abstract Resource getResourceByConnectionString(String connectionString);

	/**
	 * Retrieve a resource based on its full connection string.
	 * 
	 * @param connectionString - the full connection string of the resource
	 * @param existingResourceId - this is the id of a resource that is to be excluded from the search, this
	 * is good for edit scenarios when checking for duplicates
	 * @return the resource that matches the parameter string
	 */
	public abstract Resource getResourceByConnectionString(String connectionString, long existingResourceId);
	
	/**
	 * Set the resource as online.
	 * 
	 * @param resourceId - the unique identifier for the resource
	 * @return the resource that is updated as online
	 * @throws FinderException
	 * @throws DataOperationException
	 */
	public abstract Resource setResourceOnline(long resourceId) throws FinderException, DataOperationException;

	/**
	 * Set the resource as offline.
	 * 
	 * @param resourceId - the unique identifier for the resource
	 * @return the resource that is updated as offline
	 * @throws FinderException
	 * @throws DataOperationException
	 */
	public abstract Resource setResourceOffline(long resourceId) throws FinderException, DataOperationException;
	
	/**
	 * Creation can be refused through ValidationException. Update adds ActionException, and
	 * FinderException for a resource that cannot be found.
	 */
	public abstract Resource createResource(Resource resource) throws ValidationException, DataOperationException;

	public abstract Resource updateResource(Resource resource)
			throws ValidationException, ActionException, FinderException, DataOperationException;

	/**
	 * The result is a boolean rather than the resource. ActionException is the declared way to
	 * refuse the delete.
	 */
	public abstract boolean deleteResource(long resourceId) throws ActionException, DataOperationException;
	
	/**
	 * Evaluate if the resource is active or not.  An active resource is defined as a resource
	 * that has a state of online;  all other states are considered offline.
	 * 
	 * @param resourceId - the unique identifier of the resource to evaluate
	 * @return a value of true indicates a state of online, false indicates offline
	 */
	public abstract boolean isResourceActive(long resourceId);
	
	/**
	 * Retrieve the allocation key service used by the resource service
	 * 
	 * @return the allocation key service
	 */
	public IAllocationKeyService getAllocationKeyService();
}
