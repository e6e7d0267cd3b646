package com.sysavio.workflow.resourcemanager.dataaccess;

import com.sysavio.workflow.dao.DataAccessInterface;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.List;

/**
 * Contract for accessing Resources.
 */
public interface ResourceDAI extends DataAccessInterface<Resource, Long>
{
    /**
     * Finds Resources using the given ResourceType's id.
     *
     * @param resourceTypeId the id of the ResourceType to query for.
     * @return a List of Resources whose ResourceType is the specified id.
     */
    List<Resource> findByResourceType(long resourceTypeId);

    /**
     * Finds Resources using the given ResourceGroup's id.
     *
     * @param resourceGroupId the id of the ResourceGroup to query for.
     * @return a List of Resources whose ResourceGroups contain the specified id.
     */
    List<Resource> findByResourceGroup(long resourceGroupId);

    /**
     * Finds Resources using the 'active' property.
     *
     * @param isActive the active flag to query on.
     * @return a List of Resources whose 'active' property matches the provided value.
     */
    List<Resource> findByActive(boolean isActive);

    /**
     * Finds active Resources using the paging and ordering of the given search criteria.
     *
     * @param searchCriteria the search criteria to query on
     * @return a List of Resources that fit the search criteria.
     */
    List<Resource> findBySearchCriteria(SearchCriteria searchCriteria);

    /**
     * Looks up the Resource whose users collection holds an entry with this id. The implementation
     * runs a unique query, so a token is expected to be held by at most one Resource.
     */
    Resource findByUser(long tokenId);

}
