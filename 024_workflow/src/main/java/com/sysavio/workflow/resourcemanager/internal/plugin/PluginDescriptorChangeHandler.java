/*
 * Handles changes to plugin descriptors for resource types and resource groups, both along the
 * same path: find the current entity, validate the descriptor on every node, then either create it
 * (only on the master node, and only when nothing exists yet) or update it (only on the node that
 * owns the resource type). A create saves in its own transaction, puts a clone into the
 * distributed cache and fires a cached event. An update saves under the container's write lock and
 * then runs maintenance on the container. A failed save is logged and returns null, which skips
 * every later step. Collaborating services are looked up on each use, by class or by registered
 * name.
 */
package com.sysavio.workflow.resourcemanager.internal.plugin;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.IMultiValueCacheService;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceGroupContainer;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceTypeContainer;
import com.sysavio.workflow.resourcemanager.dataaccess.DataAccessObjectFactory;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceTypeDAI;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.event.ResourceGroupCachedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceTypeCachedEvent;
import com.sysavio.workflow.resourcemanager.internal.ICloneService;
import com.sysavio.workflow.resourcemanager.internal.IHibernatePersistenceService;
import com.sysavio.workflow.resourcemanager.internal.ILocatorService;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.event.IEventHandler;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Contains methods for handling plugin descriptor change events.
 *
 */
public class PluginDescriptorChangeHandler extends ResourceManagementService implements IPluginDescriptorChangeHandler {

    private static final Logger LOGGER = Logger.getLogger(PluginDescriptorChangeHandler.class);

    /**
     * The resource type is found by the descriptor's system id; a null result means no type exists
     * yet and the descriptor is a candidate for creation.
     */
    @Override
    public void handleResourceTypeDescriptorChange(ResourceTypeDescriptor descriptor) {
        LOGGER.debug("Received resource type descriptor change event for " + descriptor);

        String systemId = descriptor.getSystemId();
        ResourceType resourceType = getManager().getResourceTypeBySystemId(systemId);

        // validation must be done on all nodes
        if (!getMergeService().validateResourceTypeDescriptor(descriptor, resourceType)) {
            // A descriptor that fails validation is dropped before any merge, so no node creates
            // or updates anything for it.
            return;
        }

        // Decision table: no existing type on the master node leads to create; an existing type on
        // its owner node leads to update; every other case does nothing. For example, a non-master
        // node with no existing type ignores the event.
        if (resourceType == null && getClusterService().isMaster()) {
            // only the master node should create a new resource type
            resourceType = getMergeService().mergeResourceType(descriptor, resourceType);
            // The merge may return null, which means there is nothing to persist.
            if (resourceType != null) {
                createResourceType(descriptor, resourceType);
            }
        } else if (resourceType != null && getClusterService().isOwner(resourceType.getId())) {
            resourceType = getMergeService().mergeResourceType(descriptor, resourceType);
            if (resourceType != null) {
                updateResourceType(descriptor, resourceType);
            }
        }

        // ignore all other plug-in change events
    }

    /**
     * Persists a new resource type and only then publishes it, so the cache never receives a type
     * whose create failed.
     */
    private void createResourceType(ResourceTypeDescriptor descriptor, ResourceType resourceType) {
        // save changes to database
        resourceType = saveResourceType(descriptor, resourceType, true);
        if (resourceType == null) {
            return;
        }

        // clone the resource type and update distributed caches
        ResourceType clone = getCloneService().cloneResourceType(resourceType);
        // The cache entry, keyed by the type id, holds a clone from the clone service rather than
        // the persisted instance. The event then tells other nodes that this id has been cached.
        getResourceTypeCache().add(clone.getId(), clone);
        getDistributedEventHandler().handleEvent(new ResourceTypeCachedEvent(clone.getId()));

        LOGGER.info("resource type" + clone + " was created for plugin: " + descriptor);
        LOGGER.info("CZX:resource type" + clone + " was created for plugin: " + descriptor);
    }

    /**
     * Updates an existing type through its local container, found by type id, so the database save
     * and the container maintenance are applied together.
     */
    private void updateResourceType(ResourceTypeDescriptor descriptor, ResourceType resourceType) {
        // update local resource type container
        ResourceTypeContainer container =
                (ResourceTypeContainer) getResourceTypeContainerCache().get(resourceType.getId());

        String name = "resource type" + resourceType.toString();
        // The stopped flag is checked before taking the lock and again at 184 after acquiring it,
        // because the container may stop while this thread waits for the lock.
        if (container != null && !container.isStopped()) {
            // save and maintenance happen under the write lock
            container.getWriteLock().lock();
            try {
                if (container.isStopped()) {
                    LOGGER.error("Failed to update " + container + " for plugin: " + descriptor
                            + ", resource type is not in local cache.");
                    // Returning here still runs the finally block that releases the lock, so the
                    // update-success log below is not reached.
                    return;
                }

                // save changes to database
                resourceType = saveResourceType(descriptor, resourceType, false);
                if (resourceType != null) {
                    // perform maintenance on the container
                    container.performMaintenance(descriptor, resourceType);
                }
            } finally {
                // Unlocking in finally keeps the lock from staying held if the save or the
                // maintenance throws.
                container.getWriteLock().unlock();
            }

            // This line is also reached when the save returned null and maintenance was skipped.
            LOGGER.info(container + " was updated for plugin: " + descriptor);
            LOGGER.info("CZX:" + container + " was updated for plugin: " + descriptor);
        } else {
            LOGGER.error("Failed to update " + name + " for plugin: " + descriptor
                    + ", resource type is not in local cache.");
        }
    }

    /**
     * Runs a create or an update in a single transaction, chosen by the create flag. It returns
     * the entity from the DAO, or null after a rollback when a RuntimeException occurs. Callers
     * treat null as the signal to stop.
     */
    private ResourceType saveResourceType(ResourceTypeDescriptor descriptor, ResourceType resourceType, boolean create) {
        // save changes to database
        IHibernatePersistenceService service = getPersistenceService();
        ResourceTypeDAI dao = service.getDataAccessObjectFactory().getResourceTypeDAO();
        Session session = service.getCurrentSession();

        service.beginTransaction(session);
        try {
            resourceType = create ? dao.create(resourceType) : dao.update(resourceType);
            service.commitTransaction(session);
            return resourceType;
        } catch (RuntimeException e) {
            // The rollback happens before logging, and the exception is not rethrown. Callers see
            // only the null return.
            service.rollbackTransaction(session);

            String operation = create ? "create" : "update";
            LOGGER.error("Failed to " + operation + " resource type" + resourceType + " for dynamic plugin " + descriptor, e);
        }

        return null;
    }

    /**
     * Group handling reads the database first, because the owning node is decided by the resource
     * type id, and that id must come either from an existing group or from the descriptor's system
     * id.
     */
    @Override
    public void handleResourceGroupDescriptorChange(ResourceGroupDescriptor descriptor) {
        LOGGER.debug("Received resource group descriptor change event for " + descriptor);

        ResourceGroup persistedGroup = null;
        Long resourceTypeId = null;
        IHibernatePersistenceService service = getPersistenceService();
        DataAccessObjectFactory factory = service.getDataAccessObjectFactory();
        Session session = service.getCurrentSession();

        service.beginTransaction(session);
        try {
            persistedGroup = factory.getResourceGroupDAO().findByName(descriptor.getName());
            if (persistedGroup != null) {
                // For an existing group, the type id comes from the group's own type, not from the
                // descriptor, so ownership follows the persisted association.
                resourceTypeId = persistedGroup.getResourceType().getId();
            } else {
                ResourceTypeDAI typeDao = factory.getResourceTypeDAO();
                // This id may be null. In that case resourceType stays null at 259 and is passed
                // as null to the merge.
                resourceTypeId = typeDao.findIDBySystemID(descriptor.getSystemId());
            }
            service.commitTransaction(session);
        } catch (RuntimeException ex) {
            service.rollbackTransaction(session);

            final String msg = "Failed to get resource group from database with name: " + descriptor.getName()
                    + ", cannot process resource group descriptor change.";
            LOGGER.error(msg, ex);
            // A failed read aborts the whole event with only a log entry, the same way a failed
            // save does.
            return;
        }

        ResourceType resourceType = null;
        if (resourceTypeId != null) {
            try {
                // Unlike a failed save, a FinderException here is rethrown as a RuntimeException
                // to the caller of the handler.
                resourceType = getManager().getResourceType(resourceTypeId);
            } catch (FinderException e) {
                throw new RuntimeException("Failed to get resource type[" + resourceTypeId + "] from distributed cache.", e);
            }
        }

        ResourceGroup group = null;
        if (persistedGroup != null) {
            try {
                // Validation and merge receive the manager's copy of the group, looked up by the
                // persisted id, rather than the instance read inside the transaction.
                group = getManager().getResourceGroup(persistedGroup.getId());
            } catch (FinderException e) {
                throw new RuntimeException("Failed to get resource group" + persistedGroup + " from distributed cache.", e);
            }
        }

        // validation must be done on all nodes
        IPluginDescriptorMergeService mergeService = getMergeService();
        if (!mergeService.validateResourceGroupDescriptor(descriptor, group)) {
            return;
        }

        // Same decision table as for types, but ownership is checked on the resource type id. That
        // id is always set here when persistedGroup is non-null, because 243 assigns it.
        if (persistedGroup == null && getClusterService().isMaster()) {
            // only the master node should create a new resource group
            group = mergeService.mergeResourceGroup(descriptor, group, resourceType);
            if (group != null) {
                createResourceGroup(descriptor, group);
            }
        } else if (persistedGroup != null && getClusterService().isOwner(resourceTypeId)) {
            group = mergeService.mergeResourceGroup(descriptor, group, resourceType);
            if (group != null) {
                updateResourceGroup(descriptor, group);
            }
        }

        // ignore all other plug-in change events
    }

    /**
     * Persists a new group, registers its group-to-type mapping with the locator, and only then
     * publishes a clone to the cache.
     */
    private void createResourceGroup(ResourceGroupDescriptor descriptor, ResourceGroup group) {
        // save changes to database
        group = saveResourceGroup(descriptor, group, true);
        if (group == null) {
            return;
        }

        // update locator service changes
        long resourceTypeId = group.getResourceType().getId();
        // The group id is mapped to its resource type id before the cached event is raised.
        getLocatorService().setResourceTypeIdForGroup(group.getId(), resourceTypeId);

        // clone the resource group and update distributed caches
        ResourceGroup clone = getCloneService().cloneResourceGroup(group);
        // The group cache is multi-valued and keyed by resource type id, so all groups of one type
        // share a key. The event therefore carries both the group id and the type id.
        getResourceGroupCache().add(resourceTypeId, clone);
        getDistributedEventHandler().handleEvent(new ResourceGroupCachedEvent(clone.getId(), resourceTypeId));

        LOGGER.info("resource group" + clone + " was created for plugin: " + descriptor);
    }

    /**
     * Unlike the type variant, only a missing container is rejected before locking. The stopped
     * state is checked only under the lock.
     */
    private void updateResourceGroup(ResourceGroupDescriptor descriptor, ResourceGroup group) {
        // update local resource group container
        ResourceGroupContainer container =
                (ResourceGroupContainer) getResourceGroupContainerCache().get(group.getId());

        String name = "resource group" + group.toString();
        if (container == null) {
            LOGGER.error("Failed to update " + name + " for plugin: " + descriptor
                    + ", resource group not in local cache.");
            return;
        }

        // save and maintenance happen under the write lock
        container.getWriteLock().lock();

        try {
            if (container.isStopped()) {
                LOGGER.error("Failed to update " + container + " for plugin: " + descriptor
                        + ", resource group not in local cache.");
                return;
            }

            // save changes to database
            group = saveResourceGroup(descriptor, group, false);
            if (group != null) {
                // perform maintenance on the container
                container.performMaintenance(descriptor, group);
            }
        } finally {
            // The lock is released in finally, so an exception from the save or the maintenance
            // still releases it.
            container.getWriteLock().unlock();
        }

        // As with types, this also logs when the save returned null.
        LOGGER.info(container + " was updated for plugin: " + descriptor);
    }

    /**
     * Same transaction pattern as saveResourceType: it returns the saved group, or null after a
     * rollback.
     */
    private ResourceGroup saveResourceGroup(ResourceGroupDescriptor descriptor, ResourceGroup group, boolean create) {
        // save changes to database
        IHibernatePersistenceService service = getPersistenceService();
        ResourceGroupDAI dao = service.getDataAccessObjectFactory().getResourceGroupDAO();
        Session session = service.getCurrentSession();

        service.beginTransaction(session);
        try {
            group = create ? dao.create(group) : dao.update(group);
            service.commitTransaction(session);
            return group;
        } catch (RuntimeException e) {
            service.rollbackTransaction(session);

            String operation = create ? "create" : "update";
            LOGGER.error("Failed to " + operation + " resource group" + group
                    + " for dynamic plugin " + descriptor, e);
        }

        return null;
    }

    /**
     * The manager is fetched from the default service registry on every call rather than held in a
     * field.
     */
    private ResourceManagement getManager() {
        return (ResourceManagement)ServiceRegistry.getDefault().lookup(ResourceManagement.class);
    }

    /**
     * The cache services are looked up by registered string names, and their generic types are
     * applied by unchecked casts.
     */
    @SuppressWarnings("unchecked")
    private ICacheService<ResourceType> getResourceTypeCache() {
        return (ICacheService<ResourceType>) getService("WFS:ResourceTypeCache");
    }

    @SuppressWarnings("unchecked")
    private ICacheService<ResourceTypeContainer> getResourceTypeContainerCache() {
        return (ICacheService<ResourceTypeContainer>) getService("ResourceTypeContainerCache");
    }

    @SuppressWarnings("unchecked")
    private IMultiValueCacheService<ResourceGroup> getResourceGroupCache() {
        return (IMultiValueCacheService<ResourceGroup>) getService("WFS:ResourceGroupCache");
    }

    @SuppressWarnings("unchecked")
    private ICacheService<ResourceGroupContainer> getResourceGroupContainerCache() {
        return (ICacheService<ResourceGroupContainer>)
                getService("ResourceGroupContainerCache");
    }

    private IHibernatePersistenceService getPersistenceService() {
        return getService(IHibernatePersistenceService.class);
    }

    private ILocatorService getLocatorService() {
        return getService(ILocatorService.class);
    }

    private IPluginDescriptorMergeService getMergeService() {
        return getService(IPluginDescriptorMergeService.class);
    }

    private ICloneService getCloneService() {
        return getService(ICloneService.class);
    }

    private IEventHandler getDistributedEventHandler() {
        // The distributed event handler is also found by name, and it is the only channel used to
        // tell other nodes about newly cached entries.
        return (IEventHandler)getService("ResourceManagementDistributedEventHandler");
    }
}
