package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.List;

/**
 * Resource types are looked up here by numeric id or by system id.
 */
public interface IResourceTypeService extends Service
{
	/**
	 * Returns all types as a list and declares no checked exception, unlike getResourceType.
	 */
	public abstract List<ResourceType> getAllResourceTypes();

	/**
	 * Retrieve a resource type based on its unique identifier.
	 * 
	 * @param resourceTypeId - the unique identifier for the resource type
	 * @return the resource type with the given identifier
	 */
	public abstract ResourceType getResourceType(long resourceTypeId) throws FinderException;
	
	/**
	 * Retrieve the resource type based on its unique system id.
	 * @param systemId - the system id, associated with the resource type
	 * @return null or the resource type, associated with the system id
	 */
	public abstract ResourceType getResourceTypeBySystemId(String systemId);
}
