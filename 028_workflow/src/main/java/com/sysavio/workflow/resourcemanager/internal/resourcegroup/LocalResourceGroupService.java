/*
 * Serves resource-group reads and updates from caches, where the groups of each resource type sit
 * in a multi-value cache keyed by the type ids in the resource type cache's localKeySet(). Reads
 * either scan every such key or, when the calling thread has set a type id through
 * setResourceTypeIdForRequest, look only under that key. Public methods return groups through the
 * clone service rather than the cached objects. Updates fetch the group's container, check it,
 * take its write lock, check it again, change the database or the allocation service, then update
 * the cached entity and call container.updateEntity() before unlocking. The ThreadLocal type id is
 * the only per-request state.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.core.service.cache.IMultiValueCacheService;
import com.sysavio.workflow.resourcemanager.ActionException;
import com.sysavio.workflow.resourcemanager.DataOperationException;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.IResourceGroupService;
import com.sysavio.workflow.resourcemanager.ResourceGroupContainer;
import com.sysavio.workflow.resourcemanager.dataaccess.DataAccessObjectFactory;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.internal.ICloneService;
import com.sysavio.workflow.resourcemanager.internal.IHibernatePersistenceService;
import com.sysavio.workflow.resourcemanager.internal.ILocatorService;
import com.sysavio.workflow.resourcemanager.internal.IResourceTypeIdAware;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.allocation.IResourceAllocationService;
import com.sysavio.workflow.resourcemanager.internal.container.IContainerService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class LocalResourceGroupService extends ResourceManagementService implements IResourceGroupService, IResourceTypeIdAware
{
    /**
     * Resource type id for the current thread's request. Null means no type was given, and lookups
     * then scan every local key. Because it is a ThreadLocal, a value set by one thread is not
     * seen by other threads. ResourceGroupServiceCallable sets it and clears it around each task.
     */
    private final ThreadLocal<Long> localResourceTypeId = new ThreadLocal<Long>();

    private static final Logger LOGGER = Logger.getLogger(LocalResourceGroupService.class);

    /**
     * Walks every type id in the resource type cache's local key set and collects all groups
     * stored under it. Keys with no entry (null) are skipped, so an empty cache yields an empty
     * list. Any per-request type id is ignored here.
     */
    public List<ResourceGroup> getAllResourceGroups()
    {
        List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();

        // because WFS:ResourceGroupCache is a MultiValue, we will need to iterate over resource
        // group keyed on resource type.

        Collection<Serializable> localKeys = getResourceTypeCache().localKeySet();
        IMultiValueCacheService<ResourceGroup> cache = getResourceGroupCache();
        for (Serializable key : localKeys)
        {
            Collection<ResourceGroup> groups = cache.get(key);
            if (groups != null)
            {
                for (ResourceGroup cachedGroup : groups)
                {
                    resourceGroupList.add(clone(cachedGroup));
                }
            }
        }

        return resourceGroupList;
    }

    /**
     * Same walk as getAllResourceGroups, but keeps only groups whose isVisible() is true. The
     * filter reads the cached group, and only the matches are cloned.
     */
    public List<ResourceGroup> getVisibleResourceGroups()
    {
        List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();

        // because WFS:ResourceGroupCache is a MultiValue, we will need to iterate over resource
        // group keyed on resource type.

        Collection<Serializable> localKeys = getResourceTypeCache().localKeySet();
        IMultiValueCacheService<ResourceGroup> cache = getResourceGroupCache();
        for (Serializable key : localKeys)
        {
            Collection<ResourceGroup> groups = cache.get(key);
            if (groups != null)
            {
                for (ResourceGroup group : groups)
                {
                    if (group.isVisible())
                    {
                        resourceGroupList.add(clone(group));
                    }
                }
            }
        }

        return resourceGroupList;
    }

    /**
     * getResourceGroupById does the search and throws FinderException on a miss, so clone is never
     * given null.
     */
    public ResourceGroup getResourceGroup(long resourceGroupId) throws FinderException
    {
        ResourceGroup match = getResourceGroupById(resourceGroupId);

        return clone(match);
    }

    /**
     * Returns the cached group itself, not a clone, for internal callers that only read it. With
     * no request type id it tries each local key in turn and stops at the first hit. With a type
     * id it looks only under that key, and only if the key is local. Example: local keys 1 and 2,
     * with group 7 stored under 2: key 1 gives null, key 2 gives the group and the loop breaks. If
     * the request type id is 3 and 3 is not a local key, nothing is searched and FinderException
     * follows.
     */
    private ResourceGroup getResourceGroupById(long resourceGroupId) throws FinderException
    {
        ResourceGroup match = null;

        Long resourceTypeId = getResourceTypeIdForRequest();
        IMultiValueCacheService<ResourceGroup> cache = getResourceGroupCache();
        if (resourceTypeId == null)
        {
            // if the resourcetypeid is null, have to search through all resource groups locally.

            for (Serializable key : getResourceTypeCache().localKeySet())
            {
                match = getResourceGroup(cache.get(key), resourceGroupId);
                if (match != null)
                {
                    break;
                }
            }
        }
        else if (getResourceTypeCache().localKeySet().contains(resourceTypeId))
        {
            match = getResourceGroup(cache.get(resourceTypeId), resourceGroupId);
        }

        // A miss from either branch, including a type id that is not held locally, ends here as
        // FinderException rather than null.
        if (match == null)
        {
            String msg = "Could not find Resource Group with Id: " + resourceGroupId;
            throw new FinderException(msg);
        }
        return match;
    }

    /**
     * Linear scan by id. A null collection (no groups cached for that type) and a missing id both
     * return null, which the caller turns into FinderException.
     */
    private ResourceGroup getResourceGroup(Collection<ResourceGroup> groups, long resourceGroupId)
    {
        if (groups != null)
        {
            for (ResourceGroup group : groups)
            {
                if (group.getId() == resourceGroupId)
                {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Uses the argument and ignores the per-request type id. A type id that is not in the local
     * key set, or that has no cached groups, gives an empty list rather than an error.
     */
    public List<ResourceGroup> getResourceGroupsByResourceType(long resourceTypeId)
    {
        List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();

        if (getResourceTypeCache().localKeySet().contains(resourceTypeId))
        {
            Collection<ResourceGroup> groups = getResourceGroupCache().get(resourceTypeId);
            if (groups != null)
            {
                for (ResourceGroup cachedGroup : groups)
                {
                    resourceGroupList.add(clone(cachedGroup));
                }
            }
        }

        return resourceGroupList;
    }

    /**
     * Collects clones of the groups whose resource list contains the resource. contains compares
     * the cached resources with a Resource built from the id alone.
     */
    public List<ResourceGroup> getResourceGroupsByResource(long resourceId)
    {
        List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();

        Long resourceTypeId = getResourceTypeIdForRequest();
        Resource resource = new Resource(resourceId);
        IMultiValueCacheService<ResourceGroup> cache = getResourceGroupCache();
        // Without a request type id, keys are tried in order, and the method returns after the
        // first key that yields any match. The list therefore holds groups of a single resource
        // type. With a type id, only that key is searched.
        if (resourceTypeId == null)
        {
            for (Serializable key : getResourceTypeCache().localKeySet())
            {
                if (getResourceGroupsByResource(cache.get(key), resource, resourceGroupList))
                {
                    return resourceGroupList;
                }
            }
        }
        else if (getResourceTypeCache().localKeySet().contains(resourceTypeId))
        {
            getResourceGroupsByResource(cache.get(resourceTypeId), resource, resourceGroupList);
        }

        return resourceGroupList;
    }

    /**
     * Appends clones of matching groups to result. It reports whether this collection added at
     * least one group, which lets the caller stop scanning. A null collection adds nothing and
     * returns false.
     */
    private boolean getResourceGroupsByResource(Collection<ResourceGroup> groups, Resource resource, List<ResourceGroup> result)
    {
        boolean added = false;
        if (groups != null)
        {
            for (ResourceGroup group : groups)
            {
                if (group.getResources().contains(resource))
                {
                    result.add(clone(group));
                    added = true;
                }
            }
        }
        return added;
    }

    /**
     * Scans all local keys, ignoring the request type id, for the first group whose queue has an
     * item for the token. Unlike getResourceGroup, a miss returns null instead of throwing.
     */
    public ResourceGroup getResourceGroupByToken(long tokenId)
    {
        Collection<Serializable> localKeys = getResourceTypeCache().localKeySet();
        for (Serializable localKey : localKeys)
        {
            Collection<ResourceGroup> groups = getResourceGroupCache().get(localKey);
            if (groups != null)
            {
                for (ResourceGroup group : groups)
                {
                    if (group.getQueue().findItem(tokenId) != null)
                    {
                        return clone(group);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the groups of one resource type that are not internally acquired and that contain
     * the user's resource. The type comes from the request type id, or else from the locator by a
     * fixed device code. The list is empty if no type is found, if the type is not local, or if no
     * resource has this user name. Matches go through cloneWithQueueProxy instead of plain clone.
     */
    public List<ResourceGroup> getExternallyAcquiredResourceGroupsByUser(String userName)
    {
        List<ResourceGroup> result = new ArrayList<ResourceGroup>();

        Long resourceTypeId = getResourceTypeIdForRequest();
        if (resourceTypeId == null)
        {
            // find the Human resourceType.

            resourceTypeId = getLocatorService().getResourceTypeIdForDevice("04");
            // The locator knows no type for the device code, so there is nothing to search.
            if (resourceTypeId == null)
            {
                return result;
            }
        }

        if (getResourceTypeCache().localKeySet().contains(resourceTypeId))
        {
            // lookup the human resourceID from the local resource cache

            Long resourceId = getResourceIdForUser(userName, resourceTypeId);
            // No resource under this type has the user name, so no group can contain it.
            if (resourceId == null)
            {
                return result;
            }

            Resource resource = new Resource(resourceId);
            Collection<ResourceGroup> humanGroups = getResourceGroupCache().get(resourceTypeId);
            if (humanGroups != null)
            {
                for (ResourceGroup group : humanGroups)
                {
                    if (!group.isInternallyAcquired() && group.getResources().contains(resource))
                    {
                        result.add(cloneWithQueueProxy(group));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Finds the first resource under this type whose user name exactly equals userName. A null
     * userName returns null at once. A resource with a null user name never matches, because
     * equals is called on userName.
     */
    private Long getResourceIdForUser(String userName, long resourceTypeId)
    {
        if (userName == null)
        {
            return null;
        }

        IMultiValueCacheService<Resource> cache = getResourceCache();
        Collection<Resource> humanResources = cache.get(resourceTypeId);
        if (humanResources != null)
        {
            for (Resource resource : humanResources)
            {
                if (userName.equals(resource.getUserName()))
                {
                    return resource.getId();
                }
            }
        }
        return null;
    }

    /**
     * Reads the cached group directly. A missing id therefore surfaces as FinderException from
     * getResourceGroupById, never as a false result.
     */
    public boolean isExternallyAcquiredResourceGroup(long resourceGroupId) throws FinderException
    {
        ResourceGroup match = getResourceGroupById(resourceGroupId);

        return !match.isInternallyAcquired();
    }

    /**
     * Changes the visible flag in the database and then in the cache, under the container's write
     * lock. Setting the value the group already has skips the database and returns a clone of the
     * current group.
     */
    public ResourceGroup setResourceGroupQueueUIVisibility(long resourceGroupId, boolean visible) throws FinderException, DataOperationException
    {
        ResourceGroupContainer container = getResourceGroupContainerCache().get(resourceGroupId);
        // Checked before locking so that an unknown id fails early. It is checked again once the
        // lock is held, since the container's state can change while this thread waits for the
        // lock.
        verifyContainerReady(resourceGroupId, container);

        container.getWriteLock().lock();
        try
        {
            getContainerService().verifyContainerReady(container);

            ResourceGroup resourceGroup = container.getEntity();
            if (resourceGroup.isVisible() == visible)
            {
                // nothing to do, return resource group.
                return clone(resourceGroup);
            }

            // update data, then entity.

            Session session = getPersistenceService().getCurrentSession();
            DataAccessObjectFactory factory = getPersistenceService().getDataAccessObjectFactory();
            ResourceGroupDAI dao = factory.getResourceGroupDAO();

            getPersistenceService().beginTransaction(session);
            try
            {
                // update ResourceGroup parent in the DB via DAO

                ResourceGroup clone = getCloneService().cloneResourceGroup(resourceGroup, false);
                // The flag is set on a clone, so the cached entity stays untouched until the
                // commit succeeds. If update or commit throws, the transaction is rolled back, the
                // exception is rethrown, and the cached group keeps its old value.
                clone.setVisible(visible);

                dao.update(clone);

                getPersistenceService().commitTransaction(session);
            }
            catch (RuntimeException e)
            {
                getPersistenceService().rollbackTransaction(session);

                throw e;
            }

            // Reached only after a successful commit. The cached entity is changed and
            // updateEntity is called while the write lock is still held.
            resourceGroup.setVisible(visible);

            container.updateEntity();

            return clone(container.getEntity());
        }
        finally
        {
            // Always released, including when the second check or the transaction throws.
            container.getWriteLock().unlock();
        }
    }

    /**
     * Same update path as setResourceGroupQueueUIVisibility, applied to the allocatable flag, but
     * the result is a one-element list. When no container is cached for the id, it returns null
     * before any check.
     */
    public List<ResourceGroup> setResourceGroupQueueAllocatability(long resourceGroupId, boolean allocatable)
            throws FinderException, DataOperationException
    {
        ResourceGroupContainer container = getResourceGroupContainerCache().get(resourceGroupId);
        if (container == null)
        {
            return null;
        }

        verifyContainerReady(resourceGroupId, container);

        container.getWriteLock().lock();
        try
        {
            getContainerService().verifyContainerReady(container);

            ResourceGroup resourceGroup = container.getEntity();
            List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();
            // Example: the group is already allocatable and allocatable is true. The result is a
            // list holding one clone, and no database work is done.
            if (resourceGroup.isAllocatable() == allocatable)
            {
                // nothing to do, return resource group.

                resourceGroupList.add(clone(resourceGroup));
                return resourceGroupList;
            }

            // update data, then entity.

            Session session = getPersistenceService().getCurrentSession();
            DataAccessObjectFactory factory = getPersistenceService().getDataAccessObjectFactory();
            ResourceGroupDAI dao = factory.getResourceGroupDAO();

            getPersistenceService().beginTransaction(session);
            try
            {
                // update ResourceGroup parent in the DB via DAO

                ResourceGroup clone = getCloneService().cloneResourceGroup(resourceGroup, false);
                clone.setAllocatable(allocatable);

                dao.update(clone);

                getPersistenceService().commitTransaction(session);
            }
            catch (RuntimeException e)
            {
                getPersistenceService().rollbackTransaction(session);

                throw e;
            }

            resourceGroup.setAllocatable(allocatable);

            container.updateEntity();

            resourceGroupList.add(clone(container.getEntity()));
            return resourceGroupList;
        }
        finally
        {
            container.getWriteLock().unlock();
        }
    }

    /**
     * Asks the allocation service to release the token from this group while holding the
     * container's write lock. A false result becomes DataOperationException, and updateEntity is
     * not called. On success the clone is taken after updateEntity.
     */
    public ResourceGroup releaseResource(long resourceGroupId, long tokenId) throws DataOperationException
    {
        ResourceGroupContainer container = getResourceGroupContainerCache().get(resourceGroupId);
        verifyContainerReady(resourceGroupId, container);

        LOGGER.debug("Locking, try to release resource for ID:" + resourceGroupId + " tokenId:" + tokenId);
        container.getWriteLock().lock();
        try
        {
            getContainerService().verifyContainerReady(container);

            if (!getAllocationService().releaseToken(resourceGroupId, tokenId))
            {
                String message = "Failed to release a user from the resource.";
                LOGGER.debug("fail to release resource for ID:" + resourceGroupId + " tokenId:" + tokenId);
                throw new DataOperationException(message);
            }

            container.updateEntity();

            return clone(container.getEntity());
        }
        finally
        {
            container.getWriteLock().unlock();
            LOGGER.debug("unlocked, release resource for ID:" + resourceGroupId + " tokenId:" + tokenId);
        }
    }

    /**
     * Moves a queue item to the top through the allocation service while holding the write lock.
     * updateEntity runs only on success. On a false result failQueueOperation throws
     * ActionException, so the clone is returned only after a successful move.
     */
    public ResourceGroup moveQueueItemToTop(long resourceGroupId, long resourceGroupItemId) throws ActionException
    {
        ResourceGroupContainer container = getResourceGroupContainerCache().get(resourceGroupId);
        verifyContainerReady(resourceGroupId, container);

        container.getWriteLock().lock();
        try
        {
            getContainerService().verifyContainerReady(container);

            if (getAllocationService().moveQueueItemToTop(resourceGroupId, resourceGroupItemId))
            {
                container.updateEntity();
            }
            else
            {
                failQueueOperation();
            }

            return clone(container.getEntity());
        }
        finally
        {
            container.getWriteLock().unlock();
        }
    }

    /**
     * Same pattern as moveQueueItemToTop, with the item moved to the bottom.
     */
    public ResourceGroup moveQueueItemToBottom(long resourceGroupId, long resourceGroupItemId) throws ActionException
    {
        ResourceGroupContainer container = getResourceGroupContainerCache().get(resourceGroupId);
        verifyContainerReady(resourceGroupId, container);

        container.getWriteLock().lock();
        try
        {
            getContainerService().verifyContainerReady(container);

            if (getAllocationService().moveQueueItemToBottom(resourceGroupId, resourceGroupItemId))
            {
                container.updateEntity();
            }
            else
            {
                failQueueOperation();
            }

            return clone(container.getEntity());
        }
        finally
        {
            container.getWriteLock().unlock();
        }
    }

    /**
     * Same locking and failure pattern as moveQueueItemToTop. neighborQueueItemId is passed to the
     * allocation service along with the item id.
     */
    public ResourceGroup moveQueueItemUp(long resourceGroupId, long queueItemId, long neighborQueueItemId) throws ActionException
    {
        ResourceGroupContainer container = getResourceGroupContainerCache().get(resourceGroupId);
        verifyContainerReady(resourceGroupId, container);

        container.getWriteLock().lock();
        try
        {
            getContainerService().verifyContainerReady(container);

            if (getAllocationService().moveQueueItemUp(resourceGroupId, queueItemId, neighborQueueItemId))
            {
                container.updateEntity();
            }
            else
            {
                failQueueOperation();
            }

            return clone(container.getEntity());
        }
        finally
        {
            container.getWriteLock().unlock();
        }
    }

    /**
     * Same as moveQueueItemUp, with the allocation service's move-down call.
     */
    public ResourceGroup moveQueueItemDown(long resourceGroupId, long queueItemId, long neighborQueueItemId) throws ActionException
    {
        ResourceGroupContainer container = getResourceGroupContainerCache().get(resourceGroupId);
        verifyContainerReady(resourceGroupId, container);

        container.getWriteLock().lock();
        try
        {
            getContainerService().verifyContainerReady(container);

            if (getAllocationService().moveQueueItemDown(resourceGroupId, queueItemId, neighborQueueItemId))
            {
                container.updateEntity();
            }
            else
            {
                failQueueOperation();
            }

            return clone(container.getEntity());
        }
        finally
        {
            container.getWriteLock().unlock();
        }
    }

    /* ---------------------------------------------------------------
     * public IResourceTypeIdAware methods
     * --------------------------------------------------------------- */

    public void setResourceTypeIdForRequest(Long resourceTypeId)
    {
        // Called by ResourceGroupServiceCallable.performTask before the task runs. A null argument
        // leaves lookups scanning all local keys.
        localResourceTypeId.set(resourceTypeId);
    }

    public void removeResourceTypeIdForRequest()
    {
        // Cleared in the callable's finally block, so a reused thread does not carry the id into
        // its next task.
        localResourceTypeId.remove();
    }

    /* ---------------------------------------------------------------
     * utility methods
     * --------------------------------------------------------------- */

    private boolean verifyContainerReady(long resourceGroupId, ResourceGroupContainer container)
    {
        // The locator is consulted only when no container is cached or the container is stopped.
        // An unknown id with no container throws IllegalArgumentException. An unknown id with a
        // stopped container returns false without calling the container service. In every other
        // case the container service check runs and true is returned. For example, a null
        // container whose id the locator maps to a type reaches that check with a null container.
        if (container == null || container.isStopped())
        {
            // check that the resourceGroupId passed in is known at all; if not, report it as not
            // found.

            Long resourceTypeId = getLocatorService().getResourceTypeIdForGroup(resourceGroupId);
            if (resourceTypeId == null && container == null)
            {
                throw new IllegalArgumentException("Could not find Resource Group with Id: " + resourceGroupId);
            }
            if (resourceTypeId == null)
            {
                return false;
            }
        }

        String name = "resource group[" + resourceGroupId + "]";
        getContainerService().verifyContainerReady(name, container);
        return true;
    }

    /**
     * Always throws. The code string goes into the ActionException that the move methods pass on
     * to their callers.
     */
    private void failQueueOperation() throws ActionException
    {
        String message = "The workorder selected to move is no longer in the queue.";
        throw new ActionException(message, "QE-100");
    }

    private Long getResourceTypeIdForRequest()
    {
        return localResourceTypeId.get();
    }

    /**
     * Public methods here return groups through this or cloneWithQueueProxy, not the cached
     * instances.
     */
    private ResourceGroup clone(ResourceGroup group)
    {
        return getCloneService().cloneResourceGroup(group);
    }

    private ResourceGroup cloneWithQueueProxy(ResourceGroup group)
    {
        // Used only by getExternallyAcquiredResourceGroupsByUser. The two true flags are passed
        // through to the clone service.
        return getCloneService().cloneResourceGroup(group, true, true);
    }

    /* ---------------------------------------------------------------
     * service name
     * --------------------------------------------------------------- */

    public String getServiceName()
    {
        // Same string that ResourceGroupServiceCallable.getService passes to getService.
        return "LocalResourceGroupService";
    }

    /* ---------------------------------------------------------------
     * Service methods
     * --------------------------------------------------------------- */

    @SuppressWarnings("unchecked")
    private IDistributedCache<ResourceType> getResourceTypeCache()
    {
        // Only its localKeySet() is used here, as the set of resource type ids to search.
        return (IDistributedCache<ResourceType>) getService("WFS:ResourceTypeCache");
    }

    @SuppressWarnings("unchecked")
    private IMultiValueCacheService<ResourceGroup> getResourceGroupCache()
    {
        // Multi-value cache: get with a type id returns that type's collection of groups, or null
        // when none is cached.
        return (IMultiValueCacheService<ResourceGroup>) getService("WFS:ResourceGroupCache");
    }

    @SuppressWarnings("unchecked")
    private IMultiValueCacheService<Resource> getResourceCache()
    {
        // Keyed by resource type id, like the group cache. It is read only in
        // getResourceIdForUser.
        return (IMultiValueCacheService<Resource>) getService("WFS:ResourceCache");
    }

    @SuppressWarnings("unchecked")
    private ICacheService<ResourceGroupContainer> getResourceGroupContainerCache()
    {
        // Keyed by resource group id. It holds the containers whose write locks guard every update
        // in this class.
        return (ICacheService<ResourceGroupContainer>) getService("ResourceGroupContainerCache");
    }

    private ILocatorService getLocatorService()
    {
        return getService(ILocatorService.class);
    }

    private IHibernatePersistenceService getPersistenceService()
    {
        return getService(IHibernatePersistenceService.class);
    }

    private ICloneService getCloneService()
    {
        return getService(ICloneService.class);
    }

    private IResourceAllocationService getAllocationService()
    {
        return getService(IResourceAllocationService.class);
    }

    private IContainerService getContainerService()
    {
        return getService(IContainerService.class);
    }
}
