package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.health.ComponentHealthStatus;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementInternal;
import com.sysavio.workflow.resourcemanager.internal.activator.ResourceManagementActivator;
import com.sysavio.workflow.resourcemanager.internal.event.IEventHandler;
import com.sysavio.workflow.resourcemanager.internal.lifecycle.LifeCycleManager;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

/**
 * Manages {@link ResourceType resourcetypes}, {@link ResourceGroup resourcegroups}, 
 * and {@link Resource resources}.  This is the controller for the resourcemanagement service.
 */
public class ResourceManager implements IResourceManagementInternal {

	private static Logger logger = Logger.getLogger(ResourceManager.class);

	private static final String COLLEAGUE_NAME = "ResourceManager";

	/**
	 * Built once in the constructor and never replaced; start and stop both hand this same map to
	 * their activator.
	 */
	private final Map <String, Object> serviceProperties;

	private ServiceRegistry registry;

	/**
	 * True only after a start has run to the end; stop clears it as its first step, so isStarted
	 * reports false for the whole shutdown.
	 */
	private boolean started = false;

	/**
	 * Creates a new instance of <b>ResourceManager</b>.
	 *
	 * @param sessionFactory the session factory is used for DB/persistance communications.
	 * @param systemResourceLimit the number of system resources limit
	 * @param humanResourceLimit the number of human resources limit
	 * 
	 */
	public ResourceManager (SessionFactory sessionFactory, 
			int systemResourceLimit, int humanResourceLimit) {
		super ();

		// The activator receives these three entries as the service configuration. The limits are
		// boxed because the map holds Object values; any lookup of them must use these exact key
		// strings.
		serviceProperties = new HashMap<String, Object> ();
		serviceProperties.put ("SystemResourceLimit", new Integer (systemResourceLimit));
		serviceProperties.put ("HumanResourceLimit", new Integer (humanResourceLimit));
		serviceProperties.put ("SessionFactory", sessionFactory);
	}

	/**
	 * Gets the service name.
	 */
	@Override
	public String getServiceName () {
		// getColleagueName returns this value too, so changing it renames the service and the
		// mediator colleague together.
		return "ResourceManager";
	}

	/**
	 * Starts the service.
	 */
	@Override
	public void start () {
		// Any RuntimeException from the steps below is rethrown wrapped, with the cause kept. The
		// started flag then stays false, but the registry created below may already be assigned.
		try {
			// Sent before the registry exists. On a first start, a receiver that calls back into
			// the query methods here meets a null registry and gets a NullPointerException.
			getMediator ().sendAsync (new ServiceEvent (this, ServiceEvents.STARTING));

			// A new registry is created on every start. Every delegating method resolves its
			// service from this registry on each call, so none of them work until it is set and
			// populated.
			registry = ServiceRegistry.createRegistry ();

			// the activator starts the service
			ResourceManagementActivator activator = 
					new ResourceManagementActivator (this, serviceProperties, registry);
			activator.start ();

			// STARTED is handed to the mediator before the flag is set, so a receiver that checks
			// isStarted may still see false.
			getMediator ().sendAsync (new ServiceEvent (this, ServiceEvents.STARTED));		

			setStarted (true);

			logger.info ("The resource management service has started.");					
		} catch (RuntimeException e) {
			throw new RuntimeException ("Resource manager failed to start.", e);
		}
	}

	/**
	 * Stops the service.
	 */
	@Override
	public void stop () {

		// The flag is cleared before anything else, so callers stop seeing the service as started
		// even if a later step throws.
		setStarted (false);

		getMediator ().sendAsync (new ServiceEvent (this, ServiceEvents.STOPPING));		

		// the activator stops the service
		ResourceManagementActivator activator = 
				new ResourceManagementActivator (this, serviceProperties, registry);
		activator.stop ();

		// From here on, getService and every method that delegates through it fail with a
		// NullPointerException, and isDistributedCacheInitialized returns false.
		registry = null;

		// Sent after the registry is cleared, so receivers of STOPPED cannot reach the internal
		// services through this manager.
		getMediator ().sendAsync (new ServiceEvent (this, ServiceEvents.STOPPED));			

		logger.info ("The resource management service has stopped.");		
	}

	@Override
	public boolean isStarted () {
		return started;
	}

	private void setStarted (boolean started) {
		this.started = started;
	}
	
	/**
	 * Gets all of the resource types in the system.
	 * 
	 * @return list of {@link ResourceType resource types}.
	 */
	@Override
	public List<ResourceType> getAllResourceTypes () {

		// Each public query and command below is a straight delegation. The target service is
		// looked up by name in the local registry on every call, and nothing is cached in this
		// class.
		return getResourceTypeService ().getAllResourceTypes ();
	}
	
	/**
	 * Gets a resource type.
	 * 
	 * @return {@link ResourceType resource type}.
	 * 
	 * @param resourceTypeId resource type identifier.
	 * 
	 * @throws FinderException when resource type is not found.
	 */
	@Override
	public ResourceType getResourceType (long resourceTypeId)
			throws FinderException {

		return getResourceTypeService ().getResourceType (resourceTypeId);
	}
	
	/**
	 * Gets a resource type by its system identifier.
	 * 
	 * @return {@link ResourceType resource type}.
	 * 
	 * @param systemId system identifier.
	 */
	@Override
	public ResourceType getResourceTypeBySystemId (String systemId) {

		return getResourceTypeService ().getResourceTypeBySystemId (systemId);
	}

	/**
	 * Gets all of the resource groups in the system.
	 * 
	 * @return list of {@link ResourceGroup resource groups}.
	 */
	@Override
	public List<ResourceGroup> getAllResourceGroups () {

		return getResourceGroupService ().getAllResourceGroups ();
	}
	
	/**
	 * Retrieve all {@link ResourceGroup resource groups} that are flagged with <code>isQueueUIVisible=true</code>.
	 * {@link ResourceGroup Resource groups} that have <code>isQueueUIVisible=false</code> is typically
	 * one that is maintained by the system, instead of by operatiors.
	 * 
	 * @return list of resource groups that has <code>isQueueUIVisible=true</code>.
	 */
	@Override
	public List<ResourceGroup> getVisibleResourceGroups () {

		return getResourceGroupService ().getVisibleResourceGroups ();
	}

	/**
	 * Looks up a resource group by its identifier.
	 * 
	 * @param resourceGroupId identifier.
	 * @return resource group.
	 * @throws FinderException when the resource group is not found.
	 */
	@Override
	public ResourceGroup getResourceGroup (long resourceGroupId) 
			throws FinderException {

		return getResourceGroupService ().getResourceGroup (resourceGroupId);
	}

	/**
	 * Gets all of the resource groups by resource type.
	 * 
	 * @return list of {@link ResourceGroup resource groups}.
	 */
	@Override
	public List<ResourceGroup> getResourceGroupsByResourceType (long resourceTypeId) {

		return getResourceGroupService ().getResourceGroupsByResourceType (resourceTypeId);
	}

	/**
	 * Gets all of the resource groups that contains a resource.
	 * 
	 * A <code>resource</code> can be part of multiple <code>resource groups</code>.
	 * 
	 * @return list of {@link ResourceGroup resource groups}.
	 */	
	@Override
	public List<ResourceGroup> getResourceGroupsByResource (long resourceId) {

		return getResourceGroupService ().getResourceGroupsByResource (resourceId);
	}	

	/**
	 * Looks up a resource group by token. This is a combination of
	 * looking up a <code>resource group</code> by <code>resource's token</code>.
	 * 
	 * @param tokenId identifier of the token.
	 * 
	 * @return resource group. <code>null</code> is returned if not found.
	 */		
	@Override
	public ResourceGroup getResourceGroupByToken (long tokenId) {

		return getResourceGroupService ().getResourceGroupByToken (tokenId);
	}	
	
	/**
	 * Gets a list of externally acquired resource groups by username.
	 * 
	 * If the resource group is acquired by the system, it is not returned
	 * in this query.
	 * 
	 * @param userName the username that acquired the resource group to which
	 * the matching resource group.
	 * 
	 * @return a list of {@link ResourceGroup resource groups}, if any.
	 */
	@Override
	public List<ResourceGroup> getExternallyAcquiredResourceGroupsByUser (String userName) {

		return getResourceGroupService ().getExternallyAcquiredResourceGroupsByUser (userName);
	}	
	
	/**
	 * Gets a flag indicating whether a resource group was acquired by external user.
	 * 
	 * @param resourceGroupId resource group identifier.
	 * 
	 * @return <code>true</code> if acquired by external user; otherwise <code>false</code>.
	 * @throws FinderException when the resource cannot be found.
	 */
	@Override
	public boolean isExternallyAcquiredResourceGroup (long resourceGroupId)
			throws FinderException {

		return getResourceGroupService ().isExternallyAcquiredResourceGroup (resourceGroupId);
	}	

	/**
	 * Moves a queued item of a resource to the top of the queue.
	 *  
	 * In an internal implementation, the following are performed in order:
	 * <ol>
	 * <li>Remove the queued item</li>
	 * <li>Insert the removed item to the head of the list</li>
	 * <li>Move all other queued items by one position down</li>
	 * </ol>
	 * 
	 * This is performed in a distributed lock mechanism to ensure data consistency.
	 * 
	 * @param resourceGroupId resource group identifier.
	 * @param queueItemId queued item identifier.
	 * 
	 * @return the updated resource group.
	 * 
	 * @throws ActionException when queued item cannot be moved to the top of the queue.
	 * @throws FinderException when queued item cannot be found.
	 */
	@Override
	public ResourceGroup moveQueueItemToTop (long resourceGroupId, long queueItemId)
			throws ActionException, FinderException {

		return getResourceGroupService().moveQueueItemToTop(resourceGroupId, queueItemId);
	}
	
	/**
	 * Moves a queued item of a resource to the bottom of the queue.
	 *  
	 * In an internal implementation, the following are performed in order:
	 * <ol>
	 * <li>Remove the queued item</li>
	 * <li>Insert the removed item to the end of the list</li>
	 * <li>Move all other queued items by one position up</li>
	 * </ol>
	 * 
	 * This is performed in a distributed lock mechanism to ensure data consistency.
	 * 
	 * @param resourceGroupId resource group identifier.
	 * @param queueItemId queued item identifier.
	 * 
	 * @return the updated resource group.
	 * 
	 * @throws ActionException when queued item cannot be moved to the bottom of the queue.
	 * @throws FinderException when queued item cannot be found.
	 */	
	@Override
	public ResourceGroup moveQueueItemToBottom (long resourceGroupId, long queueItemId)
			throws ActionException, FinderException {

		return getResourceGroupService().moveQueueItemToBottom(resourceGroupId, queueItemId);
	}
	
	/**
	 * Moves a queued item to a higher position in the queue.  If the neighbor position id is not
	 * specified, it will move up by 1 position only.
	 *  
	 * In an internal implementation, the following are performed in order:
	 * <ol>
	 * <li>Remove the queued item</li>
	 * <li>Insert the removed item to a previous position of the list</li>
	 * <li>Move all other queued items by one position down</li>
	 * </ol>
	 * 
	 * This is performed in a distributed lock mechanism to ensure data consistency.
	 * 
	 * @param resourceGroupId resource group identifier.
	 * @param queueItemId queued item identifier.
	 * @param neighborQueueItemId queued item identifier that is above the item to be moved.
	 * 
	 * @return the updated resource group.
	 * 
	 * @throws ActionException when queued item cannot be moved up.
	 * @throws FinderException when queued item cannot be found.
	 */	
	@Override
	public ResourceGroup moveQueueItemUp (long resourceGroupId, long queueItemId, 
			long neighborQueueItemId)
					throws ActionException, FinderException {
	
		// The neighbor identifier is passed through unchanged. Because it is a primitive long, it
		// can never be null here.
		return getResourceGroupService().moveQueueItemUp(resourceGroupId, 
				queueItemId, neighborQueueItemId);
	}
	
	/**
	 * Moves a queued item to a lower position in the queue.  If the neighbor position id is not
	 * specified, it will move down by 1 position only.
	 *  
	 * In an internal implementation, the following are performed in order:
	 * <ol>
	 * <li>Remove the queued item</li>
	 * <li>Insert the removed item to a later position of the list</li>
	 * <li>Move all other queued items by one position up</li>
	 * </ol>
	 * 
	 * This is performed in a distributed lock mechanism to ensure data consistency.
	 * 
	 * @param resourceGroupId resource group identifier.
	 * @param queueItemId queued item identifier.
	 * @param neighborQueueItemId queued item identifier that is under the item to be moved.
	 * 
	 * @return the updated resource group.
	 * 
	 * @throws ActionException when queued item cannot be moved down.
	 * @throws FinderException when queued item cannot be found.
	 */	
	@Override
	public ResourceGroup moveQueueItemDown (long resourceGroupId, long queueItemId, 
			long neighborQueueItemId)
					throws ActionException, FinderException {
	
		return getResourceGroupService().moveQueueItemDown(resourceGroupId, 
				queueItemId, neighborQueueItemId);
	}

	/**
	 * Set the visibility of a resource group queue on the user interface.  Resource
	 * groups not visible on the user interface can only be acquired by the system.
	 * 
	 * @param resourceGroupId identifier of the resource group.
	 * @param visible indicator whether the queue will be visible on the user interface.
	 * 
	 * @throws FinderException when resource group cannot be found.
	 * @throws DataOperationException when the visibility flag cannot be set.
	 */
	@Override
	public ResourceGroup setResourceGroupQueueUIVisibility (long resourceGroupId, boolean visible)
			throws FinderException, DataOperationException {

		return getResourceGroupService().setResourceGroupQueueUIVisibility(resourceGroupId, visible);
	}

	/**
	 * Sets the allocatability of queued items in a resource group.
	 *  
	 * In an internal implementation, the following are performed in order:
	 * <ol>
	 * <li>Update each allocation key's <code>allocatableFlag</code> attribute.</li>
	 * </ol>
	 * 
	 * After the update, if <code>allocatable=true</code>, attempts to trigger resource group's
	 * resource allocation process.
	 * 
	 * This is performed in a distributed lock mechanism to ensure data consistency.
	 * 
	 * @param resourceGroupId identifier of the resource group.
	 * @param allocatable indicator whether the queued items are allocatable.
	 * 
	 * @return a list of resources acquired.
	 * 
	 * @throws FinderException when resource group cannot be found.
	 * @throws DataOperationException when the allocatability flag cannot be set.
	 */
	@Override
	public List<ResourceGroup> setResourceGroupQueueAllocatability (long resourceGroupId, boolean allocatable)
			throws FinderException, DataOperationException {

		return getResourceGroupService().setResourceGroupQueueAllocatability(resourceGroupId, allocatable);
	}

	/**
	 * Releases a resource. All resources belonging to the resource group will be notified via the token.
	 * This can also be done by the owner of the resources by revoking the token.
	 * 
	 * @param resourceGroupId resource group identifier.
	 * @param tokenId resource group token identifier.
	 * 
	 * @return the updated resource group.
	 * 
	 * @throws DataOperationException when related resource token cannot be retrieved.
	 * @throws FinderException when queued item cannot be found.
	 */
	@Override
	public ResourceGroup releaseResource (long resourceGroupId, long tokenId) 
			throws DataOperationException, FinderException {
		
		return getResourceGroupService ().releaseResource (resourceGroupId, tokenId);
	}
	
	/**
	 * Gets all of the resources in the system.
	 * 
	 * @return list of {@link Resource resources}.
	 */
	@Override
	public List<Resource> getAllResources () {

		return getResourceService ().getAllResources ();
	}

	/**
	 * Retrieves resources associated to the search criteria.  It accepts a
	 * search criteria object used to search across many fields in the entity.
	 * 
	 * @param searchCriteria an object containing search criteria to use.
	 * @return a list of {@link Resource resources}, if any.
	 * @see SearchCriteria
	 * 
	 * @throws DataOperationException when unknown property is given in the search 
	 * criteria.
	 */		
	@Override
	public List<Resource> getResourcesBySearchCriteria (SearchCriteria searchCriteria) 
			throws DataOperationException {

		return getResourceService ().getResourcesBySearchCriteria (searchCriteria);
	}	

	/**
	 * Gets the total number of active resources in the system.
	 * 
	 * @return the number of active resources.
	 */
	@Override
	public int getActiveResourcesCount () {

		return getResourceService ().getActiveResourcesCount ();
	}	

	/**
	 * Looks up a resource by its identifier.
	 * 
	 * @param resourceId the resource identifier.
	 * @return the resource.
	 * 
	 * @throws FinderException when resource is not found.
	 * @throws DataOperationException when resource type is not available.
	 */
	@Override
	public Resource getResource (long resourceId)
			throws FinderException, DataOperationException {

		return getResourceService ().getResource (resourceId);
	}	
	
	/**
	 * Looks up a resource by its unique name.
	 * 
	 * @param resourceName the unique resource name.
	 * @return the resource.
	 * 
	 * @throws FinderException when resource is not found.
	 * @throws DataOperationException when resource type is not available.
	 */
	@Override
	public Resource getResourceByName (String resourceName)
			throws FinderException, DataOperationException {

		return getResourceService ().getResourceByName (resourceName);
	}		

	/**
	 * Looks up resources by resource group.
	 * 
	 * @param resourceGroupId the resource group identifier.
	 * 
 	 * @return {@link Resource resources} belonging to the 
	 * {@link ResourceGroup resource group}.
	 */
	@Override
	public List<Resource> getResourcesByGroup (long resourceGroupId) {

		return getResourceService ().getResourcesByGroup (resourceGroupId);
	}

	/**
	 * Looks up resources by resource group name. This is case sensitive.
	 * 
	 * @param resourceGroupName the name of the resource group.
	 * 
	 * @return {@link Resource resources} belonging to the 
	 * {@link ResourceGroup resource group}.
	 */
	@Override
	public List<Resource> getResourcesByGroupName (String resourceGroupName) {

		return getResourceService ().getResourcesByGroupName (resourceGroupName);
	}

	/**
	 * Looks up resources by resource type.
	 * 
	 * @param resourceTypeId the resource type identifier.
	 * 
 	 * @return {@link Resource resources} with the matched 
	 * {@link ResourceType resource type}.
	 */
	@Override
	public List<Resource> getResourcesByResourceType (long resourceTypeId) {

		return getResourceService ().getResourcesByResourceType (resourceTypeId);
	}
	
	/**
	 * Looks up resources by system identifier.
	 * 
	 * @param systemId resource system identifier.
	 * 
 	 * @return {@link Resource resources} with the matched 
	 * system identifier.
	 */	
	@Override
	public List<Resource> getResourcesBySystemId (String systemId) {

		return getResourceService ().getResourcesBySystemId (systemId);
	}
	
	/**
	 * Looks up a resource by its token.  A resource can only have one active token 
	 * at any given time.  A token is created when a resource is allocated.
	 * 
	 * @param tokenId resource token identifier.
	 * @return resource with the matched {@link Token resource token}.
	 */
	@Override
	public Resource getResourceByToken (long tokenId) {

		return getResourceService ().getResourceByToken (tokenId);
	}

	/**
	 * Looks up a resource by user name.  A resource can only be associated to one user
	 * at any given time.
	 * 
	 * @param userName username.  This is case <b>insensitive</b>.
	 * @return resource with the matched user name.
	 */
	@Override
	public Resource getResourceByUser (String userName) {

		return getResourceService ().getResourceByUser (userName);
	}

	/**
	 * Looks up a resource by its connection string.
	 * 
	 * @param connectionString resource connection string.
	 * @return resource with the matched connection string.
	 */
	@Override
	public Resource getResourceByConnectionString (String connectionString) {

		return getResourceService ().getResourceByConnectionString (connectionString);
	}

	/**
	 * Looks up a resource by its connection string and the resource group it belongs
	 * to.  An example of the uniqueness of this criteria is if a resource is fault-tolerant
	 * where multiple instances of the resource are running on the same process, each one of these
	 * resources belongs to a parent resource group.
	 * 
	 * @param connectionString resource connection string.
	 * @param resourceGroupId resource group identifier to which the resource belongs.
	 * @return resource with the matched connection string.
	 */
	@Override
	public Resource getResourceByConnectionString (String connectionString, long resourceGroupId) {

		return getResourceService ().getResourceByConnectionString (connectionString, resourceGroupId);
	}

	/**
	 * Sets the resource online.  This is used to determine if the resource can be 
	 * allocated by the system. This is similar to {@link Resource#setOnline()}, except
	 * that {@link DataOperationException} is raised to notify if there are any persistence
	 * errors.
	 * 
	 * When <code>online</code> is performed, operational state is set to {@link ResourceState#INITIALIZING} 
	 * and this state does not change to {@link ResourceState#ONLINE} until 
	 * resource initialization is complete and acknowledged via 
	 * {@link Resource#startHeartBeat()}.
	 * 
	 * @param resourceId the resource identifier.
	 * 
	 * @return the updated resource.
	 * 
	 * @throws FinderException when resource cannot be found.
	 * @throws DataOperationException when persistence error 
	 * occurred.
	 */	
	@Override
	public Resource setResourceOnline (long resourceId)
			throws FinderException, DataOperationException {

		return getResourceService ().setResourceOnline (resourceId);
	}
	
	/**
	 * Sets the resource offline.  This is used to determine if the resource can be 
	 * allocated by the system. This is similar to {@link Resource#setOffline()}, except
	 * that {@link DataOperationException} is raised to notify if there are any persistence
	 * errors.
	 * 
	 * When <code>offline</code> is performed, operational state is set to {@link ResourceState#OFFLINE} 
	 * if there are no allocated resources to it.
	 * 
	 * @param resourceId the resource identifier.
     *
	 * @return the updated resource.
	 *
	 * @throws FinderException when resource cannot be found.
	 * @throws DataOperationException when persistence error
	 * occurred.
	 */
	@Override
	public Resource setResourceOffline (long resourceId)
			throws FinderException, DataOperationException {

		return getResourceService ().setResourceOffline (resourceId);
	}

	/**
	 * Creates a new resource.  The resource type must already exist before a new
	 * resource is added to the system.
	 * 
	 * Actions performed:
	 * <ol>
	 * <li>Add the new resource to <code>resource group</code></li>
	 * <li>Add the new resource to <code>resource queue</code> (if the <code>resource group</code> is non-queued)</li>
	 * <li>Create an empty <code>IResourceContainer</code> in distributed cache</li>
	 * </ol>
	 * 
	 * @param resource the new resource.
	 * @return the newly created resource.
	 * 
	 * @throws ValidationException when validation fails.
	 * @throws DataOperationException when persistence error 
	 * occurred.
	 */	
	@Override
	public Resource createResource (Resource resource)
			throws ValidationException, DataOperationException {

		return getResourceService ().createResource (resource);
	}	
	
	/**
	 * Updates a resource.
	 * 
	 * @param resource the updated resource.
	 * @return the updated resource.
	 * 
	 * @throws ValidationException when one or more validation fails.
	 * @throws ActionException when resource cannot be updated.
	 * @throws FinderException when resource cannot be found.
 	 * @throws DataOperationException when internal processing fails.
	 */
	@Override
	public Resource updateResource (Resource resource)
			throws ValidationException, ActionException, FinderException, DataOperationException{

		return getResourceService ().updateResource (resource);
	}

	/**
	 * Deletes a resource.
	 * 
	 * Actions performed:
	 * <ol>
	 * <li>Remove the resource from <code>resource group</code></li>
	 * <li>Remove the resource from <code>resource queue</code> (if the <code>resource group</code> is non-queued)</li>
	 * <li>Remove its <code>IResourceContainer</code> in distributed cache</li>
	 * </ol>
	 * 
	 * @param resourceId the resource identifier.
	 * @return a flag indicating if deletion is successful.
	 * 
	 * @throws ActionException when resource cannot be deleted.
	 * @throws DataOperationException when persistence error 
	 * occurred.
	 */
	@Override
	public boolean deleteResource (long resourceId)
			throws ActionException, DataOperationException {

		return getResourceService ().deleteResource (resourceId);
	}
	
	/**
	 * Gets a flag indicating whether a resource is active.
	 * 
	 * @param resourceId resource identifier.
	 * 
	 * @return <code>true</code> if active; otherwise <code>false</code>.
	 */
	@Override
	public boolean isResourceActive (long resourceId) {

		return getResourceService ().isResourceActive (resourceId);
	}

	/**
	 * @return reference to {@link IAllocationKeyService}.
	 */
	@Override
	public IAllocationKeyService getAllocationKeyService () {

		// The allocation key service is reached through the resource service, not through its own
		// registry entry.
		return getResourceService ().getAllocationKeyService ();
	}

	/**
	 * Gets the health status of the component.
	 */
	@Override
	public ComponentHealthStatus getHealthStatus() {

		// The health reported for the whole component is that of the resource service alone.
		return getResourceService().getHealthStatus();
	}

	/**
	 * Same value as getServiceName, so the mediator identifies this colleague by the service name.
	 */
	public String getColleagueName () {

		return getServiceName ();
	}

	public ColleaguePriority getColleaguePriority () {

		return ColleaguePriority.NORMAL;
	}

	/**
	 * Every event the mediator delivers is forwarded to the distributed event handler in the
	 * registry. Delivery before start or after stop fails on the null registry.
	 */
	public void receive (WorkflowEvent event) {

		getDistributedEventHandler ().handleEvent (event);
	}	

	/**
	 * Gets a flag indicating whether distributed caches are started.  
	 * This should be called to determine if distributed caches are started
	 * prior to calling services that depend on them; particularly if it is
	 * invoked during activation of this service.
	 * 
	 * @return a flag indicating whether distributed caches are started.
	 */
	@Override
	public boolean isDistributedCacheInitialized () {

		// Defaults to false and stays false when there is no registry (before start, after stop)
		// or no LifeCycleManager is registered. Callers can therefore probe this safely during
		// activation instead of getting an exception.
		boolean isInitialized = false;	

		ServiceRegistry localRegistry = getLocalRegistry ();
		if (localRegistry != null) {

			// Looked up by class, unlike the name-based lookups used by getService.
			LifeCycleManager lifeCycleManager = 
					localRegistry.lookup (LifeCycleManager.class);

			if (lifeCycleManager != null) {

				isInitialized = lifeCycleManager.isDistributedCacheInitialized ();
			}
		}

		return isInitialized;		
	}
	
	/**
	 * Gets this service's local registry.  This is invoked by service activator.
	 * 
	 * @return local service registry.
	 */
	@Override
	public ServiceRegistry getLocalRegistry () {

		// Null before the first start and after stop. Everything that uses getService depends on
		// this being set.
		return registry;
	}	
	
	private IMediator getMediator () {

		// The process-wide mediator is fetched on each send; no reference is kept in this
		// instance.
		return DefaultMediator.getInstance ();
	}

	private IResourceTypeService getResourceTypeService () {

		// These names are registry keys. Each must match the name the service is registered under,
		// or the lookup misses.
		return getService ("DistributedResourceTypeService");
	}
	
	private IResourceGroupService getResourceGroupService () {

		return getService ("DistributedResourceGroupService");
	}

	private IResourceService getResourceService () {

		return getService ("DistributedResourceService");
	}	
	
	private IEventHandler getDistributedEventHandler () {

		return getService ("ResourceManagementDistributedEventHandler");
	}

	/**
	 * The cast is unchecked and erased, so a service registered under a name with an unexpected
	 * type fails with ClassCastException in the typed caller, not here.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Service> T getService (String serviceName) {

		return (T) getLocalRegistry ().lookup (serviceName);
	}
}
