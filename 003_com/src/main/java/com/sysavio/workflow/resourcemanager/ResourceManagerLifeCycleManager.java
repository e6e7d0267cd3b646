package com.sysavio.workflow.resourcemanager;

import com.evtario.user.UserManager;
import com.sysavio.workflow.web.util.N2bbException;
import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.pluginmanager.WatchPointPluginManager;
import com.sysavio.workflow.pluginmanager.entities.ManagementDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceTypeDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.hibernate.HibernateDAOFactory;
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
 * Handles initialization, caching and shutdown of the Resource Manager.
 */
class ResourceManagerLifeCycleManager
{
    /** Logger. */
    private static final Logger logger =
        Logger.getLogger(ResourceManagerLifeCycleManager.class);

    /** Shutdown timeout for each retry count per thread. */
    private static final long THREAD_SHUTDOWN_TIMEOUT = 30 * 1000;

    /** Number of retries for shutting down threads. */
    private static final int THREAD_SHUTDOWN_RETRY = 3;
    
    /** The context. */
    private ResourceManagerContext context;

    /** Indicates if we need to initialize or not. */
    private boolean isInitialized = false;

    /**
     * This key is passed to the license validator for the number of non-human licensed resources.
     */
    private static final String SYSTEM_RESOURCES = "systemResources";

    /**
     * This key is passed to the license validator for the number of licensed human resources.
     */
    private static final String HUMAN_RESOURCE = "humanResource";
    
    /**
     * Create an instance of the Lifecycle Manager.
     * 
     * @param context the context from the Resource Manager.
     */
    ResourceManagerLifeCycleManager(ResourceManagerContext context)
    {
        this.context = context;
    }

    /**
     * Initialize the Resource Manager Instance; this is done by caching
     * all active Resources, Groups and Types. Plugin Descriptors are 
     * cross-checked against persisted state as well to remain in sync.
     * 
     * @throws InvalidLicenseException if there is a license key problem.
     * @throws N2bbException if there is a problem getting the inactive user list.
     */
    public void initialize() 
        throws InvalidLicenseException, N2bbException
    {
        // If we are already initialized, ignore.
        if (isInitialized)
        {
            return;
        }
        logger.debug("Initializing the Resource Manager...");
        
        // Initialize the Resource Manager.
        context.mediator = DefaultMediator.getInstance();
        // The DAO factory, persistence context and plugin manager are set before caching because
        // the cache methods read them from the context.
        context.daoFactory = new HibernateDAOFactory();
        context.persistContext = HibernateContext.getContext();
        context.pluginManager = WatchPointPluginManager.getInstance();
        // Types, groups and resources are cached before any state is initialized, and the mediator
        // registration comes last, so the manager only joins the mediator once its caches and
        // resource states are in place.
        initializeCache();
        initializeResources();
        context.mediator.register(context.manager);
        // This is set only after every step has succeeded, so a failure anywhere above leaves the
        // manager uninitialized and a later call to initialize runs the whole sequence again.
        isInitialized = true;
        logger.info("Successfully initialized the Resource Manager.");
    }

    /**
     * Initialization that is to be done after all Resource Managers have
     * been initialized.
     *
     */
    public void postInitialize()
    {
        logger.debug("Initializing resource groups...");
        initializeResourceGroups(); // starts up the Resource Group's containers
    }

    /**
     * Initialize the Resource Manager Cache
     * 
     * @throws InvalidLicenseException if there is a license key problem.
     * @throws N2bbException if there is a problem getting the inactive user list.
     */
    private void initializeCache() throws InvalidLicenseException, N2bbException
    {
        logger.debug("Initializing the Resource Manager Cache...");
        Session currentSession = context.getCurrentSession();
        try
        {
            // Start a Transaction and cache all Types, Groups, and Resources.
            currentSession.beginTransaction();
            // Types must be cached first. Group reconciliation resolves each descriptor's System
            // ID against context.resourceTypes, which is only filled by cacheResourceTypes.
            cacheResourceTypes();
            cacheResourceGroups();
            cacheResources();
            currentSession.getTransaction().commit();
        }
        catch (RuntimeException ex)
        {
            // Rollback the transaction and throw the exception.
            context.rollbackTransaction(currentSession.getTransaction());
            // The original exception is rethrown after the rollback, and isInitialized remains
            // false.
            throw ex;
        }
        logger.info("Successfully initialized the Resource Manager Cache with all active Resources, Groups and Types.");
    }

    /**
     * Initialize the state of each cached Resource and store it.
     */
    private void initializeResources()
    {
        for (ResourceContainer resContainer : context.resources.values())
        {
            // Each cached resource has its state initialized and is then stored, so the persisted
            // state matches the cache before groups start.
            context.stateManager.initializeResource(resContainer);
            context.storeResource(resContainer.getResource().getId());
        }
    }

    /**
     * For each cached Resource Group, index its queued tokens in the
     *  Queued Token lookup table and start its container.
     */
    private void initializeResourceGroups()
    {
        for (ResourceGroupContainer rgContainer : context.resourceGroups.values())
        {
            ResourceGroup resourceGroup = rgContainer.getResourceGroup();
            for (ResourceGroupQueueItem queueItem : resourceGroup.getQueue().getQueuedItems())
            {
                // Perform appropriate indexing for the Queued Token lookup table
                context.queuedTokenLookup.put(queueItem.getTokenId(), resourceGroup.getId());
            }
            rgContainer.start();
        }
    }

    /**
     * Handle Resource Type Caching; reconcile Plugin's Resource Type Descriptors 
     * (from WatchPointPluginManager) with DB persisted version.
     * Expects to be in a Transaction when called.e
     */
    private void cacheResourceTypes()
    {
        // Sync up the current Resource Type descriptors with our persistent storage. 
        ResourceTypeDAI rtDAI = context.daoFactory.getResourceTypeDAO();
        List<ResourceType> resourceTypeList = rtDAI.findAll();
        List<ResourceTypeDescriptor> descs = context.pluginManager.getResourceTypeDescriptors();
        for (ResourceTypeDescriptor desc : descs)
        {
            // Find the corresponding resource type in the database
            ResourceType match = null;
            for (ResourceType resourceType : resourceTypeList)
            {
                // The first persisted type with the same System ID wins. With no match, a new type
                // is created.
                if (desc.getSystemId().equals(resourceType.getSystemId()))
                {
                    // Match, need to update, exit the loop.
                    match = resourceType;
                    break;
                }
            }
            
            // Create and persist the new/updated ResourceType.
            ResourceType resourceType = createResourceType(desc, match);
            // The instance returned by the DAO is the one that gets cached, so a newly created
            // type is keyed by the ID that create gives it.
            resourceType = match == null ? rtDAI.create(resourceType) : rtDAI.update(resourceType);

            // Cache the Resource Type.
            context.resourceTypes.put(resourceType.getId(), resourceType);
        }
        
        // Fetch all of the Non-Licensed Resource Type Descriptor's.
        List<ResourceTypeDescriptor> nonLicDescs = context.pluginManager.getNonLicensedDescriptors();
        // These IDs keep non-licensed types from being reported as missing in the final pass.
        List<Long> nonLicensedTypeIds = new ArrayList<Long>();
        
        // Do the same as what was done for active Resource Types, with 
        //   one difference, mark all Non-LIcensed Resource Types as INACTIVE.
        for (ResourceTypeDescriptor desc : nonLicDescs)
        {
            // Find the corresponding resource type in the database
            ResourceType match = null;
            for (ResourceType resourceType : resourceTypeList)
            {
                if (desc.getSystemId().equals(resourceType.getSystemId()))
                {
                    // Match, need to update, exit the loop.
                    match = resourceType;
                    break;
                }
            }
            
            // Create and persist the new/updated ResourceType.
            ResourceType resourceType = createResourceType(desc, match);
            resourceType = match == null ? rtDAI.create(resourceType) : rtDAI.update(resourceType);
            
            // Store the Id separately for reference.
            nonLicensedTypeIds.add(resourceType.getId());
            
            // Cache the Resource Type in the Inactive collect.
            context.inactiveResourceTypes.put(resourceType.getId(), resourceType);
        }

        // Loop through all Resource Types from the database and verify that they are
        //    present in one or the other Resource Type cache, otherwise they are missing and should
        //    be added to the Missing Resource Type Cache.
        for (ResourceType resourceType : resourceTypeList)
        {
            // If the type was not added to the Active cache and is not in the Non-Licensed Cache.
            if (!context.resourceTypes.containsKey(resourceType.getId()) && !nonLicensedTypeIds.contains(resourceType.getId()))
            {
                String msg = "The Resource Type: " + resourceType.getSystemId() + " - "
                             + resourceType.getName() + " [" + resourceType.getId() + "] is not defined by a plugin,"
                             + " and is being marked inactive.";
                logger.warn(msg);
                context.pluginManager.addMissingResourceTypeDescriptor(resourceType);
                context.inactiveResourceTypes.put(resourceType.getId(), resourceType);
            }
        }
    }

    /**
     * Handle Resource Caching.
     * Expects to be in a Transaction when called.
     * 
     * @throws InvalidLicenseException if there is a license key problem.
     * @throws N2bbException if there is a problem getting inactive username list.
     */
    private void cacheResources() throws InvalidLicenseException, N2bbException
    {
        // Get all active Resources.
        ResourceDAI resDAI = context.daoFactory.getResourceDAO();
        // Only active resources are loaded and cached. Inactive ones get no container.
        List<Resource> resourceList = resDAI.findByActive(true);
        List<String> inactiveUserNames = UserManager.getInstance().getInactiveUserNames();

        // Login License validator
        int availSystemRes = context.validator.getNumOfLicResources(SYSTEM_RESOURCES);
        int availHumanRes = context.validator.getNumOfLicResources(HUMAN_RESOURCE);

        // Determine if Resource should be INVALID, OFFLINE, or INACTIVE.
        //   Note: Resources of non-licensed types will be marked INVALID.
        //         Resources of non-active types will be markes as INACTIVE
        //         Resources of active types will be OFFLINE by default.
        int sysResCount = 0;
        int humanResCount = 0;
        // Licenses are granted first come in the order findByActive returns. With availHumanRes =
        // 2 and three active human resources, the first two become OFFLINE and the third INVALID.
        for (Resource resource : resourceList)
        {
            String systemId = resource.getResourceType().getSystemId();
            ResourceTypeDescriptor desc = context.pluginManager.getResourceTypeDescriptor(systemId);
            ResourceTypeDescriptor nonLicDesc = context.pluginManager.getNonLicensedDescriptor(systemId);

            ResourceState state;
            // The non-licensed check comes first, so a System ID reported by both a licensed and a
            // non-licensed descriptor makes its resources INVALID.
            if (nonLicDesc != null)
            {
                // This is a non-licensed Resource.
                state = ResourceState.INVALID;
            }
            else if (desc == null)
            {
                // This is a non-active Resource.
                state = ResourceState.INACTIVE;
            }
            else
            {
                // This is a licensed Resource.
                if (systemId.equals("04"))
                {
                    //Resource type is 'Human'
                    if (humanResCount >= availHumanRes)
                    {
                        state = ResourceState.INVALID;
                    }
                    else
                    {
                        state = ResourceState.OFFLINE;
                        humanResCount++;
                    }
                }
                else
                {
                    if (sysResCount >= availSystemRes)
                    {
                        state = ResourceState.INVALID;
                    }
                    else
                    {
                        state = ResourceState.OFFLINE;
                        sysResCount++;
                    }
                }
            }

            // The operational state is recomputed on every start, whatever value was persisted
            // before.
            resource.setOperationalState(state);
            logger.debug(resource.getName() + " set to " + state.getStateName());

            // Check if this a Human Resource that belongs to an Inactive User.
            if (systemId.equals("04"))
            {
                // This is a Human Resource.
                String humanResUserName = resource.getUserName();
                // This sets the administration state, which is separate from the operational state
                // above. It applies even when the resource was just marked INVALID or INACTIVE.
                if (inactiveUserNames.contains(humanResUserName))
                {
                    // This is a resource that belongs to an Inactive user.
                    resource.setAdministrationState(ResourceState.OFFLINE);
                }
            }

            // Remove all Users from the Resource.
            resource.removeAllUsers();

            // Store the state of the Resource.
            resource = resDAI.update(resource);

            // Create and add the Resource to the cache.
            ResourceContainer resContainer = new ResourceContainer(resource, context.manager);
            context.resources.put(resource.getId(), resContainer);
        }
        
        // Store the total numbers used.
        context.setNumOfActiveHumanResources(humanResCount);
        context.setNumOfActiveSystemResources(sysResCount);
    }

    /**
     * Handle Resource Group Caching; reconcile Plugin's Resource Group Descriptors 
     * with persisted version first.  The Plugin's descriptors are authoritative on Groups.
     * Expects to be in a Transaction when called.
     */
    private void cacheResourceGroups()
    {
        logger.debug("ResourceManagerLifeCycleManager.cacheResourceGroups()");
        // Get all existing Resource Groups from the database.
        ResourceGroupDAI rgDAI = context.daoFactory.getResourceGroupDAO();
        ResourceDAI resDAI = context.daoFactory.getResourceDAO();
        List<ResourceGroup> resourceGroupList = rgDAI.findAll();

        // Remove any non-active Resources from the Resource Group records and the Resource records.
        for (ResourceGroup resourceGroup : resourceGroupList)
        {
            // The iteration runs over a copy because removeResource changes the group's own
            // collection. Iterating that collection directly while removing would fail.
            HashSet<Resource> resources = new HashSet<Resource>(resourceGroup.getResources());
            for (Resource resource : resources )
            {
                // Determine if the Resource is active or not.
                if (!resource.getActive())
                {
                    // Remove non-active Resources from the active Group.
                    resourceGroup.removeResource(resource);

                    // Remove the Resource Group from the Resource side of the relationship.
                    Resource storedResource = resDAI.findByKey(resource.getId());
                    // This drops all of the resource's group memberships, not just this group, so
                    // an inactive resource leaves every group.
                    storedResource.removeAllResourceGroups();
                    resDAI.update(storedResource);
                }
            }
        }

        // For each RG in the database, if it isn't being reported by a plugin, add it to the missing descriptors cache
        for (ResourceGroup rg : resourceGroupList)
        {
            ResourceGroupDescriptor rgDesc =
                context.pluginManager.getResourceGroupDescriptor(rg.getName());

            // A persisted group without a descriptor is only reported. It stays in
            // resourceGroupList and still gets a container below.
            if (rgDesc == null)
            {
                context.pluginManager.notifyMissingResourceGroup(rg.getName(), 
                                                                 rg.getResourceType().getSystemId());
            }
        }

        // Now merge Plugin Descriptors with Database.
        // The Plugin Descriptors are authoritative on groups because we can
        //   adjust the Resources afterwards by marking the ones that do not
        //   match the descriptor's Resource Type as INVALID.
        List<ResourceGroupDescriptor> resourceGroupDescList =
            context.pluginManager.getResourceGroupDescriptors();
        if (resourceGroupDescList != null)
        {
            for (ResourceGroupDescriptor descriptor: resourceGroupDescList)
            {
                // Get the Resource Type that this group references.
                ResourceType resourceType = this.getResourceType(descriptor.getSystemId());
                // Processing continues after this notification. A new group is then not created,
                // and an existing group is also refused by validateUpdate because its type no
                // longer equals null.
                if (resourceType == null)
                {
                    String message = "Resource Type for System ID: " + descriptor.getSystemId() +
                        " is inactive or not found in database";
                    context.pluginManager.notifyUnacceptedResourceGroupDescriptor(descriptor, message);
                }

                // Pair the plugin descriptor with any named Resource Group in the database.
                ResourceGroup rg = getResourceGroup(descriptor.getName(), resourceGroupList);
                
                // New Resource Group
                if (rg == null)
                {
                    // Only persist the RG if the Resource Type is valid and active.
                    if (resourceType != null)
                    {
                        // Get the Protection Key ID for the Access Level.
                        // Note: Create the Access Level if it is not defined.
                        int protectionKeyID = AuthorizationManager.getInstance()
                                                                  .getProtectionKeyIDForName(descriptor.getAccessLevel(), true);
                        
                        // Persist the Resource Group and Cache is a ResourceGroupContainer.
                        logger.debug("Creating resource group: " + descriptor.getName() + " in database");
                        // The created group is added to the list so it gets a container below and
                        // can be matched by later descriptors.
                        resourceGroupList.add(rgDAI.create(convertToResourceGroup(descriptor, resourceType,
                                                                                  protectionKeyID)));
                    }
                }
                // Existing Resource Group - copy the fields from the descriptor into the rg and persist
                else
                {
                    // Validate whether key properties can be updated.
                    Collection<String> validationFailureMessages = validateUpdate(descriptor, resourceType, rg);
                    
                    // Any failure refuses the whole descriptor, and none of its fields are copied.
                    if (validationFailureMessages.size() > 0)
                    {
                        context.pluginManager.notifyUnacceptedResourceGroupDescriptor(descriptor, validationFailureMessages);
                    }
                    else
                    {
                        // If they can be updated, go ahead and update all properties
                        copy(descriptor, rg);
                        logger.debug("Updating resource group: " + rg.getName() + " in database");
                        rgDAI.update(rg);
                    }
                }
            }
        }

        // Now that all resource groups have been added to the resource groups list,
        // create and cache a container for each of them.
        for (ResourceGroup resourceGroup : resourceGroupList)
        {
            ResourceGroupContainer rgContainer = new ResourceGroupContainer(resourceGroup,
                                                                            context.manager);
            context.resourceGroups.put(resourceGroup.getId(), rgContainer);
        }
    }

    /**
     * Utility for creating a ResourceType from a given Descriptor object.
     * 
     * @param desc The ResourceTypeDescriptor.
     * @param match The persisted ResourceType to update, or null to create a new one.
     * @return A created ResourceType.
     */
    private ResourceType createResourceType(ResourceTypeDescriptor desc,
                                            ResourceType match)
    {
        // An existing persisted type is modified in place. A new instance is only built when there
        // is no match.
        ResourceType result = match;
        if (match == null)
        {
            result = new ResourceType();
        }

        result.setName(desc.getName());
        result.setSystemId(desc.getSystemId());
        if (match != null)
        {
            ManagementDescriptor mgmt = desc.getManagement();

            // Update is being performed, do a check to see if we have a type change,
            //   if so log a warning.
            if (mgmt.getConnectionType() != result.getConnectionType())
            {
                String msg = "The Connection Type for: " + desc.getSystemId() + " - "
                             + desc.getName() + " is being changed from " + result.getConnectionType()
                             + " to " + mgmt.getConnectionType() + ", current resources will have"
                             + " invalid connection strings.";
                logger.warn(msg);
            }

            // Check if the heartbeat connection type is being changed.
            if (mgmt.getHeartbeatConnectionType() != result.getHeartbeatConnectionType())
            {
                String msg = "The Heartbeat Connection Type for: " + desc.getSystemId() 
                             + " - " + desc.getName() + " is being changed from " 
                             + result.getHeartbeatConnectionType() + " to " 
                             + mgmt.getHeartbeatConnectionType() + ", current resources " 
                             + "will have invalid heartbeat connection strings.";
                logger.warn(msg);
            }
        }
        result.setConnectionType(desc.getManagement().getConnectionType());
        result.setHeartbeatConnectionType(desc.getManagement().getHeartbeatConnectionType());

        return result;
    }

    /**
     * Determine if a given ResourceGroupDescriptor can be used to update a persisted
     *  Resource Group.
     *  
     * @param descriptor the ResourceGroupDescriptor to verify.
     * @param resourceType the associated ResourceType.
     * @param rg The Persisted Resource Group.
     * @return The reasons why the Descriptor cannot update the Resource Group; empty if it can.
     */
    private Collection<String> validateUpdate(ResourceGroupDescriptor descriptor,
                                           ResourceType resourceType,
                                           ResourceGroup rg)
    {
        Collection<String> validationFailureMessages = new ArrayList<String>();
        // Determine if changing the access level or functional type could cause an un-planned
        //   security breach.
        if (rg.getResources() != null && rg.getResources().isEmpty() == false)
        {
            // The Resource Group has Resources; determine if the Access Level and the
            //   Functional Type matches the persisted Resource Group.
            int protectionKeyID = AuthorizationManager.getInstance()
                                                      .getProtectionKeyIDForName(descriptor.getAccessLevel(), false);
            // -1 means the access level is not defined, because it is looked up without creation.
            // An undefined level counts as a change.
            if (protectionKeyID == -1 ||
                protectionKeyID != rg.getProtectionKeyId())
            {
                validationFailureMessages.add("Access Level cannot be changed | Reason: Resource Group has Resources.");
            }

            // Check the Functional Type.
            boolean funTypeEquality = false;
            // This is a null-safe comparison. Both null counts as equal, and exactly one null
            // counts as different.
            if (rg.getFunctionalType() == null && descriptor.getFunctionalType() == null)
            {
                funTypeEquality = true;
            }
            else if (rg.getFunctionalType() != null && descriptor.getFunctionalType() != null &&
                     rg.getFunctionalType().equals(descriptor.getFunctionalType()))
            {
                funTypeEquality = true;
            }
            if (funTypeEquality == false)
            {
                // Functional Type is different.
                validationFailureMessages.add("Functional Type cannot be changed | Reason: Resource Group has Resources.");
            }
        }

        // A null resourceType, from an inactive or unknown System ID, always fails this check.
        if (rg.getResourceType().equals(resourceType) == false)
        {
            // Resource Types are not the same; can't change the Resource Type.
            validationFailureMessages.add("Resource Type cannot be changed.");
        }

        return validationFailureMessages;
    }

    /**
     * Get the Resource Group with the given name from a collection.
     * 
     * @param name the named Resource Group.
     * @param resourceGroupList The List of Resource Groups.
     * @return The named Resource Group or null if not found.
     */
    private ResourceGroup getResourceGroup(String name,
                                           List<ResourceGroup> resourceGroupList)
    {
        for (ResourceGroup resourceGroup : resourceGroupList)
        {
            // If the name matches, return the Resource Group.
            if (resourceGroup.getName() != null && resourceGroup.getName().equals(name))
            {
                return resourceGroup;
            }
        }
        // Not found.
        return null;
    }

    /**
     * Copies values from a descriptor to a Resource Group.
     * 
     * @param pluginsRGDesc The descriptor.
     * @param dbRG The Resource Group.
     */
    private void copy(ResourceGroupDescriptor pluginsRGDesc, ResourceGroup dbRG)
    {
        // Only non-null descriptor fields overwrite the persisted group, so a null keeps the
        // stored value. Name and resource type are never copied here.
        if (pluginsRGDesc.getIsInternallyAcquired() != null)
        {
            dbRG.setInternallyAcquired(pluginsRGDesc.getIsInternallyAcquired());
        }
        if( pluginsRGDesc.getAccessLevel() != null)
        {
            // True creates the access level if needed. validateUpdate has already required it to
            // exist when the group has resources.
            int protectionKeyID = AuthorizationManager.getInstance().
                getProtectionKeyIDForName(pluginsRGDesc.getAccessLevel(), true);
            dbRG.setProtectionKeyId(protectionKeyID);
        }
        if (pluginsRGDesc.getFunctionalType() != null)
        {
            dbRG.setFunctionalType(pluginsRGDesc.getFunctionalType());
        }
    }

    /**
     * Fetch a ResourceType based on a System ID.
     * 
     * @param systemId System ID to match.
     * @return The matching ResourceType or null if not found.
     */
    private ResourceType getResourceType(String systemId)
    {
        // Only active types are searched. A group whose System ID belongs to a non-licensed or
        // missing type is treated as not found.
        if (context.resourceTypes != null && context.resourceTypes.values() != null)
        {
            for (ResourceType resourceType : context.resourceTypes.values())
            {
                if (resourceType != null && resourceType.getSystemId() != null
                    && resourceType.getSystemId().equals(systemId) )
                {
                    return resourceType;
                }
            }
        }
        return null;
    }

    /**
     * Convert a Resource Group Descriptor and a Resource Type to a Resource Group.
     * 
     * @param descriptor the Descriptor to convert from.
     * @param resourceType The Resource Type this belongs to.
     * @param protectionKeyId The Protection Key ID of the Access Level.
     * @return THe converted Resource Group.
     */
    private ResourceGroup convertToResourceGroup(ResourceGroupDescriptor descriptor, ResourceType resourceType, int protectionKeyId )
    {
        ResourceGroup rg = new ResourceGroup();
        rg.setName(descriptor.getName());
        rg.setResourceType(resourceType);
        rg.setFunctionalType(descriptor.getFunctionalType());
        rg.setProtectionKeyId(protectionKeyId);
        rg.setInternallyAcquired(descriptor.getIsInternallyAcquired());
        return rg;
    }

    /**
     * Shutdown the Resource Manager
     */
    public void shutdown()
    {
        // Lock on the Manager so that nothing can take place while we are shutting
        //   down.
        // Keep a copy of all Resource Group Containers for shutting down later.
        List<ResourceGroupContainer> resourceGroupList = null;
        // The isInitialized check happens under the lock, so of two concurrent shutdowns only one
        // runs the body. The other returns, as does any call made before initialize.
        synchronized(context.manager)
        {
            // Do not shutdown if not initialized (already shutdown).
            if (!isInitialized)
                return;
            
            logger.debug("Shutting down the Resource Manager...");
            
            // Unregister the Resource Manager from the Mediator.
            logger.debug("Unregistering with the Mediator.");
            context.mediator.unregister(context.manager);

            logger.debug("Changing the Operational State of all Resources to Offline.");

            // Initialize the State of all Resources to a post start up state.
            for (ResourceContainer container : context.resources.values())
            {
                // Take the Resource offline, unless it is already Offline, Inactive or Invalid.
                ResourceState opState = container.getResource().getOperationalState();
                // Resources already OFFLINE, INACTIVE or INVALID are neither changed nor stored
                // again.
                if (ResourceState.OFFLINE != opState &&
                    ResourceState.INACTIVE != opState &&
                    ResourceState.INVALID != opState)
                {
                    context.stateManager.takeResourceOffline(container);
                    context.storeResource((container.getResource().getId()));
                }
            }

            // Next, Stop all of the Resource Groups and their associated Queues.
            logger.debug("Stopping all Resource Group Container Threads.");
            for (ResourceGroupContainer rgContainer : context.resourceGroups.values())
            {
                // Containers are stopped while still holding the lock. Their threads are joined
                // later, outside it.
                rgContainer.stop();
            }
            
            // Copy all Resources Group Containers in the local scope so they can be
            //   cleared immediately and the Worker Threads killed off.
            resourceGroupList = new ArrayList<ResourceGroupContainer>();
            // The copy outlives the clear below, so the worker threads can still be joined after
            // the caches are emptied.
            resourceGroupList.addAll(context.resourceGroups.values());
            
            // Clear All Caches.
            logger.debug("Clearing all Resource Manager Cache.");
            context.resources.clear();
            context.resourceGroups.clear();
            context.resourceTypes.clear();
            context.inactiveResourceTypes.clear();
            
            // Indicate this manager has been shutdown.
            isInitialized = false;
        }
        
        // Outside of our synchronization block, loop through the worker threads and 
        //    attempt to kill them.
        for (ResourceGroupContainer rgContainer : resourceGroupList)
        {
            // Joining happens outside the lock because each group can block for up to
            // THREAD_SHUTDOWN_RETRY × THREAD_SHUTDOWN_TIMEOUT = 3 × 30 s = 90 s. Four stuck groups
            // could take up to 6 minutes.
            this.shutdownQueueThread(rgContainer);
        }
        logger.info("Finished shutting down the Resource Manager.");
    }

    /**
     * Helper method for shutting down resource group's container.
     * 
     * @param container the Resource Group Container whose Worker Thread is to be stopped.
     */
    private void shutdownQueueThread(ResourceGroupContainer container)
    {
        // Make sure all WorkerThreads are dead also.
        WorkerThread thread = container.getWorkerThread();
        long groupId = container.getResourceGroup().getId();
        int retryCount = 0;
        // There are at most THREAD_SHUTDOWN_RETRY attempts. A thread that has already exited skips
        // the loop entirely.
        while(thread.isAlive() && retryCount < THREAD_SHUTDOWN_RETRY)
        {
            retryCount++;

            // Notify and Shutdown
            container.notifyQueue();
            try
            {
                // Wait for the thread to exit.
                thread.join(THREAD_SHUTDOWN_TIMEOUT);
            }
            catch (InterruptedException ex)
            {
                // Don't take down the server.
                String msg = "Interrupted while waiting for the Worker Thread for "
                             + "group: " + groupId + " to terminate.";
                // An interrupt is logged and passed on, and ends the attempts.
                logger.error(msg, ex);
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        // Check if the thread is still running; if so, log a failure.
        if (thread.isAlive())
        {
            // We failed to shutdown the WorkerThread.
            logger.error("Failed to shutdown the Queue Processing Thread for " +
                         "Resource Group #" + groupId);
        }
    }

}
