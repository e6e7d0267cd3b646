/*
 * Keeps an in-memory view of active resources and resource groups, answers queries with detached
 * clones of that view, and writes changes through DAO calls inside Hibernate transactions before
 * it updates the cache. The cached data lives in the context object, which also carries the
 * validator, state manager, queue manager, event handler, lifecycle manager and mediator that this
 * class delegates to. The constructor links the context back to this manager. Public operations
 * are synchronized on the manager. Incoming workflow, initialization and heartbeat notifications
 * are first queued on the event scheduler and then handled under the same lock. The scheduler is
 * started in start, which also sets the manager state from a JMX attribute, and it is stopped in
 * stop.
 */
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
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;
import com.sysavio.workflow.resourcemanager.mgmt.initialization.ResourceInitializationEvent;
import com.sysavio.workflow.util.SearchCriteria;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * Implementation of the ResourceManagement interface.
 */
public class ResourceManager implements ResourceManagement, IColleague {

    private static Logger logger = Logger.getLogger(ResourceManager.class);
    /**
     * getServiceName and getColleagueName both return this name, so the service registry and the
     * mediator know the manager by the same string.
     */
    private static final String COLLEAGUE_NAME = "ResourceManager";

    /**
     * Holds the cached maps (resources, resourceGroups, resource types, queuedTokenLookup), the
     * DAO factory, the session access and the helper managers. Collaborators reach back to this
     * manager through context.manager, which the public constructor sets.
     */
    private ResourceManagerContext context;

    /**
     * Every asynchronous callback in this class is run on this scheduler. It is created in the
     * constructor, started in initialize and stopped in shutdown.
     */
    private ISchedulerService<Void> eventHandlerPool;

    /**
     * OFFLINE is the value before start and after shutdown. At start the value becomes ONLINE when
     * the JMX system attribute reads ONLINE, and IDLE otherwise.
     */
    enum State {OFFLINE, IDLE, ONLINE}

    /**
     * Package-private and written only by start and shutdown. initialize reads it to decide
     * whether the STARTED event is sent.
     */
    State state = State.OFFLINE;

    /**
     * Constructor that should not be used directly
     */
    private ResourceManager() {

        // The raw cast is needed because the Scheduler instance is assigned to a field typed
        // ISchedulerService<Void>; the Callables queued in this class all return null.
        eventHandlerPool = (ISchedulerService) new Scheduler("resource-events", 1, 1);

    }

    /**
     * Constructor for the ResourceManager.
     *
     * @param context Resource Manager context
     */
    public ResourceManager(ResourceManagerContext context) {

        // Chains to the private constructor so the event scheduler exists before the context is
        // wired.
        this();

        this.context = context;
        // The back-reference lets the helpers held by the context call into this manager, for
        // example into tryToAllocate or the initialization and heartbeat callbacks. It must be set
        // before start runs initialize.
        this.context.manager = this;

    }


    @Override
    public String getServiceName() {
        return COLLEAGUE_NAME;
    }


    @Override
    public void start() {

        try {

            // The state is decided once per start. If the MBean cannot be read, isSystemOnline
            // returns false and the manager starts IDLE.
            state = isSystemOnline() ? State.ONLINE : State.IDLE;

            logger.info("State " + state);

            // initialize is synchronized, so start takes the manager lock while the lifecycle
            // manager initializes.
            initialize();

        }
        catch (Exception e) {
            // Any failure, including InvalidLicenseException from initialize, is rethrown
            // unchecked because start declares no checked exceptions.
            throw new RuntimeException("Resource manager failed to start", e);
        }

    }

    @Override
    public void stop() {

        // shutdown resets state to OFFLINE in a finally block, so stop leaves the manager OFFLINE
        // even when a shutdown step throws.
        shutdown();

    }

    @Override
    public synchronized List<ResourceType> getAllResourceTypes() {
        // Only active types from context.resourceTypes are listed; inactive types are reachable
        // only by id through getResourceType.
        List<ResourceType> resourceTypeList = new ArrayList<ResourceType>();

        for (ResourceType resType : context.resourceTypes.values()) {
            ResourceType clone = (ResourceType) resType.clone(); // ensure original object in context cannot be modified
            resourceTypeList.add(clone);
        }

        return resourceTypeList;
    }

    @Override
    public synchronized ResourceType getResourceType(long resourceTypeId)
            throws FinderException {

        ResourceType result = null;
        ResourceType resourceType = null;

        // The active map is checked first and the inactive map second, so an id present in both
        // resolves to the active type.
        if (context.resourceTypes.containsKey(resourceTypeId)) {
            resourceType = context.resourceTypes.get(resourceTypeId);
        } else {
            resourceType = context.inactiveResourceTypes.get(resourceTypeId);
        }

        // A null here means the id is in neither map. For example, id 42 unknown to both maps
        // produces a FinderException whose message includes 42.
        if (resourceType != null) {

            result = (ResourceType) resourceType.clone();

            return result;
        }

        // resource type not found, throw error
        String msg = "Could not find Resource Type with Id: " + resourceTypeId;
        throw new FinderException(msg);
    }

    @Override
    public synchronized List<ResourceGroup> getAllResourceGroups() {

        // Each group goes through cloneResourceGroup, so the returned groups carry clones of their
        // member resources with the group links cleared.
        List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();

        for (ResourceGroupContainer rgContainer : context.resourceGroups.values()) {

            ResourceGroup clone = cloneResourceGroup(rgContainer.getResourceGroup());

            resourceGroupList.add(clone);
        }

        return resourceGroupList;
    }

    @Override
    public synchronized ResourceGroup getResourceGroup(long resourceGroupId)
            throws FinderException {

        ResourceGroup result = null;

        ResourceGroupContainer rgContainer = context.resourceGroups.get(resourceGroupId);

        if (rgContainer != null) {

            result = cloneResourceGroup(rgContainer.getResourceGroup());

            return result;
        }

        // resource group not found, throw error
        String msg = "Could not find Resource Group with Id: " + resourceGroupId;
        throw new FinderException(msg);
    }

    @Override
    public synchronized List<ResourceGroup> getResourceGroupsByResourceType(
            long resourceTypeId) {

        List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();

        for (ResourceGroupContainer rgContainer : context.resourceGroups.values()) {

            // Only cached groups are scanned, so groups of a type are returned only when they are
            // in context.resourceGroups.
            if (rgContainer.getResourceGroup().getResourceType().getId() == resourceTypeId) {

                ResourceGroup clone = cloneResourceGroup(rgContainer.getResourceGroup());

                resourceGroupList.add(clone);
            }
        }

        return resourceGroupList;
    }

    @Override
    public synchronized List<ResourceGroup> getResourceGroupsByResource(long resourceId) {

        List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();

        // Only active resources are searched. An unknown or inactive id yields an empty list
        // rather than a FinderException, unlike getResourceGroup.
        ResourceContainer container = context.resources.get(resourceId);

        if (container == null) {
            // resource not found
            return resourceGroupList;
        }

        Resource resource = container.getResource();

        for (ResourceGroup group : resource.getResourceGroups()) {

            // The cached group container is looked up by id, so the clone reflects the cached
            // group and not the group object referenced by the resource.
            ResourceGroupContainer rgContainer = context.resourceGroups.get(group.getId());
            ResourceGroup clone = cloneResourceGroup(rgContainer.getResourceGroup());

            resourceGroupList.add(clone);
        }

        return resourceGroupList;
    }

    @Override
    public synchronized ResourceGroup getResourceGroupByToken(long tokenId) {

        ResourceGroup match = null;

        // queuedTokenLookup maps a queued token id to the id of the group whose queue holds it; a
        // token that is not queued gives null here.
        Long resourceGroupId = context.queuedTokenLookup.get(tokenId);
        if (resourceGroupId != null && context.resourceGroups.containsKey(resourceGroupId)) {
            match = context.resourceGroups.get(resourceGroupId).getResourceGroup();
        }

        // With no match, match stays null and cloneResourceGroup returns null for null input.
        return cloneResourceGroup(match); // null if no match found
    }

    @Override
    public synchronized List<Resource> getAllResources() {

        List<Resource> resourceList = new ArrayList<Resource>();

        for (ResourceContainer resContainer : context.resources.values()) {

            Resource clone = cloneResource(resContainer.getResource());

            resourceList.add(clone);
        }

        return resourceList;
    }

    @Override
    public synchronized List<Resource> getResourcesBySearchCriteria(SearchCriteria searchCriteria)
            throws DataOperationException {

        List<Resource> resourceList = null;

        // The query runs in its own transaction on the current session. A RuntimeException rolls
        // it back and is wrapped in DataOperationException, so no partial list is returned.
        Session currentSession = context.getCurrentSession();
        ResourceDAI resDAI = context.daoFactory.getResourceDAO();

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

        // The database result is merged with the cache: a resource that is still active is
        // returned from its cached copy, so in-memory fields such as the operational state and the
        // users take precedence over the persisted row.
        for (Resource resource : resourceList) {

            if (context.resources.containsKey(resource.getId())) {

                // resource is active, use the active copy

                ResourceContainer resContainer = context.resources.get(resource.getId());
                Resource cachedResource = resContainer.getResource();

                clonedList.add(cloneResource(cachedResource));

            }
            else {

                // resource is inactive, use the copy from persistence

                clonedList.add(cloneResource(resource));

            }

        }

        return clonedList;

    }

    @Override
    public synchronized int getActiveResourcesCount() {

        // Counts cached containers only; resources deleted through deleteResource are no longer in
        // this map.
        return context.resources.size();

    }

    @Override
    public synchronized Resource getResource(long resourceId)
            throws FinderException, DataOperationException {

        Resource result = null;

        // Active ids are answered from the cache without touching the database; other ids fall
        // through to a database lookup.
        if (context.resources.containsKey(resourceId)) {

            // resource is active, use the active copy

            ResourceContainer container = context.resources.get(resourceId);
            result = cloneResource(container.getResource());

        }
        else {

            // resource is inactive, use the copy from persistence

            Session currentSession = context.getCurrentSession();
            // The lookup for an inactive id runs in a short transaction; a RuntimeException is
            // rolled back and wrapped.
            ResourceDAI resDAI = context.daoFactory.getResourceDAO();

            try {

                currentSession.beginTransaction();

                // If findByKey returns null, cloneResource passes the null through and this method
                // returns null without a FinderException.
                Resource resource = resDAI.findByKey(resourceId);

                result = cloneResource(resource);

                currentSession.getTransaction().commit();

            }
            catch (RuntimeException ex) {

                context.rollbackTransaction(currentSession.getTransaction());

                throw new DataOperationException("Failed to get the Resource[" + resourceId + "] from the Database.", ex);
            }

        }

        return result;
    }

    @Override
    public synchronized List<Resource> getResourcesByGroup(long resourceGroupId) {

        List<Resource> resourceList = new ArrayList<Resource>();

        // An unknown group id gives an empty list rather than an exception.
        ResourceGroupContainer rgContainer = context.resourceGroups.get(resourceGroupId);

        if (rgContainer == null) {
            // resource group not found
            return resourceList;
        }

        ResourceGroup group = rgContainer.getResourceGroup();

        for (Resource resource : group.getResources()) {

            // Each member is re-read from the resource cache by id, so the clone carries the
            // cached state rather than the member object held by the group.
            ResourceContainer container = context.resources.get(resource.getId());
            Resource clone = cloneResource(container.getResource());

            resourceList.add(clone);
        }

        return resourceList;
    }

    @Override
    public synchronized List<Resource> getResourcesByResourceType(long resourceTypeId) {

        List<Resource> resourceList = new ArrayList<Resource>();

        for (ResourceContainer resContainer : context.resources.values()) {

            // Only active resources are scanned; the type id is compared against each cached
            // resource's type.
            if (resContainer.getResource().getResourceType().getId() == resourceTypeId) {

                Resource clone = cloneResource(resContainer.getResource());

                resourceList.add(clone);
            }
        }

        return resourceList;
    }

    @Override
    public synchronized List<Resource> getResourcesBySystemId(String systemId) {

        List<Resource> resourceList = new ArrayList<Resource>();

        for (ResourceContainer resContainer : context.resources.values()) {
            // The type's systemId is the receiver of equals, so a null argument matches nothing
            // and the list comes back empty.
            if (resContainer.getResource().getResourceType().getSystemId().equals(systemId)) {

                Resource clone = cloneResource(resContainer.getResource());

                resourceList.add(clone);
            }
        }

        return resourceList;
    }

    @Override
    public synchronized Resource getResourceByToken(long tokenId) {

        // The token-to-resource search is delegated to the context; a null container yields a null
        // result.
        ResourceContainer container = context.findResourceByToken(tokenId);
        Resource resource = container != null ? container.getResource() : null;

        return cloneResource(resource);
    }

    @Override
    public synchronized Resource getResourceByUser(String user) {

        ResourceContainer match = null;

        // loop thru all resources
        for (ResourceContainer container : context.resources.values()) {

            Resource resource = container.getResource();

            // Resources without a user name are skipped. The first match in the map's iteration
            // order wins, so if two resources share a user name the one returned depends on that
            // order.
            if (resource.getUserName() != null
                    && resource.getUserName().equals(user)) {

                match = container; // found container with matching user
                break;
            }
        }

        Resource resource = match != null ? match.getResource() : null;

        return cloneResource(resource); // null if no match found
    }

    @Override
    public synchronized Resource getResourceByConnectionString(String connectionString) {

        ResourceContainer match = null;

        // Same first-match scan as getResourceByUser, keyed on the connection string. A null
        // argument never matches because of the null check below.
        for (ResourceContainer container : context.resources.values()) {

            Resource resource = container.getResource();

            if (resource.getConnectionString() != null
                    && resource.getConnectionString().equals(connectionString)) {

                match = container;
                break;
            }
        }

        Resource resource = match != null ? match.getResource() : null;

        return cloneResource(resource);
    }

    @Override
    public synchronized Resource getResourceByConnectionString(String connectionString, long resourceGroupId) {

        // A null connection string returns null at once, before the group lookup.
        if (connectionString == null) {
            return null;
        }

        ResourceGroupContainer rgContainer = context.resourceGroups.get(resourceGroupId);
        if (rgContainer == null) {
            // resource group not found
            return null;
        }

        // Only members of the given group are checked. The match is then re-read from the resource
        // cache so the clone reflects the cached state.
        for (Resource resource : rgContainer.getResourceGroup().getResources()) {
            if (connectionString.equals(resource.getConnectionString())) {
                return cloneResource(context.resources.get(resource.getId()).getResource());
            }
        }

        return null;
    }

    @Override
    public synchronized Resource setResourceOnline(long resourceId)
            throws FinderException, DataOperationException, ValidationException {

        // Only active (cached) resources can be brought online; others produce a FinderException.
        ResourceContainer container = context.resources.get(resourceId);

        if (container == null) {
            String msg = "Could not set Resource with id=" + resourceId + "Online, no such Resource exists.";
            throw new FinderException(msg);
        }

        // Nothing is persisted or re-initialized when the administration state is already ONLINE;
        // the method then only returns a clone.
        if (ResourceState.ONLINE != container.getResource().getAdministrationState()) {

            // The change is made on a clone so that the cached resource stays untouched if the
            // database update fails. The cache is replaced with the persisted result only after
            // the commit.
            Resource clone = (Resource) container.getResource().clone();

            clone.setAdministrationState(ResourceState.ONLINE);

            try {

                Resource updatedResource = updateResourceInTransaction(clone);

                container.setResource(updatedResource);

            }
            catch (RuntimeException ex) {

                // updateResourceInTransaction has already rolled back and rethrown; here the
                // RuntimeException is wrapped so callers see a DataOperationException.
                throw new DataOperationException("Failed to update the Resource Administration Status to Online in the Database.", ex);
            }

            logger.info("Resource[" + resourceId + "]: " + container.getResource().getName() + " is scheduled to go Online.");

            // Initialization starts only after the new administration state is committed and
            // cached. The resource cache is then refreshed with storeResource.
            context.stateManager.initializeResource(container);

            context.storeResource(resourceId);

        }
        else {
            logger.debug("Resource: [" + resourceId + "]: " + container.getResource().getName() + " is already set Online.");
        }

        return cloneResource(container.getResource());
    }

    @Override
    public synchronized Resource setResourceOffline(long resourceId)
            throws FinderException, DataOperationException {

        ResourceContainer container = context.resources.get(resourceId);

        if (container == null) {
            String msg = "Could not set Resource with id=" + resourceId + "Offline, no such Resource exists.";
            throw new FinderException(msg);
        }

        // Mirrors setResourceOnline: no work is done when the administration state is already
        // OFFLINE.
        if (ResourceState.OFFLINE != container.getResource().getAdministrationState()) {

            Resource clone = (Resource) container.getResource().clone();

            clone.setAdministrationState(ResourceState.OFFLINE);

            try {

                Resource updatedResource = updateResourceInTransaction(clone);

                container.setResource(updatedResource);

            }
            catch (RuntimeException ex) {

                throw new DataOperationException("Failed to update Resource[" + resourceId + "] Administration Status to Offline in the Database.", ex);
            }

            logger.info("Resource[" + resourceId + "]: " + container.getResource().getName() + " is scheduled to go Offline.");

            // Taking the resource offline is left to the state manager, after the administration
            // state change has been committed and cached.
            context.stateManager.tryTakeResourceOffline(container);

            context.storeResource(resourceId);

        }
        else {
            logger.debug("Resource: [" + resourceId + "]: " + container.getResource().getName() + " is already set Offline.");
        }

        return cloneResource(container.getResource());
    }

    @Override
    public synchronized Resource createResource(Resource resource)
            throws ValidationException, DataOperationException, FinderException {

        // The license check and the property validation both run before any database work, so a
        // rejected resource leaves no trace.
        context.validator.checkLicense(resource);

        context.validator.validateResourceProperties(resource);

        // Only unsaved resources, marked by id -1, may be created. Any other id is rejected with
        // error code VR-203.
        if (resource.getId() != -1) {
            ValidationException ve = new ValidationException();
            ve.addErrorCode("VR-203");
            throw ve;
        }

        // create the Resource in the database

        resource.setOperationalState(ResourceState.OFFLINE);
        resource.setActive(true);

        // The caller's resource has its operational state forced to OFFLINE and active forced to
        // true just above, whatever the caller set.
        Session currentSession = context.getCurrentSession();
        ResourceDAI resDAI = context.daoFactory.getResourceDAO();
        Resource savedResource = null;

        try {

            currentSession.beginTransaction();

            // create returns the saved entity; its id is the key under which the new container is
            // cached.
            savedResource = resDAI.create(resource);

            currentSession.getTransaction().commit();

        }
        catch (RuntimeException ex) {

            context.rollbackTransaction(currentSession.getTransaction());

            throw new DataOperationException("Failed to create the Resource in the Database.", ex);
        }

        // store the Resource in the ResourceManager context

        ResourceContainer container = new ResourceContainer(savedResource, this);
        context.resources.put(savedResource.getId(), container);

        // Resources whose type system id equals "04" increase the human-resource counter and all
        // others increase the system-resource counter; deleteResource decreases the same counters
        // with the same test.
        String systemId = resource.getResourceType().getSystemId();
        if (systemId.equals("04")) {
            context.setNumOfActiveHumanResources(context.getNumOfActiveHumanResources() + 1);
        }
        else {
            context.setNumOfActiveSystemResources(context.getNumOfActiveSystemResources() + 1);
        }

        // Each group named by the resource is looked up in the group cache and gains the resource
        // as a member. After that the state manager initializes the new container and
        // storeResource persists it in the resource cache.
        for (ResourceGroup group : resource.getResourceGroups()) {
            ResourceGroupContainer rgContainer = context.resourceGroups.get(group.getId());
            rgContainer.getResourceGroup().addResource(resource);
        }

        // perform initialization for the resource

        context.stateManager.initializeResource(container);

        // persist the Resource in the ResourceCache

        context.storeResource(savedResource.getId());

        // Returns a clone, so the caller cannot change the cached resource through the returned
        // object.
        return cloneResource(container.getResource());
    }

    @Override
    public synchronized Resource updateResource(Resource resource)
            throws ValidationException, ActionException, FinderException, DataOperationException {

        // Validation runs before the cache is read. When it passes, the container lookup below is
        // used without a null check.
        context.validator.validateResourceForModification(resource.getId(), true);

        context.validator.validateResourceProperties(resource);

        ResourceContainer container = context.resources.get(resource.getId());

        Resource origResource = container.getResource();

        // Note: clients are not allowed to set system managed properties
        // the ResourceManager overrides any user settings:

        // : operational state
        // : user

        // build list of added/removed resource groups

        List<Long> addedGroups = new ArrayList<Long>();
        // Group changes are computed as two id lists by set membership, which relies on
        // ResourceGroup equality. For example, old groups {A, B} and new groups {B, C} give added
        // [C] and removed [A].
        List<Long> removedGroups = new ArrayList<Long>();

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

        // update system managed properties of the resource

        resource.setOperationalState(origResource.getOperationalState());
        // System-managed fields are overwritten whatever the caller sent: the operational state is
        // copied from the cached resource, the users become an empty set and active is forced
        // true.
        resource.setUsers(new HashSet<ResourceUser>());
        resource.setActive(true);

        // persist the Resource in the Database

        Resource savedResource = null;

        try {

            // The cache is replaced only after the update commits. On failure the cached resource
            // and the group memberships stay as they were.
            savedResource = updateResourceInTransaction(resource);

            container.setResource(savedResource); // store in cache

        }
        catch (RuntimeException ex) {

            throw new DataOperationException("Failed to update the Resource in the Database.", ex);
        }

        // add/remove resource from resource groups

        for (Long groupId : addedGroups) {

            // Group membership is changed only after persistence succeeds, and it uses the saved
            // resource returned by the DAO.
            ResourceGroupContainer rgContainer = context.resourceGroups.get(groupId);

            rgContainer.getResourceGroup().addResource(savedResource);
        }

        for (Long groupId : removedGroups) {

            // Removed groups drop the saved resource from their cached member set. After both
            // loops the state manager re-initializes the container and storeResource refreshes the
            // resource cache.
            ResourceGroupContainer rgContainer = context.resourceGroups.get(groupId);

            rgContainer.getResourceGroup().removeResource(savedResource);
        }

        // perform initialization for the resource

        context.stateManager.initializeResource(container);

        // persist the Resource in the ResourceCache

        context.storeResource(resource.getId());

        // The return value is cloned from the cache, not taken from the caller's object.
        return cloneResource(container.getResource());
    }

    @Override
    public synchronized boolean deleteResource(long resourceId)
            throws ActionException, FinderException, DataOperationException {

        // Same validation call as updateResource, with the flag set to false.
        context.validator.validateResourceForModification(resourceId, false);

        ResourceContainer container = context.resources.get(resourceId);

        Resource resource = container.getResource();

        // The delete is a soft delete: a clone with no groups, active set to false and no user
        // name is written as an update, so the row stays in the database.
        Resource clone = (Resource) resource.clone();

        clone.removeAllResourceGroups();

        clone.setActive(false);
        clone.setUserName(null);

        try {

            // The cache is changed only after this update commits. If it fails, the resource stays
            // active and keeps its group memberships.
            updateResourceInTransaction(clone);

        }
        catch (RuntimeException ex) {

            throw new DataOperationException("Failed to delete Resource[" + resourceId + "] from the Database.", ex);
        }

        // remove resource from resource groups

        for (ResourceGroup group : resource.getResourceGroups()) {
            // The cached groups are cleaned using the original resource's group set, before that
            // set is cleared on the next line.
            ResourceGroupContainer rgContainer = context.resourceGroups.get(group.getId());
            rgContainer.getResourceGroup().removeResource(resource);
        }
        // The cached resource loses its group links here and is then removed from
        // context.resources, so later getResource calls read it from the database.
        resource.removeAllResourceGroups();

        // remove from cache

        context.resources.remove(resourceId);

        // The active counters are decreased only when the operational state is neither INVALID nor
        // INACTIVE; resources in those states do not change the counters.
        if (resource.getOperationalState() != ResourceState.INVALID &&
            resource.getOperationalState() != ResourceState.INACTIVE) {

            String systemId = resource.getResourceType().getSystemId();
            if (systemId.equals("04")) {
                int actHumRes = context.getNumOfActiveHumanResources() - 1;
                context.setNumOfActiveHumanResources(actHumRes);
            }
            else {
                int actSysRes = context.getNumOfActiveSystemResources() - 1;
                context.setNumOfActiveSystemResources(actSysRes);
            }

        }

        // The only outcome that does not throw is true.
        return true;
    }

    @Override
    public synchronized boolean isResourceAvailable(long resourceId) {

        // Allocation availability is decided by the queue manager.
        return context.queueManager.isResourceAvailableForAllocation(resourceId);
    }

    @Override
    public synchronized ResourceGroup moveQueueItemToTop(long resourceGroupId, long queueItemId)
            throws ActionException, FinderException {

        // The group is checked first, so an unknown group produces a FinderException before the
        // queue manager is called.
        ResourceGroupContainer container = findResourceGroupContainer(resourceGroupId);

        boolean result = context.queueManager.moveQueueItemToTop(resourceGroupId, queueItemId);

        // A false result from the queue manager means the item was not found to move, and it is
        // reported as ActionException with code QE-100.
        handleQueueOperationResult(result);

        // The same check, move and result handling pattern is repeated by the three other queue
        // move methods below.
        return cloneResourceGroup(container.getResourceGroup());
    }

    @Override
    public synchronized ResourceGroup moveQueueItemToBottom(long resourceGroupId, long queueItemId)
            throws ActionException, FinderException {

        ResourceGroupContainer container = findResourceGroupContainer(resourceGroupId);

        boolean result = context.queueManager.moveQueueItemToBottom(resourceGroupId, queueItemId);

        handleQueueOperationResult(result);

        return cloneResourceGroup(container.getResourceGroup());
    }

    @Override
    public synchronized ResourceGroup moveQueueItemUp(long resourceGroupId, long queueItemId, long neighborQueueItemId)
            throws ActionException, FinderException {

        ResourceGroupContainer container = findResourceGroupContainer(resourceGroupId);

        boolean result = context.queueManager.moveQueueItemUp(resourceGroupId, queueItemId, neighborQueueItemId);

        handleQueueOperationResult(result);

        return cloneResourceGroup(container.getResourceGroup());
    }

    @Override
    public synchronized ResourceGroup moveQueueItemDown(long resourceGroupId, long queueItemId, long neighborQueueItemId)
            throws ActionException, FinderException {

        ResourceGroupContainer container = findResourceGroupContainer(resourceGroupId);

        boolean result = context.queueManager.moveQueueItemDown(resourceGroupId, queueItemId, neighborQueueItemId);

        handleQueueOperationResult(result);

        return cloneResourceGroup(container.getResourceGroup());
    }

    @Override
    public synchronized void setResourceGroupQueueUIVisibility(long resourceGroupID, boolean visible)
            throws FinderException, DataOperationException {

        logger.debug("Requested Resource Group Queue UI Visibility: " + visible);

        // retrieve the Container

        ResourceGroupContainer rgContainer = context.resourceGroups.get(resourceGroupID);

        if (rgContainer == null) {
            String message = "No Resource Group exists for ID: " + resourceGroupID;
            throw new FinderException(message);
        }

        // An unchanged visibility returns early, so no database write is made.
        if (rgContainer.getResourceGroup().isVisible() == visible) {
            // no change is required
            return;
        }

        // clone the Resource Group (not the cached copy)

        ResourceGroup clonedResourceGroup = (ResourceGroup) rgContainer.getResourceGroup().clone();

        // The change is made on a clone. If updateResourceGroup throws, the cached group keeps its
        // old visibility, because the cache is replaced only with the committed result.
        clonedResourceGroup.setVisible(visible);

        // persist the updated Resource Group in the Database

        ResourceGroup updatedResourceGroup = updateResourceGroup(clonedResourceGroup);

        // update the cached object

        rgContainer.setResourceGroup(updatedResourceGroup);
    }

    /**
     * Updates a Resource Group within a transaction.
     *
     * @param resourceGroup the Resource Group to be updated.
     * @return the updated Resource Group.
     */
    private ResourceGroup updateResourceGroup(ResourceGroup resourceGroup)
            throws DataOperationException {
        // Unlike updateResourceInTransaction, this helper wraps the RuntimeException in
        // DataOperationException itself after the rollback.
        ResourceGroup updatedResourceGroup = null;

        Session currentSession = context.getCurrentSession();
        ResourceGroupDAI resGroupDAI = context.daoFactory.getResourceGroupDAO();

        try {

            currentSession.beginTransaction();

            updatedResourceGroup = resGroupDAI.update(resourceGroup);

            currentSession.getTransaction().commit();
            return updatedResourceGroup;

        }
        catch (RuntimeException ex) {
            context.rollbackTransaction(currentSession.getTransaction());
            throw new DataOperationException("Failed to update Resource Group [" + resourceGroup.getId() + "] in Database", ex);
        }
    }

    /**
     * Finds the Container associated with the specified resource group identifier.
     *
     * @param resourceGroupId The identifier of the resource group.
     * @return The container.
     * @throws FinderException The exception is thrown when no container is found.
     */
    private ResourceGroupContainer findResourceGroupContainer(long resourceGroupId)
            throws FinderException {

        // The error message refers to moving a queue item because the four queue move methods are
        // the callers of this helper.
        ResourceGroupContainer container = context.resourceGroups.get(resourceGroupId);

        if (container == null) {
            String msg = "Could not move Queue Item for Resource Group with id=" + resourceGroupId + ", no such Resource Group exists.";
            throw new FinderException(msg);
        }
        return container;
    }

    /**
     * Handles the result of a changing a potential workorder's position in the Queue
     *
     * @param result the boolean result that returned from a queue operation.
     */
    private void handleQueueOperationResult(boolean result)
            throws ActionException {
        // Turns the queue manager's boolean into an exception, so the move methods return a group
        // only on success.
        if (!result) {
            String message = "The workorder selected to move is not in the queue any longer.";
            throw new ActionException(message, "QE-100");
        }
    }

    /**
     * Get the Allocation Key Service associated with the resource manager.
     *
     * @return The allocation key service.
     */
    @Override
    public IAllocationKeyService getAllocationKeyService() {

        // Returns the shared service held by the context directly, not a copy.
        return context.allocationKeyService;
    }

    synchronized void initialize()
            throws InvalidLicenseException {

        // The scheduler is started before any event is sent, so that work queued by receive and by
        // the callbacks has a running scheduler.
        eventHandlerPool.start();

        // STARTING goes through the global DefaultMediator singleton, while STARTED and the stop
        // events use context.mediator.
        DefaultMediator.getInstance().sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));

        // Lifecycle initialization can throw InvalidLicenseException, which start wraps. In that
        // case STARTED is not sent.
        context.lifeCycleManager.initialize();

        // An IDLE manager announces only STARTING; STARTED is sent only when start found the
        // system ONLINE.
        if (state == ResourceManager.State.ONLINE) {
            context.mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));
        }
    }

    /**
     * Not synchronized, unlike initialize. The lifecycle shutdown and the scheduler stop can run
     * while other synchronized methods hold the lock.
     */
    void shutdown() {

        try {

            // Without a mediator, the events and the lifecycle shutdown are skipped, but the
            // scheduler is still stopped and the state is still reset.
            if (context.mediator != null) {

                context.mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));

                context.lifeCycleManager.shutdown();

                context.mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));

            }

            eventHandlerPool.stop();

        }
        finally {

            state = ResourceManager.State.OFFLINE;
        }
    }


    @Override
    public synchronized ComponentHealthStatus getHealthStatus() {

        // The status is OK when the cache is empty or no cached resource reports an error state.
        // The scan stops at the first error, since one is enough to return ERROR.
        ComponentHealthStatus status = ComponentHealthStatus.OK;

        for (ResourceContainer container : context.resources.values()) {

            Resource resource = container.getResource();

            if (resource.getOperationalState().isError()) {
                status = ComponentHealthStatus.ERROR;
                break;
            }
        }

        return status;
    }

    //
    // IColleague implementation
    //
    @Override
    public String getColleagueName() {

        return COLLEAGUE_NAME;
    }

    @Override
    public ColleaguePriority getColleaguePriority() {

        // The mediator receives the same name that getServiceName returns.
        return ColleaguePriority.NORMAL;
    }

    @Override
    public void receive(final WorkflowEvent event) {

        // receive does not handle the event on the caller's thread. It queues a Callable on the
        // event scheduler and returns at once.
        eventHandlerPool.schedule(new Callable<Void>() {
            public Void call() throws Exception {

                try {

                    // Dispatch is by runtime type. Events of any other type, and
                    // WorkflowProcessEvent types other than the five cases below, are ignored
                    // silently.
                    if (event instanceof AcquireResourceEvent) {

                        handleAcquireResourceEvent((AcquireResourceEvent) event);

                    }
                    else if (event instanceof ReleaseResourceEvent) {

                        handleReleaseResourceEvent((ReleaseResourceEvent) event);

                    }
                    else if (event instanceof WorkflowProcessEvent) {

                        final WorkflowProcessEvent processEvent = (WorkflowProcessEvent) event;
                        final WorkflowProcessEventType processEventType = processEvent.getType();

                        switch (processEventType) {
                            case PAUSED:

                                handlePauseWorkOrderEvent(processEvent);
                                break;
                            case CANCELLED:

                                handleCancelWorkOrderEvent(processEvent);
                                break;
                            case PRIORITY_CHANGED:

                                handlePriorityChangedEvent(processEvent);
                                break;
                            case FAILED:

                                handleTokenFailedEvent(processEvent);
                                break;
                            case TIMEOUT:

                                // A TIMEOUT event is cast to NodeTimeoutEvent, so a TIMEOUT event
                                // of another class would raise ClassCastException, which the catch
                                // below logs.
                                handleNodeTimeoutEvent((NodeTimeoutEvent)processEvent);
                                break;
                        }
                    }
                    else if (event instanceof TaskStatusEvent) {
                        handleTaskStatusEvent((TaskStatusEvent)event);
                    }
                    else if (event instanceof ServiceEvent) {

                        handleServiceEvent((ServiceEvent) event);
                    }
                }
                catch (Exception e) {
                    // Every exception is logged and swallowed, so a failing handler does not
                    // propagate out of the scheduled task.
                    logger.error("Error while handling event " + event.getClass().getSimpleName() + " in the Resource Manager.", e);
                }

                return null;
            }
        });
    }

    // Event Handling

    private synchronized void handleAcquireResourceEvent(AcquireResourceEvent event) {
        // Each handler is synchronized on the manager, so queued event handling never overlaps
        // with a public API call. The actual work is done by context.eventHandler.
        context.eventHandler.handleAcquireResourceEvent(event);
    }

    private synchronized void handleReleaseResourceEvent(ReleaseResourceEvent event) {
        context.eventHandler.handleReleaseResourceEvent(event);
    }

    private synchronized void handlePauseWorkOrderEvent(WorkflowProcessEvent event) {
        context.eventHandler.handlePauseWorkOrderEvent(event);
    }

    private synchronized void handleCancelWorkOrderEvent(WorkflowProcessEvent event) {
        context.eventHandler.handleCancelWorkOrderEvent(event);
    }

    private synchronized void handleTokenFailedEvent(WorkflowProcessEvent event) {
        context.eventHandler.handleTokenFailedEvent(event);
    }

    private synchronized void handlePriorityChangedEvent(WorkflowProcessEvent event) {
        context.eventHandler.handlePriorityChangedEvent(event);
    }

    private synchronized void handleNodeTimeoutEvent(NodeTimeoutEvent event) {
        context.eventHandler.handleNodeTimeoutEvent(event);
    }

    private synchronized void handleTaskStatusEvent(TaskStatusEvent event) {
        context.eventHandler.handleTaskStatusEvent(event);
    }

    private synchronized void handleServiceEvent(ServiceEvent event) {
        context.eventHandler.handleServiceEvent(event);
    }

    // Background operations

    synchronized boolean tryToAllocate(long resourceGroupId) {
        // Package-private entry point for the helpers; it takes the manager lock before delegating
        // to the queue manager.
        return context.queueManager.tryToAllocate(resourceGroupId);
    }

    /**
     * The initialization and heartbeat callbacks hop onto the event scheduler, then take the
     * manager lock inside the internallyHandle methods. This orders them with the queued workflow
     * events.
     */
    void handleInitializationSuccess(final ResourceInitializationEvent event) {

        eventHandlerPool.schedule( new Callable<Void>() {
            @Override
            public Void call() {
                internallyHandleInitializationSuccess(event);
                return null;
            }
        } );
    }

    void handleInitializationFailure(final ResourceInitializationEvent event) {

        eventHandlerPool.schedule( new Callable<Void>() {
            @Override
            public Void call() {

                internallyHandleInitializationFailure(event);
                return null;
            }
        } );
    }



    private synchronized void internallyHandleInitializationSuccess(ResourceInitializationEvent event) {

        // The resource may have been deleted between scheduling and execution, so the cache is
        // re-checked by id before any state change.
        long resourceId = event.getParentResource().getId();

        // retrieve the internal resource representation
        ResourceContainer container = context.resources.get(resourceId);

        // A missing container drops the event without notifying anyone.
        if (container == null) {
            // resource does no longer exist
            return;
        }

        // After a successful initialization the resource cache is always refreshed, whereas the
        // failure path refreshes it only when the state manager reports a change.
        context.stateManager.handleInitializationSuccess(container);

        context.storeResource(resourceId);
    }

    private synchronized void internallyHandleInitializationFailure(ResourceInitializationEvent event) {

        long resourceId = event.getParentResource().getId();

        // retrieve the internal resource representation
        ResourceContainer container = context.resources.get(resourceId);

        if (container == null) {
            // resource does no longer exist
            return;
        }

        // The state manager reports whether the operational state actually changed. An unchanged
        // state skips the storeResource write.
        boolean stateChanged = context.stateManager.handleInitializationFailure(container);

        // only continue when state has changed
        if (stateChanged) {
            context.storeResource(resourceId);
        }
    }

    void handleHeartBeatSuccess(final ResourceHeartBeatEvent event) {

        eventHandlerPool.schedule( new Callable<Void>() {
            @Override
            public Void call() {
                internallyHandleHeartBeatSuccess(event);
                return null;
            }
        } );
    }

    void handleHeartBeatFailure(final ResourceHeartBeatEvent event) {

        eventHandlerPool.schedule( new Callable<Void>() {
            @Override
            public Void call() {

                internallyHandleHeartBeatFailure(event);
                return null;
            }
        } );
    }

    private synchronized void internallyHandleHeartBeatSuccess(ResourceHeartBeatEvent event) {

        // Same lookup and deleted-resource check as the initialization callbacks.
        long resourceId = event.getParentResource().getId();

        // retrieve the internal resource representation
        ResourceContainer container = context.resources.get(resourceId);

        if (container == null) {
            // resource no longer available
            return;
        }

        // The cache is written only on a state change, but the heartbeat event is forwarded to the
        // mediator in every case where the resource still exists.
        boolean stateChanged = context.stateManager.handleHeartBeatSuccess(container);

        // only store when state has changed
        if (stateChanged) {
            // update persisted resource
            context.storeResource(resourceId);
        }

        context.mediator.sendAsync(event);
    }

    private synchronized void internallyHandleHeartBeatFailure(ResourceHeartBeatEvent event) {

        long resourceId = event.getParentResource().getId();

        // retrieve the internal resource representation
        ResourceContainer container = context.resources.get(resourceId);

        if (container == null) {
            // resource no longer available
            return;
        }

        // Persistence follows the same changed-only rule as the success path. The users of the
        // resource are then notified of the failure.
        boolean stateChanged = context.stateManager.handleHeartBeatFailure(container);

        // only store when state has changed
        if (stateChanged) {
            // update persisted resource
            context.storeResource(resourceId);
        }

        //
        // Resource is now in an error state so notify all tokens that use this resource
        //

        if (container.getResource().getUserCount() > 0) {

            // retrieve resource (clone)
            Resource resource = container.getResource();
            // One clone is built before the loop and shared by every ResourceFailedEvent, so all
            // tokens receive the same snapshot of the resource.
            Resource clone = cloneResource(resource);

            // notify tokens using the resource of the failure

            for (ResourceUser user : resource.getUsers()) {

                // -1 stays in the log message only if the failure happens before the user id is
                // read.
                long tokenId = -1;
                try {

                    // retrieve token from persistence
                    tokenId = user.getId();

                    logger.debug("Token ["+tokenId+"] currently using Resource["+resource.getId()+"]: " + resource.getName() +
                            " is being notified about a received heartbeat failure.");

                    // The persistence service is looked up per user through the default
                    // ServiceRegistry and is used to load the jBPM token by id.
                    IPersistenceService service = (IPersistenceService)
                            ServiceRegistry.getDefault().lookup(IPersistenceService.class);

                    // The ResourceFailedEvent carries the token and the node the token is
                    // currently at.
                    Token token = service.getToken(tokenId);
                    Node node = token.getNode();

                    // notify token of failure

                    context.mediator.sendAsync(new ResourceFailedEvent(this, token, node, clone));

                }
                catch (Exception ex) {
                    // Each user is handled in its own try block, so one token that cannot be
                    // loaded or notified does not stop the notification of the others.
                    logger.error("Failed to notify Token ["+tokenId+"] using Resource["+resource.getId()+"]: " +
                            resource.getName() + " about a received heartbeat failure.", ex);
                }
            }
        }

        // The heartbeat failure event itself is forwarded after the token notifications have been
        // queued.
        context.mediator.sendAsync(event);

    }

    //
    // Internal functionality
    //

    private Resource updateResourceInTransaction(Resource resource) {

        // Callers pass a modified clone, never the cached object. The committed entity that is
        // returned is what they store in the cache.
        Resource updatedResource = null;

        Session currentSession = context.getCurrentSession();
        ResourceDAI resDAI = context.daoFactory.getResourceDAO();

        try {
            currentSession.beginTransaction();

            updatedResource = resDAI.update(resource);

            currentSession.getTransaction().commit();

            return updatedResource;

        }
        catch (RuntimeException ex) {

            // The transaction is rolled back and the same RuntimeException is rethrown. The public
            // callers wrap it in DataOperationException with their own message.
            context.rollbackTransaction(currentSession.getTransaction());

            throw ex;
        }
    }

    /**
     * Creates a clone of the resource that can be safely modified without
     * altering the cached data.
     *
     * <strong>IMPORTANT NOTE</strong>
     * The clone provides access to the Resource and its minimal set of children.
     * The resource groups are cloned without resources ( reference only ).
     *
     * @return the cloned resource or null if null was passed in.
     */
    Resource cloneResource(Resource resource) {

        if (resource == null) {
            return null;
        }

        // The clone's group links are replaced below, so the clone never refers to the cached
        // group objects.
        Resource clone = (Resource) resource.clone();

        //
        // clone Resource to Resource Group relationship
        //

        Set<ResourceGroup> resourceGroupSet = new HashSet<ResourceGroup>();

        // Each group is re-read from the group cache by id, so the clone carries the cached group
        // fields. This requires every linked group to be present in context.resourceGroups.
        for (ResourceGroup group : clone.getResourceGroups()) {
            // retrieve cached resource group container
            ResourceGroupContainer container = context.resourceGroups.get(group.getId());

            // clone the resource group and remove it's references ( it should only carry it's information fields )
            ResourceGroup childClone = (ResourceGroup) container.getResourceGroup().clone();
            // Clearing the member set keeps the clone one level deep. For example, a resource in
            // groups A and B comes back with two group clones whose resource sets are empty.
            childClone.setResources(new HashSet<Resource>());

            resourceGroupSet.add(childClone);
        }

        // The new set replaces the clone's group set, leaving the cached resource's own set as it
        // was.
        clone.setResourceGroups(resourceGroupSet);

        return clone;
    }

    /**
     * Clones a resource group and it's resources ( reference only ).
     * @param group The Resource Group to be cloned
     * @return The cloned resource group with it's resources or null if null was passed in.
     */
    ResourceGroup cloneResourceGroup(ResourceGroup group) {

        if (group == null) {
            return null;
        }

        // Mirrors cloneResource in the other direction: the group is cloned and its members are
        // replaced with one-level clones.
        ResourceGroup clone = (ResourceGroup) group.clone();

        Set<Resource> resourceSet = new HashSet<Resource>();

        // Each member is re-read from the resource cache by id, so every member must still be an
        // active, cached resource.
        for (Resource resource : clone.getResources()) {

            // retrieve cached resource container
            ResourceContainer container = context.resources.get(resource.getId());

            // clone the resource and remove it's references ( it should only carry it's information fields )
            Resource childClone = (Resource) container.getResource().clone();
            // Member clones have empty group sets, so for example a group with three members comes
            // back with three resource clones that link to no groups.
            childClone.setResourceGroups(new HashSet<ResourceGroup>());

            resourceSet.add(childClone);
        }

        clone.setResources(resourceSet);

        return clone;
    }

    /**
     * Reads the State attribute of a system MBean from the platform MBean server.
     */
    private boolean isSystemOnline() {

        // This local variable shadows the manager's state field; the method only reports a result
        // and leaves the field unchanged.
        String state = null;
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("com.sysavio.watchpoint:type=System");

            // A missing MBean, a missing attribute or a null attribute value all end in the catch
            // block, which leaves state null.
            state = server.getAttribute(name, "State").toString();

        } catch(Exception e) {
            // failed to find state, return not online
        }

        // The constant is the receiver of equals, so a null state returns false. Only the exact
        // text ONLINE counts as online.
        return "ONLINE".equals(state);
    }
}
