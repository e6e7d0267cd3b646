package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.health.ComponentHealthStatus;
import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.event.NodeTimeoutEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.event.message.TaskStatusEvent;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.resourcemanager.event.AcquireResourceEvent;
import com.sysavio.workflow.resourcemanager.event.ReleaseResourceEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceFailedEvent;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * An implementation of the Resource Manager Service.
 * 
 * The entry point to the Resource Manager Service.
 * 
 */
public class ResourceManager implements ResourceManagement, IColleague {

	private static Logger logger = Logger.getLogger(ResourceManager.class);

	/**
	 * The name by which the Resource Manager is identified with the mediator.
	 */
	private static final String COLLEAGUE_NAME = "ResourceManager";

	/**
	 * The Resource Manager context.
	 */
	private ResourceManagerContext context;
	
	/**
	 * Asynchronously handles all received events. A single thread pool is used so that the order
	 * of events is not changed. 
	 */
	private ISchedulerService<Void> eventHandlerPool = (ISchedulerService) new Scheduler("resource-events", 1, 1);
	
	/**
	 * The private default constructor.
	 */
	@SuppressWarnings("unused")
	private ResourceManager() {
		
	}

	/**
	 * Create a Resource Manager using the given context.
	 * 
	 * @param context the context containing all dependencies
	 */
	public ResourceManager(ResourceManagerContext context) {
		this();
		this.context = context;
		// Gives the context a back-reference to this manager; the context must not be null.
		this.context.manager = this;
	}
	
	public String getServiceName() {
		return "ResourceManager";
	}
	
	public void start() {
		try {
			this.initialize();
		} catch (Exception e) {
			// Checked exceptions from initialization, including InvalidLicenseException, are
			// wrapped so start() needs no throws clause.
			throw new RuntimeException("Resource manager failed to start", e);
		}
	}
	
	public void stop() {
		this.shutdown();
	}
	
	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned List is a brand new List containing only cloned ResourceType instances.
	 */
	public synchronized List<ResourceType> getAllResourceTypes() {
		List<ResourceType> resourceTypeList = new ArrayList<ResourceType>();
		for (ResourceType resType : this.context.resourceTypes.values()) {
			ResourceType clone = (ResourceType)resType.clone();
			resourceTypeList.add(clone);
		}
		return resourceTypeList;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned instance is a brand new ResourceType instance.
	 */
	public synchronized ResourceType getResourceType(long resourceTypeId) throws FinderException {
		ResourceType result = null;
		ResourceType resourceType = null;
		// Inactive types are still found by id; a FinderException is thrown only if the id is in
		// neither map.
		if (this.context.resourceTypes.containsKey(resourceTypeId)) {
			resourceType = this.context.resourceTypes.get(resourceTypeId);
		}
		else {
			//check if the inactive list contains it - throw an exception if it can't be found anywhere
			resourceType = this.context.inactiveResourceTypes.get(resourceTypeId);
		}
		
		if (resourceType != null) {
			result = (ResourceType)resourceType.clone();
		}
		else {
			String msg = new StringBuilder("Could not find Resource Type with Id: ").append(resourceTypeId).toString();
			throw new FinderException(msg);
		}
		return result;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned List is a brand new List containing only cloned ResourceGroup instances.
	 */
	public synchronized List<ResourceGroup> getAllResourceGroups() {
		List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();
		for (ResourceGroupContainer rgContainer : this.context.resourceGroups.values()) {
			ResourceGroup clone = cloneResourceGroup(rgContainer.getResourceGroup());
			resourceGroupList.add(clone);
		}
		return resourceGroupList;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned instance is a brand new ResourceGroup instance.
	 */
	public synchronized ResourceGroup getResourceGroup(long resourceGroupId) throws FinderException {
		ResourceGroup result = null;
		ResourceGroupContainer rgContainer = this.context.resourceGroups.get(resourceGroupId);
		if (rgContainer != null) {
			result = cloneResourceGroup(rgContainer.getResourceGroup());
		}
		else {
			String msg = new StringBuilder("Could not find Resource Group with Id: ").append(resourceGroupId).toString();
			throw new FinderException(msg);
		}
		return result;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned List is a brand new List containing only cloned ResourceGroup instances.
	 * The real ResourceGoup used for this has been retrieved from the cached containers.
	 */
	public synchronized List<ResourceGroup> getResourceGroupsByResourceType(long resourceTypeId) {
		List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();
		for (ResourceGroupContainer rgContainer : this.context.resourceGroups.values()) {
			if( rgContainer.getResourceGroup().getResourceType().getId() == resourceTypeId ) {
				ResourceGroup clone = cloneResourceGroup(rgContainer.getResourceGroup());
				resourceGroupList.add(clone);
			}
		}
		return resourceGroupList;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned List is a brand new List containing only cloned ResourceGroup instances.
	 * The real ResourceGoup used for this has been retrieved from the cached containers.
	 */
	public synchronized List<ResourceGroup> getResourceGroupsByResource(long resourceId) {
		List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();
		ResourceContainer container = this.context.resources.get(resourceId);
		if (container == null) {
			return resourceGroupList;
		}
		Resource resource = container.getResource();
		for (ResourceGroup group : resource.getResourceGroups()) {
			//Use the container's resource group so that the actual state of the resource group is reflected
			ResourceGroupContainer rgContainer = this.context.resourceGroups.get(group.getId());
			ResourceGroup clone = cloneResourceGroup(rgContainer.getResourceGroup());
			resourceGroupList.add(clone);
		}
		return resourceGroupList;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 */
	public synchronized ResourceGroup getResourceGroupByToken(long tokenId) {
		ResourceGroup match = null;
		// Only tokens present in queuedTokenLookup have a group.
		Long resourceGroupId = this.context.queuedTokenLookup.get(tokenId);
		if( resourceGroupId != null && this.context.resourceGroups.containsKey(resourceGroupId) ) {
			match = this.context.resourceGroups.get(resourceGroupId).getResourceGroup();
		}
		// cloneResourceGroup passes null through, so a token that is not queued, or whose group is
		// gone, yields null.
		return cloneResourceGroup(match);
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned List is a brand new List containing only cloned Resource instances.
	 */
	public synchronized List<Resource> getAllResources() {
		List<Resource> resourceList = new ArrayList<Resource>();
		for (ResourceContainer resContainer : this.context.resources.values()) {
			Resource clone = cloneResource(resContainer.getResource());
			resourceList.add(clone);
		}
		return resourceList;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned List is a brand new List containing only cloned Resource instances.
	 */
	public synchronized List<Resource> getResourcesBySearchCriteria(SearchCriteria searchCriteria) throws DataOperationException {
		List<Resource> resourceList = null;
		Session currentSession = this.context.getCurrentSession();
		ResourceDAI resDAI = this.context.daoFactory.getResourceDAO();
		try {
			currentSession.beginTransaction();
			resourceList = resDAI.findBySearchCriteria(searchCriteria);
			currentSession.getTransaction().commit();
		}
		catch (RuntimeException ex) {
			context.rollbackTransaction(currentSession.getTransaction());
			throw new DataOperationException("Failed to get the list of Resources from the Database.", ex);
		}
		
		List<Resource> clonedList = new ArrayList<Resource>();
		for (Resource resource : resourceList) {
			// Use the container's resource so that the actual state of this resource is reflected 
			if (this.context.resources.containsKey(resource.getId())) {
				ResourceContainer resContainer = this.context.resources.get(resource.getId());
				Resource cachedResource = resContainer.getResource();
				clonedList.add(cloneResource(cachedResource));
			}
			else {
				// The container may not exist if this is an inactive resource
				clonedList.add(cloneResource(resource));
			}
		}
		return clonedList;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 */
	public synchronized int getActiveResourcesCount() {
		// Counts cached resources only; inactive resources are not cached.
		return this.context.resources.size();
	}
	
	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned instance is a brand new Resource instance.
	 */
	public synchronized Resource getResource(long resourceId) throws FinderException, DataOperationException {
		
		Resource result = null;
		// The cache is tried first; only resources missing from it, such as inactive ones, are
		// read from the database. If findByKey returns null, null is returned.
		if (this.context.resources.containsKey(resourceId)) {
			ResourceContainer container = this.context.resources.get(resourceId);
			result = cloneResource(container.getResource());
		}
		else {
			Session currentSession = this.context.getCurrentSession();
			ResourceDAI resDAI = this.context.daoFactory.getResourceDAO();
			try {
				currentSession.beginTransaction();
				Resource resource = resDAI.findByKey(resourceId);
				result = cloneResource(resource);
				currentSession.getTransaction().commit();
			}
			catch (RuntimeException ex) {
				context.rollbackTransaction(currentSession.getTransaction());
				throw new DataOperationException(new StringBuilder("Failed to get the Resource[").append(resourceId).append("] from the Database.").toString(), ex);
			}
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned List is a brand new List containing only cloned Resource instances.
	 * The real Resource instances used for this operation are retrieved from the cached resource containers.
	 */
	public synchronized List<Resource> getResourcesByGroup(long resourceGroupId) {
		List<Resource> resourceList = new ArrayList<Resource>();

		ResourceGroupContainer rgContainer = this.context.resourceGroups.get(resourceGroupId);
		if (rgContainer == null) {
			return resourceList;
		}
		
		// Use the container's resource group so that the actual state of this resource group is reflected
		ResourceGroup group = rgContainer.getResourceGroup();
		// Every member of a cached group must also be present in context.resources.
		for (Resource resource : group.getResources()) {
			//Use the container's resource so that the actual state of this resource is reflected 
			ResourceContainer container = this.context.resources.get(resource.getId());
			Resource clone = cloneResource(container.getResource());
			resourceList.add(clone);
		}
		return resourceList;
	}
	
	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned List is a brand new List containing only cloned Resource instances.
	 * The real Resource instances used for this operation are retrieved from the cached resource containers.
	 */
	public synchronized List<Resource> getResourcesByResourceType(long resourceTypeId) {
		List<Resource> resourceList = new ArrayList<Resource>();
		for (ResourceContainer resContainer : this.context.resources.values()) {
			if( resContainer.getResource().getResourceType().getId() == resourceTypeId ) {
				Resource clone = cloneResource(resContainer.getResource());
				resourceList.add(clone);
			}
		}
		return resourceList;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 */
	public synchronized Resource getResourceByToken(long tokenId) {
		ResourceContainer container = this.context.findResourceByToken(tokenId);
		Resource resource = container != null ? container.getResource() : null;
		return cloneResource(resource);
	}

	/**
	 * {@inheritDoc}.
	 * 
	 */
	public synchronized Resource getResourceByUser(String user) {
		ResourceContainer match = null;
		for (ResourceContainer container : this.context.resources.values()) {
			Resource resource = container.getResource();
			// Returns the first match in map iteration order. A null user matches nothing, so null
			// is returned.
			if (resource.getUserName() != null && resource.getUserName().equals(user)) {
				match = container;
				break;
			}
		}
		Resource resource = match != null ? match.getResource() : null;
		return cloneResource(resource);
	}

	/**
	 * {@inheritDoc}.
	 * 
	 */
	public synchronized Resource getResourceByConnectionString(String connectionString) {
		ResourceContainer match = null;
		for (ResourceContainer container : this.context.resources.values()) {
			Resource resource = container.getResource();
			// First match in map iteration order; a null connection string matches nothing.
			if (resource.getConnectionString() != null && resource.getConnectionString().equals(connectionString)) {
				match = container;
				break;
			}
		}
		Resource resource = match != null ? match.getResource() : null;
		return cloneResource(resource);
	}

	/**
	 * {@inheritDoc}.
	 * 
	 */
	public synchronized Resource getResourceByConnectionString(String connectionString, long resourceGroupId) {
		if (connectionString == null) {
			return null;
		}
		
		ResourceGroupContainer rgContainer = this.context.resourceGroups.get(resourceGroupId);
		if (rgContainer == null) {
			return null;
		}
		ResourceGroup group = rgContainer.getResourceGroup();
		
		Resource resource = null;
		// The match is read from the cached group, then the cached resource is returned so its
		// current state is shown.
		for (Resource r : group.getResources()) {
			if (connectionString.equals(r.getConnectionString())) {
				resource = r;
				break;
			}
		}
		
		if (resource == null) {
			return null;
		}
		
		return cloneResource(this.context.resources.get(resource.getId()).getResource());
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned instance is a brand new Resource instance.
	 */
	public synchronized Resource setResourceOnline(long resourceId) throws FinderException, DataOperationException, ValidationException {
		ResourceContainer container = this.context.resources.get(resourceId);
		if (container == null) {
			String msg = new StringBuilder("Could not set Resource with id=").append(resourceId).append("Online, no such Resource exists.").toString();
			throw new FinderException(msg);
		}
		
		// The change is made on a clone so the cached resource keeps its old administration state
		// if the database update fails.
		if (ResourceState.ONLINE != container.getResource().getAdministrationState()) {
			Resource clone = (Resource)container.getResource().clone();
			clone.setAdministrationState(ResourceState.ONLINE);

			try {
				Resource updatedResource = this.updateResourceInTransaction(clone);
				container.setResource(updatedResource);
			}
			catch (RuntimeException ex) {
				throw new DataOperationException("Failed to update the Resource Administration Status to Online in the Database.", ex);
			}
			
			logger.info(new StringBuilder("Resource[").append(resourceId).append("]: ").append(container.getResource().getName()).append(" is scheduled to go Online.").toString());
			// Runs only after the container holds the updated resource, so the state manager sees
			// the new administration state; storeResource then records whatever state it produced.
			this.context.stateManager.initializeResource(container);
			this.context.storeResource(resourceId);
		}
		else {
			logger.debug(new StringBuilder("Resource: [").append(resourceId).append("]: ").append(container.getResource().getName()).append(" is already set Online.").toString());
		}
		return cloneResource(container.getResource());
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned instance is a brand new Resource instance.
	 */
	public synchronized Resource setResourceOffline(long resourceId) throws FinderException, DataOperationException {
		ResourceContainer container = this.context.resources.get(resourceId);
		if (container == null) {
			String msg = new StringBuilder("Could not set Resource with id=").append(resourceId).append("Offline, no such Resource exists.").toString();
			throw new FinderException(msg);
		}

		if (ResourceState.OFFLINE != container.getResource().getAdministrationState()) {
			Resource clone = (Resource)container.getResource().clone();
			clone.setAdministrationState(ResourceState.OFFLINE);
			
			try {
				Resource updatedResource = this.updateResourceInTransaction(clone);
				container.setResource(updatedResource);
			}
			catch (RuntimeException ex) {
				throw new DataOperationException(new StringBuilder("Failed to update Resource[").append(resourceId).append("] Administration Status to Offline in the Database.").toString(), ex);
			}
			
			logger.info(new StringBuilder("Resource[").append(resourceId).append("]: ").append(container.getResource().getName()).append(" is scheduled to go Offline.").toString());
			// Only tries to take the resource offline; the state manager decides whether it can
			// happen now, based on the container.
			this.context.stateManager.tryTakeResourceOffline(container);
			this.context.storeResource(resourceId);
		}
		else {
			logger.debug(new StringBuilder("Resource: [").append(resourceId).append("]: ").append(container.getResource().getName()).append(" is already set Offline.").toString());
		}
		return cloneResource(container.getResource());
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned instance is a brand new Resource instance.
	 */
	public synchronized Resource createResource(Resource resource) throws ValidationException, DataOperationException, FinderException {
		this.context.validator.checkLicense(resource);
		this.context.validator.validateResourceProperties(resource);

		// Only a new resource, with id -1, may be created; any other id is rejected with VR-203
		// after the license and property checks have already run.
		if (resource.getId() != -1L) {
			ValidationException ve = new ValidationException();
			ve.addErrorCode("VR-203");
			throw ve;
		}

		// Set the operational state to OFFLINE initially
		resource.setOperationalState(ResourceState.OFFLINE);
		resource.setActive(true);
		
		// Save the resource to the database
		Session currentSession = this.context.getCurrentSession();
		ResourceDAI resDAI = this.context.daoFactory.getResourceDAO();
		Resource savedResource = null;
		try {
			currentSession.beginTransaction();
			savedResource = resDAI.create(resource);
			currentSession.getTransaction().commit();
		}
		catch (RuntimeException ex) {
			context.rollbackTransaction(currentSession.getTransaction());
			throw new DataOperationException("Failed to create the Resource in the Database.", ex);
		}
		
		// Create a container for the resource and add it to the correct collections
		ResourceContainer container = new ResourceContainer(savedResource, this);
		this.context.resources.put(savedResource.getId(), container);
		// A system id of "04" is counted in the human-resource total, "PM" in neither total, and
		// any other id in the system-resource total. deleteResource reverses this count.
		String systemId = resource.getResourceType().getSystemId();
		if(systemId.equals("04")) {
			this.context.setNumOfActiveHumanResources(this.context.getNumOfActiveHumanResources() + 1);
		}
		else if (!(systemId.equals("PM"))) {
			this.context.setNumOfActiveSystemResources(this.context.getNumOfActiveSystemResources() + 1);
		}
		
		// Every group listed on the resource must already exist in context.resourceGroups.
		for (ResourceGroup group : resource.getResourceGroups()) {
			ResourceGroupContainer rgContainer = this.context.resourceGroups.get(group.getId());
			//Add the real resource to the container's resource group
			rgContainer.getResourceGroup().addResource(resource);
		}

		this.context.stateManager.initializeResource(container);
		this.context.storeResource(savedResource.getId());
		return cloneResource(container.getResource());
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe. The returned instance is a brand new Resource instance.
	 */
	public synchronized Resource updateResource(Resource resource) throws ValidationException, ActionException, FinderException, DataOperationException {
		this.context.validator.validateResourceForModification(resource.getId(), true);
		this.context.validator.validateResourceProperties(resource);

		ResourceContainer container = this.context.resources.get(resource.getId());
		Resource origResource = container.getResource();
		
		List<Long> addedGroups = new ArrayList<Long>();
		List<Long> removedGroups = new ArrayList<Long>();
		
		// Group membership is compared with contains(), so ResourceGroup equality decides the
		// difference. Example: original {A, B}, new {B, C} gives added [C], removed [A].
		for (ResourceGroup group : resource.getResourceGroups()) {
			if (!origResource.getResourceGroups().contains(group)) {
				addedGroups.add(group.getId());
			}
		}
		for (ResourceGroup group : origResource.getResourceGroups()) {
			if (!resource.getResourceGroups().contains(group)) {
				removedGroups.add(group.getId());
			}
		}

		// The operational state always comes from the cached resource, never from the caller, and
		// the users set is replaced with an empty one before saving.
		resource.setOperationalState(origResource.getOperationalState());
		resource.setUsers(new HashSet<ResourceUser>());
		resource.setActive(true);
		
		Resource savedResource = null;
		try {
			savedResource = this.updateResourceInTransaction(resource);
			container.setResource(savedResource);
		}
		catch (RuntimeException ex) {
			throw new DataOperationException("Failed to update the Resource in the Database.", ex);
		}
		
		// Membership in the cached groups is changed only after the database update succeeds.
		for (Long groupId : addedGroups) {
			ResourceGroupContainer rgContainer = this.context.resourceGroups.get(groupId);
			//Add the real resource to the container's resource group
			rgContainer.getResourceGroup().addResource(savedResource);
		}
		for (Long groupId : removedGroups) {
			ResourceGroupContainer rgContainer = this.context.resourceGroups.get(groupId);
			//remove the real resource from the container's resource group
			rgContainer.getResourceGroup().removeResource(savedResource);
		}
		// The resource is re-initialized after every update, even if only a property changed.
		this.context.stateManager.initializeResource(container);
		this.context.storeResource(resource.getId());

		return cloneResource(container.getResource());
	}


	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe.
	 */
	public synchronized boolean deleteResource(long resourceId) throws ActionException, FinderException, DataOperationException {
		// Soft delete: the row is kept with active=false, no groups and no user name. The cache
		// entry is removed only after that update commits.
		this.context.validator.validateResourceForModification(resourceId, false);

		ResourceContainer container = this.context.resources.get(resourceId);
		Resource resource = container.getResource();

		Resource clone = (Resource)resource.clone();
		clone.removeAllResourceGroups();
		clone.setActive(false);
		clone.setUserName(null);
		try {
			this.updateResourceInTransaction(clone);
		}
		catch (RuntimeException ex) {
			throw new DataOperationException(new StringBuilder("Failed to delete Resource[").append(resourceId).append("] from the Database.").toString(), ex);
		}

		// Must run before removeAllResourceGroups below, which clears the set this loop reads.
		for (ResourceGroup group : resource.getResourceGroups()) {
			ResourceGroupContainer rgContainer = this.context.resourceGroups.get(group.getId());
			//remove the real resource from the container's resource group
			rgContainer.getResourceGroup().removeResource(resource);
		}
		resource.removeAllResourceGroups();
		this.context.resources.remove(resourceId);
		
		// Resources in INVALID or INACTIVE state are not counted in the totals, so no decrement is
		// done for them. The system-id rule matches createResource.
		if( resource.getOperationalState() != ResourceState.INVALID && resource.getOperationalState() != ResourceState.INACTIVE ) {
			String systemId = resource.getResourceType().getSystemId();
			if( systemId.equals("04") ) {
				int actHumRes = this.context.getNumOfActiveHumanResources() - 1;
				this.context.setNumOfActiveHumanResources(actHumRes);
			}
			else if (!(systemId.equals("PM"))) {
				int actSysRes = this.context.getNumOfActiveSystemResources() - 1;
				this.context.setNumOfActiveSystemResources(actSysRes);
			}
		}
		
		return true;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 */
	public synchronized boolean isResourceAvailable(long resourceId) {
		return this.context.queueManager.isResourceAvailableForAllocation(resourceId);
	}

	/**
	 * {@inheritDoc}.
	 * 
	 */
	public synchronized ResourceGroup moveQueueItemToTop(long resourceGroupId, long queueItemId) throws ActionException, FinderException {
		// The group is looked up first, so an unknown group gives a FinderException before the
		// queue is touched. A false result from the queue manager becomes ActionException QE-100.
		ResourceGroupContainer container = findResourceGroupContainer(resourceGroupId);
		
		boolean result = this.context.queueManager.moveQueueItemToTop(resourceGroupId, queueItemId);
		handleQueueOperationResult(result);
		return cloneResourceGroup(container.getResourceGroup());
	}

	/**
	 * {@inheritDoc}.
	 * 
	 */
	public synchronized ResourceGroup moveQueueItemToBottom(long resourceGroupId, long queueItemId) throws ActionException, FinderException {
		ResourceGroupContainer container = findResourceGroupContainer(resourceGroupId);

		boolean result = this.context.queueManager.moveQueueItemToBottom(resourceGroupId, queueItemId);
		handleQueueOperationResult(result);
		return cloneResourceGroup(container.getResourceGroup());
	}

	/**
	 * {@inheritDoc}.
	 * 
	 */
	public synchronized ResourceGroup moveQueueItemUp(long resourceGroupId, long queueItemId, long neighborQueueItemId) throws ActionException, FinderException {
		ResourceGroupContainer container = findResourceGroupContainer(resourceGroupId);
		
		boolean result = this.context.queueManager.moveQueueItemUp(resourceGroupId, queueItemId, neighborQueueItemId);
		handleQueueOperationResult(result);
		return cloneResourceGroup(container.getResourceGroup());
	}

	/**
	 * {@inheritDoc}.
	 * 
	 */
	public synchronized ResourceGroup moveQueueItemDown(long resourceGroupId, long queueItemId, long neighborQueueItemId) throws ActionException, FinderException {
		ResourceGroupContainer container = findResourceGroupContainer(resourceGroupId);
		
		boolean result = this.context.queueManager.moveQueueItemDown(resourceGroupId, queueItemId, neighborQueueItemId);
		handleQueueOperationResult(result);
		return cloneResourceGroup(container.getResourceGroup());
	}

	@Override
	public synchronized void setResourceGroupQueueUIVisibility(long resourceGroupID, boolean visible) throws FinderException, DataOperationException {
		
		logger.debug(new StringBuilder("Requested Resource Group Queue UI Visibility: ").append(visible).toString());

		ResourceGroupContainer rgContainer = this.context.resourceGroups.get(resourceGroupID);
		if (rgContainer == null) {
			String message = new StringBuilder("No Resource Group exists for ID: ").append(resourceGroupID).toString();
			throw new FinderException(message);
		}
		
		// No database write when the visibility already matches.
		if (rgContainer.getResourceGroup().isVisible() == visible) {
			// Return immediately if no change is required
			return;
		}

		// Create a clone of the existing resource group
		ResourceGroup clonedResourceGroup = (ResourceGroup)rgContainer.getResourceGroup().clone();
		clonedResourceGroup.setVisible(visible);
		ResourceGroup updatedResourceGroup = updateResourceGroup(clonedResourceGroup);
		
		// Set the resource group in the container to "updatedResourceGroup"
		rgContainer.setResourceGroup(updatedResourceGroup);
	}
	
	private ResourceGroup updateResourceGroup(ResourceGroup resourceGroup) throws DataOperationException {
		ResourceGroup updatedResourceGroup = null;
		
		Session currentSession = this.context.getCurrentSession();
		ResourceGroupDAI resGroupDAI = this.context.daoFactory.getResourceGroupDAO();

		try {
			currentSession.beginTransaction();
			updatedResourceGroup = resGroupDAI.update(resourceGroup);
			currentSession.getTransaction().commit();
			return updatedResourceGroup;
		}
		catch (RuntimeException ex) {
			this.context.rollbackTransaction(currentSession.getTransaction());
			throw new DataOperationException(new StringBuilder("Failed to update Resource Group [").append(resourceGroup.getId()).append("] in Database").toString(), ex);
		}		
	}

	/**
	 * Finds the {@link ResourceGroupContainer} from the context with the given Id.
	 * 
	 * @param resourceGroupId - the Id of the Resource Group to look for.
	 * 
	 * @return The {@link ResourceGroupContainer} with the given Id.
	 * 
	 * @throws FinderException - if the requested resource group does not exist in the current context.
	 */
	private ResourceGroupContainer findResourceGroupContainer(long resourceGroupId) throws FinderException {
		ResourceGroupContainer container = this.context.resourceGroups.get(resourceGroupId);
		if (container == null) {
			String msg = new StringBuilder("Could not move Queue Item for Resource Group with id=").append(resourceGroupId).append(", no such Resource Group exists.").toString();
			throw new FinderException(msg);
		}
		return container;
	}

	/**
	 * Handles a boolean result from the Queue Manager of whether performing some kind of operation on a queue was
	 * successful or not.  If the result is false, an exception is generated.
	 * 
	 * @param result The boolean result to handle.
	 * 
	 * @throws ActionException - if the result is false.
	 */
	private void handleQueueOperationResult(boolean result) throws ActionException {
		if (!result) {
			String message = "The workorder selected to move is not in the queue any longer.";
			throw new ActionException(message, "QE-100");
		}
	}

	/**
	 * {@inheritDoc}.
	 * 
	 */
	public IAllocationKeyService getAllocationKeyService() {
		return this.context.allocationKeyService;
	}

	/**
	 * Initialize the Resource Manager Service.
	 *
	 * @throws InvalidLicenseException if the initialization fails the license check
	 */
	synchronized void initialize() throws InvalidLicenseException {
		// The pool is started first so anything scheduled while the lifecycle manager initializes
		// has a running pool. STARTING is sent through the DefaultMediator instance, STARTED
		// through the context mediator.
		this.eventHandlerPool.start();
		DefaultMediator.getInstance().sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));
		this.context.lifeCycleManager.initialize();
		this.context.mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));
	}


	/**
	 * Shutdown the Resource Manager Service.
	 */
	void shutdown() {
		// Without a mediator no lifecycle shutdown or events happen, but the pool is still
		// stopped. Not synchronized, so it does not wait for running API calls.
		if (this.context.mediator != null) {
			this.context.mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));
			this.context.lifeCycleManager.shutdown();
			this.context.mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));
		}
		this.eventHandlerPool.stop();
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * This is thread safe.
	 */
	public synchronized ComponentHealthStatus getHealthStatus() {
		// An empty cache reports OK; a single resource whose operational state is an error gives
		// ERROR.
		ComponentHealthStatus status = ComponentHealthStatus.OK;

		for (ResourceContainer container : this.context.resources.values()) {
			Resource resource = container.getResource();
			if (resource.getOperationalState().isError()) {
				status = ComponentHealthStatus.ERROR;
				break;
			}
		}
		return status;
	}

	public String getColleagueName() {
		return COLLEAGUE_NAME;
	}

	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.NORMAL;
	}

	/**
	 * Only enqueues the event; the work runs later on the single-thread eventHandlerPool, so
	 * events are handled one at a time in arrival order. Each handler it calls is synchronized, so
	 * the handling is also serialized against the public API methods. Event types not listed below
	 * are ignored.
	 */
	public void receive(final WorkflowEvent event) {
		this.eventHandlerPool.schedule(new Callable<Void>() {
			public Void call() throws Exception {
				try {
					if (event instanceof AcquireResourceEvent) {
						handleAcquireResourceEvent((AcquireResourceEvent)event);
					}
					else if (event instanceof ReleaseResourceEvent) {
						handleReleaseResourceEvent((ReleaseResourceEvent)event);
					}
					else if (event instanceof WorkflowProcessEvent) {
						WorkflowProcessEvent processEvent = (WorkflowProcessEvent)event;
						WorkflowProcessEventType processEventType = processEvent.getType();
						switch (processEventType) {
							case PAUSED:
								handlePauseWorkOrderEvent(processEvent);
								break;
							case CANCELLED:
								handleCancelWorkOrderEvent(processEvent);
								break;
							case FAILED:
								handleTokenFailedEvent(processEvent);
								break;
							case PRIORITY_CHANGED:
								handlePriorityChangedEvent(processEvent);
								break;
							case TIMEOUT:
								// A TIMEOUT event is assumed to be a NodeTimeoutEvent; any other
								// class fails the cast, and that failure is logged by the catch
								// below.
								handleNodeTimeoutEvent((NodeTimeoutEvent)processEvent);
								break;
							default:
								break;
						}
					}
					else if (event instanceof TaskStatusEvent) {
						handleTaskStatusEvent((TaskStatusEvent)event);
					}
					else if (event instanceof ServiceEvent) {
						handleServiceEvent((ServiceEvent)event);
					}
				}	
				catch (Exception e) {
					logger.error(new StringBuilder("Error while handling event ").append(event.getClass().getSimpleName()).append(" in the Resource Manager.").toString(), e);	
				}
				return null;
			}
		});
	}

	/**
	 * Handle the given {@link AcquireResourceEvent}.
	 * 
	 * @param event - the event to be handled.
	 */
	private synchronized void handleAcquireResourceEvent(AcquireResourceEvent event) {
		this.context.eventHandler.handleAcquireResourceEvent(event);
	}

	/**
	 * Handle the given {@link ReleaseResourceEvent}.
	 * 
	 * @param event - the event to be handled.
	 */
	private synchronized void handleReleaseResourceEvent(ReleaseResourceEvent event) {
		this.context.eventHandler.handleReleaseResourceEvent(event);
	}

	/**
	 * Handle the given {@link WorkflowProcessEvent} indicating that a work order has been paused.
	 * 
	 * @param event - the event to be handled.
	 */
	private synchronized void handlePauseWorkOrderEvent(WorkflowProcessEvent event) {
		this.context.eventHandler.handlePauseWorkOrderEvent(event);
	}


	/**
	 * Handle the given {@link WorkflowProcessEvent} indicating that a work order has been cancelled.
	 * 
	 * @param event - the event to be handled.
	 */
	private synchronized void handleCancelWorkOrderEvent(WorkflowProcessEvent event) {
		this.context.eventHandler.handleCancelWorkOrderEvent(event);
	}


	/**
	 * Handle the given {@link WorkflowProcessEvent} indicating that a token has failed.
	 * 
	 * @param event - the event to be handled.
	 */
	private synchronized void handleTokenFailedEvent(WorkflowProcessEvent event) {
		this.context.eventHandler.handleTokenFailedEvent(event);
	}


	/**
	 * Handle the given {@link WorkflowProcessEvent} indicating that the priority of a work order has changed.
	 * 
	 * @param event - the event to be handled.
	 */
	private synchronized void handlePriorityChangedEvent(WorkflowProcessEvent event) {
		this.context.eventHandler.handlePriorityChangedEvent(event);
	}

	/**
	 * Handle the given {@link NodeTimeoutEvent} indicating that a node has timed out.
	 * 
	 * @param event - the event to be handled.
	 */
	private synchronized void handleNodeTimeoutEvent(NodeTimeoutEvent event) {
		this.context.eventHandler.handleNodeTimeoutEvent(event);
	}

	/**
	 * Handle the given {@link TaskStatusEvent}.
	 * 
	 * @param event - the event to be handled.
	 */
	private synchronized void handleTaskStatusEvent(TaskStatusEvent event) {
		this.context.eventHandler.handleTaskStatusEvent(event);
	}

	/**
	 * Handle the given {@link ServiceEvent}.
	 * 
	 * @param event - the event to be handled.
	 */
	private synchronized void handleServiceEvent(ServiceEvent event) {
		this.context.eventHandler.handleServiceEvent(event);
	}

	/**
	 * Allocate a resource for the Resource Groups given as resourceGroupId if there is an available resource.
	 * 
	 * @param resourceGroupId - the Id of the primary Resource Group for which to try to allocate a resource.
	 * 
	 * @return True if a Resource was successfully allocated; otherwise, false.
	 */
	synchronized boolean tryToAllocate(long resourceGroupId) {
		return this.context.queueManager.tryToAllocate(resourceGroupId);
	}

	/**
	 * Indicate that the initialization of a resource has succeeded. The handling is scheduled
	 * on the event handler pool.
	 * 
	 * @param resourceId - Id of the Resource being initialized.
	 */
	void handleInitializationSuccess(final long resourceId) {
		this.eventHandlerPool.schedule(new Callable<Void>() {
			public Void call() {
				internallyHandleInitializationSuccess(resourceId);
				return null;
			}
		});
	}

	/**
	 * Indicate that the initialization of a resource has failed. The handling is scheduled
	 * on the event handler pool.
	 * 
	 * @param resourceId - Id of the Resource being initialized.
	 */
	void handleInitializationFailure(final long resourceId) {
		this.eventHandlerPool.schedule(new Callable<Void>() {
			public Void call() {
				internallyHandleInitializationFailure(resourceId);
				return null;
			}
		});
	}

	/**
	 * The resource may have been deleted between scheduling and running; the event is then
	 * dropped. Success is always stored, failure only when the state changed.
	 */
	private synchronized void internallyHandleInitializationSuccess(long resourceId) {
		ResourceContainer container = this.context.resources.get(resourceId);
		if (container == null) {
			// The resource no longer exists
			return;
		}

		this.context.stateManager.handleInitializationSuccess(container);
		this.context.storeResource(resourceId);

	}

	private synchronized void internallyHandleInitializationFailure(long resourceId) {
		ResourceContainer container = this.context.resources.get(resourceId);
		if (container == null) {
			// The resource no longer exists
			return;
		}

		// State is stored only when the state manager reports a change.
		boolean stateChanged = this.context.stateManager.handleInitializationFailure(container);
		if (stateChanged) {
			this.context.storeResource(resourceId);
		}
	}

	/**
	 * Indicate that a heartbeat of a resource has succeeded. The handling is scheduled
	 * on the event handler pool.
	 * 
	 * @param resourceId - Id of the resource whose heartbeat succeeded.
	 */
	void handleHeartBeatSuccess(final long resourceId) {
		this.eventHandlerPool.schedule(new Callable<Void>() {
			public Void call() {
				internallyHandleHeartBeatSuccess(resourceId);
				return null;
			}
		});
	}

	/**
	 * Indicate that a heartbeat of a resource has failed. The handling is scheduled
	 * on the event handler pool.
	 * 
	 * @param resourceId - Id of the resource whose heartbeat failed.
	 */
	void handleHeartBeatFailure(final long resourceId) {
		this.eventHandlerPool.schedule(new Callable<Void>() {
			public Void call() {
				internallyHandleHeartBeatFailure(resourceId);
				return null;
			}
		});
	}

	private synchronized void internallyHandleHeartBeatSuccess(long resourceId) {
		ResourceContainer container = this.context.resources.get(resourceId);
		if (container == null) {
			// The resource no longer exists
			return;
		}

		boolean stateChanged = this.context.stateManager.handleHeartBeatSuccess(container);
		if (stateChanged) {
			this.context.storeResource(resourceId);
		}
	}

	private synchronized void internallyHandleHeartBeatFailure(long resourceId) {
		ResourceContainer container = this.context.resources.get(resourceId);
		if (container == null) {
			// The resource no longer exists
			return;
		}

		boolean stateChanged = this.context.stateManager.handleHeartBeatFailure(container);
		if (stateChanged) {
			this.context.storeResource(resourceId);
		}

		// The resource couldn't be contacted! Notify any WorkOrders using it.
		if (container.getResource().getUserCount() > 0) {
			Resource resource = container.getResource();
			Resource clone = cloneResource(resource);
	        for (ResourceUser user : resource.getUsers()) {
	            // Stays -1 in the error log if reading the user id throws.
	            long tokenId = -1;
				try {
					 tokenId = user.getId();
					 logger.debug(new StringBuilder("Token [").append(tokenId).append("] currently using Resource[").append(resource.getId()).append("]: ").append(resource.getName()).append(" is being notified about a received heartbeat failure.").toString());
		        	 IPersistenceService service = (IPersistenceService)ServiceRegistry.getDefault().lookup(IPersistenceService.class);
					 Token token = service.getToken(tokenId);
					 Node node = token.getNode();
			         WorkflowEvent event = new ResourceFailedEvent(this, token, node, clone);
			         this.context.mediator.sendAsync(event);
				}
				catch (Exception ex) {
					logger.error(new StringBuilder("Failed to notify Token [").append(tokenId).append("] using Resource[").append(resource.getId()).append("]: ").append(resource.getName()).append(" about a received heartbeat failure.").toString(), ex);
				}
	        }
		}
	}

	/**
	 * Rolls back and rethrows the raw RuntimeException; callers wrap it in DataOperationException.
	 * Callers pass a clone and only put the returned instance into the container after commit, so
	 * a failed update leaves the cached resource unchanged.
	 */
	private Resource updateResourceInTransaction(Resource resource) {
		Resource updatedResource = null;
		Session currentSession = this.context.getCurrentSession();
		ResourceDAI resDAI = this.context.daoFactory.getResourceDAO();
		try {
			currentSession.beginTransaction();
			updatedResource = resDAI.update(resource);
			currentSession.getTransaction().commit();
			return updatedResource;
		}
		catch (RuntimeException ex) {
			context.rollbackTransaction(currentSession.getTransaction());
			throw ex;
		}
	}
	
	/**
	 * Clone the given {@link Resource} Ensuring that the nested {@link ResourceGroup} graph is consistent.
	 * 
	 * @param resource - the Resource to be cloned.
	 * 
	 * @return the cloned Resource.
	 */
	Resource cloneResource(Resource resource) {
		if (resource == null) {
			return null;
		}
		
		Resource clone = (Resource)resource.clone();
		Set<ResourceGroup> resourceGroupSet = new HashSet<ResourceGroup>();
		for (ResourceGroup group : clone.getResourceGroups()) {
			ResourceGroupContainer container = this.context.resourceGroups.get(group.getId());
			ResourceGroup childClone = (ResourceGroup)container.getResourceGroup().clone();
			childClone.setResources(new HashSet<Resource>());
			resourceGroupSet.add(childClone);
		}
		clone.setResourceGroups(resourceGroupSet);
		return clone;
	}

	/**
	 * Clone the given {@link ResourceGroup} Ensuring that the nested {@link Resource} graph is consistent.
	 * 
	 * @param group - the ResourceGroup to be cloned.
	 * 
	 * @return the cloned ResourceGroup.
	 */
	ResourceGroup cloneResourceGroup(ResourceGroup group) {
		if (group == null) {
			return null;
		}
		
		ResourceGroup clone = (ResourceGroup)group.clone();
		Set<Resource> resourceSet = new HashSet<Resource>();
		for (Resource resource : clone.getResources()) {
			ResourceContainer container = this.context.resources.get(resource.getId());
			Resource childClone = (Resource)container.getResource().clone();
			childClone.setResourceGroups(new HashSet<ResourceGroup>());
			resourceSet.add(childClone);
		}
		clone.setResources(resourceSet);
		return clone;
	}
}
