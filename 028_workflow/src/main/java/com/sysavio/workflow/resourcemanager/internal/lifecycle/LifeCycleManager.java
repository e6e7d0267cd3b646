package com.sysavio.workflow.resourcemanager.internal.lifecycle;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.core.service.cache.IMultiValueCacheService;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.dataaccess.DataAccessObjectFactory;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceTypeDAI;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.internal.ICloneService;
import com.sysavio.workflow.resourcemanager.internal.IHibernatePersistenceService;
import com.sysavio.workflow.resourcemanager.internal.ILocatorService;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.container.IContainerService;
import com.sysavio.workflow.resourcemanager.internal.license.ILicenseService;
import com.sysavio.workflow.resourcemanager.internal.plugin.IPluginDescriptorMergeService;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * This class is responsible for managing the life cycle of the
 * resource manager service.
 * 
 *
 */
@SuppressWarnings("synthetic-access")
public class LifeCycleManager extends ResourceManagementService {

    private final ResourceManager resourceManager;
    /**
     * Guarded by the synchronized accessors; it is read by the polling loop and by
     * DistributedCacheInitializedTask on other threads.
     */
    private boolean distributedCacheInitialized = false;
    private boolean master = false;
    
    /**
     * Pause between polls of the master.
     */
    private static final long WAIT_PERIOD = 10000;
    /**
     * Used both as the wait for one reply and as the total budget. With fast replies the loop
     * gives up after about six 10 s pauses; one reply that blocks the full 60 s ends it after a
     * single attempt.
     */
    private static final long TIMEOUT = 60000;
    private static final Logger LOGGER = Logger.getLogger(LifeCycleManager.class);

    /**
     * Constructor.
     * 
     * @param resourceManager the resource manager registered as colleague with mediator.
     */
    public LifeCycleManager(final ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Getter for the resource manager.
     * 
     * @return the resource manager.
     */
    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    /**
     * Order matters. The master flag must be set first because every cache step branches on it.
     * The colleague is registered only once the shared cache is ready, and local containers come
     * last because they are built from the cached resource types.
     */
    @Override
    public void start() {
    	// Determine if this node is the master.
    	setMaster();
    	
        // Initialize the data structures used to track controlled resources.
        initializeDistributedCache();

        // Now that distributed cache has been initialized, wait for master to as well.
        waitForDistributedCacheInitialization();

        // Register the resource manager as a colleague on the event mediator.
        registerColleague();

        // Now cache Resources (containers).
        initializeLocalCache();
    }

    @Override
    public void stop() {
        // Undoes the last two start steps in reverse order; the distributed cache is left as it
        // is.
        unregisterColleague();
        shutdownLocalCache();
    }

    private void setMaster() {
    	this.master = getClusterService().isMaster();
    }
    
    private boolean isMaster() {
    	return this.master;
    }
    
    /**
     * This operation populates the resource type group and resource caches. All
     * defined resource types and their resource groups will be loaded for
     * management.
     */
	private void initializeDistributedCache() {
		LOGGER.debug("Resource Manager - Initializing the distributed cache...");
		final Session currentSession = getPersistenceService().getCurrentSession();
		
		// All loading runs in one transaction. Any RuntimeException rolls everything back and is
		// rethrown, so start fails and the initialized flag is never set.
		try {
			currentSession.beginTransaction();
			
			// Load the resource types.
			final Map<String, ResourceType> resourceTypes = cacheResourceTypes();
	
			// Load the resource groups.
			cacheResourceGroups(resourceTypes);
	
			// Load the resources.
			cacheResources(resourceTypes);
		
			// Commit the transaction.
			currentSession.getTransaction().commit();
		} catch (final RuntimeException ex) {
			getPersistenceService().rollbackTransaction(currentSession);
			throw ex;
		}
		
		// Only the master flags itself here; other nodes learn it by polling the master.
		if (this.master) {
			setDistributedCacheInitialized();
		}
		LOGGER.info("Resource Manager - Distributed cache initialized successfully.");
	}

	/**
	 * Load all the Resource Types.
	 * 
	 * NOTE: Caches and loads the resource types into a map keyed with the system ID.
	 */
	@SuppressWarnings("deprecation")
	private Map<String, ResourceType> cacheResourceTypes() {
		// Create a map of the known resource types.
		final Map<String, ResourceType> result = new HashMap<String, ResourceType>();

		// Reference the plugin manager to fetch our descriptors.
		final PluginManagement pluginManager = getPluginManager();

		// Get a reference to our resource type cache.
		final IDistributedCache<ResourceType> cache = getResourceTypes();

		// Get a reference to our resource type dao.
		final DataAccessObjectFactory daoFactory = getPersistenceService().getDataAccessObjectFactory();
		final ResourceTypeDAI rtDAI = daoFactory.getResourceTypeDAO();

		// Find the resource types.
		List<ResourceType> resourceTypeList = rtDAI.findAll();
		
		for (final ResourceType resourceType : resourceTypeList) {
			// Put the resouce type in the map of resource types for further processing.
			final String systemId = resourceType.getSystemId();
			// Keyed by system ID; a later type with the same system ID replaces an earlier one.
			result.put(systemId, resourceType);

			// Does the plugin manager have a descriptor for this resource type.
			ResourceTypeDescriptor descriptor = pluginManager.getResourceTypeDescriptor(systemId);
			
			if (descriptor == null) {
				// Is it a non-licensed descriptor?
				descriptor = pluginManager.getNonLicensedDescriptor(systemId);				
			}
			
			// The type stays in the map, flagged as missing its plugin; cacheResources later marks
			// its resources INVALID.
			if (descriptor == null) {
				// No plugin defines this resource type, so mark its plugin as missing.
				resourceType.setPluginMissing(true);
				String msg = "The Resource Type: " + 
						resourceType.getSystemId() + " - " + resourceType.getName() +
						" [" + resourceType.getId() + "] is not defined by a plugin, and is being marked inactive.";
				LOGGER.warn(msg);
				pluginManager.addMissingResourceTypeDescriptor(resourceType);
			}
		}

		// Ask the plugin manager for all active descriptors.
		List<ResourceTypeDescriptor> descriptors =
				pluginManager.getResourceTypeDescriptors();
		// Active descriptors are merged before non-licensed ones, so a second merge for the same
		// system ID sees the result of the first.
		for (final ResourceTypeDescriptor descriptor : descriptors) {
			mergeResourceType(descriptor, result, rtDAI);
		}

		// Ask the plugin manager for all non-licensed descriptors.
		descriptors = pluginManager.getNonLicensedDescriptors();
		for (final ResourceTypeDescriptor descriptor : descriptors) {
			mergeResourceType(descriptor, result, rtDAI);
		}
		
		// NOTE: We want to put the resource types into the cache only if we are the master.
		if (isMaster()) {
			// Put the resource types into the distributed cache.
			for (final ResourceType resourceType : result.values()) {
				// The distributed cache is keyed by database ID, the local map by system ID.
				final Long resourceTypeId = resourceType.getId();
				cache.add(resourceTypeId, resourceType);
			}
		}
		
		return result;
	}
	
	private void mergeResourceType(final ResourceTypeDescriptor descriptor, 
			final Map<String,ResourceType> resourceTypes, 
			final ResourceTypeDAI rtDAI) {
		final String systemId = descriptor.getSystemId();
		
		// Look up the resource type from our map.
		final ResourceType resourceType = resourceTypes.get(systemId);
		ResourceType mergedType =
				getDescriptorMergeService().mergeResourceType(descriptor, resourceType);

		// A null merge means nothing changed, and the map keeps the stored entity.
		if (mergedType != null) {
			// Only the master writes to the database; other nodes keep the merged entity in memory
			// only.
			if (isMaster()) {
				// We need to persist the changes.
				if (resourceType == null) {
					// This is a new resource type.
					mergedType = rtDAI.create(mergedType);
				} else {
					mergedType = rtDAI.update(mergedType);
				}
			}
			
			// Put the resource type back into our map.
			resourceTypes.put(systemId, mergedType);
		}
	}

	
	/**
	 * Cache all the resource groups for the resource types that have already been cached.
	 * 
	 * @param resourceTypes the map of cached resource type entities.
	 */
	@SuppressWarnings("deprecation")
	private void cacheResourceGroups(final Map<String, ResourceType> resourceTypes) {
		// Create a map of the known resource groups.
		final Map<String, ResourceGroup> resourceGroups =
				new HashMap<String, ResourceGroup>();

		// Reference the plugin manager to fetch our descriptors.
		final PluginManagement pluginManager = getPluginManager();

		// Get a reference to our resource group cache.
		final IMultiValueCacheService<ResourceGroup> cache = getResourceGroups();

		// Get a reference to a resource (and resource group) dao.
		final DataAccessObjectFactory daoFactory = getPersistenceService().getDataAccessObjectFactory();
		final ResourceDAI resDAI = daoFactory.getResourceDAO();
		final ResourceGroupDAI rgDAI = daoFactory.getResourceGroupDAO();

		// Find the resource groups.
		List<ResourceGroup> resourceGroupList = rgDAI.findAll();
		for (final ResourceGroup resourceGroup : resourceGroupList) {
			// Put the resource group in the map of resource groups for further processing.
			final String name = resourceGroup.getName();
			// Groups are keyed by name.
			resourceGroups.put(name, resourceGroup);

			// Also populate the key manager.
			long resourceTypeId = resourceGroup.getResourceType().getId();
			// Every node fills the locator for stored groups, master or not.
			this.getLocatorService().setResourceTypeIdForGroup(resourceGroup.getId(), resourceTypeId);

			// Does the plugin manager have a descriptor for this resource group?
			final ResourceGroupDescriptor descriptor = pluginManager.getResourceGroupDescriptor(name);

			if (descriptor == null) {
				// Notify the plugin manager of the missing resource group.
				final String systemId = resourceGroup.getResourceType().getSystemId();
				// A group without a descriptor is kept and only reported.
				pluginManager.notifyMissingResourceGroup(name, systemId);
			}
		}

		// Ask the registry to merge in our descriptors for resource groups.
		List<ResourceGroupDescriptor> descriptors = pluginManager.getResourceGroupDescriptors();		
		for (final ResourceGroupDescriptor descriptor : descriptors) {
			// Look up the resource group from our map.
			ResourceGroup resourceGroup =  resourceGroups.get(descriptor.getName());
			
			// Look up the resource type from our map.
			final ResourceType resourceType = resourceTypes.get(descriptor.getSystemId());
			final ResourceGroup mergedGroup = getDescriptorMergeService().
					mergeResourceGroup(descriptor, resourceGroup, resourceType);
			if (mergedGroup != null) {
				if (this.isMaster()) {
					// We need to persist the changes.
					if (resourceGroup == null) {
						// This is a new resource group.
						final ResourceGroup newGroup = rgDAI.create(mergedGroup);
						
						// Also populate the key manager.
						final long key = newGroup.getId();
						long resourceTypeId = newGroup.getResourceType().getId();
						// A new group has an ID only after create, so it is added to the locator
						// here. Non-master nodes never add new groups to the locator.
						this.getLocatorService().setResourceTypeIdForGroup(key, resourceTypeId);	
						resourceGroup = newGroup;
					} else {
						resourceGroup = rgDAI.update(mergedGroup);
					}
				} else {
					resourceGroup = mergedGroup;
				}
				
				// Put the resource group back into our map.
				resourceGroups.put(resourceGroup.getName(), resourceGroup);
			}
		}

		if (this.isMaster()) {
			// Place our resource groups into the cache.
			for (final ResourceGroup resourceGroup : resourceGroups.values()) {
				// Ensure that only active resources are put into the cache.
				final Set<Resource> resources = new HashSet<Resource>(resourceGroup.getResources());
				for (final Resource resource : resources) {
					if (!resource.getActive()) {
						resourceGroup.removeResource(resource);
						// An inactive resource leaves the group in memory, and its stored row
						// loses all group memberships.
						Resource storedResource = resDAI.findByKey(resource.getId());
						storedResource.removeAllResourceGroups();
						resDAI.update(storedResource);
					}
				}
				
				// Now cache the reduced resource group.
				final Long resourceTypeId = resourceGroup.getResourceType().getId();
				
				// NOTE: A clone of the resource group (and all associated entities) is cached.
				cache.add(resourceTypeId, this.getCloneService().cloneResourceGroup(resourceGroup));
			}
		}
	}
	
	/**
	 * Cache all the resources currently managed.
	 * 
	 * @param resourceTypes the map of cached resource type entities.
	 */
	private void cacheResources(final Map<String, ResourceType> resourceTypes) {
		// Only the master fills the resource cache and sets the license counts.
		if (!this.isMaster()) {
			return;
		}
		
		// Get a reference to our resource cache.
		final IMultiValueCacheService<Resource> cache = getResources();
		final ILicenseService licenseService = getLicenseService();
		final IHibernatePersistenceService persistenceService = getPersistenceService();
		final DataAccessObjectFactory factory = persistenceService.getDataAccessObjectFactory();
		final ResourceDAI resDAI = factory.getResourceDAO();

		// Find the resources.
		final List<Resource> resourceList = resDAI.findByActive(true);
		int systemResources = 0;
		int humanResources = 0;
		for (Resource resource : resourceList) {
			final String systemId = resource.getResourceType().getSystemId();
			// Look up the resource type from our map.
			final ResourceType resourceType = resourceTypes.get(systemId);
			
			// Not licensed gives INACTIVE; a missing plugin gives INVALID. Otherwise the resource
			// counts against its license, and those past the maximum in list order become INVALID.
			// With a system maximum of 3 and five system resources, the first three stay OFFLINE
			// and the last two are INVALID.
			ResourceState state = ResourceState.OFFLINE;

			if (resourceType.isNotLicensed()) {
				state = ResourceState.INACTIVE;
			} else if (resourceType.isPluginMissing()) {
				state = ResourceState.INVALID;				
			} else {
				if (licenseService.isHumanResource(systemId)) {
					humanResources++;
					if (humanResources > licenseService.getMaximumHumanResourceCount()) {
						state = ResourceState.INVALID;
					}
				} else {
					systemResources++;
					if (systemResources > licenseService.getMaximumSystemResourceCount()) {
						state = ResourceState.INVALID;
					}
				}
			}
			resource.setOperationalState(state);
			LOGGER.debug(resource.getName() + " set to " + state.getStateName());
			
			// Persist it.
			resource = resDAI.update(resource);
			
			final Long resourceTypeId = resource.getResourceType().getId();
			
			// NOTE: A clone of the resource (and all associated entities) is cached.
			cache.add(resourceTypeId, getCloneService().cloneResource(resource));
		}
		
		// Counts include resources over the limit, so a count can exceed its maximum. With 5
		// against a maximum of 3, three decrements are needed before tryIncrement succeeds again.
		licenseService.setSystemResourceCount(systemResources);
		licenseService.setHumanResourceCount(humanResources);
	}

	/**
	 * Accessor for determining if the distributed cache has been initialized. This is separate
	 * from the start method of this manager since the cache only will be initialized on one
	 * cluster node.
	 * 
	 * @return True is the distributed cache has been initialized; otherwise, false is returned.
	 */
	public synchronized boolean isDistributedCacheInitialized() {
		// Synchronized because start and the master-query task run on different threads.
		return this.distributedCacheInitialized;
	}
	
	/**
	 * Accessor for flagging that the distributed cache has been initialized.
	 */
	synchronized void setDistributedCacheInitialized() {
		this.distributedCacheInitialized = true;
	}
	
	/**
	 * Wait for the master resource manager to initialize the distributed cache.
	 */
	private void waitForDistributedCacheInitialization() {
		long start = System.currentTimeMillis();
		// On the master the flag is already set, so this returns at once.
		while (!isDistributedCacheInitialized()) {
			try {
				Callable<Boolean> task = new DistributedCacheInitializedTask();
				Future<Boolean> future = this.getScheduler().schedule(task);
				// Blocks up to TIMEOUT for the master's answer.
				Boolean result = future.get(TIMEOUT, TimeUnit.MILLISECONDS);
				if (result != null && result.booleanValue()) {
					// Flag that we are done.
					setDistributedCacheInitialized();
					break;
				}
				// A failed attempt skips this pause and retries at once. An interrupt here
				// ends the wait.
				Thread.sleep(WAIT_PERIOD);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new RuntimeException("Interrupted waiting for master resource management service " +
						 "to initialize distributed cache.", ex);
			} catch (Exception ex) {
				String msg = "Failure determining if master resource management service " +
						 "has initialized distributed cache.";
				LOGGER.warn(msg, ex);				
			}
			// The total budget is checked after every attempt, including failed ones.
			if (System.currentTimeMillis() - start >= TIMEOUT) {
				String msg = "Timeout waiting for master resource management service " +
						 "to initialize distributed cache.";
				throw new RuntimeException(msg);
			}				
		}
	}	
	
    /**
     * Initialize the containers for all locally held resource types.
     */
    private void initializeLocalCache() {
        final IContainerService containerCacheService = getContainerService();
 
        // Initialize containers associated with all local resource types.
        final Collection<Serializable> localKeys = getResourceTypes().localKeySet();
        for (Serializable key : localKeys) {
        	containerCacheService.initializeContainers(key);
        }
    }
    
    private void shutdownLocalCache() {
    	final IContainerService containerCacheService = getContainerService();
    	containerCacheService.shutdownContainers();
    }

    /**
     * Register this service as a colleague.
     */
    private void registerColleague() {
        getMediator().register(this.resourceManager);
    }

    /**
     * Unregister this service as a colleague.
     */
    private void unregisterColleague() {
        getMediator().unregister(this.resourceManager);
    }

    /**
     * Retrieve a reference to the active event mediator.
     * 
     * @return the event mediator.
     */
    private IMediator getMediator() {
        return DefaultMediator.getInstance();
    }

    private PluginManagement getPluginManager() {
        return ServiceRegistry.getDefault().lookup(PluginManagement.class);
    }

    private IHibernatePersistenceService getPersistenceService() {
        return this.getService(IHibernatePersistenceService.class);
    }

    private IDistributedCache<ResourceType> getResourceTypes() {
        return (IDistributedCache) this.getService("WFS:ResourceTypeCache");
    }

    private IMultiValueCacheService<ResourceGroup> getResourceGroups() {
        return (IMultiValueCacheService) this.getService("WFS:ResourceGroupCache");
    }

    private IMultiValueCacheService<Resource> getResources() {
        return (IMultiValueCacheService) this.getService("WFS:ResourceCache");
    }

    private ICloneService getCloneService() {
    	return this.getService(ICloneService.class);
    }
    
    private ILicenseService getLicenseService() {
    	return this.getService(ILicenseService.class);
    }
    
    private IPluginDescriptorMergeService getDescriptorMergeService() {
		return this.getService(IPluginDescriptorMergeService.class);
	}

    private IContainerService getContainerService() {
    	return this.getService(IContainerService.class);
    }
	
	private ILocatorService getLocatorService() {
		return this.getService(ILocatorService.class);
	}
	
	private IDistributedSchedulerService<Boolean> getScheduler() {
		return (IDistributedSchedulerService) this.getService("WFS:ResourceManagementEventScheduler");
	}
}
