/*
 * Loads, reconciles and tears down the resource manager's in-memory caches, all held in a shared
 * ResourceManagerContext. initialize fetches the mediator and plugin manager, then loads resource
 * types, resource groups and active resources from the database in one transaction, checking each
 * against the plugin descriptors. It then gives each resource its starting state and registers the
 * manager with the mediator. Types must be cached before groups, because group reconciliation
 * looks up types in context.resourceTypes. initializeResourceGroups is a separate step that
 * rebuilds the token-to-group lookup and starts the group containers. shutdown undoes this under a
 * lock on the manager, then waits for the group queue threads after releasing that lock.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.queue.monitor.IQueueMonitor;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IAuthorizationManager;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.entities.FailureDescriptor;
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

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Keeps no cache of its own: every read and write goes through the context passed to the
 * constructor, and isInitialized stops initialize and shutdown from doing their work twice.
 */
class ResourceManagerLifeCycleManager {

	private static final Logger logger = Logger.getLogger(ResourceManagerLifeCycleManager.class);
	
	/**
	 * With three attempts, shutdownQueueThread waits at most 3 × 30000 = 90000 ms for each group's
	 * thread before logging a failure and moving on.
	 */
	private static final long THREAD_SHUTDOWN_TIMEOUT_MS = 30000; // timeout and retry cnt for shutting down the resource group queue processing thread
	private static final int THREAD_SHUTDOWN_RETRY = 3;
	

	private ResourceManagerContext context;
	/**
	 * Set true only as the last step of a successful initialize, so if loading throws, a later
	 * initialize starts over. shutdown returns at once while this is false.
	 */
	private boolean isInitialized = false;
	/**
	 * The group name is appended to this prefix, so registerMBean and unregisterMBean must build
	 * the name the same way to refer to the same bean.
	 */
	private static final String MBEAN_NAME = "com.sysavio.watchpoint:type=Queue,name=Resource Group ";

	
	ResourceManagerLifeCycleManager(ResourceManagerContext context) {
		this.context = context;
	}
	
	
	/**
	 * Returns at once if already initialized. Otherwise each step below depends on the ones before
	 * it, so their order must be kept.
	 */
	public void initialize() {
		
		if (isInitialized)
			return;
		
		logger.debug("Initializing the Resource Manager...");
		
		// Both services must be in the context before initializeCache, because its helpers read
		// context.pluginManager for every descriptor lookup.
		context.mediator = DefaultMediator.getInstance();
		context.pluginManager = (PluginManagement) ServiceRegistry.getDefault().lookup(PluginManagement.class);
		
		initializeCache();
		initializeResources();
		
		// Registration comes only after the caches and resource states are in place. If any
		// earlier step throws, the manager stays unregistered and isInitialized stays false.
		context.mediator.register(context.manager);
		isInitialized = true;
		
		logger.info("Successfully initialized the Resource Manager.");
	}
	
	
	/**
	 * All three loads share one transaction, so a RuntimeException in any of them rolls back every
	 * database change made here. Groups are loaded after types because getResourceType searches
	 * context.resourceTypes.
	 */
	private void initializeCache() {
		
		logger.debug("Initializing the Resource Manager Cache...");
		
		Session currentSession = context.getCurrentSession();
		try {
			
			currentSession.beginTransaction();
			cacheResourceTypes();
			cacheResourceGroups();
			cacheResources();
			
			// Commit the DB Transaction
			currentSession.getTransaction().commit();
		} catch (RuntimeException ex) {
			// Rollback in case of an error occurred.
			context.rollbackTransaction(currentSession.getTransaction());
			// The exception is rethrown so that initialize stops before it registers the manager
			// or marks itself initialized.
			throw ex;
		}
		
		logger.info("Successfully initialized the Resource Manager Cache with all active Resources, Groups and Types.");
	}
	
	
	/**
	 * Runs after initializeCache has committed. For each cached resource, the state manager sets
	 * its starting state, and then the resource is stored by id.
	 */
	private void initializeResources() {
		
		for(ResourceContainer resContainer: context.resources.values()) {
			context.stateManager.initializeResource(resContainer);
			context.storeResource(resContainer.getResource().getId());
		}	
	}
	
	/**
	 * Not called from initialize. For each cached group, it maps every token waiting in the
	 * group's persisted queue to that group's id. A token that appears in several queues ends up
	 * mapped to the group visited last.
	 */
	void initializeResourceGroups() {
		for (ResourceGroupContainer rgContainer: context.resourceGroups.values()) {
			ResourceGroup resourceGroup = rgContainer.getResourceGroup();

        // check if an item is waiting for a resource in this group
			for (ResourceGroupQueueItem queueItem : resourceGroup.getQueue()) {
				context.queuedTokenLookup.put(queueItem.getTokenId(), resourceGroup.getId());
			}
			
			// The container is started only after its waiting tokens are in queuedTokenLookup.
			rgContainer.start();
		}
	}
	
	/**
	 * Matches database types to plugin descriptors by systemId, taking the first match. A matched
	 * type is updated and an unmatched one is created. Licensed types go into resourceTypes and
	 * non-licensed ones into inactiveResourceTypes. A database type that is in neither list is
	 * reported as missing and also cached as inactive. Example: database has A, B, C; licensed
	 * descriptors are A and D; non-licensed is B. A is updated and D is created, both active; B is
	 * updated and inactive; C gets a warning and is marked inactive.
	 */
	private void cacheResourceTypes() {
		
		// Store all Resource Types
		ResourceTypeDAI rtDAI = context.daoFactory.getResourceTypeDAO();
		List<ResourceType> resourceTypeList = rtDAI.findAll();
		
		List<ResourceTypeDescriptor> descs = context.pluginManager.getResourceTypeDescriptors();
		for(ResourceTypeDescriptor desc: descs) {
			
			ResourceType match = null;
			// Find the matching Resource Type
			for (ResourceType resourceType: resourceTypeList) {
				if (desc.getSystemId().equals(resourceType.getSystemId())) {
					match = resourceType;
					break;
				}
			}
			
			ResourceType resourceType = createResourceType(desc, match);
			// Store the type in the database and cache
			resourceType = match == null ? rtDAI.create(resourceType) : rtDAI.update(resourceType);
			context.resourceTypes.put(resourceType.getId(), resourceType);
		}
		
		// Get all unlicensed Resource Types
		List<ResourceTypeDescriptor> nonLicDescs = context.pluginManager.getNonLicensedDescriptors();
		// Records the non-licensed ids so that the final loop can tell them apart from types that
		// no plugin defines.
		List<Long> nonLicensedTypeIds = new ArrayList<Long>();
		
		// Create independent cache of Non-license Resource Types
		for(ResourceTypeDescriptor desc: nonLicDescs) {
			
			ResourceType match = null;
			// Find the matching Resource Type
			for (ResourceType resourceType: resourceTypeList) {
				if (desc.getSystemId().equals(resourceType.getSystemId())) {
					match = resourceType;
					break;
				}
			}
			
			ResourceType resourceType = createResourceType(desc, match);
			// Store the type in the database and cache
			resourceType = match == null ? rtDAI.create(resourceType) : rtDAI.update(resourceType);

			nonLicensedTypeIds.add(resourceType.getId());
			context.inactiveResourceTypes.put(resourceType.getId(), resourceType);
		}
		
		// Cache all inactive Resource Types
		for (ResourceType resourceType : resourceTypeList) {
			// resourceTypeList holds only the rows loaded at the start, so types created in the
			// loops above are never checked here.
			if (!context.resourceTypes.containsKey(resourceType.getId())) {
				if (!nonLicensedTypeIds.contains(resourceType.getId())) {
					// Log warning...Resource Type is not currently defined in a plugin
					StringBuilder sb = new StringBuilder();
					sb.append("The Resource Type: ").append(resourceType.getSystemId()).append(" - ");
					sb.append(resourceType.getName()).append(" [").append(resourceType.getId()).append("] is");
					sb.append(" not defined by a plugin, and is being marked inactive.");
				
					String msg = sb.toString();
					logger.warn(msg);

					context.pluginManager.addMissingResourceTypeDescriptor(resourceType);
					context.inactiveResourceTypes.put(resourceType.getId(), resourceType);
				}
			}
		}
		
	}
	
	
	/**
	 * Checks each active resource in this order: a non-licensed type makes it INVALID; a type with
	 * no descriptor makes it INACTIVE; otherwise it is counted against a limit. Limits are filled
	 * in list order. Example: with systemResourceLimit 2, three licensed non-"04" resources become
	 * OFFLINE, OFFLINE, INVALID, and sysResCount ends at 2. A limit of 0 or less makes every
	 * resource of that kind INVALID.
	 */
	private void cacheResources() {
		
		// Store all Resources and cache them in memory
		ResourceDAI resDAI = context.daoFactory.getResourceDAO();
		List<Resource> resourceList = resDAI.findByActive(true);
		
		int availSystemRes = context.systemResourceLimit;
		int availHumanRes = context.humanResourceLimit;
		
		int sysResCount = 0;
		int humanResCount = 0;
		
		for (Resource resource : resourceList) {
			ResourceState state;
			String systemId = resource.getResourceType().getSystemId();
			ResourceTypeDescriptor desc = context.pluginManager.getResourceTypeDescriptor(systemId);
			ResourceTypeDescriptor nonLicDesc = context.pluginManager.getNonLicensedDescriptor(systemId); 
			
			// Configure the Resource's Operational State
			if (nonLicDesc != null) {
				// This Resource Type does not have a valid license, mark this Resource as invalid
				state = ResourceState.INVALID;
				
			} else if (desc == null) {
				// The available Resource Type Descriptors do not contain an entry lookup by this Resource's Resource Type
				// Mark this Resource as inactive
				state = ResourceState.INACTIVE;
				
			} else if (systemId.equals("04")) {
				// Human resources are counted against their own limit
				if (humanResCount >= availHumanRes) {
					state = ResourceState.INVALID;
				} else {
					state = ResourceState.OFFLINE;
					humanResCount++;
				}
			} else {
				if (sysResCount >= availSystemRes) {
					state = ResourceState.INVALID;
				} else {
					state = ResourceState.OFFLINE;
					sysResCount++;
				}
			}
			
			resource.setOperationalState(state);
			logger.debug(resource.getName() + " set to " + state.getStateName());
			
			// If the manager is online, update record in database
			if (context.manager.state == ResourceManager.State.ONLINE) {
				// The container below wraps the object returned by update.
				resource = resDAI.update(resource);
			}
			
			// Create a ResourceContainer for this Resource and store it in memory
			ResourceContainer resContainer = new ResourceContainer(resource, context.manager);
			context.resources.put(resource.getId(), resContainer);
		}
		
		// These counts include only the resources placed OFFLINE above, not the INVALID or
		// INACTIVE ones.
		context.setNumOfActiveHumanResources(humanResCount);
		context.setNumOfActiveSystemResources(sysResCount);
		
	}
	
	/**
	 * Only when the manager is ONLINE does it write to the database. It removes inactive resources
	 * from groups, reports database groups that have no descriptor, and updates existing groups
	 * that pass validateUpdate. It also creates groups for descriptors whose type is cached. In
	 * every state, each group in the list, including newly created ones, gets a container. A group
	 * also gets an MBean unless it appears in a plugin manager failure list.
	 */
	private void cacheResourceGroups() {
		
		logger.debug("ResourceManagerLifeCycleManager.cacheResourceGroups()");
		
		ResourceGroupDAI rgDAI = context.daoFactory.getResourceGroupDAO(); 
		ResourceDAI resDAI = context.daoFactory.getResourceDAO();
		List<ResourceGroup> resourceGroupList = rgDAI.findAll();
		
		// Update the cached and remove Resources that are inactive
		if (context.manager.state == ResourceManager.State.ONLINE) {
			for (ResourceGroup resourceGroup : resourceGroupList) {
				// Loop through this ResourceGroup's Resources
				// Look at the Resource active flag, if not active remove it from the group

				HashSet<Resource> resources = new HashSet<Resource>(resourceGroup.getResources());
				for(Resource resource: resources) {
					if (!resource.getActive()) {
						resourceGroup.removeResource(resource);
						// The stored resource is loaded again, cleared of all group links and
						// saved, so the removal is also reflected from the resource's side.
						Resource storedResource = resDAI.findByKey(resource.getId());
						storedResource.removeAllResourceGroups();
						resDAI.update(storedResource);
					}
				}
			}

			// if a Resource Group in the database is not in the looked up descriptors
			for (ResourceGroup rg : resourceGroupList) {
				if (context.pluginManager.getResourceGroupDescriptor(rg.getName()) == null) {
					context.pluginManager
							.notifyMissingResourceGroup(rg.getName(), rg.getResourceType().getSystemId());
				}
			}
			
			// create new Resource Groups 
			List<ResourceGroupDescriptor> resourceGroupDescList = context.pluginManager.getResourceGroupDescriptors();
			if (resourceGroupDescList != null) {
				for(ResourceGroupDescriptor descriptor: resourceGroupDescList) {

					ResourceType resourceType = getResourceType(descriptor.getSystemId());
					// A null type is reported, but the descriptor is still processed. An existing
					// group then fails validateUpdate's type check, and no new group is created.
					if (resourceType == null) {
						String message = "Resource Type for System ID: " + descriptor.getSystemId() +  " is inactive or not found in database";
						context.pluginManager.notifyUnacceptedResourceGroupDescriptor(descriptor, message);
					}
					
					ResourceGroup rg = getResourceGroup(descriptor.getName(), resourceGroupList);
					if (rg != null) {
						// All failures are collected. If any exist, the database row is left
						// unchanged and every message is reported together.
						Collection<String> validationFailureMessages = validateUpdate(descriptor, resourceType, rg);
						if(validationFailureMessages.size() > 0) {
							context.pluginManager.notifyUnacceptedResourceGroupDescriptor(descriptor, validationFailureMessages);
						} else {
							copy(descriptor,  rg);
							logger.debug("Updating resource group: " + rg.getName() + " in database");
							rgDAI.update(rg);
						}
					} else {
						if (resourceType != null) {
							IAuthorizationManager auth = (IAuthorizationManager) 
									ServiceRegistry.getDefault().lookup(IAuthorizationManager.class);
							
							// The protection key is looked up only when a new group will actually
							// be created.
							int protectionKeyID = auth.getProtectionKeyIDForName(descriptor.getAccessLevel(), true);
							
							logger.debug("Creating resource group: " + descriptor.getName() + " in database");

							// The created group is added to resourceGroupList, so the container
							// loop below also caches it and may register it.
							resourceGroupList.add(rgDAI.create(convertToResourceGroup(descriptor, resourceType, protectionKeyID)));							
						} 
					}
				}
			}
		}

		// This runs whatever the manager's state, so groups are cached even when the database was
		// not reconciled above.
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		for (ResourceGroup resourceGroup: resourceGroupList) {
			// Create a ResourceGroupContainer for this group and add it to the cache
			ResourceGroupContainer rgContainer = new ResourceGroupContainer(resourceGroup, context.manager);
			context.resourceGroups.put(resourceGroup.getId(), rgContainer);
			
			// A group listed as unaccepted or missing is cached but gets no monitoring bean.
			// shutdown uses the same test when unregistering.
			if (isValidPlugin(resourceGroup)) {
				registerMBean(server, rgContainer);
			}
		}
		
	}
	
	/**
	 * Reuses the matched type, or creates a new one if there is no match, and overwrites the name
	 * and systemId from the descriptor. For an existing type, a change in either connection type
	 * only produces a warning; the new values are still applied below.
	 */
	private ResourceType createResourceType(ResourceTypeDescriptor desc, ResourceType match) {
		
		ResourceType result = match;
		
		// Check if Resource Type is new
		if (match == null) {
			result = new ResourceType();
		}
		
		// Populate Resource Type fields that can be updated from the plugin
		result.setName(desc.getName());
		result.setSystemId(desc.getSystemId());
		
		// Check for changes in the connection details that would invalidate the current Resources for this type
		if (match != null) { // match is null for new types
			ManagementDescriptor mgmt = desc.getManagement();
			
			if (mgmt.getConnectionType() != result.getConnectionType()) {
				StringBuilder sb = new StringBuilder();
				sb.append("The Connection Type for: ").append(desc.getSystemId()).append(" - ");
				sb.append(desc.getName()).append(" is being changed from ");
				sb.append(result.getConnectionType()).append(" to ").append(mgmt.getConnectionType());
				sb.append(", current resources will have invalid connection strings.");
				
				String msg = sb.toString();
				logger.warn(msg);
			}	 
		
			if (mgmt.getHeartbeatConnectionType() != result.getHeartbeatConnectionType()) {
				StringBuilder sb = new StringBuilder();
				sb.append("The Heartbeat Connection Type for: ").append(desc.getSystemId()).append(" - ");
				sb.append(desc.getName()).append(" is being changed from ");
				sb.append(result.getHeartbeatConnectionType()).append(" to ").append(mgmt.getHeartbeatConnectionType());
				sb.append(", current resources will have invalid heartbeat connection strings.");
				
				String msg = sb.toString();
				logger.warn(msg);
			}
		}
		
		result.setConnectionType(desc.getManagement().getConnectionType());
		result.setHeartbeatConnectionType(desc.getManagement().getHeartbeatConnectionType());
		
		return result;
	}
	
	
	
	/**
	 * A group that has resources may not change its access level or functional type. A resource
	 * type can never change, whether or not the group has resources. A protection key of -1 also
	 * counts as a failure. Functional types are treated as equal when both are null, or both are
	 * non-null and equal. Example: a group with two resources, stored functional type null and
	 * descriptor type "X" gives one failure message. An empty list means the update may go ahead.
	 */
	private Collection<String> validateUpdate(ResourceGroupDescriptor descriptor, ResourceType resourceType, ResourceGroup rg) {
		Collection<String> validationFailureMessages = new ArrayList<String>();
		//if no resources are in the group, you can update it
		if (rg.getResources() != null && !rg.getResources().isEmpty()) {
			IAuthorizationManager auth = (IAuthorizationManager) ServiceRegistry.getDefault()
					.lookup(IAuthorizationManager.class);
			int protectionKeyID = auth.getProtectionKeyIDForName(descriptor.getAccessLevel(), false);
			if (protectionKeyID == -1 ||
					protectionKeyID != rg.getProtectionKeyId()) {
				validationFailureMessages.add("Access Level cannot be changed | Reason: Resource Group has Resources.");
			}
			boolean funTypeEquality = false;
			if (rg.getFunctionalType() == null && descriptor.getFunctionalType() == null) {
				funTypeEquality = true;
			} else if (rg.getFunctionalType() == null || descriptor.getFunctionalType() == null
					|| (!rg.getFunctionalType().equals(descriptor.getFunctionalType()))) {
				/*do nothing*/
			} else {
				funTypeEquality = true;
			} 
			if (!funTypeEquality) {
				validationFailureMessages.add("Functional Type cannot be changed | Reason: Resource Group has Resources.");
			}
		}
		// This compares against rg's own type. When the caller passes a null resourceType, this
		// check always adds a failure.
		if (!rg.getResourceType().equals(resourceType)) {
			validationFailureMessages.add("Resource Type cannot be changed.");
		}

		return validationFailureMessages;
	}
	
	/**
	 * Returns the first group whose non-null name equals the given name, or null if there is none.
	 * Groups with null names are skipped.
	 */
	private ResourceGroup getResourceGroup(String name, List<ResourceGroup> resourceGroupList) {
		for(ResourceGroup resourceGroup: resourceGroupList) {
			if(resourceGroup.getName() != null && resourceGroup.getName().equals(name)) {
				return resourceGroup;
			}
		}
		
		return null;
	}
	
	/**
	 * The internally-acquired flag and the protection key change only when the descriptor supplies
	 * a value. The functional type is always overwritten, even with null.
	 */
	private void copy(ResourceGroupDescriptor pluginsRGDesc, ResourceGroup dbRG) {
		if (pluginsRGDesc.getIsInternallyAcquired() != null)
			dbRG.setInternallyAcquired(pluginsRGDesc.getIsInternallyAcquired());
		if (pluginsRGDesc.getAccessLevel() != null){
			IAuthorizationManager auth = (IAuthorizationManager) ServiceRegistry.getDefault()
					.lookup(IAuthorizationManager.class);
			int protectionKeyID = auth.getProtectionKeyIDForName(pluginsRGDesc.getAccessLevel(), true);
			dbRG.setProtectionKeyId(protectionKeyID);
		}
		dbRG.setFunctionalType(pluginsRGDesc.getFunctionalType());
	}
	
	/**
	 * Returns false if the group's name appears in the plugin manager's unaccepted list or its
	 * missing list, and true otherwise.
	 */
	private boolean isValidPlugin(ResourceGroup group) {
		
		for(FailureDescriptor descriptor: context.pluginManager.getUnacceptedResourceGroupDescriptors()) {
			if(descriptor.getName().equals(group.getName())) {
				return false;
			}
		}
		
		for(FailureDescriptor descriptor: context.pluginManager.getMissingResourceGroups()) {
			if(descriptor.getName().equals(group.getName())) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Searches only the active types in context.resourceTypes, so a systemId that belongs only to
	 * an inactive or non-licensed type returns null.
	 */
	private ResourceType getResourceType(String systemId) {
		
		if (context.resourceTypes == null || context.resourceTypes.values() == null ) {
			return null;
		}
		
		for(ResourceType resourceType:context.resourceTypes.values()) {
			if(resourceType != null && resourceType.getSystemId() != null && resourceType.getSystemId().equals(systemId)) {
				return resourceType;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a group that has not been saved; the caller passes it to create and keeps the saved
	 * result.
	 */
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
	 * Exposes a ResourceGroupQueueSampler over this container as a standard MBean of interface
	 * IQueueMonitor. A JMException, such as a malformed name or a name already registered, is
	 * logged as a warning, and the group stays cached.
	 */
	private void registerMBean(MBeanServer server, ResourceGroupContainer container) {
		IQueueMonitor monitor = new ResourceGroupQueueSampler(container);
		String name = container.getResourceGroup().getName();
		try {
			StandardMBean mbean = new StandardMBean(monitor, IQueueMonitor.class);
			server.registerMBean(mbean, new ObjectName(MBEAN_NAME + name));
		} catch (JMException e) {
			logger.warn("MBean registration for group " + name + " failed");
		}
	}
	
	
	/**
	 * Any JMException is ignored, for example when the bean was never registered because
	 * registration failed.
	 */
	private void unregisterMBean(MBeanServer server, ResourceGroupContainer container) {
		try {
			server.unregisterMBean(new ObjectName(MBEAN_NAME + container.getResourceGroup().getName()));
		} catch (JMException e) {};
	}
	
	/**
	 * All cache changes happen while holding the manager's monitor. The manager is removed from
	 * the mediator first, then resources are taken offline, containers are stopped, and the caches
	 * are cleared. The containers are copied to a local list before the caches are cleared, so the
	 * threads can still be joined after the lock is released. Joining under the lock could hold
	 * the monitor for up to 90 s per group.
	 */
	public void shutdown() {
		
		List<ResourceGroupContainer> resourceGroupList = null;
		
		synchronized(context.manager) {
			
			if (!isInitialized) {
				return;
			}
			
			logger.debug("Shutting down the Resource Manager...");
			logger.debug("Unregistering with the Mediator.");
			context.mediator.unregister(context.manager);
			
			logger.debug("Changing the Operational State of all Resources to Offline.");
			for(ResourceContainer container: context.resources.values()) {
				ResourceState opState = container.getResource().getOperationalState();
				// Only resources in some other state are taken offline and stored. Those already
				// OFFLINE, INACTIVE or INVALID are left as they are.
				if (ResourceState.OFFLINE != opState && ResourceState.INACTIVE != opState && ResourceState.INVALID != opState) {
					context.stateManager.takeResourceOffline(container);
					context.storeResource(container.getResource().getId());
				}
			}
			
			logger.debug("Stopping all Resource Group Container Threads.");
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			for(ResourceGroupContainer rgContainer: context.resourceGroups.values()) {
				rgContainer.stop();
				
				if (isValidPlugin(rgContainer.getResourceGroup())) {
					unregisterMBean(server, rgContainer);
				}
			}
			
			// This copy is the only remaining reference to the containers once the clear() calls
			// below empty the context maps.
			resourceGroupList = new ArrayList<ResourceGroupContainer>();
			resourceGroupList.addAll(context.resourceGroups.values());
			
			logger.debug("Clearing all Resource Manager Cache.");
			context.resources.clear();
			context.resourceGroups.clear();
			context.resourceTypes.clear();
			context.inactiveResourceTypes.clear();
			
			// Resetting the flag lets a later initialize rebuild everything.
			isInitialized = false;
		}
		
		// Allow Queue processing threads to shutdown outside the lock
		for(ResourceGroupContainer rgContainer: resourceGroupList) {
			shutdownQueueThread(rgContainer);
		}
		
		logger.info("Finished shutting down the Resource Manager.");
	}


	/**
	 * Wakes the group's queue on every attempt so a waiting worker can notice it has been stopped.
	 * An interrupt ends the attempts and is passed on. If the thread is still alive after them,
	 * this is logged and shutdown carries on.
	 */
	private void shutdownQueueThread(ResourceGroupContainer container) {
		
		WorkerThread thread = container.getWorkerThread();
		long groupId = container.getResourceGroup().getId();
		int retryCount = 0;
		
		// Retry shutting down the queue a couple times
		while (thread.isAlive() && retryCount < THREAD_SHUTDOWN_RETRY) {
			retryCount++;
			container.notifyQueue();
			try {
				thread.join(THREAD_SHUTDOWN_TIMEOUT_MS);
			} catch (InterruptedException ex) {
				StringBuilder sb = new StringBuilder();
				sb.append("Interrupted while waiting for the Worker Thread for group: ").append(groupId);
				sb.append(" to terminate.");
				String msg = sb.toString();
				logger.error(msg, ex);
				Thread.currentThread().interrupt();
				break;
			}
		}
		
		if (thread.isAlive()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Failed to shutdown the Queue Processing Thread for Resource Group #").append(groupId);
			String msg = sb.toString();
			logger.error(msg);
		}
		
	}
}
