package com.sysavio.workflow.resourcemanager.internal.container;

import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.core.service.cache.IMultiValueCacheService;
import com.sysavio.workflow.resourcemanager.LocalCacheNotReadyException;
import com.sysavio.workflow.resourcemanager.ResourceContainer;
import com.sysavio.workflow.resourcemanager.ResourceGroupContainer;
import com.sysavio.workflow.resourcemanager.ResourceTypeContainer;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceEntity;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.internal.ICloneService;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * A ResourceManagementContainerService provides a cache of {@link IResourceManagementContainer container objects} that represent
 * {@link com.sysavio.workflow.resourcemanager.entities.ResourceEntity entities} persisted in the database and distributed cache.
 * 
 */
public class ResourceManagementContainerService extends ResourceManagementService implements IContainerService {

    public void initializeContainers(Serializable resourceTypeId) {
        //get requested data from cache and start containers
        ResourceTypeContainer typeContainer = cacheResourceTypeContainer(resourceTypeId);
        Collection<ResourceGroupContainer> groupContainers = cacheResourceGroupContainers(resourceTypeId);
        Collection<ResourceContainer> resourceContainers = cacheResourceContainers(resourceTypeId);
        //start resource containers first
        for (ResourceContainer resourceContainer : resourceContainers) {
            startContainer(resourceContainer);
        }
        //start resource group containers second
        for (ResourceGroupContainer groupContainer : groupContainers) {
            startContainer(groupContainer);
        }
        //start resource type container last (if not null)
        if (typeContainer != null) {
            startContainer(typeContainer);
        }
    }
    
    /** {@inheritDoc} */
    public void shutdownContainers(Serializable resourceTypeId) {
        if (resourceTypeId == null) {
            throw new IllegalArgumentException("The resource type ID cannot be null when shutting down container cache.");
        }
        internalShutdownContainerCache(resourceTypeId);
    }
    
    /** {@inheritDoc} */
    public void shutdownContainers() {
        internalShutdownContainerCache(null);
    }
    
    /** {@inheritDoc} */
    public ResourceTypeContainer createResourceTypeContainer(ResourceType resourceType) {
        resourceType = getCloneService().cloneResourceType(resourceType); //clone to get copy
        ResourceTypeContainer container = new ResourceTypeContainer(resourceType);
        cacheCreatedContainer(getResourceTypeContainers(), container);
        return container;
    }
    
    /** {@inheritDoc} */
    public ResourceGroupContainer createResourceGroupContainer(ResourceGroup resourceGroup) {
        resourceGroup = getCloneService().cloneResourceGroup(resourceGroup); //clone to get copy
        ResourceGroupContainer container = new ResourceGroupContainer(resourceGroup);
        cacheCreatedContainer(getResourceGroupContainers(), container);
        return container;
    }
    
    /** {@inheritDoc} */
    public ResourceContainer createResourceContainer(Resource resource) {
        resource = getCloneService().cloneResource(resource); //clone to get copy
        ResourceContainer container = new ResourceContainer(resource);
        cacheCreatedContainer(getResourceContainers(), container);
        return container;
    }
    
    /** {@inheritDoc} */
    public ResourceContainer deleteResourceContainer(long resourceId) {
        //get and remove the container
        Long key = new Long(resourceId);
        ResourceContainer container = removeContainer(getResourceContainers(), key, false);
        //remove data from the cache (must be done here, since a container is required to get the key)
        if (container != null) {
            Long distributedKey = container.getEntity().getResourceType().getId();
            getResources().remove(distributedKey, container.getEntity());
        }
        return container;
    }

    /** {@inheritDoc} */
    public void verifyContainerReady(IResourceManagementContainer<? extends ResourceEntity> container) {
        String name = (container != null ? container.toString() : "UNKNOWN");
        verifyContainerReady(name, container);
    }
    
    /** {@inheritDoc} */
    public void verifyContainerReady(String name, IResourceManagementContainer<? extends ResourceEntity> container) {
        //ensure container is not null
        if (container == null) {
            throw new LocalCacheNotReadyException(name + " is not present in local cache.");
        }
        //ensure container is not stopped
        if (container.isStopped()) {
            throw new LocalCacheNotReadyException(name + " has been removed from local cache.");
        }
    }
    
    private ResourceTypeContainer cacheResourceTypeContainer(Serializable resourceTypeId) {
        ResourceType resourceType = getResourceTypes().get(resourceTypeId);
        if (resourceType != null) {
            resourceType = getCloneService().cloneResourceType(resourceType); //clone to get new copy
            ResourceTypeContainer container = new ResourceTypeContainer(resourceType);
            cacheContainer(getResourceTypeContainers(), container);
            return container;
        }
        return null; //might not be found
        
    }

    private Collection<ResourceGroupContainer> cacheResourceGroupContainers(Serializable resourceTypeId) {
        Collection<ResourceGroup> groups = getResourceGroups().get(resourceTypeId);
        Collection<ResourceGroupContainer> containers = new ArrayList<>();
        if (groups != null) {
            ICacheService<ResourceGroupContainer> cache = getResourceGroupContainers();
            for (ResourceGroup resourceGroup : groups) {
                if (resourceGroup != null) { //skip null entries
                    resourceGroup = getCloneService().cloneResourceGroup(resourceGroup);  //clone to get new copy
                    ResourceGroupContainer container = new ResourceGroupContainer(resourceGroup);
                    cacheContainer(cache, container);
                    containers.add(container);
                }
            }
        }
        return containers;
    }
    
    private Collection<ResourceContainer> cacheResourceContainers(Serializable resourceTypeId) {
        Collection<Resource> resources = getResources().get(resourceTypeId);
        Collection<ResourceContainer> containers = new ArrayList<>();
        if (resources != null) {
            ICacheService<ResourceContainer> cache = getResourceContainers();
            for (Resource resource : resources) {
                if (resource != null) {
                    resource = getCloneService().cloneResource(resource);  //clone to get new copy
                    ResourceContainer container = new ResourceContainer(resource);
                    cacheContainer(cache, container);
                    containers.add(container);
                }
            }
        }
        return containers;
    }
    
    private <C extends IResourceManagementContainer<?>> void cacheContainer(ICacheService<C> cache, C container) {
        cacheContainer(cache, container, false, false);
    }
    
    private <C extends IResourceManagementContainer<?>> void cacheCreatedContainer(ICacheService<C> cache, C container) {
        cacheContainer(cache, container, true, true);
    }
    
    private <C extends IResourceManagementContainer<?>> void cacheContainer(ICacheService<C> cache, C container, boolean start, boolean update) {
        //set registry (needed for persisting entity)
        container.setRegistry(getRegistry());
        //initialize
        container.initialize();
        //update the entity in the distributed cache if wanted
        if (update) {
            container.updateEntity();
        }
        //acquire write lock if wanted
        if (start) {
            container.getWriteLock().lock();
        }
        try {
            //add to cache
            cache.add(container.getKey(), container);
            //start container if wanted
            if (start) {
                container.start();
            }
        } finally {
            //release write lock
            if (start) {
                container.getWriteLock().unlock();
            }
        }
    }
    
    private void startContainer(IResourceManagementContainer<? extends ResourceEntity> container) {
        container.getWriteLock().lock(); //use write lock to ensure container isn't stopped right after isStopped() check
        try {
            //start the container if it isn't started or stopped already (and ensure it hasn't been started yet)
            if (!container.isStarted() && !container.isStopped()) {
                container.start();
            }
        } finally {
            container.getWriteLock().unlock(); //always release write lock
        }
    }
    
    private void internalShutdownContainerCache(Serializable resourceTypeId) {
        Collection<Serializable> keys = null;
        keys = getKeys(getResourceTypeContainers(), resourceTypeId);
        removeContainers(getResourceTypeContainers(), keys);
        keys = getKeys(getResourceGroupContainers(), resourceTypeId);
        removeContainers(getResourceGroupContainers(), keys);
        keys = getKeys(getResourceContainers(), resourceTypeId);
        removeContainers(getResourceContainers(), keys);
    }
    
    private <C extends IResourceManagementContainer<?>> Collection<Serializable> getKeys(ICacheService<C> cache, Serializable resourceTypeId) {
        Collection<Serializable> matchingKeys = new HashSet<>();
        Collection<Serializable> keys = cache.getKeys();
        if (keys == null) {
            return matchingKeys; //should never actually happen
        }
        if (resourceTypeId == null) { //all matching keys
            matchingKeys.addAll(keys);
        } else { //find a container that matches the given resource type ID
            for (Serializable key : keys) {
                C container = cache.get(key);
                if (container != null && resourceTypeId.equals(container.getResourceTypeId())) {
                    matchingKeys.add(key);
                }
            }
        }
        return matchingKeys;
    }
    
    private <C extends IResourceManagementContainer<?>> void removeContainers(ICacheService<C> cache, Collection<Serializable> keys) {
        for (Serializable key : keys) {
            removeContainer(cache, key, true);
        }
    }
    
    private <C extends IResourceManagementContainer<?>> C removeContainer(ICacheService<C> cache, Serializable key, boolean destroy) {
        C container = cache.get(key);
        if (container != null) {
            boolean stopped = false;
            container.getWriteLock().lock(); //use write lock to ensure no one else starts or stops it
            try {
                if (!container.isStopped()) {
                    container.stop(); //stop it first
                    stopped = true;
                }
                cache.remove(key); //remove it while the lock is still held
            } finally {
                container.getWriteLock().unlock(); //always release write lock
            }
            if (stopped && destroy) {
                container.destroy(); //destroy it after releasing the lock
            }
        }
        
        return container;
    }
    
    private IDistributedCache<ResourceType> getResourceTypes() {
        return getService("WFS:ResourceTypeCache");
    }
    
    private IMultiValueCacheService<ResourceGroup> getResourceGroups() {
        return getService("WFS:ResourceGroupCache");
    }
    
    private IMultiValueCacheService<Resource> getResources() {
        return getService("WFS:ResourceCache");
    }
    
    private ICacheService<ResourceTypeContainer> getResourceTypeContainers() {
        return getService("ResourceTypeContainerCache");
    }
    
    private ICacheService<ResourceGroupContainer> getResourceGroupContainers() {
        return getService("ResourceGroupContainerCache");
    }
    
    private ICacheService<ResourceContainer> getResourceContainers() {
        return getService("ResourceContainerCache");
    }
    
    private ICloneService getCloneService() {
        return getService(ICloneService.class);
    }
    
}
