package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.auth.IAuthorizationManager;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.entities.ManagementDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceTypeDAI;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * The ResourceManagerLifeCycleManager is responsible for managing the Initialization and Shutdown of the ResourceManager. This includes 
 * initializing the Resource Manager's internal cache, and more importantly, initializing each ResourceContainer such that Resources begin 
 * processing Queue Items.
 * 
 */
class ResourceManagerLifeCycleManager {

	private static final Logger logger = Logger.getLogger(ResourceManagerLifeCycleManager.class);
	private static final long THREAD_SHUTDOWN_TIMEOUT = 30000;
	private static final int THREAD_SHUTDOWN_RETRY = 3;
	private ResourceManagerContext context;
	private boolean isInitialized = false;
	private static final String SYSTEM_RESOURCES = "systemResources";
	private static final String HUMAN_RESOURCE = "humanResource";
	
	/**
	 * @param context - Contains all the services that the Resource Manager needs to perform Resource Locking.
	 */
	ResourceManagerLifeCycleManager(ResourceManagerContext context) {
		this.context = context;
	}

	/**
	 * Initialize the Resource Manager. This will setup the Resource Manager's Internal cache with all of the currently stored 
	 * Resource-related information.
	 * <p>
	 * Marks all Resources as Offline, and register for all relevant Events.
	 * @throws InvalidLicenseException - If there is an error with the License Information.
	 */
	public void initialize() throws InvalidLicenseException {

		// A repeated call returns at once without re-reading the database.
		if (this.isInitialized) {
			return;
		}

		logger.debug("Initializing the Resource Manager...");
		context.mediator = DefaultMediator.getInstance();
		context.pluginManager = (PluginManagement)ServiceRegistry.getDefault().lookup(PluginManagement.class);		
		// Order matters. The plugin manager must be looked up before caching, which reads plugin
		// descriptors, and the cache must be filled before initializeResources walks
		// context.resources. Registration with the mediator comes last. If any step throws, the
		// manager stays unregistered and isInitialized stays false, so a later call starts over.
		initializeCache();
		initializeResources();
		context.mediator.register(context.manager);
		this.isInitialized = true;
		logger.info("Successfully initialized the Resource Manager.");
	}

	/**
	 * Initialize the ResourceManager's internal Cache.
	 * @throws InvalidLicenseException
	 */
	private void initializeCache() throws InvalidLicenseException {
		logger.debug("Initializing the Resource Manager Cache...");
		Session currentSession = context.getCurrentSession();

		try {
			// Types, groups and resources are cached in one transaction. Types go first because
			// cacheResourceGroups resolves group types through context.resourceTypes. A
			// RuntimeException rolls back all three steps and propagates.
			currentSession.beginTransaction();
			cacheResourceTypes();
			cacheResourceGroups();
			cacheResources();
			currentSession.getTransaction().commit();	
		} catch (RuntimeException ex) {
			context.rollbackTransaction(currentSession.getTransaction());
			throw ex;
		}

		logger.info("Successfully initialized the Resource Manager Cache with all active Resources, Groups and Types.");
		
	}

	/**
	 * Initialize the state of each cached Resource and store it.
	 */
	private void initializeResources() {

		for (ResourceContainer resContainer : context.resources.values()) {			
			context.stateManager.initializeResource(resContainer);
			context.storeResource(resContainer.getResource().getId());
		}
		
	}

	/**
	 * Initialize all registered Resource Group Containers with all Tokens currently in their respective Resource Group Queues.
	 */
	void initializeResourceGroups() {
		// Not called by initialize(). It reads context.resourceGroups, so it only has an effect
		// after initialize() has filled the cache. Each group's queued tokens are entered in
		// queuedTokenLookup (token id to group id) before its container starts.
		for (ResourceGroupContainer rgContainer : context.resourceGroups.values()) {
			ResourceGroup resourceGroup = rgContainer.getResourceGroup();
			
			for (ResourceGroupQueueItem queueItem : resourceGroup.getQueue().getQueuedItems()) {
				context.queuedTokenLookup.put(queueItem.getTokenId(), resourceGroup.getId());					
			}
				
			rgContainer.start();
		}
	}

	/**
	 * Update all Resource Types stored in the Database from the information available in the Plugins.
	 */
	@SuppressWarnings("deprecation")
	private void cacheResourceTypes() {
		//Cache the Resource Types
		ResourceTypeDAI rtDAI = context.daoFactory.getResourceTypeDAO();
		List<ResourceType> resourceTypeList = rtDAI.findAll();
		List<ResourceTypeDescriptor> descs = context.pluginManager.getResourceTypeDescriptors();
		
		// Licensed descriptors are matched to stored types by system id, and the first match wins.
		// Unmatched descriptors are created. The result is cached as active.
		for (ResourceTypeDescriptor desc : descs) {
			
			ResourceType match = null;
			for (ResourceType resourceType : resourceTypeList) {
				if ((desc.getSystemId().equals(resourceType.getSystemId()))) {
					match = resourceType;
					break;
				}
			}
			
			ResourceType resourceType = createResourceType(desc, match);
			resourceType = (match == null) ? rtDAI.create(resourceType) : rtDAI.update(resourceType);
			context.resourceTypes.put(resourceType.getId(), resourceType);
			
		}
		
		//Cache unlicensed Resource Types as Inactive.			
		List<ResourceTypeDescriptor> nonLicDescs = context.pluginManager.getNonLicensedDescriptors();
		// Non-licensed descriptors are stored the same way but cached as inactive.
		List<Long> nonLicensedTypeIds = new ArrayList<Long>();
		for (ResourceTypeDescriptor desc : nonLicDescs) {
			
			ResourceType match = null;
			for (ResourceType resourceType : resourceTypeList) {
				if ((desc.getSystemId().equals(resourceType.getSystemId()))) {
					match = resourceType;
					break;
				}
			}
			
			ResourceType resourceType = createResourceType(desc, match);
			resourceType = match == null ? rtDAI.create(resourceType) : rtDAI.update(resourceType);
			nonLicensedTypeIds.add(resourceType.getId());
			context.inactiveResourceTypes.put(resourceType.getId(), resourceType);
			
		}
		
		// resourceTypeList holds only the types loaded before this method ran. This loop therefore
		// finds stored types that neither descriptor list covers; they are cached as inactive and
		// reported to the plugin manager.
		for (ResourceType resourceType : resourceTypeList) {
			if (!context.resourceTypes.containsKey(resourceType.getId()) && !nonLicensedTypeIds.contains(resourceType.getId())) {
				String msg = "The Resource Type: " + resourceType.getSystemId() + " - " + resourceType.getName() + " [" + resourceType.getId() + "] is not defined by a plugin, and is being marked inactive.";
				logger.warn(msg);
				context.pluginManager.addMissingResourceTypeDescriptor(resourceType);
				context.inactiveResourceTypes.put(resourceType.getId(), resourceType);
			}
		}
		
	}
	
	/**
	 * Create a new ResourceType based on the information from a currently stored Resource Type if one exists and the
	 * Resource Type Descriptor provided by the Plugin. If no currently stored Resource Type exists, a new one will be created.
	 * @param desc - Contains information about the Resource Type that was retrieved from a plugin.
	 * @param match - The stored Resource Type to base additional information off of
	 * @return A new Resource Type that updates the information in the currently stored Resource Type (if 
	 * one is provided) with information from the Resource Type Descriptor.
	 */
	@SuppressWarnings("deprecation")
	private ResourceType createResourceType(ResourceTypeDescriptor desc, ResourceType match) {
		
		// An existing type is modified in place and returned. Only a missing one gets a new
		// object.
		ResourceType result = match;
		
		if (match == null) {
			result = new ResourceType();
		}
		
		result.setName(desc.getName());
		result.setSystemId(desc.getSystemId());
		
		if (match != null) {			
			ManagementDescriptor mgmt = desc.getManagement(); 
			// The new connection types are applied below regardless. The warnings are the only
			// effect of these checks.
			if (mgmt.getConnectionType() != result.getConnectionType()) {
				String msg = "The Connection Type for: " + desc.getSystemId() + " - " + desc.getName() + " is being changed from " + 
				result.getConnectionType() + " to " + mgmt.getConnectionType() + ", current resources will have invalid connection strings.";
				logger.warn(msg);
			}
			
			if (mgmt.getHeartbeatConnectionType() != result.getHeartbeatConnectionType()) {
				String msg = "The Heartbeat Connection Type for: " + desc.getSystemId() + " - " + desc.getName() + " is being changed from " + 
				result.getHeartbeatConnectionType() + " to " + mgmt.getHeartbeatConnectionType() + ", current resources will have invalid heartbeat connection strings.";
				logger.warn(msg);
			}
		}
		
		result.setConnectionType(desc.getManagement().getConnectionType());
		result.setHeartbeatConnectionType(desc.getManagement().getHeartbeatConnectionType());
				
		return result;
	}
	
	/**
	 * Load all relevant Resource Information from the Database and into the Resource Manager's Internal cache.
	 * @throws InvalidLicenseException - If the License specifies an invalid number of Resources.
	 */
	private void cacheResources() throws InvalidLicenseException {
		//Cache the Resources
		ResourceDAI resDAI = context.daoFactory.getResourceDAO();
		List<Resource> resourceList = resDAI.findByActive(true);
		
		int availSystemRes = context.validator.getNumOfLicResources(SYSTEM_RESOURCES);
		int availHumanRes = context.validator.getNumOfLicResources(HUMAN_RESOURCE);
		int sysResCount = 0;
		int humanResCount = 0;
		
		// License slots are handed out in the order findByActive returns resources. With
		// availSystemRes = 2 and three active licensed system resources, the first two become
		// OFFLINE and the third INVALID. Non-licensed types (INVALID), types with no plugin
		// descriptor (INACTIVE) and "PM" resources use no slot.
		for(Resource resource : resourceList) {
			
			String systemId = resource.getResourceType().getSystemId();
			ResourceTypeDescriptor desc = context.pluginManager.getResourceTypeDescriptor(systemId);
			ResourceTypeDescriptor nonLicDesc = context.pluginManager.getNonLicensedDescriptor(systemId);
			ResourceState state;
			
			// A non-licensed descriptor takes precedence over a licensed one for the same system
			// id.
			if (nonLicDesc != null) {
				state = ResourceState.INVALID;
			} else if (desc == null) {
				state = ResourceState.INACTIVE;
			} else if (systemId.equals("04")) {
				if (humanResCount >= availHumanRes) {
					state = ResourceState.INVALID;
				} else {
					state = ResourceState.OFFLINE;
					humanResCount++;
				}
			} else if (systemId.equals("PM")) {
				//these are made offline to allow calls to PM. Not part of human or alloc sys resources
				state = ResourceState.OFFLINE;
			} else if (sysResCount >= availSystemRes) {
				state = ResourceState.INVALID;
			} else {
				state = ResourceState.OFFLINE;
				sysResCount++;
			}
				
			resource.setOperationalState(state);
			logger.debug(resource.getName() + " set to " + state.getStateName());
			
			resource = resDAI.update(resource);
			ResourceContainer resContainer = new ResourceContainer(resource, context.manager);
			context.resources.put(resource.getId(), resContainer);
				
		}
		
		// These counts are what checkLicense compares against when resources are added later.
		context.setNumOfActiveHumanResources(humanResCount);
		context.setNumOfActiveSystemResources(sysResCount);
		
	}

	/**
	 * Load all relevant Resource Group information from the Database and into the Resource Manager's Internal Cache.
	 */
	private void cacheResourceGroups() {
		logger.debug("ResourceManagerLifeCycleManager.cacheResourceGroups()");
		//Sync Resource Groups
		ResourceGroupDAI rgDAI = context.daoFactory.getResourceGroupDAO();
		ResourceDAI resDAI = context.daoFactory.getResourceDAO();
		List<ResourceGroup> resourceGroupList = rgDAI.findAll();
		
		//remove inactive resources from resource groups
		for (ResourceGroup resourceGroup : resourceGroupList) {
			// Iterates over a copy because removeResource changes the group's own collection
			// during the loop.
			HashSet<Resource> resources = new HashSet<Resource>(resourceGroup.getResources());
			for (Resource resource : resources) {
				if (!resource.getActive()) {
					// The inactive resource is detached from every group, not just this one, and
					// then stored.
					resourceGroup.removeResource(resource); //remove from resource group
					Resource storedResource = resDAI.findByKey(resource.getId());
					storedResource.removeAllResourceGroups();
					resDAI.update(storedResource);
				}
			}
		}
		
		//Check for stored Resource Groups that no longer exist in the Descriptor Lists
		for (ResourceGroup rg : resourceGroupList) {
			// Groups without a descriptor are only reported. They stay in the list and still get a
			// container below.
			if (context.pluginManager.getResourceGroupDescriptor(rg.getName()) == null) {
				context.pluginManager.notifyMissingResourceGroup(rg.getName(), rg.getResourceType().getSystemId());
			}
		}
		
		//Check Resource Group Descriptors to Verify that Resource Groups match
		List<ResourceGroupDescriptor> resourceGroupDescList = context.pluginManager.getResourceGroupDescriptors(); 
		if (resourceGroupDescList != null) {			
			for (ResourceGroupDescriptor descriptor : resourceGroupDescList) {
				// check by systemID
				ResourceType resourceType = getResourceType(descriptor.getSystemId());
				// A descriptor whose type is not among the licensed cached types is reported, and
				// no group is created for it. An existing group with that name then fails
				// validateUpdate, since its type never equals null.
				if (resourceType == null) {
					String message = "Resource Type for System ID: " + descriptor.getSystemId() + " is inactive or not found in database";
					context.pluginManager.notifyUnacceptedResourceGroupDescriptor(descriptor, message);
				}
				
				// check by Resource Groups by name
				ResourceGroup rg = getResourceGroup(descriptor.getName(), resourceGroupList);
				if (rg == null) { // if doesn't exist create it in db						
					if (resourceType != null) {
						IAuthorizationManager auth =  (IAuthorizationManager)ServiceRegistry.getDefault().lookup(IAuthorizationManager.class);
						// Passes true here, whereas validateUpdate passes false and treats -1 as a
						// missing key.
						int protectionKeyID = auth.getProtectionKeyIDForName(descriptor.getAccessLevel(),true);
						logger.debug("Creating resource group: " + descriptor.getName() + " in database"); 	
						
						// New groups are appended so that the loop at the end builds containers
						// for them too.
						resourceGroupList.add(rgDAI.create(convertToResourceGroup(descriptor, resourceType, protectionKeyID)));	
					}
				} else { // DB has resourceGroup with this name
					// A group matched by name is updated only if every rule in validateUpdate
					// holds. Otherwise the stored group is left unchanged and all failure messages
					// are reported together.
					Collection<String> validationFailureMessages = validateUpdate(descriptor, resourceType, rg);
					if (validationFailureMessages.size() > 0) {
						context.pluginManager.notifyUnacceptedResourceGroupDescriptor(descriptor, validationFailureMessages);
					} else {
						copy(descriptor, rg);
						logger.debug("Updating resource group: " + rg.getName() + " in database");
						rgDAI.update(rg);
					}
				}
			}
		}
	
		// Every stored or newly created group is cached, including those reported as missing from
		// the plugins.
		for (ResourceGroup resourceGroup: resourceGroupList) {
			ResourceGroupContainer rgContainer = new ResourceGroupContainer(resourceGroup, context.manager);
			context.resourceGroups.put(resourceGroup.getId(), rgContainer);
		}		
	}
	
	private Collection<String> validateUpdate(ResourceGroupDescriptor descriptor, ResourceType resourceType, ResourceGroup rg) {

		Collection<String> validationFailureMessages = new ArrayList<String>();

		// Access level and functional type are locked only while the group has resources. An empty
		// group may change both.
		if (rg.getResources() != null && !rg.getResources().isEmpty()) {
			// 1) if RG has resources then the access isn't allowed to be changed.
			IAuthorizationManager auth =  (IAuthorizationManager)ServiceRegistry.getDefault().lookup(IAuthorizationManager.class);
			// dont create if it doesn't exist, return -1 if it doesn't
			int protectionKeyID = auth.getProtectionKeyIDForName(descriptor.getAccessLevel(),false);
			if (protectionKeyID == -1 || protectionKeyID != rg.getProtectionKeyId()) {
				validationFailureMessages.add("Access Level cannot be changed | Reason: Resource Group has Resources.");									
			}
			// 2) if RG has resources then the functional type isn't allowed to be changed.
			boolean funTypeEquality = false;
			// Two null functional types count as equal. A null on one side only counts as a
			// change.
			if (rg.getFunctionalType() == null && descriptor.getFunctionalType() == null) {
				funTypeEquality = true;
			} else if (rg.getFunctionalType() != null && descriptor.getFunctionalType() != null && rg.getFunctionalType().equals(descriptor.getFunctionalType())) {
				funTypeEquality = true;
			}
			if (funTypeEquality == false) {
				validationFailureMessages.add("Functional Type cannot be changed | Reason: Resource Group has Resources.");
			}
		}
		
		// 3) no matter what the resourceType isn't allowed to be changed without error.
		if (rg.getResourceType().equals(resourceType) == false) {
			validationFailureMessages.add("Resource Type cannot be changed.");				
		}
				
		return validationFailureMessages;
	}

	private ResourceGroup getResourceGroup(String name, List<ResourceGroup> resourceGroupList) {
		for (ResourceGroup resourceGroup : resourceGroupList) {
			// Returns the first group with that exact name. Groups with a null name never match,
			// and null is returned when nothing matches.
			if (resourceGroup.getName() != null && resourceGroup.getName().equals(name)) {
				return resourceGroup;
			}
		}
		return null;
	}

	private void copy(ResourceGroupDescriptor pluginsRGDesc, ResourceGroup dbRG) {
		// Null descriptor fields leave the stored internallyAcquired and access level untouched.
		// The functional type is always overwritten, even with null.
		if (pluginsRGDesc.getIsInternallyAcquired() != null) {
			dbRG.setInternallyAcquired(pluginsRGDesc.getIsInternallyAcquired());
		}
		
		if (pluginsRGDesc.getAccessLevel() != null) {
			IAuthorizationManager auth =  (IAuthorizationManager)ServiceRegistry.getDefault().lookup(IAuthorizationManager.class);
			int protectionKeyID = auth.getProtectionKeyIDForName(pluginsRGDesc.getAccessLevel(),true);
			dbRG.setProtectionKeyId(protectionKeyID);
		}
		
		dbRG.setFunctionalType(pluginsRGDesc.getFunctionalType());
		
	}

	private ResourceType getResourceType(String systemID) {
		// Only licensed, active types are searched. A system id known only as an inactive type
		// returns null.
		if (context.resourceTypes != null && context.resourceTypes.values() != null) {
			for (ResourceType resourceType : context.resourceTypes.values()) {
				if (resourceType != null && resourceType.getSystemId() != null && resourceType.getSystemId().equals(systemID)) {
					return resourceType;
				}
			}
		}

		return null;
	}

	private ResourceGroup convertToResourceGroup(ResourceGroupDescriptor descriptor, ResourceType resourceType, int protectionKeyID) {
		ResourceGroup rg = new ResourceGroup();
		rg.setName(descriptor.getName());
		rg.setResourceType(resourceType);
		rg.setFunctionalType(descriptor.getFunctionalType());
		rg.setProtectionKeyId(protectionKeyID);
		rg.setInternallyAcquired(descriptor.getIsInternallyAcquired());
		
		return rg;
	}

	/**
	 * Shutdown the Resource Manager, by taking Resources Offline and shutting down each Resource Group Container's Worker Thread.
	 * <p>
	 * Changes the isInitialized flag to false and clears out all the cache's data.
	 */
	public void shutdown() {
		
		List<ResourceGroupContainer> resourceGroupList = null;
		
		// Cache changes happen under the manager's lock. A call made after the flag is cleared
		// returns at once.
		synchronized (context.manager) {

			if (!this.isInitialized) {
				return;
			}

			logger.debug("Shutting down the Resource Manager...");

			logger.debug("Unregistering with the Mediator.");
			context.mediator.unregister(context.manager);

			logger.debug("Changing the Operational State of all Resources to Offline.");
			for (ResourceContainer container : context.resources.values()) {
				ResourceState opState = container.getResource().getOperationalState();
				// Resources already OFFLINE, INACTIVE or INVALID are left as they are. The others
				// are taken offline and stored.
				if (ResourceState.OFFLINE != opState && ResourceState.INACTIVE != opState && ResourceState.INVALID != opState) {
					context.stateManager.takeResourceOffline(container);
					context.storeResource(container.getResource().getId());
				}
			}

			logger.debug("Stopping all Resource Group Container Threads.");
			for (ResourceGroupContainer rgContainer : context.resourceGroups.values()) {
				rgContainer.stop();
			}

			// The containers are copied out before the cache is cleared, because the joins below
			// run outside the lock and context.resourceGroups is empty by then.
			resourceGroupList = new ArrayList<>();
			resourceGroupList.addAll(context.resourceGroups.values());

			logger.debug("Clearing all Resource Manager Cache.");
			context.resources.clear();
			context.resourceGroups.clear();
			context.resourceTypes.clear();
			context.inactiveResourceTypes.clear();
			this.isInitialized = false;
		}

		// Threads are joined only after the lock on context.manager is released. Joining while
		// holding it would block the event queue for the whole retry time.
		for ( ResourceGroupContainer rgContainer : resourceGroupList ) {
			shutdownQueueThread( rgContainer );
		}

		logger.info("Finished shutting down the Resource Manager.");
		
	}

	/**
	 * Wait on this thread until the worker thread has finished, retry if the thread doesn't finish
	 * after a recheck and break out of the loop and report to the log.
	 * 
	 * Don't call this with a lock obj or you're going to lock the event queue
	 */
	private void shutdownQueueThread( ResourceGroupContainer rgContainer ) {
		WorkerThread thread = rgContainer.getWorkerThread();
		long groupId = rgContainer.getResourceGroup().getId();
		int retryCount = 0;
		// Up to THREAD_SHUTDOWN_RETRY attempts of THREAD_SHUTDOWN_TIMEOUT each, so one group can
		// delay shutdown by about 3 × 30 s = 90 s. Each attempt notifies the queue first so a
		// worker waiting on it gets a chance to exit.
		while( thread.isAlive() && retryCount < THREAD_SHUTDOWN_RETRY ) {
			retryCount++;
			rgContainer.notifyQueue();
			try {
				thread.join( THREAD_SHUTDOWN_TIMEOUT );
			} catch ( InterruptedException ex ) {
				String msg = "Interrupted while waiting for the Worker Thread for group: " +
					groupId + " to terminate.";
				logger.error( msg, ex );
				Thread.currentThread().interrupt();
				break;
			}
		}
		
		if ( thread.isAlive() ) {
			logger.error( "Failed to shutdown the Queue Processing Thread for Resource Group #"
				+ groupId );
		}
	}

}
