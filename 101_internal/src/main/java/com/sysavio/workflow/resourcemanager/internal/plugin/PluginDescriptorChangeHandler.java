/*
 * Applies plugin resource type and resource group descriptor changes to persisted and cached
 * resources. Each handler loads the current entity, lets the merge service validate and merge the
 * descriptor, then creates the entity if it is absent and this node is master, or updates it if it
 * exists and this node owns the resource type. Creation persists in a transaction, stores a clone
 * in the distributed cache and raises a cached event. An update persists under the local
 * container's write lock and then runs container maintenance. A failed save is rolled back and
 * returns null, so the later steps are skipped.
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

public class PluginDescriptorChangeHandler extends ResourceManagementService implements IPluginDescriptorChangeHandler {
	private static final Logger LOGGER = Logger.getLogger(PluginDescriptorChangeHandler.class);

	@Override
	public void handleResourceTypeDescriptorChange(ResourceTypeDescriptor descriptor) {
		LOGGER.debug("Received resource type descriptor change event for " + descriptor);
		
		String systemId = descriptor.getSystemId();
		// A null result means no resource type exists yet for this system id; validation and
		// merging both accept that null.
		ResourceType resourceType = getManager().getResourceTypeBySystemId(systemId);
		
		if (!getMergeService().validateResourceTypeDescriptor(descriptor, resourceType)) {
			return;
		}
		
		//if resource type not there and current node is master, created resource type
		if (resourceType == null && getClusterService().isMaster()) {
			resourceType = getMergeService().mergeResourceType(descriptor, resourceType);
			if (resourceType != null) {
				createResourceType(descriptor, resourceType);
			}
		}
		else if (resourceType != null 
				 && getClusterService().isOwner(resourceType.getId())) {
			resourceType = getMergeService().mergeResourceType(descriptor, resourceType);
			if (resourceType != null) {
				updateResourceType(descriptor, resourceType);
			}
		}
	}
	
	private void createResourceType(ResourceTypeDescriptor descriptor, ResourceType resourceType) {
		// A null result means the save failed and was already logged, so nothing is cached or
		// announced.
		resourceType = saveResourceType(descriptor, resourceType, true);
		if (resourceType == null) {
			return;
		}
		// The cache receives a clone keyed by the new id, and the distributed event carries that
		// same id.
		ResourceType clone = getCloneService().cloneResourceType(resourceType);
		getResourceTypeCache().add(clone.getId(), clone);
		getDistributedEventHandler().handleEvent(new ResourceTypeCachedEvent(clone.getId()));
		LOGGER.info("resource type" + clone + " was created for plugin: " + descriptor);
	}
	
	private void updateResourceType(ResourceTypeDescriptor descriptor, ResourceType resourceType) {
		ResourceTypeContainer container = getResourceTypeContainerCache().get(resourceType.getId());
		String name = "resource type" + resourceType.toString();
		// Quick exit without taking the lock; the stopped state is checked again under the lock
		// because the container can stop in between.
		if (container == null || container.isStopped()) {
			LOGGER.error("Failed to update " + name + " for plugin: " + descriptor + ", resource type is not in local cache.");
			return;
		}
		// Holding the write lock keeps the database update and maintenance together, so other
		// holders of this lock do not see the container between the two steps.
		container.getWriteLock().lock();
		try {
			if (container.isStopped()) {
				LOGGER.error("Failed to update " + container + " for plugin: " + descriptor + ", resource type is not in local cache.");
				return;
			}
			resourceType = saveResourceType(descriptor, resourceType, false);
			if (resourceType != null) {
				container.performMaintenance(descriptor, resourceType);
			}
		}
		finally {
			container.getWriteLock().unlock();
		}
		
		LOGGER.info(container + " was updated for plugin: " + descriptor);
	}
	
	/**
	 * Runs create or update in its own transaction and returns the DAO result after commit. On a
	 * RuntimeException it rolls back, logs the input entity, and returns null.
	 */
	private ResourceType saveResourceType(ResourceTypeDescriptor descriptor, ResourceType resourceType, boolean create) {
		IHibernatePersistenceService service = getPersistenceService();
		ResourceTypeDAI dao = service.getDataAccessObjectFactory().getResourceTypeDAO();
		Session session = service.getCurrentSession();
		service.beginTransaction(session);
		try {
			resourceType = (create) ? dao.create(resourceType) : dao.update(resourceType);
			
			service.commitTransaction(session);
			
			return resourceType;
		}
		catch (RuntimeException e) {
			service.rollbackTransaction(session);
			String operation = (create) ? "create" : "update";
			LOGGER.error("Failed to " + operation + " resource type" + resourceType + 
					" for dynamic plugin " + descriptor, e);
		}
		return null;
	}
	
	@Override
	public void handleResourceGroupDescriptorChange(ResourceGroupDescriptor descriptor) {
		LOGGER.debug("Received resource group descriptor change event for " + descriptor);
		
		ResourceGroup persistedGroup = null;
		Long resourceTypeId = null;
		
		IHibernatePersistenceService service = getPersistenceService();
		DataAccessObjectFactory factory = service.getDataAccessObjectFactory();
		Session session = service.getCurrentSession();
		// One read-only transaction finds the group by descriptor name and resolves the type id
		// from the group if it exists, or from the descriptor's system id if it does not.
		service.beginTransaction(session);
		try {
			persistedGroup = factory.getResourceGroupDAO().findByName(descriptor.getName());
			if (persistedGroup != null) {
				resourceTypeId = persistedGroup.getResourceType().getId();
			}
			else {
				ResourceTypeDAI typeDao = factory.getResourceTypeDAO();
				resourceTypeId = typeDao.findIDBySystemID(descriptor.getSystemId());
			}
			service.commitTransaction(session);
		}
		catch (RuntimeException ex) {
			service.rollbackTransaction(session);
			String msg = "Failed to get resource group from database with name: " + descriptor.getName() 
					+ ", cannot process resource group descriptor change.";
			LOGGER.error(msg, ex);
			// Without the group and type ids nothing can be validated, so the change is dropped
			// after logging.
			return;
		}
		
		ResourceType resourceType = null;
		if (resourceTypeId != null) {
			try {
				// The type and group are reloaded through ResourceManagement, so the merge works
				// on the managed instances rather than the database rows. A FinderException is
				// rethrown unchecked.
				resourceType = getManager().getResourceType(resourceTypeId);
			}
			catch (FinderException e) {
				// this should never happen
				throw new RuntimeException("Failed to get resource type[" + resourceTypeId + 
						"] from distributed cache.", e);
			}
		}

		ResourceGroup group = null;
		if (persistedGroup != null) {
			try {
				group = getManager().getResourceGroup(persistedGroup.getId());
			}
			catch (FinderException e) {
				// this should never happen
				throw new RuntimeException("Failed to get resource group" + persistedGroup + 
						" from distributed cache.", e);
			}
		}
		
		IPluginDescriptorMergeService mergeService = getMergeService();
		if (!mergeService.validateResourceGroupDescriptor(descriptor, group)) {
			return;
		}
		
		//if resource group not there and current node is master, create resource group
		if (persistedGroup == null && getClusterService().isMaster()) {
			// For a new group, merging starts from a null group and the resolved resource type,
			// which is null if no type matches the system id.
			group = mergeService.mergeResourceGroup(descriptor, group, resourceType);
			if (group != null) {
				createResourceGroup(descriptor, group);
			}
		}
		else if (persistedGroup != null 
				 && getClusterService().isOwner(resourceTypeId)) {
			group = mergeService.mergeResourceGroup(descriptor, group, resourceType);
			if (group != null) {
				updateResourceGroup(descriptor, group);
			}
		}
	}
	
	private void createResourceGroup(ResourceGroupDescriptor descriptor, ResourceGroup group) {
		group = saveResourceGroup(descriptor, group, true);
		if (group == null) {
			return;
		}
		long resourceTypeId = group.getResourceType().getId();
		// Registers the group-to-type mapping before caching. The multi-value group cache is keyed
		// by type id, so all groups of a type share one key, and the event carries both ids.
		getLocatorService().setResourceTypeIdForGroup(group.getId(), resourceTypeId);
		ResourceGroup clone = getCloneService().cloneResourceGroup(group);
		getResourceGroupCache().add(resourceTypeId, clone);
		getDistributedEventHandler().handleEvent(new ResourceGroupCachedEvent(clone.getId(), resourceTypeId));
		LOGGER.info("resource group" + clone + " was created for plugin: " + descriptor);
	}
	
	private void updateResourceGroup(ResourceGroupDescriptor descriptor, ResourceGroup group) {
		ResourceGroupContainer container = getResourceGroupContainerCache().get(group.getId());
		String name = "resource group" + group.toString();
		// Unlike the type path, only a missing container exits here; the stopped check happens
		// under the write lock.
		if (container == null) {
			LOGGER.error("Failed to update " + name + " for plugin: " + descriptor + ", resource group not in local cache.");
			return;
		}
		container.getWriteLock().lock();
		try {
			if (container.isStopped()) {
				LOGGER.error("Failed to update " + container + " for plugin: " + descriptor + ", resource group not in local cache.");
				return;
			}
			group = saveResourceGroup(descriptor, group, false);
			if (group != null) {
				container.performMaintenance(descriptor, group);
			}
		}
		finally {
			container.getWriteLock().unlock();
		}
		
		LOGGER.info(container + " was updated for plugin: " + descriptor);
	}
	
	/**
	 * Same transaction pattern as saveResourceType: returns the DAO result after commit, or null
	 * after rollback and logging.
	 */
	private ResourceGroup saveResourceGroup(ResourceGroupDescriptor descriptor, ResourceGroup group, boolean create) {
		IHibernatePersistenceService service = getPersistenceService();
		ResourceGroupDAI dao = service.getDataAccessObjectFactory().getResourceGroupDAO();
		Session session = service.getCurrentSession();
		service.beginTransaction(session);
		try {
			group = (create) ? dao.create(group) : dao.update(group);
			
			service.commitTransaction(session);
			
			return group;
		}
		catch (RuntimeException e) {
			service.rollbackTransaction(session);
			String operation = (create) ? "create" : "update";
			LOGGER.error("Failed to " + operation + " resource group" + group + 
					" for dynamic plugin " + descriptor, e);
		}
		return null;
	}
	
	private ResourceManagement getManager() {
		// Resolved through the default registry rather than getService.
		return (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
	}
	
	@SuppressWarnings("unchecked")
	private ICacheService<ResourceType> getResourceTypeCache() {
		// The WFS-prefixed caches hold the resource entities; the container caches hold the local
		// containers used for updates.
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
		return (ICacheService<ResourceGroupContainer>) getService("ResourceGroupContainerCache");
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
		// Events raised through this handler tell other nodes that an entity was cached.
		return (IEventHandler) getService("ResourceManagementDistributedEventHandler");
	}
}
