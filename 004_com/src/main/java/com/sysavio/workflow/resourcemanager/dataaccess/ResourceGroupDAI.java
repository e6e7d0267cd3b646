package com.sysavio.workflow.resourcemanager.dataaccess;

import com.sysavio.workflow.dao.DataAccessInterface;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.List;

/**
 * Contract for accessing ResourceGroups.
 */
public interface ResourceGroupDAI extends DataAccessInterface<ResourceGroup, Long>
{
    /**
     * Finds ResourceGroups using the given ResourceType's id.
     *
     * @param resourceTypeId the id of the ResourceType to query for.
     * @return a List of ResourceGroups whose ResourceType is the specified id.
     */
    List<ResourceGroup> findByResourceType(long resourceTypeId);

    /**
     * Finds ResourceGroups using the given Resource's id.
     *
     * @param resourceId the id of the Resource to query for.
     * @return a List of ResourceGroups whose Resources contain the specified id.
     */
    List<ResourceGroup> findByResource(long resourceId);

    /**
     * Finds a ResourceGroup using the TokenID of a queued request that resides in some ResourceGroup's
     * ResourceQueue
     *
     * @param tokenId the tokenId associated with a managed ResourceGroupQueueItem.
     * @return a ResourceGroup that has stored a queued request for the TokenID, or <code>null</code> if not found.
     */
    ResourceGroup findByQueuedToken(long tokenId);

    /**
     * Finds a ResourceGroup based upon the given ID of a queued item that resides in the ResourceGroup's queue.
     *
     * @param resourceGroupQueueItemId the internal ID associated with the ResourceGroupQueueItem.
     * @return a ResourceGroup that has stored the queued request with the given internal ID, or <code>null</code> if not found.
     */
    ResourceGroup findByQueuedItem(long resourceGroupQueueItemId);
}
