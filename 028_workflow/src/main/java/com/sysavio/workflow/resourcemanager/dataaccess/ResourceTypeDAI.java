package com.sysavio.workflow.resourcemanager.dataaccess;

import com.sysavio.workflow.dao.DataAccessInterface;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

/**
 * Data Access Interface for ResourceTypes.
 */
public interface ResourceTypeDAI extends DataAccessInterface<ResourceType, Long>
{
    /**
     * Finds the database ID associated with a resource type's system ID.
     * @param typeSystemID the system ID of the resource type
     * @return the ID (primary key) of the matching resource type
     */
    Long findIDBySystemID(String typeSystemID);
}
