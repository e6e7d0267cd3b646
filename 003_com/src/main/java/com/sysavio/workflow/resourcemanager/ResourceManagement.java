package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.web.util.N2bbException;
import com.sysavio.workflow.core.health.IHealthAware;
import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.List;

/**
 * Contract for managing resource types, groups and resources: lookups, online and offline changes,
 * create, update and delete, and queue ordering within a group. It also declares the lifecycle
 * calls initialize, postInitialize and shutdown. Lookups by numeric id declare FinderException.
 * The token, user and connection-string lookups declare no checked exception, so callers must
 * handle a missing resource from the return value. In getResourceGroupByToken the token identifies
 * a resource, not a group. moveQueueItemUp takes the id of the next item and moveQueueItemDown the
 * id of the previous one, and callers must pass them in that order. setResourceOnline can also
 * throw ValidationException, while setResourceOffline cannot. Both return the resulting Resource.
 * deleteResource reports its outcome as a boolean in addition to its declared exceptions.
 */
public interface ResourceManagement extends IHealthAware {
    
    /**
     * System id compared as a string against a resource type's system id, so the leading zero is
     * significant: "4" does not match.
     */
    public static final String HUMAN_RESOURCE_SYSTEM_ID = "04";
    
    /**
     * Retrieves all currently configured resource types for the Workflow
     * Engine deployment.
     * 
     * @return List of ResourceType entities
     */
    public List<ResourceType> getAllResourceTypes();
    
    /**
     * Retrieves the ResourceType entity with the indicated ID.
     * 
     * @param id
     * @return
     * @throws FinderException
     */
    public ResourceType getResourceType(long id)
        throws
            FinderException;

    /**
     * Retrieves all currently configured resource groups for the Workflow
     * Engine deployment.
     * 
     * @return List of ResourceGroup entities
     */
    public List<ResourceGroup> getAllResourceGroups();
        
    /**
     * Retrieves the ResourceGroup entity with the indicated ID.
     * 
     * @param id
     * @return
     * @throws FinderException
     */
    public ResourceGroup getResourceGroup(long id)
        throws
            FinderException;
    
    /**
     * Retrieves all resource groups associated with the ResourceType entity ID
     * provided.
     * 
     * @param resourceTypeId
     * @return
     */
    public List<ResourceGroup> getResourceGroupsByResourceType(long resourceTypeId);
    
    /**
     * Retrieves the resource groups associated with the resource entity ID
     * provided.
     * 
     * @param resourceId
     * @return
     */
    public List<ResourceGroup> getResourceGroupsByResource(long resourceId);
    
    /**
     * Retrieves the ResourceGroup entity that has the Resource entity
     * with the associated token specified.
     * 
     * @param resourceToken
     * @return
     */
    public ResourceGroup getResourceGroupByToken(long resourceToken);
    
    /**
     * Retrieves all configured, enabled resources for the Workflow Engine
     * deployment.
     * 
     * @return List of Resource entities
     */
    public List<Resource> getAllResources();
    
    /**
     * Retrieves the configured Resources for the Workflow Engine that match
     * the given search criteria.
     * 
     * @param searchCriteria
     * @return
     * @throws DataOperationException
     */
    public List<Resource> getResourcesBySearchCriteria(SearchCriteria searchCriteria)
        throws
            DataOperationException;
    
    /**
     * Retrieves the number of active (enabled) resources.
     * 
     * @return
     */
    public int getActiveResourcesCount();
    
    /**
     * Retrieves the resource associated to the indicated ID.
     * 
     * @param id
     * @return
     * @throws FinderException
     * @throws DataOperationException
     */
    public Resource getResource(long id)
        throws
            FinderException,
            DataOperationException;
    
    /**
     * Retrieves all configured, enabled resources for the indicated
     * resource type.
     * 
     * @param resourceTypeId
     * @return
     */
    public List<Resource> getResourcesByResourceType(long resourceTypeId);
    
    /**
     * Retrieves all configured, enabled resources that are a member of
     * the indicated resource group.
     * 
     * @param resourceGroupId
     * @return
     */
    public List<Resource> getResourcesByGroup(long resourceGroupId);

    /**
     * Retrieves all information about the resource associated to the resource
     * token specified.
     * 
     * @param token
     * @return
     */
    public Resource getResourceByToken(long token);
    
    /**
     * Retrieves resource information from the assigned user name.
     * 
     * @param userName
     * @return
     */
    public Resource getResourceByUser(String userName);
    
    /**
     * Retrieves resource information from the configured resource connection string.
     * 
     * @param connectionString
     * @return
     */
    public Resource getResourceByConnectionString(String connectionString);
    
    /**
     * Retrieves resource information from the configured resource connection string
     * and resource Id.
     * 
     * @param connectionString
     * @param id
     * @return
     */
    public Resource getResourceByConnectionString(String connectionString, long id);
    
    /**
     * Attempts to set the indicated resource back online
     * 
     * @param id
     * @return
     * @throws FinderException
     * @throws DataOperationException
     * @throws ValidationException
     */
    public Resource setResourceOnline(long id)
        throws
            FinderException,
            DataOperationException,
            ValidationException;

    /**
     * Attempts to set the indicated resource offline.
     * 
     * @param id
     * @throws FinderException
     * @throws DataOperationException
     */
    public Resource setResourceOffline(long id)
        throws
            FinderException,
            DataOperationException;
    
    /**
     * Creates a new resource based on the Resource entity provided.
     * 
     * @param resource
     * @throws ValidationException
     * @throws DataOperationException
     * @throws FinderException
     */
    public Resource createResource(Resource resource)
        throws
            ValidationException,
            DataOperationException,
            FinderException;
    
    /**
     * Updates an existing resource, as indicated by the provided Resource
     * entity object.
     * 
     * @param resource
     * @throws ValidationException
     * @throws ActionException
     * @throws FinderException
     * @throws DataOperationException
     */
    public Resource updateResource(Resource resource)
        throws
            ValidationException,
            ActionException,
            FinderException,
            DataOperationException;
    
    /**
     * Deletes the indicated resource.
     * 
     * @param id
     * @throws ActionException
     * @throws FinderException
     * @throws DataOperationException
     */
    public boolean deleteResource(long id)
        throws
            ActionException,
            FinderException,
            DataOperationException;
    
    /**
     * Predicate method for evaluating if a resource is present and available.
     * 
     * @param id
     * @return
     */
    public boolean isResourceAvailable(long id);
    
    /**
     * Attempts to move a queue item to the top of a resource group.
     * 
     * @param resourceGroupId
     * @param queueItemId
     * @return
     * @throws ActionException
     * @throws FinderException
     */
    public ResourceGroup moveQueueItemToTop(long resourceGroupId, long queueItemId)
        throws
            ActionException,
            FinderException;
    
    /**
     * Attempts to move a queue item to the bottom of a resource group.
     * 
     * @param resourceGroupId
     * @param queueItemId
     * @return
     * @throws ActionException
     * @throws FinderException
     */
    public ResourceGroup moveQueueItemToBottom(long resourceGroupId, long queueItemId)
        throws 
            ActionException,
            FinderException;
    
    /**
     * Moves a queue item up in the resource group.
     * 
     * @param resourceGroupId
     * @param queueItemId
     * @param nextQueueItemId
     * @return
     * @throws ActionException
     * @throws FinderException
     */
    public ResourceGroup moveQueueItemUp(long resourceGroupId, long queueItemId, 
            long nextQueueItemId)
        throws 
            ActionException,
            FinderException;
    
    /**
     * Moves a queue item down in the resource group.
     * 
     * @param resourceGroupId
     * @param queueItemId
     * @param previousQueueItemId
     * @return
     * @throws ActionException
     * @throws FinderException
     */
    public ResourceGroup moveQueueItemDown(long resourceGroupId, long queueItemId, 
    		long previousQueueItemId)
		    throws 
		        ActionException,
		        FinderException;
    
    /**
     * Updates the queue UI enabled flag for a resource group.
     * 
     * @param resourceGroupId
     * @param flag
     * @throws FinderException
     * @throws DataOperationException
     */
    public void setResourceGroupQueueUIVisibility(long resourceGroupId, boolean flag)
    	throws
    		FinderException,
    		DataOperationException;
    
    /**
     * Context loading method; place object instantiations here, as
     * allowed:
     * 
     * <ul>
     * <li>Session Beans (i.e. - EJB Lookups)</li>
     * <li>Other Data Access Objects</li>
     * </ul>
     * 
     * @throws InvalidLicenseException
     * @throws N2bbException
     */
    public void initialize()
        throws
            InvalidLicenseException,
            N2bbException;

    /**
     * Post-initialization callback.
     */
    public void postInitialize();
    
    /**
     * Gracefully shuts down the Workflow Engine Context Capability.
     */
    public void shutdown();
}
