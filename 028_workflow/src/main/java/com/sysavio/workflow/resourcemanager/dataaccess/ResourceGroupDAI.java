package com.sysavio.workflow.resourcemanager.dataaccess;

import com.sysavio.workflow.dao.DataAccessInterface;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.List;

/**
 * Data Access Interface for ResourceGroups.
 */
public interface ResourceGroupDAI extends DataAccessInterface<ResourceGroup, Long>
{
    /**
     * Finds ResourceGroups by resource type.
     * @param resourceTypeId the resource type to filter by
     * @return the matching resource groups 
     */
    List<ResourceGroup> findByResourceType(long resourceTypeId);

    /**
     * Finds ResourceGroups by the contained Resource.
     * @param resourceId the resource to filter by
     * @return the matching resource groups
     */
    List<ResourceGroup> findByResource(long resourceId);
    
    /**
     * Retrieves the unique ResourceType ID for a given ResourceGroup.
     * @param resourceGroupId specific resource group
     * @return the unique resource type id for this resource group
     */
    Long findResourceTypeIDByKey(long resourceGroupId);

    /**
     * Finds a ResourceGroup by its name.
     * @param name name of the resource group
     * @return the matching resource group
     */
    ResourceGroup findByName(String name);

    /**
     * Finds the resource type given a resource group name.
     * @param resourceGroupName the resource group name to find the resource type for
     * @return the unique ID of the resource type of this resource group
     */
    Long findResourceTypeByGroupName(String resourceGroupName);
}
