/*
 * Applies changed plugin descriptors for resource types and resource groups to the database and to
 * node-local caches. Each handler looks up the existing entity, asks the merge service to validate
 * and merge the descriptor, then creates the entity only on the cluster master when it is absent,
 * or updates it only on the node that owns the resource type when it is present. Creation saves in
 * its own transaction, caches a clone and broadcasts a cached event. Update takes the container's
 * write lock, saves, and lets the container apply maintenance. Save failures are rolled back and
 * logged rather than thrown.
 */
package com.sysavio.workflow.resourcemanager.internal.plugin;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.IMultiValueCacheService;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.pluginmanager.internal.WatchPointPluginClassLoader;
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
		
		// The type is found by system id, so a descriptor with an unknown system id yields null
		// here and can only take the create path.
		String systemId = descriptor.getSystemId();		
    	ResourceType resourceType = getManager().getResourceTypeBySystemId(systemId);
    	
    	// A false result stops all processing: nothing is merged, saved or cached.
    	if (!getMergeService().validateResourceTypeDescriptor(descriptor, resourceType)) {
    		return;
    	}
		
	   	// Only the master creates a missing type, so it is inserted once rather than by every node
	   	// that receives the change; on other nodes an absent type is simply ignored.
	   	if ((resourceType == null) && getClusterService().isMaster()) {
	   		
	   		// Resource Type is not in database
			resourceType = getMergeService().mergeResourceType(descriptor, resourceType);
			
			// A null merge result means the descriptor was not accepted, so nothing is created.
			if (resourceType != null) {
				createResourceType(descriptor, resourceType);
			}
	   		
	   	} else if ((resourceType != null) && getClusterService().isOwner(resourceType.getId())) {
	   		
	   		// Resource Type is in database
	    	resourceType = getMergeService().mergeResourceType(descriptor, resourceType);
			
	    	if (resourceType != null) {
	    		updateResourceType(descriptor, resourceType);
	    	}	    	
	    }
	}
	
	/**
	 * Persists a new type, caches a clone under its id and announces it through the distributed
	 * event handler; if saving fails, neither the cache nor the event is touched.
	 */
	private void createResourceType(ResourceTypeDescriptor descriptor, ResourceType resourceType) {
    	
		resourceType = saveResourceType(descriptor, resourceType, true);
		if (resourceType == null) {
			return;
		}
    	
    	// The cache receives a clone rather than the object returned by the DAO, so later changes
    	// to either do not reach the other.
    	ResourceType clone = getCloneService().cloneResourceType(resourceType);
    	getResourceTypeCache().add(clone.getId(), clone);
    	
    	// The event carries only the id; other nodes resolve the type from the cache it was just
    	// added to.
    	getDistributedEventHandler().handleEvent(new ResourceTypeCachedEvent(clone.getId()));
	
    	LOGGER.info("resource type" + clone + " was created for plugin: " + descriptor);
    	LOGGER.info("CZX:resource type" + clone + " was created for plugin: " + descriptor);
	}

	/**
	 * Updates an owned type only when its container is in the local container cache and not
	 * stopped.
	 */
	private void updateResourceType(ResourceTypeDescriptor descriptor, ResourceType resourceType) {
		
		ResourceTypeContainer container = getResourceTypeContainerCache().get(resourceType.getId());
		String name = "resource type" + resourceType.toString();
		
		// A cheap check before locking, so a missing or stopped container is skipped without
		// taking the lock.
		if (container == null || container.isStopped()) {
			LOGGER.error("Failed to update " + name + " for plugin: " + descriptor + ", resource type is not in local cache.");
			return;
		}
		
		container.getWriteLock().lock();
		try {
			// Checked again under the lock because the container may stop between the first check
			// and the lock being acquired.
			if (container.isStopped()) {
				LOGGER.error("Failed to update " + container + " for plugin: " + descriptor + ", resource type is not in local cache.");
				return;
			}
			
			// The save runs while the write lock is held, so maintenance applies the saved entity
			// with no other writer in between.
			resourceType = saveResourceType(descriptor, resourceType, false);
			if (resourceType != null) {
				container.performMaintenance(descriptor, resourceType);
			}
			
		} finally {
			// The finally block releases the lock on every exit, including the early return for a
			// stopped container.
			container.getWriteLock().unlock();
		}
		
		LOGGER.info(container + " was updated for plugin: " + descriptor);
	}

	/**
	 * Runs one create or update in its own transaction on the current session. A RuntimeException
	 * is rolled back, logged with the operation name and turned into null, which each caller
	 * treats as a signal to stop.
	 */
	private ResourceType saveResourceType(ResourceTypeDescriptor descriptor, ResourceType resourceType, boolean create) {
		
		IHibernatePersistenceService service = getPersistenceService();
		
		ResourceTypeDAI dao = service.getDataAccessObjectFactory().getResourceTypeDAO();
		Session session = service.getCurrentSession();
		
		service.beginTransaction(session);
		
		try {
			// The instance returned by the DAO replaces the argument, so callers go on with what
			// the DAO gives back.
			resourceType = create ? dao.create(resourceType) : dao.update(resourceType);
			service.commitTransaction(session);
			return resourceType;
		
		} catch (RuntimeException e) {
			service.rollbackTransaction(session);
			String operation = create ? "create" : "update";
			LOGGER.error("Failed to " + operation + " resource type" + resourceType + " for dynamic plugin " + descriptor, e);
			return null;
		}
	}
	
	/**
	 * Resolves the group's resource type id in a short read transaction, loads the type and group
	 * through the resource manager, validates, then creates or updates as the type handler does.
	 * Ownership is decided by the resource type id, so the node owning a type handles all its
	 * groups.
	 */
	@Override
	public void handleResourceGroupDescriptorChange(ResourceGroupDescriptor descriptor, ResourceGroupDescriptor oldDescriptor) {
		
		LOGGER.debug("Received resource group descriptor change event for " + descriptor);
		
		ResourceGroup persistedGroup = null;
		Long resourceTypeId = null;
		
		IHibernatePersistenceService service = getPersistenceService();
		
		DataAccessObjectFactory factory = service.getDataAccessObjectFactory();
		Session session = service.getCurrentSession();
		
		service.beginTransaction(session);
		
		try {
			
		// Groups are matched by name, so a descriptor with a new name is treated as a new group.
		persistedGroup = factory.getResourceGroupDAO().findByName(descriptor.getName());
		
		if (persistedGroup != null) {
			
			resourceTypeId = persistedGroup.getResourceType().getId();
			
		} else {
			
			// If Resource Group is not in the database we need to get its Resource Type ID here
			ResourceTypeDAI dao = factory.getResourceTypeDAO();
			// May return null when no type has this system id; resourceType then stays null and
			// the merge rejects the descriptor.
			resourceTypeId = dao.findIDBySystemID(descriptor.getSystemId());
		}
		
		service.commitTransaction(session);
		
		} catch (RuntimeException e) {
			
			// A lookup failure aborts before validation, so the plugin manager is not notified of
			// anything.
			service.rollbackTransaction(session);
			String message = "Failed to get resource group from database with name: " + descriptor.getName() + ", cannot process resource group descriptor change.";
			LOGGER.error(message, e);
			return;
		}
		
		ResourceType resourceType = null;
		
		if (resourceTypeId != null) {
			
			try {
				resourceType = getManager().getResourceType(resourceTypeId);
				
			} catch (FinderException e) {
				// Unlike save failures, a lookup failure here is rethrown unchecked, ending the
				// handling with an exception to the caller.
				throw new RuntimeException("Failed to get resource type[" + resourceTypeId + "] from distributed cache.", e);			
			}
		}
		
		ResourceGroup group = null;
		if (persistedGroup != null) {
			
			try {
				// The group comes from the resource manager rather than the persisted instance,
				// and validation checks its resources, protection key and functional type.
				group = getManager().getResourceGroup(persistedGroup.getId());				
			} catch (FinderException e) {
				throw new RuntimeException("Failed to get resource group" + persistedGroup + " from distributed cache.", e);
			}
		}
		
		IPluginDescriptorMergeService mergeService = getMergeService();
		
    	if (!mergeService.validateResourceGroupDescriptor(descriptor, group)) {
    		return;
    	}

		if ((persistedGroup == null) && getClusterService().isMaster()) {
			
			// Resource Group is not in database
			group = mergeService.mergeResourceGroup(descriptor, group, resourceType);
			
			if (group != null) {
				createResourceGroup(descriptor, group);
			}
			
		} else if ((persistedGroup != null) && getClusterService().isOwner(resourceTypeId)) {
			
			// Resource Group is in database
			group = mergeService.mergeResourceGroup(descriptor, group, resourceType);
			
			if (group != null) {
				updateResourceGroup(descriptor, group,oldDescriptor);
			}
		}
	}
	
	/**
	 * After saving, the locator service records the group's type before the clone is cached under
	 * the type id and the cached event is sent with both ids.
	 */
	private void createResourceGroup(ResourceGroupDescriptor descriptor, ResourceGroup group) {
		
		group = saveResourceGroup(descriptor, group, true);
		if (group == null) {
			return;
		}
		
		long resourceTypeId = group.getResourceType().getId();
		getLocatorService().setResourceTypeIdForGroup(group.getId(), resourceTypeId);
		
		ResourceGroup clone = getCloneService().cloneResourceGroup(group);
		// The multi-value cache is keyed by resource type id, so all groups of one type share a
		// key.
		getResourceGroupCache().add(resourceTypeId, clone);
		
		getDistributedEventHandler().handleEvent(new ResourceGroupCachedEvent(clone.getId(), resourceTypeId));	
	
		LOGGER.info("resource group" + clone + " was created for plugin: " + descriptor);
	}

	/**
	 * Holds the container's write lock across the stopped check, the save and maintenance; the old
	 * descriptor's class loader goes to maintenance or, if the container has stopped, is closed
	 * here.
	 */
	private void updateResourceGroup(ResourceGroupDescriptor descriptor, ResourceGroup group,ResourceGroupDescriptor oldDescriptor) {
		
		ResourceGroupContainer container = getResourceGroupContainerCache().get(group.getId());
		String name = "resource group" + group.toString();
			
		if (container == null) {
			LOGGER.error("Failed to update " + name + " for plugin: " + descriptor + ", resource group not in local cache.");
			return;
		}
		
		container.getWriteLock().lock();
		try {
			// When the container has stopped, maintenance will not run, so the old plugin class
			// loader is closed here; any failure while closing is logged and the update still
			// ends.
			if (container.isStopped()) {
				try{
					
				
				((WatchPointPluginClassLoader)oldDescriptor.getClassLoader()).close();
				}catch(Exception e ){
					LOGGER.error("close classloader:",e);
				}
				LOGGER.error("Failed to update " + container + " for plugin: " + descriptor + ", resource group not in local cache.");
				return;
			}
			
			group = saveResourceGroup(descriptor, group, false);
			// On a failed save the lock is released by the finally block and the old class loader
			// is left as it is.
			if (group == null) {
				return;
			}
			
			// The container receives the new descriptor, the saved group and the old class loader
			// together.
			container.performMaintenanceCloseJar(descriptor, group, (WatchPointPluginClassLoader)oldDescriptor.getClassLoader());
		
		
		
		} finally {
			container.getWriteLock().unlock();
		}
		LOGGER.info(container + " was updated for plugin: " + descriptor);
	}
	
	/**
	 * Same transaction pattern as saveResourceType: commit and return the DAO's instance, or roll
	 * back, log and return null.
	 */
	private ResourceGroup saveResourceGroup(ResourceGroupDescriptor descriptor, ResourceGroup group, boolean create) {
		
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
			LOGGER.error("Failed to " + operation + " resource group" + group + " for dynamic plugin " + descriptor, e);
			return null;
		}
	}
	
	/**
	 * Looked up from the global registry on every call, while the other getters use the inherited
	 * getService.
	 */
	private ResourceManagement getManager() {
		return ServiceRegistry.getDefault().lookup(ResourceManagement.class);
	}
	
	/**
	 * Cache services are looked up by name and cast unchecked; a wrong registration surfaces only
	 * as a ClassCastException at use.
	 */
	@SuppressWarnings("unchecked")
	private ICacheService<ResourceType> getResourceTypeCache() {
		return (ICacheService<ResourceType>) getService("WFS:ResourceTypeCache");
	}
	
	@SuppressWarnings("unchecked")
	private ICacheService<ResourceTypeContainer> getResourceTypeContainerCache() {
		return (ICacheService<ResourceTypeContainer>) getService("ResourceTypeContainerCache");
	}
	
	/**
	 * Holds several groups per key; createResourceGroup keys them by resource type id.
	 */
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
		return (IEventHandler) getService("ResourceManagementDistributedEventHandler");
	}
}
