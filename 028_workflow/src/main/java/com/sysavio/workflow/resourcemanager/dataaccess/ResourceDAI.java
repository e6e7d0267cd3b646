package com.sysavio.workflow.resourcemanager.dataaccess;

import com.sysavio.workflow.dao.DataAccessInterface;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.List;

/**
 * Data Access Interface for Resources.
 */
public interface ResourceDAI extends DataAccessInterface<Resource, Long>
{
    /**
     * Finds the Resources for the given resource type.
     * @param resourceTypeId the ID of the desired resource type 
     * @return the matching resources
     */
    List<Resource> findByResourceType(long resourceTypeId);
    
    /**
     * Finds the Resources for the given resource group.
     * @param resourceGroupId the ID of the group to filter by
     * @return the matching resources
     */
    List<Resource> findByResourceGroup(long resourceGroupId);

    /**
     * Finds the Resources with the given activation status.
     * @param active the activation status to filter by
     * @return the matching resources
     */
    List<Resource> findByActive(boolean active);
        
    /**
     * Finds a Resource by unique name.
     * @param name the name of the resource
     * @return the matching resource
     */
    Resource findByName(String name);

    /**
     * Finds a Resource by user name.
     * @param userName the username of the resource
     * @return the matching resource
     */
    Resource findByUserName(String userName);

    /**
     * Finds a Resource by connection string.
     * @param path path to the resource
     * @return the matching resource
     */
    Resource findByConnectionString(String path);
    
    /**
     * Finds Resources by the criteria specified in {@link SearchCriteria}.
     * @param searchCriteria contains the filtering and sorting
     * @return the matching resources
     */
    List<Resource> findBySearchCriteria(SearchCriteria searchCriteria);
    
    /**
     * Retrieves the resource type ID associated with the resource object corresponding to the given ID.
     * @param resourceId the resource ID to lookup the resource type for
     * @return the resource type ID for the resource
     */
    Long findResourceTypeIDByKey(long resourceId);

    /**
     * Retrieves the resource type ID given a resource name.
     * @param resourceName the name of the resource to lookup
     * @return the resource type ID of the resource given the resource name
     */
    Long findResourceTypeByResourceName(String resourceName);

    /**
     * Retrieves the resource type ID associated with the resource object corresponding to the given username.
     * @param userName the username of the resource to lookup the resource type for
     * @return the resource type ID for the resource
     */
    Long findResourceTypeIDByUserName(String userName);

    /**
     * Retrieves the resource type ID associated with the resource object corresponding to the given connection string.
     * @param connectionString the connection string of the resource to lookup the resource type for
     * @return the resource type ID for the resource
     */
    Long findResourceTypeIDByConnectionString(String connectionString);

    /**
     * Returns the number of Resources marked active.
     * @return the count
     */
    int countByActive();

    /**
     * Returns the number of active Resources where operational state is ERROR,
     * HEARTBEAT_ERROR or INITIALIZATION_ERROR. 
     * @return the count
     */
    int countByErrorStates();

    /**
     * Verifies if a given resource name is unique or not.
     * @param resource to verify
     * @return true if passed name is not being used by another active resource, false otherwise
     */
    boolean isNameUnique(Resource resource);

    /**
     * Verifies if a given resource connection string is unique or not.
     * @param resource to verify
     * @return true if passed connection string is not being used by another active resource, false otherwise
     */
    boolean isConnectionStringUnique(Resource resource);

    /**
     * Retrieves the activation status of a resource.
     * @param resourceId specific resource
     * @return true if the resource is active, false otherwise
     */    
    boolean isActive(long resourceId);
}
