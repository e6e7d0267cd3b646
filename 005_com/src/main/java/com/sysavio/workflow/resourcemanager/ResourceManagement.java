package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.health.IHealthAware;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.List;

/**
 * The ResourceManagement interface defines an interface for retrieving and
 * manipulating information regarding resources.
 *
 */
public interface ResourceManagement extends IHealthAware, Service {

    /**
     * Interface fields are implicitly public static final. These system ids are Strings, so any
     * comparison has to use equals rather than reference identity.
     */
    String HUMAN_RESOURCE_SYSTEM_ID = "04";
    /**
     * Holds the system id for PMM resources, under the same String rules as the human resource id.
     */
    String PMM_RESOURCE_SYSTEM_ID = "PM";

    /**
     * Retrieves all of the existing ResourceType object.
     *
     * @return List of all ResourceType objects
     */
    public List<ResourceType> getAllResourceTypes();

    /**
     * Retrieves all of the existing ResourceGroup object.
     *
     * @return List of all ResourceGroup objects
     */
    public List<ResourceGroup> getAllResourceGroups();

    /**
     * Retrieves all of the existing Resource objects.
     *
     * @return List of all Resource objects in the system
     */
    public List<Resource> getAllResources();

    /**
     * Retrives the resources based on the search criterias given
     * @param searchCriteria
     * @return A List of all resources from the given Search Criteria
     * @throws DataOperationException 
     */
    public List<Resource> getResourcesBySearchCriteria(SearchCriteria searchCriteria) throws DataOperationException;
    
    /**
     * Retrieves the count of all active resources.
     *
     * @return int representing the total number of active Resource objects in the system
     */
    public int getActiveResourcesCount();
    
    /**
     * Retrieves a ResourceType object identified by the supplied identifier.
     *
     * @param resourceTypeId
     *            long representing the identifier of the ResourceType to retrieve
     * @return ResourceType object identified by the identifier
     * @throws FinderException
     *             Thrown if there is no ResourceType matching the supplied resourceTypeId
     */
    public ResourceType getResourceType(long resourceTypeId) throws FinderException;

    /**
     * Retrieves the ResourceGroup identified by the supplied identifier.
     *
     * @param resourceGroupId
     *            long representing the identifier of the ResourceGroup to retrieve
     * @return ResourceGroup object specified by the identifier
     * @throws FinderException
     *             Thrown if there is no ResourceGroup matching the supplied resourceGroupId
     */
    public ResourceGroup getResourceGroup(long resourceGroupId) throws FinderException;

    /**
     * Retrieves a List of ResourceGroup objects which are of a resource type identified with the supplied identifier.
     *
     * @param resourceTypeId
     *            long representing the identifier of the ResourceType to retrieve ResourceGroups for
     * @return List of ResourceGroup objects matching the ResourceType identifier
     */
    public List<ResourceGroup> getResourceGroupsByResourceType(long resourceTypeId);

    /**
     * Retrieves the Resource identified by the supplied identifier.
     *
     * @param resourceId
     *            long representing the identifier of the Resource to retrieve
     * @return Resource object identified by the supplied identifier
     * @throws FinderException
     *             Thrown if there is no Resource matching the supplied resourceId
     * @throws DataOperationException Thrown when an error occurs while accessing the Resource entity.
     */
    public Resource getResource(long resourceId) throws FinderException, DataOperationException;

    /**
     * Retrieves a List of Resource objects which are of a resource type identified with the supplied identifier.
     *
     * @param resourceTypeId
     *            long representing the identifier of the ResourceType to retrieve Resources for
     * @return List of Resource objects matching the ResourceType identifier
     */
    public List<Resource> getResourcesByResourceType(long resourceTypeId);

    /**
     * Retrieves a List of Resource objects which are associated with the ResourceGroup identified with the supplied
     * identifier.
     *
     * @param resourceGroupId
     *            long representing the identifier of the ResourceGroup to retrieve Resources by
     * @return List of Resource objects matching the ResourceGroup identifier
     */
    public List<Resource> getResourcesByGroup(long resourceGroupId);

    /**
     * Retrieves the Resource object which is associated with the token identified with the supplied identifier.
     *
     * @param tokenId
     *            long representing the token identifier of the Resource to retrieve
     * @return Resource object associated with the token identifier
     */
    public Resource getResourceByToken(long tokenId);

    /**
     * Retrieves the Resource object which is associated with the user identified with the supplied name.
     *
     * @param userName
     *            String representing the name of the user of the Resource to retrieve
     * @return Resource object associated with the User name
     */
    public Resource getResourceByUser(String userName);

    /**
     * Retrieves the Resource object which is associated with the identified connection string.
     *
     * @param connectionString
     *            String representing the connection string of the Resource to retrieve
     * @return Resource object associated with the connection string
     */
    public Resource getResourceByConnectionString(String connectionString);

    /**
     * Retrieves the Resource object which is associated with the identified connection string and resource type.
     *
     * @param connectionString
     *            String representing the connection string of the Resource to retrieve
     * @param resourceTypeId
     *            long representing the Resource Type identifier of the Resource to retrieve
     * @return Resource object associated with the connection string and Resource Type identifier
     */
    public Resource getResourceByConnectionString(String connectionString,
                                                  long resourceTypeId);

    /**
     * Retrieves the ResourceGroup object which is associated with the token identified with the supplied identifier.
     *
     * @param tokenId
     *            long representing the token identifier of the ResourceGroup to retrieve
     * @return ResourceGroup object associated with the token identifier
     */
    public ResourceGroup getResourceGroupByToken(long tokenId);

    /**
     * Retrieves a List of ResourceGroup objects which are associated with the Resource identified with the supplied
     * identifier.
     *
     * @param resourceId
     *            long representing the identifier of the Resource to retrieve ResourceGroups by
     * @return List of ResourceGroup objects matching the Resource identifier
     */
    public List<ResourceGroup> getResourceGroupsByResource(long resourceId);

    /**
     * Updates the attributes of the supplied Resource.
     *
     * @param resource
     *            Resource object representing the values to be assigned to the persisted Resource
     * @return Resource object representing the updated persisted Resource
     * @throws ValidationException
     *             Thrown when the specified attributes of the resource object are invalid
     * @throws ActionException
     *             Thrown when an error occurs while executing the internal callback to persist the update
     * @throws FinderException
     *             Thrown when no matching Resource instance could be found
     * @throws DataOperationException Thrown when an error occurs while accessing the Resource entity.
     */
    public Resource updateResource(Resource resource) throws ValidationException, ActionException, FinderException,
                                                             DataOperationException;

    /**
     * Creates a new Resource with the specified attributes.
     *
     * @param resource
     *            Resource object specifying the values for the new Resource object to persist
     * @return the updated persisted Resource object.
     * @throws ValidationException
     *             Thrown when the specified attributes of the resource object are invalid
     * @throws DataOperationException Thrown when an error occurs while accessing the Resource entity.
     * @throws FinderException Thrown when there is a problem retrieving an object that is related to this Resource
     * (such as the ResourceType or ResourceGroups).
     */
    public Resource createResource(Resource resource) throws ValidationException, DataOperationException,
                                                             FinderException;

    /**
     * Deletes the Resource identified by the supplied identifier.
     *
     * @param resourceId
     *            long representing the identifier of the Resource to delete
     * @return boolean representing whether or not the Resource was deleted
     * @throws ActionException
     *             Thrown when an error occurs while executing the internal callback to delete the Resource
     * @throws FinderException
     *             Thrown when no Resource instance with the specified resourceId could be found
     * @throws DataOperationException Thrown when an error occurs while accessing the Resource entity.
     */
    public boolean deleteResource(long resourceId) throws ActionException, FinderException, DataOperationException;

    /**
     * @param resourceId
     * @return Resource
     * @throws DataOperationException 
     * @throws FinderException 
     * @throws ValidationException 
     */
    public Resource setResourceOnline(long resourceId) throws FinderException, DataOperationException, ValidationException;

    /**
     * @param resourceId
     * @return Resource
     * @throws DataOperationException 
     * @throws FinderException 
     */
    public Resource setResourceOffline(long resourceId) throws FinderException, DataOperationException;

    /**
     * Indicates whether or not a particular resource is available.
     *
     * @param resourceId
     * @return true if the resource is available
     */
    public boolean isResourceAvailable(long resourceId);

    /**
     * Moves an item to the top of the Queue
     * @param resourceId
     * @param tokenId
     * @throws ActionException
     * @throws FinderException
     */
    public ResourceGroup moveQueueItemToTop(long resourceId, long tokenId) throws ActionException, FinderException;

    /**
     * Moves an item to the bottom of the Queue
     * @param resourceId
     * @param tokenId
     * @throws ActionException
     * @throws FinderException
     */
    public ResourceGroup moveQueueItemToBottom(long resourceId, long tokenId) throws ActionException, FinderException;

    /**
     * Moves an item up the Queue
     * @param resourceGroupId
     * @param tokenId
     * @param stay The movement of the item
     * @throws ActionException
     * @throws FinderException
     */
    public ResourceGroup moveQueueItemUp(long resourceGroupId, long tokenId, long stay)  throws ActionException, FinderException;

    /**
     * Moves an item down the Queue
     * @param resourceGroupId
     * @param tokenId
     * @param stay The movement of the item
     * @throws ActionException
     * @throws FinderException
     */
    public ResourceGroup moveQueueItemDown(long resourceGroupId, long tokenId, long stay)   throws ActionException, FinderException;

    /**
     * Sets whether a resource group's queue is visible in the UI. Throws FinderException when the
     * group id is unknown, and DataOperationException when persisting the change fails.
     */
    public void setResourceGroupQueueUIVisibility(long resourceGroupId, boolean visibility) throws FinderException, DataOperationException;
    
    /**
     * Retrieves the IAllocationKeyService instance used by the ResourceManagement Engine.
     * 
     * @return IAllocationKeyService object used by the engine
     */
    public IAllocationKeyService getAllocationKeyService();

}
