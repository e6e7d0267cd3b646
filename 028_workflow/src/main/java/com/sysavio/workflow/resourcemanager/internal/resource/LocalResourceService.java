/*
 * Serves resource lookups and lifecycle changes for the resource types held locally, reading from
 * a multi-value resource cache keyed by resource type id and writing through Hibernate
 * transactions before touching cached containers. Read methods walk the local type keys reported
 * by the resource type cache, or only the one type set for the current thread, and return entries
 * passed through the clone service. Mutating methods fetch a ResourceContainer, verify it, take
 * its write lock (or the type container's read lock on create), persist in a transaction, then
 * refresh the container and consult the state manager. License counters and group subscribe,
 * unsubscribe and delete events are handled around these steps, with group events sent only after
 * the lock is released. Collaborators are looked up through getService on every call rather than
 * held in fields.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sysavio.workflow.core.health.ComponentHealthStatus;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.core.service.cache.IMultiValueCacheService;
import com.sysavio.workflow.resourcemanager.ActionException;
import com.sysavio.workflow.resourcemanager.AllocationKeyService;
import com.sysavio.workflow.resourcemanager.DataOperationException;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.IAllocationKeyService;
import com.sysavio.workflow.resourcemanager.IResourceService;
import com.sysavio.workflow.resourcemanager.ResourceContainer;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceStateManager;
import com.sysavio.workflow.resourcemanager.ResourceTypeContainer;
import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.dataaccess.DataAccessObjectFactory;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.resourcemanager.event.ResourceDeletedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceGroupSubscribeEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceGroupUnsubscribeEvent;
import com.sysavio.workflow.resourcemanager.internal.ICloneService;
import com.sysavio.workflow.resourcemanager.internal.IHibernatePersistenceService;
import com.sysavio.workflow.resourcemanager.internal.IResourceTypeIdAware;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.container.IContainerService;
import com.sysavio.workflow.resourcemanager.internal.event.IEventHandler;
import com.sysavio.workflow.resourcemanager.internal.license.ILicenseService;
import com.sysavio.workflow.resourcemanager.util.ResourceValidator;
import com.sysavio.workflow.util.SearchCriteria;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Implements IResourceService plus IResourceTypeIdAware, whose set and remove methods scope
 * lookups on the calling thread to one resource type.
 */
public class LocalResourceService extends ResourceManagementService
                                  implements IResourceService,
                                  IResourceTypeIdAware {

    private static final Logger LOGGER = Logger.getLogger (LocalResourceService.class);
    /**
     * Public tag strings shared by log and exception messages; RESOURCE_NAME_TAG wraps an id as
     * resource[42] when naming a container for verification.
     */
    public static final String RESOURCE_LOGTAG = "Resource";
    public static final String RESOURCE_NAME_TAG = "resource[";
    public static final String COULD_NOT_TAG = "Could not ";
    public static final String RESOURCE_TAG = " Resource: ";
    /**
     * Per-thread resource type id; null means no scoping, so lookups scan every local type key.
     * Callers set it with setResourceTypeIdForRequest and should clear it with
     * removeResourceTypeIdForRequest, since a ThreadLocal on a reused thread keeps its last value.
     */
    private final ThreadLocal<Long> localResourceTypeId = new ThreadLocal<Long>();
    /**
     * One allocation key service per instance, created with it and returned as it is by
     * getAllocationKeyService.
     */
    private final IAllocationKeyService allocationKeyService = new AllocationKeyService ();

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#getAllResources()
     */
    @Override
    public List<Resource> getAllResources () {
        // Collects from every local type key and ignores any thread-scoped type id; keys with no
        // cached collection are skipped, so an empty cache yields an empty list.
        List<Resource> resourceList = Lists.newArrayList ();
        IMultiValueCacheService<Resource> cache = getResourceCache ();

        for (Serializable key : getLocalKeys ()) {
            Collection<Resource> resources = cache.get (key);
            if (resources != null) {
                for (Resource cachedResource : resources) {
                    resourceList.add (clone (cachedResource));
                }
            }
        }
        return resourceList;
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#getResourcesBySearchCriteria(SearchCriteria)
     */
    @Override
    public List<Resource> getResourcesBySearchCriteria (SearchCriteria searchCriteria) throws DataOperationException {
        // Search criteria are not handled by this implementation; callers get an unchecked
        // exception rather than DataOperationException.
        throw new UnsupportedOperationException ("Operation not suppported.");
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#getActiveResourcesCount()
     */
    @Override
    public int getActiveResourcesCount () {
        // Sums cache.valueCount over the local type keys without checking any flag on the
        // resources; for example 3 resources under type 7 and 2 under type 9 give 5.
        int count = 0;
        IMultiValueCacheService<Resource> cache = getResourceCache ();

        for (Serializable key : getLocalKeys ()) {
            count += cache.valueCount(key);
        }

        return count;
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#getResource(long)
     */
    @Override
    public Resource getResource (long resourceId) throws FinderException, DataOperationException {
        Resource match = null;
        // When a type is scoped for this thread only that bucket is searched, and only if it is a
        // local key; otherwise the scan stops at the first type key holding the id.
        Long resourceTypeId = getResourceTypeIdForRequest ();
        IMultiValueCacheService<Resource> cache = getResourceCache ();

        if (resourceTypeId == null) {
            for (Serializable key : getLocalKeys ()) {
                Resource resource = getResource (cache.get (key), resourceId);
                if (resource != null) {
                    match = resource;
                    break;
                }
            }
        } else if (getLocalKeys ().contains (resourceTypeId)) {
            match = getResource (cache.get (resourceTypeId), resourceId);
        }

        // A miss in either branch, including a scoped type that is not local, ends in
        // FinderException rather than null, unlike the token, user and connection-string lookups.
        if (match == null) {
            String msg = "Could not find Resource with Id: " + resourceId;
            throw new FinderException (msg);
        }
        return match;
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#getResourceByName(String)
     */
    @Override
    public Resource getResourceByName (String resourceName) throws FinderException, DataOperationException {
        Resource match = null;
        Long resourceTypeId = getResourceTypeIdForRequest ();
        IMultiValueCacheService<Resource> cache = getResourceCache ();

        // Same scoping as getResource(long), matching on exact, case-sensitive name equality.
        if (resourceTypeId == null) {
            for (Serializable key : getLocalKeys ()) {
                Resource resource = getResourceByName (cache.get (key), resourceName);
                if (resource != null) {
                    match = resource;
                    break;
                }
            }
        } else if (getLocalKeys ().contains (resourceTypeId)) {
            match = getResourceByName (cache.get (resourceTypeId), resourceName);
        }

        if (match == null) {
            String msg = "Could not find Resource with Id: " + resourceName;
            throw new FinderException (msg);
        }
        return match;
    }

    /**
     * A null collection means the type has no cached resources and yields null; the first entry
     * with the id is cloned and returned.
     */
    private Resource getResource (Collection<Resource> resources, long resourceId) {
        if (resources != null) {
            for (Resource resource : resources) {
                if (resource.getId () == resourceId) {
                    return clone (resource);
                }
            }
        }
        return null;
    }

    /**
     * Calls getName().equals on each cached entry, so the match is case-sensitive and the first
     * hit wins.
     */
    private Resource getResourceByName (Collection<Resource> resources, String resourceName) {
        if (resources != null) {
            for (Resource resource : resources) {
                if (resource.getName ().equals (resourceName)) {
                    return clone (resource);
                }
            }
        }
        return null;
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#getResourcesByResourceType(long)
     */
    @Override
    public List<Resource> getResourcesByResourceType (long resourceTypeId) {
        // Uses the explicit type id argument and ignores the thread-scoped one; a type id that is
        // not a local key returns an empty list, never null.
        List<Resource> resourceList = Lists.newArrayList ();
        if (getLocalKeys ().contains (resourceTypeId)) {
            Collection<Resource> resources = getResourceCache ().get (resourceTypeId);
            if (resources != null) {
                for (Resource cachedResource : resources) {
                    resourceList.add (clone (cachedResource));
                }
            }
        }
        return resourceList;
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#getResourcesBySystemId(String)
     */
    @Override
    public List<Resource> getResourcesBySystemId (String systemId) {
        // A null system id returns null, not an empty list.
        if (systemId == null) {
            return null;
        }

        // A thread-scoped type takes precedence over the system id argument: the resources of that
        // type are returned whatever its system id is.
        Long resourceTypeId = getResourceTypeIdForRequest ();
        if (resourceTypeId != null) {
            return getResourcesByResourceType (resourceTypeId);
        }

        IDistributedCache resourceTypeCache = getResourceTypeCache ();
        // Otherwise the first local resource type whose system id matches decides the result; the
        // resource type cache is cast to ICacheService to call get.
        for (Serializable key : getLocalKeys ()) {
            ResourceType resourceType = (ResourceType) ((ICacheService) resourceTypeCache).get (key);
            if (systemId.equals (resourceType.getSystemId ())) {
                return getResourcesByResourceType (resourceType.getId ());
            }
        }

        // No matching local type gives an empty list.
        return Lists.newArrayList ();
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#getResourcesByGroup(long)
     */
    @Override
    public List<Resource> getResourcesByGroup (long resourceGroupId) {
        // The probe group is built only from the id, and matching is done by the contains call on
        // each resource's group collection.
        List<Resource> resources = Lists.newArrayList ();
        Long resourceTypeId = getResourceTypeIdForRequest ();
        IMultiValueCacheService<Resource> cache = getResourceCache ();
        ResourceGroup group = new ResourceGroup (resourceGroupId);

        // Unscoped, the result holds the members found under the first type key that yields any;
        // if none yields a match the empty list is returned.
        if (resourceTypeId == null) {
            for (Serializable key : getLocalKeys ()) {
                if (getResourcesByGroup (cache.get(key), group, resources)) {
                    return resources;
                }
            }
        } else if (getLocalKeys ().contains (resourceTypeId)) {
            getResourcesByGroup (cache.get (resourceTypeId), group, resources);
        }

        return resources;
    }

    /**
     * Get all the Active Resources in the specified ResourceGroup.
     * @param resourceGroupName Name of the ResourceGroup to find.
     * @return List of Resources that belong to the ResourceGroup or an empty List.
     */
    @Override
    public List<Resource> getResourcesByGroupName(String resourceGroupName) {
        List<Resource> resources = Lists.newArrayList ();
        Long resourceTypeId = getResourceTypeIdForRequest ();
        IMultiValueCacheService<Resource> cache = getResourceCache ();
        // The probe group carries only a name, which is compared by String equality against each
        // group's name.
        ResourceGroup group = new ResourceGroup ();
        group.setName(resourceGroupName);

        // Same early return as getResourcesByGroup: the scan ends at the first type key that
        // contributes a member.
        if (resourceTypeId == null) {
            for (Serializable key : getLocalKeys ()) {
                if (getResourcesByGroupName (cache.get(key), group, resources)) {
                    return resources;
                }
            }
        } else if (getLocalKeys ().contains (resourceTypeId)) {
            getResourcesByGroupName (cache.get (resourceTypeId), group, resources);
        }

        return resources;
    }

    /**
     * Adds a clone of each resource whose groups contain the probe and reports whether anything
     * was added, which the caller uses to stop its scan.
     */
    private boolean getResourcesByGroup (Collection<Resource> resources, ResourceGroup group, List<Resource> result) {
        boolean added = false;
        if (resources != null) {
            for (Resource resource : resources) {
                if (resource.getResourceGroups ().contains (group)) {
                    result.add (clone (resource));
                    added = true;
                }
            }
        }
        return added;
    }

    /**
     * Walks every group of every resource rather than stopping at the first hit, and returns true
     * once at least one entry was added.
     */
    private boolean getResourcesByGroupName (Collection<Resource> resources, ResourceGroup group, List<Resource> result) {
        boolean added = false;
        if (resources != null) {
            for (Resource resource : resources) {
                for (ResourceGroup resourceGroup : resource.getResourceGroups()) {
                    if (resourceGroup.getName().equals(group.getName())) {
                        result.add (clone (resource));
                        added = true;
                    }
                }
            }
        }
        return added;
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#getResourceByToken(long)
     */
    @Override
    public Resource getResourceByToken (long tokenId) {
        // Builds a ResourceUser from the token id and finds the resource whose user set contains
        // it; scoped or unscoped, a miss returns null.
        Long resourceTypeId = getResourceTypeIdForRequest ();
        IMultiValueCacheService<Resource> cache = getResourceCache ();
        ResourceUser user = new ResourceUser (tokenId);

        if (resourceTypeId == null) {
            for (Serializable key : getLocalKeys ()) {
                Resource resource = getResourceByToken (cache.get(key), user);
                if (resource != null) {
                    return resource;
                }
            }
        } else if (getLocalKeys ().contains (resourceTypeId)) {
            return getResourceByToken (cache.get (resourceTypeId), user);
        }

        return null;
    }

    /**
     * Returns a clone of the first resource whose users contain the probe user.
     */
    private Resource getResourceByToken (Collection<Resource> resources, ResourceUser user) {
        if (resources != null) {
            for (Resource resource : resources) {
                if (resource.getUsers ().contains (user)) {
                    return clone (resource);
                }
            }
        }
        return null;
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#getResourceByUser(String)
     */
    @Override
    public Resource getResourceByUser (String userName) {
        // A null user name short-circuits to null before any cache access.
        if (userName == null) {
            return null;
        }

        Long resourceTypeId = getResourceTypeIdForRequest ();
        IMultiValueCacheService<Resource> cache = getResourceCache ();
        if (resourceTypeId == null) {
            for (Serializable key : getLocalKeys ()) {
                Resource resource = getResourceByUser (cache.get (key), userName);
                if (resource != null) {
                    return resource;
                }
            }
        } else if (getLocalKeys ().contains (resourceTypeId)) {
            return getResourceByUser (cache.get (resourceTypeId), userName);
        }

        return null;
    }

    /**
     * equals is called on the argument, so resources whose user name is null simply do not match.
     */
    private Resource getResourceByUser (Collection<Resource> resources, String userName) {
        if (resources != null) {
            for (Resource resource : resources) {
                if (userName.equals (resource.getUserName ())) {
                    return clone (resource);
                }
            }
        }
        return null;
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#getResourceByConnectionString(String)
     */
    @Override
    public Resource getResourceByConnectionString (String connectionString) {
        // A null connection string returns null before any cache access.
        if (connectionString == null) {
            return null;
        }

        Long resourceTypeId = getResourceTypeIdForRequest ();
        IMultiValueCacheService<Resource> cache = getResourceCache ();

        if (resourceTypeId == null) {
            for (Serializable key : getLocalKeys ()) {
                Resource resource = getResourceByConnectionString (cache.get(key), connectionString);
                if (resource != null) {
                    return resource;
                }
            }
        } else if (getLocalKeys ().contains (resourceTypeId)) {
            return getResourceByConnectionString (cache.get (resourceTypeId), connectionString);
        }

        return null;
    }

    /**
     * Compares with equals on the argument, so resources with a null connection string are
     * skipped.
     */
    private Resource getResourceByConnectionString (Collection<Resource> resources, String connectionString) {
        if (resources != null) {
            for (Resource resource : resources) {
                if (connectionString.equals (resource.getConnectionString ())) {
                    return clone (resource);
                }
            }
        }
        return null;
    }

    /**
     * Finds the resource by connection string under the usual scoping, then returns it only if it
     * belongs to the given group; otherwise null.
     */
    @Override
    public Resource getResourceByConnectionString (String connectionString, long groupId) {
        Resource resource = getResourceByConnectionString (connectionString);
        if (resource != null) {
            ResourceGroup group = new ResourceGroup (groupId);
            if (resource.getResourceGroups ().contains (group)) {
                return resource;
            }
        }

        return null;
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#setResourceOnline(long)
     */
    @Override
    public Resource setResourceOnline (long resourceId) throws FinderException, DataOperationException {
        // The container is checked before locking, named like resource[42] for messages, and
        // checked again once the lock is held because it may have changed while this thread
        // waited.
        ResourceContainer container = getResourceContainerCache ().get (resourceId);
        String name = RESOURCE_NAME_TAG + resourceId + "]";
        getContainerService ().verifyContainerReady (name, container);

        container.getWriteLock ().lock ();
        try {
            getContainerService ().verifyContainerReady (container);
            // Already ONLINE means nothing is written and the current entity is returned.
            if (ResourceState.ONLINE != container.getEntity ().getAdministrationState ()) {
                // The change is made on a clone first, so a failed database update leaves the
                // cached administration state as it was and surfaces as DataOperationException.
                Resource clone = getCloneService ().cloneResource (container.getEntity (), false);
                clone.setAdministrationState (ResourceState.ONLINE);

                try {
                    updateResourceInTransaction (clone);
                } catch (RuntimeException ex) {
                    String msg = "Failed to update the Resource Administration Status "
                                + "to Online in the Database.";
                    throw new DataOperationException (msg, ex);
                }

                // Only after the commit is the cached entity given the same state and published
                // with updateEntity.
                container.getEntity ().setAdministrationState (ResourceState.ONLINE);
                container.updateEntity ();

                LOGGER.info (RESOURCE_LOGTAG + container.getEntity () + " is scheduled to go Online.");

                // When initializeResource returns true the entity is published again with
                // updateEntity(true).
                if (getStateManager ().initializeResource (container)) {
                    container.updateEntity (true);
                }
            } else {
                LOGGER.debug (RESOURCE_LOGTAG + container.getEntity () + " is already set Online.");
            }

            // The clone is taken while the write lock is still held, so it reflects this call's
            // changes.
            return clone (container.getEntity ());
        } finally {
            container.getWriteLock ().unlock ();
        }
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#setResourceOffline(long)
     */
    @Override
    public Resource setResourceOffline (long resourceId) throws FinderException, DataOperationException {
        // Mirrors setResourceOnline step for step, with OFFLINE as the target state.
        ResourceContainer container = getResourceContainerCache ().get (resourceId);
        String name = RESOURCE_NAME_TAG + resourceId + "]";
        getContainerService ().verifyContainerReady (name, container);

        container.getWriteLock ().lock ();
        try {
            getContainerService ().verifyContainerReady (container);
            if (ResourceState.OFFLINE != container.getEntity ().getAdministrationState ()) {
                Resource clone = getCloneService ().cloneResource (container.getEntity (), false);
                clone.setAdministrationState (ResourceState.OFFLINE);

                try {
                    updateResourceInTransaction (clone);
                } catch (RuntimeException ex) {
                    String msg = "Failed to update the Resource Administration Status "
                                + "to Offline in the Database.";
                    throw new DataOperationException (msg, ex);
                }

                container.getEntity ().setAdministrationState (ResourceState.OFFLINE);
                container.updateEntity ();

                LOGGER.info (RESOURCE_LOGTAG + container.getEntity () + " is scheduled to go Offline.");

                // tryTakeResourceOffline may return false; the administration state stays OFFLINE
                // in database and cache either way, and only a true result republishes the entity.
                if (getStateManager ().tryTakeResourceOffline (container)) {
                    container.updateEntity (true);
                }
            } else {
                LOGGER.debug (RESOURCE_LOGTAG + container.getEntity () + " is already set Offline.");
            }

            return clone (container.getEntity ());

        } finally {
            container.getWriteLock ().unlock ();
        }
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#createResource(Resource)
     */
    @Override
    public Resource createResource (Resource resource) throws ValidationException, DataOperationException {
        // Rejects a type that is not a local key with VR-101 and any id other than -1 with VR-203;
        // validateResourceProperties also treats -1 as a resource not yet persisted.
        Long resourceTypeId = resource.getResourceType ().getId ();
        if (!getLocalKeys ().contains (resourceTypeId)) {
            ValidationException ve = new ValidationException ();
            ve.addErrorCode ("VR-101");
            throw ve;
        }
        if (resource.getId () != -1) {
            ValidationException ve = new ValidationException ();
            ve.addErrorCode ("VR-203");
            throw ve;
        }

        // Caller-supplied operational state, active flag and users are overwritten: a new resource
        // starts OFFLINE, active and with no users.
        resource.setOperationalState (ResourceState.OFFLINE);
        resource.setActive (true);
        resource.getUsers ().clear ();
        // Group ids are collected now and subscribed only after the type lock is released and the
        // new id is known.
        Set<Long> addedGroups = Sets.newHashSet ();

        ResourceTypeContainer typeContainer = getResourceTypeContainerCache ().get (resourceTypeId);
        String name = "resource type[" + resourceTypeId + "]";
        getContainerService ().verifyContainerReady (name, typeContainer);

        // The type container's read lock is held through validation, persistence and container
        // creation, and released in the finally even on failure.
        typeContainer.getReadLock ().lock ();
        try {
            getContainerService ().verifyContainerReady (typeContainer);
            for (ResourceGroup group : resource.getResourceGroups ()) {
                addedGroups.add (group.getId ());
            }

            DataAccessObjectFactory factory = getPersistenceService().getDataAccessObjectFactory();
            ResourceDAI resDAI = factory.getResourceDAO();
            Session session = getPersistenceService().getCurrentSession();
            String systemId = typeContainer.getEntity ().getSystemId ();
            // The license count is taken before the transaction; if it is refused,
            // ValidationException (VR-301 or VR-302) is thrown before the try below, so no
            // decrement runs.
            tryIncrementResourceCount (systemId);

            // success is set only after the commit, so any ValidationException or
            // DataOperationException from the transaction gives the license count back in the
            // finally.
            boolean success = false;
            getPersistenceService().beginTransaction(session);
            try {
                // Validation runs inside the transaction so the DAO uniqueness queries use the
                // same session; its ValidationException is rethrown unchanged after rollback,
                // while other runtime errors are wrapped.
                validateResourceProperties (resource);
                resource = resDAI.create (resource);
                getPersistenceService().commitTransaction(session);
                success = true;
            } catch (ValidationException ex) {
                getPersistenceService().rollbackTransaction(session);
                throw ex;
            } catch (RuntimeException ex) {
                getPersistenceService().rollbackTransaction(session);
                String msg = "Failed to create the Resource in the Database.";
                throw new DataOperationException(msg, ex);
            } finally {
                if (!success) {// the insert failed, give back the license count
                    decrementResourceCount(systemId);
                }
            }
            // The resource returned by the DAO is cloned into a new container, and the caller
            // receives a clone of that container's entity.
            Resource resourceForCache = clone(resource);
            ResourceContainer container = getContainerService ().createResourceContainer (resourceForCache);
            resource = clone(container.getEntity ());
        } finally {
            typeContainer.getReadLock ().unlock ();
        }

        // One subscribe event per requested group, sent with the id assigned by the database.
        addResourceToGroups (resource.getId (), addedGroups);
        return resource;
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#updateResource(Resource)
     */
    @Override
    public Resource updateResource (Resource resource) throws ValidationException, ActionException,
            FinderException, DataOperationException {
        // Example: cached groups {1,2} and incoming {2,3} give added {3} and removed {1}; both
        // sets are sent as events after the lock is released.
        Set<Long> addedGroups = Sets.newHashSet ();
        Set<Long> removedGroups = Sets.newHashSet ();

        ResourceContainer container = getResourceContainerCache ().get (resource.getId ());

        // An unready container becomes FinderException here, but only when it is missing or
        // stopped and ResourceManagement reports the id as not active.
        if (!verifyContainerReady (resource.getId (), container)) {
            String msg = "Failed to update Resource with id=" + resource.getId ()
                       + ", no such Resource exists.";
            throw new FinderException (msg);
        }

        container.getWriteLock ().lock ();
        try {
            getContainerService ().verifyContainerReady (container);
            // Updates need zero users and both states OFFLINE; see
            // validateResourceForModification.
            validateResourceForModification (container, true);
            Resource cachedResource = container.getEntity ();
            for (ResourceGroup group : resource.getResourceGroups ()) {
                if (!cachedResource.getResourceGroups ().contains (group)) {
                    addedGroups.add (group.getId ());
                }
            }
            for (ResourceGroup group : cachedResource.getResourceGroups ()) {
                if (!resource.getResourceGroups ().contains (group)) {
                    removedGroups.add (group.getId ());
                }
            }

            // The caller's operational state is replaced by the cached one, and active is forced
            // true, so neither can be changed through an update.
            resource.setOperationalState (cachedResource.getOperationalState ());
            resource.setActive (true);

            Session session = getPersistenceService().getCurrentSession();
            ResourceDAI dao = getPersistenceService().getDataAccessObjectFactory().getResourceDAO();
            getPersistenceService().beginTransaction(session);
            try {
                validateResourceProperties (resource);
                // dao.update's return value replaces resource, so the container is refreshed with
                // what the DAO produced.
                resource = dao.update (resource);
                getPersistenceService().commitTransaction(session);
            } catch (ValidationException ex) {
                getPersistenceService().rollbackTransaction(session);
                throw ex;
            } catch (RuntimeException ex) {
                getPersistenceService().rollbackTransaction(session);
                throw new DataOperationException ("Failed to update the Resource in the Database.", ex);
            }

            // refresh the container with the committed changes
            Resource resourceForCache = clone(resource);
            // The container gets a clone of the committed resource; the state manager may then
            // reinitialize it, and a true result republishes the entity.
            container.setEntity(resourceForCache);
            if (getStateManager ().initializeResource (container)) {
                container.updateEntity (true);
            }

            resource = clone(container.getEntity ());
        } finally {
            container.getWriteLock ().unlock ();
        }

        // Subscribe and unsubscribe events run outside the write lock, after the new state is
        // visible in the container.
        addResourceToGroups (resource.getId (), addedGroups);
        removeResourceFromGroups (resource.getId (), removedGroups);
        return resource;
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#deleteResource(long)
     */
    @Override
    public boolean deleteResource (long resourceId) throws ActionException, DataOperationException {
        // Returns false without throwing when the container is missing or stopped and the resource
        // is not reported active.
        ResourceContainer container = getResourceContainerCache ().get (resourceId);
        if (!verifyContainerReady (resourceId, container)) {
            return false;
        }

        Set<Long> removedGroups = Sets.newHashSet ();
        container.getWriteLock ().lock ();
        try {
            getContainerService ().verifyContainerReady (container);
            // Delete needs zero users, and either OFFLINE states or an INACTIVE or INVALID
            // operational state.
            validateResourceForModification (container, false);
            for (ResourceGroup group : container.getEntity ().getResourceGroups ()) {
                removedGroups.add (group.getId ());
            }
            // The row is kept: a clone with no groups, active false and a null user name is
            // written with dao.update instead of being removed.
            Resource resource = getCloneService ().cloneResource (container.getEntity (), false);
            resource.removeAllResourceGroups ();
            resource.setActive (false);
            resource.setUserName (null);

            Session session = getPersistenceService().getCurrentSession();
            ResourceDAI dao = getPersistenceService().getDataAccessObjectFactory().getResourceDAO();
            getPersistenceService().beginTransaction(session);
            try {
                resource = dao.update (resource);
                getPersistenceService().commitTransaction(session);
            } catch (RuntimeException ex) {
                getPersistenceService().rollbackTransaction(session);
                throw new DataOperationException ("Failed to delete " + container + " from the Database.", ex);
            }

            // The container is removed from the container service while the lock is held; destroy
            // runs after unlock.
            getContainerService ().deleteResourceContainer (resource.getId ());
        } finally  {
            container.getWriteLock ().unlock ();
        }
        container.destroy ();

        // The entity read from the container supplies the system id for the license decrement and
        // the payload of ResourceDeletedEvent; unsubscribe events go out for every group the
        // resource had before deletion.
        Resource resource = container.getEntity ();
        decrementResourceCount (resource.getResourceType ().getSystemId ());
        removeResourceFromGroups (resourceId, removedGroups);
        //distribute a resource delete notification
        getEventHandler ().handleEvent (new ResourceDeletedEvent (resource));
        return true;
    }

    @Override
    public boolean isResourceActive(long resourceId) {
        // Not supported here; verifyContainerReady asks ResourceManagement from the service
        // registry for this answer.
        throw new UnsupportedOperationException ("Operation not supported.");
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.IResourceService#getAllocationKeyService()
     */
    @Override
    public IAllocationKeyService getAllocationKeyService () {
        return allocationKeyService;
    }

    @Override
    public ComponentHealthStatus getHealthStatus () {
        // Any cached resource under a local key in INITIALIZATION_ERROR, HEARTBEAT_ERROR or ERROR
        // makes the whole component ERROR at once; no resources, or none in those states, gives
        // OK.
        IMultiValueCacheService<Resource> cache = getResourceCache ();
        for (Serializable key : getLocalKeys ()) {
            Collection<Resource> resources = cache.get (key);
            if (resources != null) {
                for (Resource resource : resources) {
                    switch (resource.getOperationalState ()) {
                        case INITIALIZATION_ERROR:
                        case HEARTBEAT_ERROR:
                        case ERROR:
                            return ComponentHealthStatus.ERROR;
                        default: //ignore
                    }
                }
            }
        }
        return ComponentHealthStatus.OK;
    }

    /**
     * The single-argument cloneResource is used for every returned value; the lifecycle methods
     * use the two-argument form with false for the copy they persist.
     */
    private Resource clone (Resource resource) {
        return getCloneService ().cloneResource (resource);
    }

    /**
     * Runs one dao.update in its own transaction, rolling back and rethrowing the same
     * RuntimeException so callers can wrap it in their own message.
     */
    private Resource updateResourceInTransaction (Resource resource) {
        Session session = getPersistenceService().getCurrentSession();
        ResourceDAI dao = getPersistenceService().getDataAccessObjectFactory().getResourceDAO();
        getPersistenceService().beginTransaction(session);
        try {
            resource = dao.update (resource);
            getPersistenceService().commitTransaction(session);
        } catch (RuntimeException ex) {
            getPersistenceService().rollbackTransaction(session);
            throw ex;
        }

        return resource;
    }

    /**
     * Returns false only for a container that is null or stopped while ResourceManagement reports
     * the resource as not active; any other case goes on to the container service's check.
     */
    protected boolean verifyContainerReady (long resourceId, ResourceContainer container) {
        ResourceManagement manager = ServiceRegistry.getDefault ().lookup (ResourceManagement.class);

        // Example: a null container for id 42 while ResourceManagement says 42 is inactive gives
        // false; if it says 42 is active, the container service check runs with the null container
        // and decides.
        boolean isContainerNotReady = ((container == null) || container.isStopped ())
                                   && !manager.isResourceActive (resourceId);
        if (isContainerNotReady) {
            return false;
        }

        String name = RESOURCE_NAME_TAG + resourceId + "]";
        getContainerService ().verifyContainerReady (name, container);
        return true;
    }

    /**
     * ResourceValidator runs first and may throw on its own; the DAO checks below then collect
     * their codes into one exception.
     */
    private void validateResourceProperties (Resource resource) throws ValidationException {
        ResourceValidator.validateResource (resource);
        List<String> errorList = Lists.newArrayList ();
        ResourceDAI dao = getPersistenceService().getDataAccessObjectFactory().getResourceDAO();

        // For an existing resource the stored type id must exist and equal the new one, so a
        // resource cannot change type; a mismatch adds VR-201.
        if (resource.getId () != -1) {
            long resourceTypeId = resource.getResourceType ().getId ();
            Long oldTypeId = dao.findResourceTypeIDByKey (resource.getId ());
            if ((oldTypeId == null) || !oldTypeId.equals (resourceTypeId)) {
                errorList.add ("VR-201");
            }
        }

        // Uniqueness checks run for new and existing resources alike; for example a duplicate name
        // and connection string give [VR-200, VR-202] in one exception.
        if (!dao.isNameUnique (resource)) {
            errorList.add ("VR-200");
        }
        if (!dao.isConnectionStringUnique (resource)) {
            errorList.add ("VR-202");
        }

        if (!errorList.isEmpty ()) {
            ValidationException ve = new ValidationException ();
            ve.setErrorCodes (errorList);
            throw ve;
        }
    }

    /**
     * Checks in order users (AE-100), operational state (AE-102), administration state (AE-103);
     * the first failure throws.
     */
    private void validateResourceForModification (ResourceContainer container, boolean isUpdate) throws ActionException {

        String operation = isUpdate? "update" : "delete";
        Resource resource = container.getEntity ();
        if (resource.getUserCount () != 0) {
            int userCount = resource.getUserCount ();
            String msg = COULD_NOT_TAG + operation + RESOURCE_TAG + resource.getName () + ", the Resource "
                       + "currently has " + userCount + " users.";
            throw new ActionException (msg, "AE-100");
        }

        // inactive or invalid resources may be deleted, but not updated
        boolean validOpState = (ResourceState.OFFLINE == resource.getOperationalState ())
                || ((ResourceState.INACTIVE == resource.getOperationalState()) && !isUpdate)
                   || ((ResourceState.INVALID == resource.getOperationalState()) && !isUpdate);
        // The administration check accepts OFFLINE, or on delete an INACTIVE or INVALID
        // operational state, so deleting a resource whose operational state is INACTIVE passes
        // both checks whatever its administration state, while an update needs both states
        // OFFLINE.
        boolean validAdminState = (ResourceState.OFFLINE == resource.getAdministrationState ())
                || ((ResourceState.INACTIVE == resource.getOperationalState()) && !isUpdate)
                   || ((ResourceState.INVALID == resource.getOperationalState()) && !isUpdate);

        if (!validOpState) {
            String msg = COULD_NOT_TAG + operation + RESOURCE_TAG + resource.getName ()
                       + ", the Operational State is not Offline.";
            throw new ActionException (msg, "AE-102");
        }

        if (!validAdminState) {
            String msg = COULD_NOT_TAG + operation + RESOURCE_TAG + resource.getName ()
                       + ", the Administration State is not Offline.";
            throw new ActionException (msg, "AE-103");
        }
    }

    /**
     * One event per group id through the distributed event handler; an empty set sends nothing.
     */
    private void addResourceToGroups (long resourceId, Set<Long> resourceGroupIds) {
        for (Long groupId : resourceGroupIds) {
            getEventHandler ().handleEvent (new ResourceGroupSubscribeEvent (groupId, resourceId));
        }
    }

    private void removeResourceFromGroups (long resourceId, Set<Long> resourceGroupIds) {
        for (Long groupId : resourceGroupIds) {
            getEventHandler ().handleEvent (new ResourceGroupUnsubscribeEvent (groupId, resourceId));
        }
    }

    /**
     * A system id equal to the literal "04" uses the human counter and error VR-301; any other
     * value, null included, uses the system counter and VR-302, the same split
     * decrementResourceCount applies so increments and decrements stay paired.
     */
    private void tryIncrementResourceCount (String systemId) throws ValidationException {
        boolean isHuman = "04".equals (systemId);
        boolean addResource = false;
        if (isHuman) {
            addResource = getLicenseService ().tryIncrementHumanResourceCount();
        } else {
            addResource = getLicenseService ().tryIncrementSystemResourceCount();
        }

        if (!addResource) {
            ValidationException ve = new ValidationException ();
            if (isHuman) {
                ve.addErrorCode ("VR-301");
            } else {
                ve.addErrorCode ("VR-302");
            }
            throw ve;
        }
    }

    private void decrementResourceCount (String systemId) {
        if ("04".equals (systemId)) {
            getLicenseService ().decrementHumanResourceCount();
        } else {
            getLicenseService ().decrementSystemResourceCount();
        }
    }

    /**
     * Returns null when no type was set on this thread, which every lookup treats as unscoped.
     */
    private Long getResourceTypeIdForRequest () {
        return localResourceTypeId.get ();
    }

    /**
     * Sets the type scope for later calls on this thread only; passing null restores unscoped
     * scanning.
     */
    @Override
    public void setResourceTypeIdForRequest (Long resourceTypeId) {
        localResourceTypeId.set (resourceTypeId);
    }

    /**
     * Clears this thread's scope; call it when the request ends.
     */
    @Override
    public void removeResourceTypeIdForRequest () {
        localResourceTypeId.remove ();
    }

    @Override
    public String getServiceName () {
        return "LocalResourceService";
    }

    /**
     * The local type keys double as keys of the resource cache, since both caches are indexed by
     * resource type id.
     */
    private Collection<Serializable> getLocalKeys () {
        return getResourceTypeCache ().localKeySet ();
    }

    /**
     * Caches are looked up by service name on each call; the raw casts bind the generic type
     * without any check.
     */
    private IDistributedCache<ResourceType> getResourceTypeCache () {
        return (IDistributedCache) getService ("WFS:ResourceTypeCache");
    }

    private ICacheService<ResourceTypeContainer> getResourceTypeContainerCache () {
        return (ICacheService) getService ("ResourceTypeContainerCache");
    }

    private IMultiValueCacheService<Resource> getResourceCache () {
        return (IMultiValueCacheService) getService ("WFS:ResourceCache");
    }

    private ICacheService<ResourceContainer> getResourceContainerCache () {
        return (ICacheService) getService ("ResourceContainerCache");
    }

    private IHibernatePersistenceService getPersistenceService () {
        return getService (IHibernatePersistenceService.class);
    }

    private ILicenseService getLicenseService () {
        return getService (ILicenseService.class);
    }

    private ICloneService getCloneService () {
        return getService (ICloneService.class);
    }

    private IContainerService getContainerService () {
        return getService (IContainerService.class);
    }

    /**
     * Group and delete notifications all go through the handler registered under this name.
     */
    private IEventHandler getEventHandler () {
        return (IEventHandler) getService ("ResourceManagementDistributedEventHandler");
    }

    private ResourceStateManager getStateManager () {
        return getService (ResourceStateManager.class);
    }
}
