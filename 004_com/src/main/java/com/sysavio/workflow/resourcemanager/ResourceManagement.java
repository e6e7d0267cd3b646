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
 * Interface of the Resource Manager component.
 */
public interface ResourceManagement extends IHealthAware {

    /** Resource System Identifier for Human Resources. */
    public String HUMAN_RESOURCE_SYSTEM_ID = "04";

    
    /**
     * Retrieve the list of all {@link ResourceType}'s.
     * @return a List of {@link ResourceType} instances.
     */
    public List<ResourceType> getAllResourceTypes();
    
    /**
     * Retrieve the Resource Type with the given ID from the Data Access subsystem.
     * @param resourceTypeId Unique Resource Type Id for which to query the DAI.
     * @return the matching Resource Type instance.
     * @throws FinderException if the requested Resource Type instance could not be located
     *                          (i.e. no matching instance was returned from the DAI call)
     */
    public ResourceType getResourceType(final long resourceTypeId) 
    throws FinderException;
    
    /**
     * Returns a list of all {@link ResourceGroup}'s defined.
     * @return the List of ResourceGroup instances, or an empty list if none found.
     */
    public List<ResourceGroup> getAllResourceGroups();
    
    /**
     * Return the {@link ResourceGroup} instance for the given ID.
     * @param resourceGroupId the identifier of the Resource Group to find.
     * @return the matching instance from the Data Source
     * @throws FinderException if the Resource Group could not be located.
     */
    public ResourceGroup getResourceGroup(final long resourceGroupId) 
    throws FinderException;
    
    /**
     * Retrieve the {@link ResourceGroup}'s for the specified {@link ResourceType} instance.
     * @param resourceTypeId The identifier of the Resource Type for which to query.
     * @return the List of matching ResourceGroup instances. May be an empty list if 
     *         no matching instances are found, but not null.
     */
    public List<ResourceGroup> getResourceGroupsByResourceType(final long resourceTypeId);
    
    /**
     * Retrieve the list of {@link ResourceGroup} instances to which the given 
     * Resource belongs.
     * @param resourceId identifier of the Resource to query.
     * @return the list of ResourceGroup instances to which the resource belongs. 
     *         Can be an empty list, but not null.
     */
    public List<ResourceGroup> getResourceGroupsByResource(final long resourceId);

    /**
     * Returns the Resource Group from which the Token is queued.
     * @param tokenId unique identifier of the Token to retrieve
     * @return the matching Resource Group or null, if the token is not queued in any.
     */
    public ResourceGroup getResourceGroupByToken(final long tokenId);
    
    /**
     * Returns a List of all the Resources in the container, if any.
     * @return the List of Resource instances, or an empty list if none found.
     */
    public List<Resource> getAllResources();
    
    /**
     * Returns a List of all the Resources selected using the provided Search Criteria. 
     * @param searchCriteria Encapsulates record inclusion criteria
     * @return List of Resource matching the Search Criteria; empty set if no matches found
     * @throws DataOperationException if an error occurred while querying the DAI
     */ 
    public List<Resource> getResourcesBySearchCriteria(final SearchCriteria searchCriteria)
    throws DataOperationException;
    
  
    /**
     * Returns a count of all the active Resources defined by system based plugins.
     * @return The count of the active Resources
     */ 
    public int getActiveResourcesCount();
    
    /**
     * Return the {@link Resource} instance for the given ID.
     * @param resourceId the identifier of the Resource to find.
     * @return the matching instance from the Data Source
     * @throws FinderException if the Resource could not be located.
     * @throws DataOperationException if an error occurred while querying the DAI
     */
    public Resource getResource(final long resourceId) 
    throws FinderException, DataOperationException;
    
    /**
     * Return a list of {@link Resource} instances which based on the specified 
     * {@link ResourceType} ID.
     * @param resourceTypeId identifier of the Resource Type of interest
     * @return the list of matching Resource instances. Can be an empty list, but never null.
     */
    public List<Resource> getResourcesByResourceType(final long resourceTypeId);
    
    /**
     * Retrieve the list of {@link Resource} instances which belong to the specified
     * {@link ResourceGroup} ID.
     * @param resourceGroupId identifier of the Resource Group to which the desired resources
     *                        should belong.
     * @return the list of matching Resource instances. Can be an empty list, but never null.
     */
    public List<Resource> getResourcesByGroup(final long resourceGroupId);
    
    /**
     * Returns the Resource for which the Token is queued or attached (e.g. processing).
     * @param tokenId unique identifier of the Token to retrieve
     * @return the matching Resource or null, if no Resources are processing this Token.
     */
    public Resource getResourceByToken(final long tokenId);
    
    /**
     * Retrieve a Resource by the associated configured user.
     * @param userName The user name to find the Resource.
     * @return the user Resource, or null if none exists.
     */
    public Resource getResourceByUser(final String userName);

    /**
     * Retrieve the Active Resource associated to the specified connection string.
     * Null if no Resource found.
     * @param connectionString The connectionString to match.
     * @return the matching Resource instance or null.
     */
    public Resource getResourceByConnectionString(final String connectionString);


    /**
     * Retrieve the Active Resource associated to the specified connectionString and Resource Type Id.
     * Null if no Resource found.
     * @param connectionString The connectionString to match.
     * @param resourceTypeId The Id of the Resource Type of a Resource.
     * @return the matching Resource instance or null.
     */
    public Resource getResourceByConnectionString(final String connectionString, final long resourceTypeId);

    /**
     * Attempts to move the system-offline Resource with the given ID to an online state
     * within the WatchPoint Workflow environment.
     * @param resourceId the Resource's unique identifier
     * @return the updated Resource instance; 
     *         if the Resource is already online, the current instance is returned.
     * @throws FinderException if no matching Resource instance is found to match
     *                         the specified Id.
     * @throws DataOperationException if a problem occurs updating the Resource within
     *                                the underlying data persistence facility.
     * @throws ValidationException if the Resource instances fails validation.
     */
    public Resource setResourceOnline(final long resourceId)
    throws FinderException, DataOperationException, ValidationException;
    
    /**
     * Attempts to move the online Resource with the given ID to an offline state
     * within the WatchPoint Workflow environment.
     * @param resourceId the Resource's unique identifier
     * @return the updated Resource instance; if the Resource is already offline, 
     *          the current instance is returned.
     * @throws FinderException if no matching Resource instance is found to match
     *                         the specified Id.
     * @throws DataOperationException if a problem occurs updating the Resource within
     *                                the underlying data persistence facility.
     */
    public Resource setResourceOffline(final long resourceId)
    throws FinderException, DataOperationException;
    
    
    /**
     * Create a Resource using the provided instance.
     * @param resource the Resource instance to create.
     * @return a reference to the persisted instance
     * @throws ValidationException if the Resource instance fails validation.
     * @throws DataOperationException if an error occurred while persisting the instance.
     * @throws FinderException if the Resource could not be found 
     *                         after a successful creation.
     */
    public Resource createResource(final Resource resource) 
    throws ValidationException, DataOperationException, FinderException;

    /**
     * Update the provided Resource.
     * @param resource the Resource instance to update.
     * @return the new instance of the Resource with its updated values.
     * @throws ValidationException if the Resource fails validation.
     * @throws ActionException if the Resource is in use and cannot be updated
     * @throws FinderException if an error occurred while finding the Resource to update
     * @throws DataOperationException if an error occurred while updating the Resource.
     */
    public Resource updateResource(final Resource resource) 
    throws ValidationException, ActionException, FinderException, DataOperationException;

    /**
     * Delete the Resource with the given Id.
     * @param resourceId the identifier of the Resource to delete.
     * @return flag to indicate deletion success
     * @throws ActionException if unable to delete the resource as it is in use
     * @throws DataOperationException if an error occurred during the deletion operation.
     * @throws FinderException if unable to find a Resource with the specified Id.
     */
    public boolean deleteResource(final long resourceId)
    throws ActionException, FinderException, DataOperationException;

    /**
     * Returns a boolean indicating whether the Resource is being managed by the Resource Manager.
     * in terms of health checking and initialization. (health aware)
     * @param resourceId Database id of the resource being queried
     * @return boolean indicating whether the Resource is being managed by the Resource Manager
     */
    public boolean isResourceAvailable(final long resourceId);

    /**
     * Attempts to move the {@link Resource} token in the specified 
     * {@link ResourceGroup} to the top of the queue.
     * The state of the affected Resource Group is committed internally by
     * this method. The client should re-retrieve the Resource Group from the 
     * {@link ResourceManager}.
     * @param resourceGroupId the Resource Group's unique identifier in which the requested
     *                        operation should be applied 
     * @param tokenId uniquely identifies the Token in the Queue to move
     * @return the updated Resource Group with the Token now in first position;
     *         if the token was already the first to process, the current instance
     *         is returned.
     * @throws ActionException if the requested Token cannot be moved in the queue.
     * @throws FinderException if the specified ResourceGroup could not be found.
     */
    public ResourceGroup moveQueueItemToTop(final long resourceGroupId, final long tokenId)
    throws ActionException, FinderException;
    
    /**
     * Attempts to move the specified {@link Token}in the specified {@link ResourceGroup}'s 
     * queue to the bottom of the queue. 
     * The state of the affected {@link ResourceGroup} is committed internally by 
     * this method. The client should re-retrieve the {@link ResourceGroup} from the 
     * {@link ResourceManager}.
     * @param resourceGroupId the Resource Group's unique identifier in which the
     *                        requested operation should be applied 
     * @param tokenId uniquely identifies the Token in the Queue to move
     * @return the updated Resource Group with the Token now in last position;
     *         if the Token was already the last to process, the current instance
     *         is returned.
     * @throws ActionException if the requested Token cannot be moved in the queue.
     * @throws FinderException if the specified ResourceGroup could not be found.
     */
    public ResourceGroup moveQueueItemToBottom(final long resourceGroupId, final long tokenId)
    throws ActionException, FinderException;

    
    /**
     * Attempts to move the specified {@link Token} in the specified ResourceGroup's 
     * queue up by the specified number of positions.
     * The state of the affected ResourceGroup is committed internally by this method.
     * The client should re-retrieve the ResourceGroup from the ResourceManager.
     * @param resourceGroupId the Resource Group's unique identifier in which the
     *                        requested operation should be applied.
     * @param tokenId uniquely identifies the Token in the Queue to move.
     * @param positions the number of slots to move the item in the queue.
     * @return the updated Resource Group with the Token now in queue;
     *         if the Token is already in first position, the current instance
     *         is returned.
     * @throws ActionException if the requested Token cannot be moved in the queue.
     * @throws FinderException if the specified ResourceGroup could not be found.
     */
    public ResourceGroup moveQueueItemUp(final long resourceGroupId, final long tokenId, final long positions)
    throws ActionException, FinderException;
    
    
    /**
     * Attempts to move the specified {@link Token} in the specified {@link ResourceGroup}'s 
     * queue down by the specified number of positions.
     * The state of the affected ResourceGroup is committed internally by this method.
     * The client should re-retrieve the ResourceGroup from the ResourceManager.
     * @param resourceGroupId the Resource Group's unique identifier in which the
     *                        requested operation should be applied.
     * @param tokenId uniquely identifies the Token in the Queue to move.
     * @param positions the number of slots to move the item in the queue.
     * @return the updated Resource Group with the Token now in queue;
     *         if the Token is already in the last position, the current instance
     *         is returned.
     * @throws ActionException if the requested Token cannot be moved in the queue.
     * @throws FinderException if the specified ResourceGroup could not be found.
     */
    public ResourceGroup moveQueueItemDown(final long resourceGroupId, final long tokenId, final long positions)
    throws ActionException, FinderException;
    
    /**
     * Sets the visibility of a Resource Group in the Queue UI.
     *
     * @param resourceGroupId The database id of the ResourceGroup being updated.
     * @param displayInQueueUI The Queue UI visibility of the Resource Group.
     * @throws FinderException if a problem occurs loading the existing entity from the provider.
     * @throws DataOperationException if a problem occurs updating the entity in the provider.
     */
    public void setResourceGroupQueueUIVisibility(final long resourceGroupId, final boolean displayInQueueUI)
    throws FinderException, DataOperationException;

    /**
     * Initializes the component instance.
     * @throws InvalidLicenseException if the component cannot be licensed.
     * @throws N2bbException            If there was an error connecting to N2bb.
     */
    public void initialize() throws InvalidLicenseException, N2bbException;
    
    /**
     * Cleanup services and data resources held by the component instance.
     */
    public void shutdown();
}
