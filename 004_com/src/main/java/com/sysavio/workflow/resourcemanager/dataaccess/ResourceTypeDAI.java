package com.sysavio.workflow.resourcemanager.dataaccess;

import com.sysavio.workflow.dao.DataAccessInterface;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

/**
 * Contract for accessing ResourceTypes.
 */
public interface ResourceTypeDAI extends DataAccessInterface<ResourceType, Long>
{
}
