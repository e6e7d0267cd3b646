/*
 * Declares the service that builds and tears down in-memory containers for resource types,
 * resource groups and single resources, keyed by a serializable cache key, and that checks whether
 * a container is ready. It extends IResourceManagementService, so implementations offer both
 * contracts.
 */
package com.sysavio.workflow.resourcemanager.internal.container;

import com.sysavio.workflow.resourcemanager.ResourceContainer;
import com.sysavio.workflow.resourcemanager.ResourceGroupContainer;
import com.sysavio.workflow.resourcemanager.ResourceTypeContainer;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceEntity;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementService;

import java.io.Serializable;

public interface IContainerService extends IResourceManagementService {

	void initializeContainers(Serializable cacheKey);
	/**
	 * Keyed overload; its counterpart below takes no key.
	 */
	void shutdownContainers(Serializable cacheKey);
	void shutdownContainers();
	ResourceTypeContainer createResourceTypeContainer(ResourceType rt);
	ResourceGroupContainer createResourceGroupContainer(ResourceGroup rg);
	ResourceContainer createResourceContainer(Resource resource);
	/**
	 * Deletes the container of the {@link Resource} with the given ID.
	 * 
	 * @param resourceId long ID of resource to delete
	 * @return ResourceContainer of deleted resource.
	 */
	ResourceContainer deleteResourceContainer(long resourceId);
	
	/**
	 * The wildcard accepts a container of any ResourceEntity subtype; the overload below also
	 * takes a cache ID string.
	 */
	void verifyContainerReady(IResourceManagementContainer<? extends ResourceEntity> container);
	void verifyContainerReady(String cacheId, 
			IResourceManagementContainer<? extends ResourceEntity> container);
}
