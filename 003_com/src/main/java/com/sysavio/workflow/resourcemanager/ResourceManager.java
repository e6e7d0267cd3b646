package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.web.util.N2bbException;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.health.ComponentHealthStatus;
import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.event.NodeTimeoutEvent;
import com.sysavio.workflow.driver.event.TaskStatusEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * This is the actual implementation of the <code>ResourceManagement</code>
 * interface that provides and handles all resource allocation functionality.
 * This class is implemented as a singleton thus a specific workflow engine 
 * instance can only create one instance of this class.
 * 
 * This Resource Manager works by receiving events through the system's 
 * mediator and processing them in an internal queue implemented as an 
 * ExecutorService.
 * 
 */
public class ResourceManager implements ResourceManagement, IColleague
{
    
    /**
     * Log4j logger for this class.
     */
    private static Logger logger = 
        Logger.getLogger(ResourceManager.class);
    
    /**
     * Component name for communication via the mediator.
     */
    private static final String COLLEAGUE_NAME = "ResourceManager";
    
    /**
     * This is a reference to the singleton implementation of the Resource 
     * Manager.
     */
    private static ResourceManager uniqueInstance = new ResourceManager();
    
    /**
     * Keeps the Resource Manager's context.
     */
    private ResourceManagerContext context;
    
    /**
     * This is the event handler thread for internal state synchronized 
     * messages sent within the Resource Manager.
     */
    private ExecutorService eventHandlerPool;
    
    /**
     * @return The singleton instance of the <code>ResourceManagement</code> 
     *         interface implemented by the ResourceManager class.  
     * 
     */
    public static ResourceManagement getInstance()
    {
        // The single instance is created eagerly when the class loads, so every caller shares one
        // manager and one worker thread.
        return uniqueInstance;
    }
    
    
    
    /**
     * Private constructor for the class (part of the Singleton implementation).
     */
    private ResourceManager()
    {
        // The context is created with a reference to this manager before the worker pool exists.
        // Nothing in the context should submit work during construction.
        context = new ResourceManagerContext(this);
        // A single worker thread runs the container callbacks one at a time, in the order they
        // were submitted. The callers return at once and never wait for this object's monitor,
        // while the queued work takes that monitor later inside the internallyHandle methods.
        eventHandlerPool = Executors.newSingleThreadExecutor();
    }
    


    /**
     * Gets (all) the Resource Types currently known by the system.
     * 
     * @return A list containing all <code>ResourceType</code> instances.
     * 
     */
    public synchronized List<ResourceType> getAllResourceTypes()
    {
        List<ResourceType> resourceTypeList = new ArrayList<ResourceType>();
        
        // Only active types are listed here. Inactive types are reachable only through
        // getResourceType.
        for (ResourceType resType : context.resourceTypes.values())
        {
            // Clones are handed out so that callers cannot change the cached types.
            ResourceType clone = (ResourceType) resType.clone();
            resourceTypeList.add(clone);
        }
        
        return resourceTypeList;
    }

    /**
     * Gets the specified Resource Type.
     * 
     * @param resourceTypeId The id of the resource type to get.
     * 
     * @return The found <code>ResourceType</code> instance.
     * 
     * @throws FinderException If the desired resource type could not be
     *             found.
     * 
     */
    public synchronized ResourceType getResourceType(long resourceTypeId)
        throws FinderException
    {
        ResourceType result = null;
        ResourceType resourceType = null;
        // The active types are checked first, then the inactive ones. This lets callers still
        // resolve the type of a resource whose type is no longer active.
        if (context.resourceTypes.containsKey(resourceTypeId))
        {
            resourceType = context.resourceTypes.get(resourceTypeId);
        }
        else
        {
            resourceType = context.inactiveResourceTypes.get(resourceTypeId);
        }
        
        if (resourceType != null)
        {
            result = (ResourceType) resourceType.clone();
        }
        else
        {
            String msg = "Could not find Resource Type with Id: "
                + resourceTypeId;
            throw new FinderException(msg);
        }
        
        return result;
    }
    
    
    
    /**
     * Gets (all) the Resource Groups currently known by the system.
     * 
     * @return A list containing all <code>ResourceGroup</code> instances.
     * 
     */
    public synchronized List<ResourceGroup> getAllResourceGroups()
    {
        List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();
        
        for (ResourceGroupContainer rgContainer : context.resourceGroups.values())
        {
            ResourceGroup clone = 
                cloneResourceGroup(rgContainer.getResourceGroup());
            resourceGroupList.add(clone);
        }
        
        return resourceGroupList;
    }
    
    /**
     * Gets the specified Resource Group.
     * 
     * @param resourceGroupId The id of the resource group to get.
     * 
     * @return The found <code>ResourceGroup</code> instance.
     * 
     * @throws FinderException If the desired resource group could not be
     *             found.
     * 
     */
    public synchronized ResourceGroup getResourceGroup(long resourceGroupId)
        throws FinderException
    {
        ResourceGroup result = null;
        ResourceGroupContainer  rgContainer = 
            context.resourceGroups.get(resourceGroupId);
        
        if (rgContainer != null)
        {
            result = cloneResourceGroup(rgContainer.getResourceGroup());
        }
        else
        {
            String msg = "Could not find Resource Group with Id: " + resourceGroupId;
            throw new FinderException(msg);
        }
        
        return result;
    }
    
    /**
     * Gets (all) the Resource Groups associated with the specified Resource
     * Type.
     * 
     * @param resourceTypeId The Id of the resource type.
     * 
     * @return The found <code>ResourceGroup</code> instances.
     * 
     */
    public synchronized List<ResourceGroup> getResourceGroupsByResourceType(long resourceTypeId)
    {
        List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();
        
        for (ResourceGroupContainer rgContainer : context.resourceGroups.values())
        {
            if (rgContainer.getResourceGroup().getResourceType().getId() == resourceTypeId)
            {
                ResourceGroup clone = 
                    cloneResourceGroup(rgContainer.getResourceGroup());
                resourceGroupList.add(clone);
            }
        }
        
        return resourceGroupList;
    }
    
    /**
     * Gets (all) the Resource Groups associated with a specified Resource.
     * 
     * @param resourceId The id of the resource instance.
     * 
     * @return The <code>ResourceGroup</code> instances found.
     * 
     */
    public synchronized List<ResourceGroup> getResourceGroupsByResource(long resourceId)
    {
        List<ResourceGroup> resourceGroupList = new ArrayList<ResourceGroup>();
        
        ResourceContainer container = context.resources.get(resourceId);
        // An unknown resource id gives an empty list rather than a FinderException.
        if (container == null)
        {
            return resourceGroupList;
        }
        
        Resource resource = container.getResource();
        for (ResourceGroup group : resource.getResourceGroups())
        {
            ResourceGroupContainer rgContainer = 
                context.resourceGroups.get(group.getId());
            ResourceGroup clone = 
                cloneResourceGroup(rgContainer.getResourceGroup());
            resourceGroupList.add(clone);
        }

        
        return resourceGroupList;
    }
    
    /**
     * Gets the resource group that the specified token is queued in - or currently in.
     * 
     * @param tokenId - The id of the requesting token.
     * 
     * @return the specified resource group or <code>null</code> if not found.
     * 
     */
    public synchronized ResourceGroup getResourceGroupByToken(long tokenId)
    {
        ResourceGroup match = null;
        
        // This map only has an entry while the token is queued for, or holding, a group. An
        // unknown token or a group that is gone both lead to a null result through
        // cloneResourceGroup.
        Long resourceGroupId = context.queuedTokenLookup.get(tokenId);
        if (resourceGroupId != null
            && context.resourceGroups.containsKey(resourceGroupId))
        {
            match = context.resourceGroups.get(resourceGroupId).getResourceGroup();
        }
        
        return cloneResourceGroup(match);
    }



    /**
     * Gets (all) the Resources known by the system.
     * 
     * @return A list containing all <code>Resource</code> instances.
     * 
     */
    public synchronized List<Resource> getAllResources()
    {
        List<Resource> resourceList = new ArrayList<Resource>();

        for (ResourceContainer resContainer : context.resources.values())
        {
            Resource clone = cloneResource(resContainer.getResource());
            resourceList.add(clone);
        }

        return resourceList;
    }
    
    /**
     * Gets (all) the Resources known by the system for the specified
     * <code>SearchCriteria</code>.  Resources that are cached by the
     * Resource Manager are returned from the cache.
     * 
     * @param searchCriteria The search criteria used to filter the results.
     * 
     * @return A list containing the <code>Resource</code> instances that match.
     * 
     * @throws DataOperationException If a database error occurs while working
     *             with the persistent storage.
     * 
     */
    public synchronized List<Resource> getResourcesBySearchCriteria(
        SearchCriteria searchCriteria)
        throws DataOperationException
    {
        List<Resource> resourceList = null;
        
        Session currentSession = context.getCurrentSession();
        ResourceDAI resDAI = context.daoFactory.getResourceDAO();
        
        try
        {
            currentSession.beginTransaction();
            
            resourceList = resDAI.findBySearchCriteria(searchCriteria);
            
            currentSession.getTransaction().commit();
        }
        catch (RuntimeException ex)
        {
            context.rollbackTransaction(currentSession.getTransaction());
            throw new DataOperationException("Failed to get the list of Resources from the Database.", ex);
        }
        
        List<Resource> clonedList = new ArrayList<Resource>();
        for (Resource resource : resourceList)
        {
            // The cached instance replaces the database row when one exists, so callers see the
            // in-memory state of active resources. Rows with no cache entry are cloned as loaded
            // from the database.
            if (context.resources.containsKey(resource.getId()))
            {
                ResourceContainer resContainer =
                    context.resources.get(resource.getId());
                resource = resContainer.getResource();
            }
            
            clonedList.add(cloneResource(resource));
        }

        return clonedList;
    }

    /**
     * Gets the number of active resources known by the system.
     * 
     * @return The number of the active resources known by the system.
     * 
     */
    public synchronized int getActiveResourcesCount()
    {
        // This counts only the cached resources. Soft-deleted ones are removed from the cache and
        // are not counted.
        return context.resources.size();
    }
    
    /**
     * Gets the specified Resource.
     * 
     * @param resourceId The id of the resource instance to get.
     * 
     * @return The found <code>Resource</code> instance.
     * 
     * @throws FinderException If the desired resource could not be found.
     * @throws DataOperationException If a database error occurs while working
     *             with persistent storage.
     * 
     */
    public synchronized Resource getResource(long resourceId)
        throws FinderException, DataOperationException
    {
        Resource result = null;
        
        // A resource that is not in the cache, such as one soft-deleted by deleteResource, is read
        // from the database. If the DAO returns null, cloneResource passes the null through and no
        // FinderException is thrown.
        if (context.resources.containsKey(resourceId))
        {
            ResourceContainer container = context.resources.get(resourceId);
            result = cloneResource(container.getResource());
        }
        else
        {
            Session currentSession = context.getCurrentSession();
            ResourceDAI resDAI = context.daoFactory.getResourceDAO();
            
            try
            {
                currentSession.beginTransaction();
                
                Resource resource = resDAI.findByKey(resourceId);
                result = cloneResource(resource);
                
                currentSession.getTransaction().commit();
            }
            catch (RuntimeException ex)
            {
                context.rollbackTransaction(currentSession.getTransaction());
                throw new DataOperationException("Failed to get the Resource["
                    + resourceId + "] from the Database.", ex);
            }
        }
        
        return result;
    }
    
    /**
     * Gets (all) the Resources associated with the specified Resource Group.
     * 
     * @param resourceGroupId The Id of the resource group.
     * 
     * @return The <code>Resource</code> instances found.
     * 
     */
    public synchronized List<Resource> getResourcesByGroup(long resourceGroupId)
    {
        List<Resource> resourceList = new ArrayList<Resource>();
        
        ResourceGroupContainer rgContainer = context.resourceGroups.get(resourceGroupId);
        // An unknown group id gives an empty list rather than a FinderException.
        if (rgContainer == null)
        {
            return resourceList;
        }
        
        ResourceGroup group = rgContainer.getResourceGroup();
        for (Resource resource : group.getResources())
        {
            ResourceContainer container = context.resources.get(resource.getId());
            Resource clone = cloneResource(container.getResource());
            resourceList.add(clone);
        }
        
        return resourceList;
    }
    
    /**
     * Gets (all) the Resources associated with the specified Resource Type.
     * 
     * @param resourceTypeId The Id of the resource type.
     * 
     * @return The <code>Resource</code> instances found.
     * 
     */
    public synchronized List<Resource> getResourcesByResourceType(long resourceTypeId)
    {
        List<Resource> resourceList = new ArrayList<Resource>();
        
        for (ResourceContainer resContainer : context.resources.values())
        {
            if (resContainer.getResource().getResourceType().getId() == resourceTypeId)
            {
                Resource clone = cloneResource(resContainer.getResource());
                resourceList.add(clone);
            }
        }
        
        return resourceList;
    }
    
    /**
     * Gets the resource having allocated by the specified token.
     * 
     * @param tokenId The id of the token.
     * 
     * @return The resource or <code>null</code> if not found.
     * 
     */
    public synchronized Resource getResourceByToken(long tokenId)
    {
        ResourceContainer container = context.findResourceByToken(tokenId);
        Resource resource = (container != null)
            ? container.getResource() : null;
        
        return cloneResource(resource);
    }

    /**
     * Gets the first resource seen that has the specified user.
     * 
     * @param user The string value of the user.
     * 
     * @return The resource or <code>null</code> if not found.
     * 
     */
    public synchronized Resource getResourceByUser(String user)
    {
        ResourceContainer match = null;
        
        // The first match in the cache's iteration order wins. A null user never matches, because
        // only non-null user names are compared.
        for (ResourceContainer container : context.resources.values())
        {
            Resource resource = container.getResource();
            if (resource.getUserName() != null
                && resource.getUserName().equals(user))
            {               
                match = container;
                break;
            }
        }
        
        Resource resource = (match != null) ? match.getResource() : null;
        return cloneResource(resource);
    }

    
    /**
     * Gets the first resource seen that has the specified connection string.
     * 
     * @param connectionString The connection string to use to identify the
     *            matching Resource.
     * 
     * @return The resource or <code>null</code> if not found.
     * 
     */
    public synchronized Resource getResourceByConnectionString(
        String connectionString)
    {
        ResourceContainer match = null;
        
        for (ResourceContainer container : context.resources.values())
        {
            Resource resource = container.getResource();
            if (resource.getConnectionString() != null 
                && resource.getConnectionString().equals(connectionString))
            {
                match = container;
                break;
            }
        }
        
        Resource resource = (match != null) ? match.getResource() : null;
        return cloneResource(resource);
    }

    /**
     * Gets the first resource seen that has the specified connection string within 
     * the specified resourceGroupId.
     * 
     * @param connectionString The connection string to use to identify the
     *            matching Resource.
     * @param resourceGroupId The Id of the resource group.
     * 
     * @return The resource or <code>null</code> if not found.
     * 
     */
    public synchronized Resource getResourceByConnectionString(
        String connectionString, long resourceGroupId)
    {
        // A null connection string returns null right away instead of matching resources that have
        // no connection string.
        if(connectionString == null)
        {
            return null;
        }
        
        ResourceGroupContainer  rgContainer = 
            context.resourceGroups.get(resourceGroupId);
        
        if (rgContainer == null)
        {
            return null;
        }
        
        
        for (Resource resource : 
            rgContainer.getResourceGroup().getResources())
        {
            // Members are matched by their group-held copy and then re-read from the resource
            // cache, so the returned clone shows the cached state.
            if(connectionString.equals(resource.getConnectionString()))
            {
                return cloneResource(
                    context.resources.get(resource.getId()).getResource());
            }
        }
        
        return null;
    }
    
    /**
     * Updates a Resource administration status to Online in
     * the Resource Manager.
     * 
     * @param resourceId The ID of the resource to set online.
     * 
     * @return The updated <code>Resource</code> instance.
     * 
     * @throws FinderException If there are problems locating the Resource.
     * @throws DataOperationException If a database error occurs while working
     *             with persistent storage.
     * @throws ValidationException If problems are encountered while validating
     *             the Resource.    
     * 
     */
    public synchronized Resource setResourceOnline(long resourceId)
        throws FinderException, DataOperationException, ValidationException
    {
        ResourceContainer container = context.resources.get(resourceId);
        if (container == null)
        {
            String msg = "Could not set Resource with id="
                + resourceId + "Online, no such Resource exists.";
            throw new FinderException(msg);
        }
        
        if (ResourceState.ONLINE != 
            container.getResource().getAdministrationState())
        {
            // Do validation first.
            Resource clone = (Resource) container.getResource().clone();
            clone.setAdministrationState(ResourceState.ONLINE);
            // Validation runs on a clone already marked ONLINE. If validation or the database
            // update fails, the cached resource keeps its old administration state.
            context.validator.validateHumanResourceReady(clone);
            
            try
            {
                // The database is updated first and the container then takes the returned
                // instance. The state manager runs only after the new state has been persisted.
                Resource updatedResource = updateResourceInTransaction(clone);
                container.setResource(updatedResource);
            }
            catch (RuntimeException ex)
            {
                throw new DataOperationException("Failed to update the Resource"
                    + " Administration Status to Online in the Database.", ex);
            }
            
            logger.info("Resource[" + resourceId + "]: "
                + container.getResource().getName() + " is scheduled to go Online.");
            
            context.stateManager.initializeResource(container);
            context.storeResource(resourceId);
        }
        else
        {
            logger.debug("Resource: [" + resourceId + "]: "
                + container.getResource().getName() + " is already set Online.");
        }
        
        return cloneResource(container.getResource());
    }
    
    /**
     * Updates a Resource administration status to Offline in
     * the Resource Manager and tries to take the Resource offline.
     * 
     * @param resourceId The ID of the resource to set offline.
     * 
     * @return The updated <code>Resource</code> instance.
     * 
     * @throws FinderException If there are problems locating the Resource.
     * @throws DataOperationException If a database error occurs while working
     *             with persistent storage.
     * 
     */
    public synchronized Resource setResourceOffline(long resourceId)
        throws FinderException, DataOperationException
    {
        ResourceContainer container = context.resources.get(resourceId);
        if (container == null)
        {
            String msg = "Could not set Resource with id="
                + resourceId + "Offline, no such Resource exists.";
            throw new FinderException(msg);
        }
        
        if (ResourceState.OFFLINE != 
            container.getResource().getAdministrationState())
        {
            // No readiness validation is done when going offline, only when going online.
            Resource clone = (Resource) container.getResource().clone();
            clone.setAdministrationState(ResourceState.OFFLINE);
            
            try
            {
                Resource updatedResource = updateResourceInTransaction(clone);
                container.setResource(updatedResource);
            }
            catch (RuntimeException ex)
            {
                throw new DataOperationException("Failed to update Resource["
                    + resourceId + "] Administration Status to Offline"
                    + " in the Database.", ex);
            }
            
            logger.info("Resource[" + resourceId + "]: "
                + container.getResource().getName() + " is scheduled to go Offline.");
            
            // The state manager decides whether the resource can actually go offline now. Only the
            // administration state was changed above.
            context.stateManager.tryTakeResourceOffline(container);
            context.storeResource(resourceId);
        }
        else
        {
            logger.debug("Resource: [" + resourceId + "]: "
                + container.getResource().getName() + " is already set Offline.");
        }
        
        return cloneResource(container.getResource());
    }
    
    /**
     * Creates a Resource in the Resource Manager.
     * 
     * @param resource The resource to create.
     * 
     * @return The newly created <code>Resource</code> instance.
     * 
     * @throws ValidationException If problems are encountered while validating
     *             the Resource.
     * @throws DataOperationException If a database error occurs while working
     *             with persistent storage.
     * @throws FinderException If there are problems connecting with the Engine
     *             registry.
     * 
     */
    public synchronized Resource createResource(Resource resource)
        throws ValidationException, DataOperationException, FinderException
    {
        // The license is checked before any property validation or database work. A rejected
        // resource is therefore never persisted or cached.
        context.validator.checkLicense(resource);
        context.validator.validateResourceProperties(resource);
        
        // Only unsaved resources are accepted, and the id -1 is used as the unsaved marker. Any
        // other id is rejected with VR-203 before anything is written.
        if (resource.getId() != -1L)
        {
            ValidationException ve = new ValidationException();
            ve.addErrorCode("VR-203");
            throw ve;
        }
        
        // A new resource always starts OFFLINE and active, whatever the caller set. The state
        // manager's initialization then decides its operational state.
        resource.setOperationalState(ResourceState.OFFLINE);
        resource.setActive(true);
        
        Session currentSession = context.getCurrentSession();
        ResourceDAI resDAI = context.daoFactory.getResourceDAO();
        Resource savedResource = null;
        
        try
        {
            currentSession.beginTransaction();
            
            savedResource = resDAI.create(resource);
            
            currentSession.getTransaction().commit();
        }
        catch (RuntimeException ex)
        {
            context.rollbackTransaction(currentSession.getTransaction());
            throw new DataOperationException("Failed to create the Resource in the"
                + " Database.", ex);
        }
        
        // The container must be in context.resources before initializeResource. The queued
        // initialization callbacks look the resource up by id and silently return if it is
        // missing.
        ResourceContainer container = new ResourceContainer(savedResource, this);
        context.resources.put(savedResource.getId(), container);
        
        // "04" is the system id of human resource types.
        String systemId = resource.getResourceType().getSystemId();
        if (systemId.equals("04"))
        {
            // The active counters are incremented here and decremented in deleteResource, split by
            // the same systemId test.
            context.setNumOfActiveHumanResources(
                    context.getNumOfActiveHumanResources() + 1);
        }
        else
        {
            context.setNumOfActiveSystemResources(
                    context.getNumOfActiveSystemResources() + 1);
        }
        
        // update all the resource group instances that were given
        // in the Resource instance at creation.
        for (ResourceGroup group : resource.getResourceGroups())
        {
            ResourceGroupContainer rgContainer = 
                context.resourceGroups.get(group.getId());
            rgContainer.getResourceGroup().addResource(resource);
        }
        
        
        context.stateManager.initializeResource(container);
        
        context.storeResource(savedResource.getId());           
      
        return cloneResource(container.getResource());
    }
    
    /**
     * Updates a Resource in the Resource Manager.
     * 
     * @param resource The resource to update.
     * 
     * @return The updated <code>Resource</code> instance.
     * 
     * @throws ActionException If the Resource is already deleted.
     * @throws ValidationException If problems are encountered while validating
     *             the Resource.
     * @throws FinderException If there are problems locating the Resource or if
     *             the specified parent Resource Group does not exist.
     * @throws DataOperationException If a database error occurs while working
     *             with persistent storage.
     * 
     */
    public synchronized Resource updateResource(Resource resource)
        throws ValidationException, ActionException,
        FinderException, DataOperationException
    {
        context.validator.validateResourceForModification(resource.getId(), true);
        context.validator.validateResourceProperties(resource);
        
        ResourceContainer container = context.resources.get(resource.getId());
        // The original is read before the update because container.setResource below replaces it.
        // The group differences must be computed against the pre-update membership.
        Resource origResource = container.getResource();
        
        List<Long> addedGroups = new ArrayList<Long>();
        List<Long> removedGroups = new ArrayList<Long>();
        
        // Check if any resource groups were added to the resource.
        for (ResourceGroup group : resource.getResourceGroups())
        {
            // Membership is tested with contains, so the result depends on how ResourceGroup
            // defines equality.
            if (!origResource.getResourceGroups().contains(group))
            {
                addedGroups.add(group.getId());
            }
        }
        
        // Check if any resource groups have been removed from the resource.
        for (ResourceGroup group : origResource.getResourceGroups())
        {
            if (!resource.getResourceGroups().contains(group))
            {
                removedGroups.add(group.getId());
            }
        }
        
        // Keep the old operational state and reset the users.
        resource.setOperationalState(origResource.getOperationalState());
        resource.setUsers(new HashSet<ResourceUser>());
        resource.setActive(true);
        
        Resource savedResource = null;
        try
        {
            // The cache is updated only after the database update succeeds. On failure the
            // container still holds the original resource.
            savedResource = updateResourceInTransaction(resource);
            container.setResource(savedResource);
        }
        catch (RuntimeException ex)
        {
            throw new DataOperationException("Failed to update the Resource in the"
                + " Database.", ex);
        }
        
        // Add resource into the groups it was added to.
        for (Long groupId : addedGroups)
        {
            ResourceGroupContainer rgContainer = context.resourceGroups.get(groupId);
            rgContainer.getResourceGroup().addResource(savedResource);
        }
        
        // Remove resource from the groups it was removed from.
        for (Long groupId : removedGroups)
        {
            ResourceGroupContainer rgContainer = context.resourceGroups.get(groupId);
            rgContainer.getResourceGroup().removeResource(savedResource);
        }
        
        // Every update re-initializes the resource through the state manager, even when only its
        // properties changed.
        context.stateManager.initializeResource(container);
        
        context.storeResource(resource.getId());            
         
        return cloneResource(container.getResource());
    }
    
    /**
     * Deletes a Resource from the Resource Manager.
     * 
     * @param resourceId The ID of the resource to delete.
     * 
     * @return <code>true</code> if successfully deleted, <code>false</code>
     *         otherwise.
     * 
     * @throws ActionException If the Resource is already deleted.
     * @throws FinderException If there are problems locating the Resource.
     * @throws DataOperationException If a database error occurs while working
     *             with persistent storage.
     * 
     */
    public synchronized boolean deleteResource(long resourceId) 
        throws ActionException, FinderException, DataOperationException
    {
        
        context.validator.validateResourceForModification(resourceId, false);
        
        ResourceContainer container = context.resources.get(resourceId);
        
        Resource resource = container.getResource();
        
        // clone the Resource then fake delete the resource
        Resource clone = (Resource) resource.clone();
        clone.removeAllResourceGroups();
        clone.setActive(false);
        clone.setUserName(null);
        try
        {
            updateResourceInTransaction(clone);
        }
        catch (RuntimeException ex)
        {
            throw new DataOperationException("Failed to delete Resource[" + resourceId + "]"
                + " from the Database.", ex);
        }
        
        // Remove resource from the groups it was a member of.
        for (ResourceGroup group : resource.getResourceGroups())
        {
            ResourceGroupContainer rgContainer = 
                context.resourceGroups.get(group.getId());
            rgContainer.getResourceGroup().removeResource(resource);
        }
        
        // Remove it from the resource collection.
        resource.removeAllResourceGroups();
        context.resources.remove(resourceId);
                
        // This mirrors the increment in createResource, but resources in INVALID or INACTIVE state
        // are not subtracted from the active counters.
        if (resource.getOperationalState() != ResourceState.INVALID
            && resource.getOperationalState() != ResourceState.INACTIVE)
        {
            String systemId = resource.getResourceType().getSystemId();
            if (systemId.equals("04"))
            {
                int actHumRes = context.getNumOfActiveHumanResources() - 1;
                context.setNumOfActiveHumanResources(actHumRes);
            }
            else
            {
                int actSysRes = context.getNumOfActiveSystemResources() - 1;
                context.setNumOfActiveSystemResources(actSysRes);
            }
        }
        
        // This method always returns true. Every failure is reported as an exception instead.
        return true;   
    }
    
    /**
     * Checks if a resource is available for allocation.
     * 
     * @param resourceId The Id of the resource.
     * 
     * @return <code>true</code> if the resource is available,
     *         <code>false</code> otherwise.
     * 
     */
    public synchronized boolean isResourceAvailable(long resourceId)
    {
        return context.queueManager.
            isResourceAvailableForAllocation(resourceId);
    }
    
    /**
     * Moves the specified queue item to the top of the list.
     * 
     * @param resourceGroupId The id of the containing resource group.
     * @param queueItemId The id of the queue item being moved.
     * 
     * @return new ResourceGroup instance with all moved queue item data.
     * 
     * @throws ActionException if the specified work order is no longer
     *             waiting in the queue.
     * @throws FinderException if the parent resource group is not found.
     * 
     */
    public synchronized ResourceGroup moveQueueItemToTop(long resourceGroupId, long queueItemId)
        throws ActionException, FinderException
    {
        ResourceGroupContainer container = 
            findResourceGroupContainer(resourceGroupId);
        
        // The group's existence is checked before the queue is touched. A false result means the
        // item has left the queue and becomes QE-100.
        boolean result = 
            context.queueManager.moveQueueItemToTop(resourceGroupId, queueItemId);
        handleQueueOperationResult(result);

        // The returned clone is taken after the move, so it reflects the new queue order.
        return cloneResourceGroup(container.getResourceGroup());
    }
    
    /**
     * Moves the specified queue item to the bottom of the list.
     * 
     * @param resourceGroupId The id of the containing resource group.
     * @param queueItemId The id of the queue item being moved.
     * 
     * @return new ResourceGroup instance with all moved queue item data.
     * 
     * @throws ActionException if the specified work order is no longer
     *             waiting in the queue.
     * @throws FinderException if the parent resource group is not found.
     * 
     */
    public synchronized ResourceGroup moveQueueItemToBottom(long resourceGroupId, long queueItemId)
        throws ActionException, FinderException
    {
        ResourceGroupContainer container = 
            findResourceGroupContainer(resourceGroupId);

        boolean result = 
            context.queueManager.moveQueueItemToBottom(resourceGroupId, queueItemId);
        handleQueueOperationResult(result);

        return cloneResourceGroup(container.getResourceGroup());
    }
    
    /**
     * Moves the specified queue item up.
     * 
     * @param resourceGroupId The id of the containing resource group.
     * @param queueItemId The id of the queue item being moved.
     * @param neighborQueueItemId The id of the destination queue item.
     * 
     * @return new ResourceGroup instance with all moved queue item data.
     * 
     * @throws ActionException if the specified work order is no longer
     *             waiting in the queue.
     * @throws FinderException if the parent resource group is not found.
     * 
     */
    public synchronized ResourceGroup moveQueueItemUp(long resourceGroupId, long queueItemId,
        long neighborQueueItemId) throws ActionException, FinderException
    {
        ResourceGroupContainer container = 
            findResourceGroupContainer(resourceGroupId);
        
        boolean result = context.queueManager.moveQueueItemUp(
            resourceGroupId, queueItemId, neighborQueueItemId);
        handleQueueOperationResult(result);
        
        return cloneResourceGroup(container.getResourceGroup());
    }
    
    /**
     * Moves the specified queue item down.
     * 
     * @param resourceGroupId The id of the containing resource group.
     * @param queueItemId The id of the queue item being moved.
     * @param neighborQueueItemId The id of the destination queue item .
     * 
     * @return new ResourceGroup instance with all moved queue item data.
     * 
     * @throws ActionException if the specified work order is no longer
     *             waiting in the queue.
     * @throws FinderException if the parent resource group is not found.
     * 
     */
    public synchronized ResourceGroup moveQueueItemDown(long resourceGroupId, long queueItemId,
        long neighborQueueItemId) throws ActionException, FinderException
    {
        ResourceGroupContainer container = 
            findResourceGroupContainer(resourceGroupId);
        
        boolean result = context.queueManager.moveQueueItemDown(
            resourceGroupId, queueItemId, neighborQueueItemId);
        handleQueueOperationResult(result);
        
        return cloneResourceGroup(container.getResourceGroup());
    }
    
    /**
     * Changes the given resource group's queue UI visibility flag.
     * 
     * @param resourceGroupID Id of the resource group.
     * @param visible <code>true</code> to set the group visible in the
     *            user interface, <code>false</code> to hide it.
     * 
     * @throws FinderException When a resource group for the given id is not
     *             found.
     * @throws DataOperationException In the event of a database error.
     * 
     */
    public synchronized void setResourceGroupQueueUIVisibility(long resourceGroupID, boolean visible)
        throws FinderException, DataOperationException
    {
        logger.debug("Requested Resource Group Queue UI Visibility: " + visible);
        
        ResourceGroupContainer  rgContainer = 
            context.resourceGroups.get(resourceGroupID);
        
        if (rgContainer == null)
        {
            String message = "No Resource Group exists for ID: "
                + resourceGroupID;
            
            throw new FinderException(message);
        }
        
        // Don't do any work if it's already set the same way we're trying to set it
        // We'll look at the resmgr's in-memory resource group so we don't have to
        // look in the database.
        if (rgContainer.getResourceGroup().isVisible() == visible)
        {
            return;
        }
        
        // Clone it so we don't modify the in-memory object without persisting a change.
        ResourceGroup clonedResourceGroup = (ResourceGroup) rgContainer.getResourceGroup().clone();
        // If updateResourceGroup throws, the cached group is never replaced, so its visibility
        // flag stays as it was.
        clonedResourceGroup.setVisible(visible);
        
        ResourceGroup updatedResourceGroup = updateResourceGroup(clonedResourceGroup);
        
        // Set the resmgr's in-memory version of the resource group to what we got from the DB.
        rgContainer.setResourceGroup(updatedResourceGroup);
    }
    
    /**
     * Updates the given resource group in the database within a transaction.
     * 
     * @param resourceGroup The resource group to update.
     * 
     * @return The updated resource group.
     * 
     * @throws DataOperationException In the event of a database error.
     * 
     */
    private ResourceGroup updateResourceGroup(ResourceGroup resourceGroup) throws DataOperationException
    {
        ResourceGroup updatedResourceGroup = null;
        
        Session currentSession = context.getCurrentSession();
        ResourceGroupDAI resGroupDAI = context.daoFactory.getResourceGroupDAO();
        
        try
        {
            currentSession.beginTransaction();
            
            updatedResourceGroup = resGroupDAI.update(resourceGroup);
            
            currentSession.getTransaction().commit();
        }
        catch (RuntimeException ex)
        {
            context.rollbackTransaction(currentSession.getTransaction());
            throw new DataOperationException("Failed to update Resource Group ["
                + resourceGroup.getId() + "] in Database", ex);
        }
        
        return updatedResourceGroup;
    }
    
    private ResourceGroupContainer findResourceGroupContainer(long resourceGroupId)
        throws FinderException
    {
        ResourceGroupContainer container = 
            context.resourceGroups.get(resourceGroupId);
        
        if (container == null)
        {
            // This message mentions moving a queue item because this helper is used only by the
            // moveQueueItem methods.
            String msg = 
                "Could not move Queue Item for Resource Group with id="
                + resourceGroupId + ", no such Resource Group exists.";
            throw new FinderException(msg);
        }
        
        return container;
    }
    
    private void handleQueueOperationResult(boolean result) throws ActionException
    {
        if (!result)
        {
            String message = 
                "The workorder selected to move is not in the queue any longer.";
            // QE-100 is raised whenever a queue move reports false, which happens when the item is
            // no longer waiting.
            throw new ActionException(message, "QE-100");
        }
    }

    /**
     * Initialization of the resource manager.
     * 
     * @throws InvalidLicenseException If the license does not allow the
     *             Resource Manager to be initialized.
     * @throws N2bbException When an error occurs talking to the
     *             Hibernate database.
     * 
     */
    public synchronized void initialize() throws InvalidLicenseException, N2bbException
    {
        context.lifeCycleManager.initialize();
    }
    
    /**
     * Executes the post initialization of the
     * <code>ResourceManager</code> once the engine is
     * completely started.
     * 
     */
    public synchronized void postInitialize()
    {
        context.lifeCycleManager.postInitialize();
    }
    
    /**
     * Shutdown of the resource manager.
     * 
     */
    public void shutdown()
    {
        // Unlike initialize and postInitialize, shutdown does not take the instance lock, so it
        // can run while a synchronized call is in progress.
        context.lifeCycleManager.shutdown();
    }
    
    /**
     * @return The component health status for the Resource Manager.
     * 
     */
    public synchronized ComponentHealthStatus getHealthStatus()
    {
        // The status is OK unless at least one cached resource is in an error operational state.
        // It is also OK when no resources are cached.
        ComponentHealthStatus status = ComponentHealthStatus.OK;
        
        for (ResourceContainer container : context.resources.values())
        {
            Resource resource = container.getResource();
            
            if (resource.getOperationalState().isError())
            {
                status = ComponentHealthStatus.ERROR;
                break;
            }
        }
        
        return status;
    }
    
    /**
     * Returns the name by which this colleague communicates to other colleagues.
     * 
     * @return The name used for communications.
     * 
     * @see com.sysavio.workflow.core.event.IColleague#getColleagueName()
     */
    public String getColleagueName()
    {
        return COLLEAGUE_NAME;
    }
    
    
    
    /**
     * Gets the <code>ColleaguePriority</code> for this colleague.
     * 
     * This colleague receives messages at the NORMAL priority.
     * 
     * @see com.sysavio.workflow.core.event.IColleague#getColleaguePriority()
     * 
     */
    public ColleaguePriority getColleaguePriority()
    {
        return ColleaguePriority.NORMAL;
    }

    
    
    /**
     * Dispatches the events received from the mediator to their handlers.
     * 
     * @param event The received event.
     * 
     */
    public void receive(WorkflowEvent event)
    {
        try
        {
            // receive is not synchronized. Each handler below takes the instance lock by itself,
            // and any exception is logged here rather than passed back to the mediator.
            if (event instanceof AcquireResourceEvent)
            {
                handleAcquireResourceEvent((AcquireResourceEvent) event);
            }
            else if (event instanceof ReleaseResourceEvent)
            {
                handleReleaseResourceEvent((ReleaseResourceEvent) event);
            }
            else if (event instanceof WorkflowProcessEvent)
            {
                WorkflowProcessEvent processEvent = (WorkflowProcessEvent) event;
                WorkflowProcessEventType processEventType = processEvent.getType();
                
                // Process event types without a case are ignored. A TIMEOUT event that is not a
                // NodeTimeoutEvent fails the cast, and the outer catch logs it.
                switch (processEventType)
                {
                    case PAUSED:
                    {
                        handlePauseWorkOrderEvent(processEvent);
                        break;
                    }
                    case CANCELLED:
                    {
                        handleCancelWorkOrderEvent(processEvent);
                        break;
                    }
                    case PRIORITY_CHANGED:
                    {
                        handlePriorityChangedEvent(processEvent);
                        break;
                    }
                    case FAILED:
                    {
                        handleTokenFailedEvent(processEvent);
                        break;
                    }
                    case TIMEOUT:
                    {
                        handleNodeTimeoutEvent((NodeTimeoutEvent) processEvent);
                        break;
                    }
                }
            }
            else if (event instanceof TaskStatusEvent)
            {
                handleTaskStatusEvent((TaskStatusEvent) event);
            }
        }
        catch (Exception e)
        {
            logger.error("Error while handling an event in the Resource Manager.", e);
        }
    }
    
    
    /**
     * Handles events received from the mediator that try to acquire a 
     * resource (by the specified resource group).
     * 
     * @param event The event that wants to acquire a resource from
     *            the specified resource group.
     * 
     */
    private synchronized void handleAcquireResourceEvent(
        AcquireResourceEvent event)
    {
        context.eventHandler.handleAcquireResourceEvent(event);
    }
    
    
    /**
     * Handles events received from the mediator that release a resource (by 
     * the specified resource group).
     * 
     * @param event The event that wants to release a resource of
     *            the specified resource group.
     * 
     */
    private synchronized void handleReleaseResourceEvent(
        ReleaseResourceEvent event)
    {
        context.eventHandler.handleReleaseResourceEvent(event);
    }
    
    
    /**
     * Handle when a WorkOrder is Paused.
     * 
     * @param event The <code>WorkflowProcessEvent</code> to handle.
     * 
     */
    private synchronized void handlePauseWorkOrderEvent(WorkflowProcessEvent event)
    {
        context.eventHandler.handlePauseWorkOrderEvent(event);
    }
    
    
    /**
     * Handle when a work order is Cancelled.
     * 
     * @param event The <code>WorkflowProcessEvent</code> to handle.
     * 
     */
    private synchronized void handleCancelWorkOrderEvent(WorkflowProcessEvent event)
    {
        context.eventHandler.handleCancelWorkOrderEvent(event);
    }
    
    
    /**
     * Update the state of a resource after a work order failure
     * 
     * @param event The <code>WorkflowProcessEvent</code> to handle.
     * 
     */
    private synchronized void handleTokenFailedEvent(WorkflowProcessEvent event)
    {
        context.eventHandler.handleTokenFailedEvent(event);
    }
    
    
    /**
     * Handles when a work order priority changes and reprioritizes any associated
     * Resource Group queues.
     * 
     * @param event The WorkflowProcessEvent to handle.
     * 
     */
    private synchronized void handlePriorityChangedEvent(WorkflowProcessEvent event)
    {
        context.eventHandler.handlePriorityChangedEvent(event);
    }
    
    
    /**
     * Handle when a node times out, specifically when a request has
     * had to wait more then the timeout for a resource.
     * 
     * @param event The NodeTimeoutEvent to handle.
     * 
     */
    private synchronized void handleNodeTimeoutEvent(NodeTimeoutEvent event)
    {
        context.eventHandler.handleNodeTimeoutEvent(event);
    }
    
    
    /**
     * Handle when task status changes.
     * 
     * @param event The TaskStatusEvent to handle.
     * 
     */
    private synchronized void handleTaskStatusEvent(TaskStatusEvent event)
    {
        context.eventHandler.handleTaskStatusEvent(event);
    }
    
    
    
    /**
     * Function called by the Resource Group Container classes whenever 
     * they are notified that a Resource in their owning Resource Group has
     * become available.  The Resource Group will then contact the Queue 
     * Manager and see if there are any outstanding requests for allocation
     * that can be satisfied using an available Resource.
     * 
     * @param resourceGroupId The id of the Resource Group that has said a 
     *            Resource has become available.
     * 
     */
    synchronized boolean tryToAllocate(long resourceGroupId)
    {
        // This is called by group containers with the lock held by this method. Any allocation
        // made by the queue manager happens under the same monitor as the public API.
        return context.queueManager.tryToAllocate(resourceGroupId);
    }
    
    /**
     * Function called by the Resource Container classes whenever they
     * are notified that a Resource has been successfully initialized.
     * The resource becomes available for use after this function is 
     * called.
     * 
     * @param resourceId The id of the Resource that has been initialized.
     * 
     */
    void handleInitializationSuccess(final long resourceId)
    {
        // This method is not synchronized. It only queues the work, so the initialization outcome
        // is applied later on the worker thread, after any synchronized call that is running now
        // has finished.
        eventHandlerPool.execute(new Runnable()
        {
            public void run()
            {
                internallyHandleInitializationSuccess(resourceId);
            }
        });
    }
    
    /**
     * Function called by the Resource Container classes whenever they
     * are notified that a Resource has failed to initialize.
     * 
     * @param resourceId The id of the Resource that failed to initialize.
     * 
     */
    void handleInitializationFailure(final long resourceId)
    {
        eventHandlerPool.execute(new Runnable()
        {
            public void run()
            {
                internallyHandleInitializationFailure(resourceId);
            }
        });
    }
    
    
    /**
     * Internally handles successful initialization locking against the main
     * resource manager instance.
     * 
     * @param resourceId The id of the resource that has been initialized.
     * 
     */
    private synchronized void internallyHandleInitializationSuccess(final long resourceId)
    {
        ResourceContainer container = context.resources.get(resourceId);
        // The resource may have been deleted between queueing and running this task. In that case
        // its container is no longer in the cache and the late callback is dropped.
        if (container == null)
        {
            return;
        }
        
        context.stateManager.handleInitializationSuccess(container);
        
        context.storeResource(resourceId);
    }
    
    /**
     * Internally handles failed initialization locking against the main
     * resource manager instance.
     * 
     * @param resourceId The id of the resource that failed to be initialized.
     * 
     */
    private synchronized void internallyHandleInitializationFailure(final long resourceId)
    {
        ResourceContainer container = context.resources.get(resourceId);
        if (container == null)
        {
            return;
        }
        
        boolean stateChanged = 
            context.stateManager.handleInitializationFailure(container);
        
        // The resource is stored only when the state manager reports a change, which avoids a
        // write on repeated identical failures.
        if (stateChanged)
        {
            context.storeResource(resourceId);
        }
    }
    
    
    
    /**
     * Function called whenever a heartbeat is received back from the
     * specified resource.
     * 
     * @param resourceId The id of the resource that has a working heartbeat.
     * 
     */
    void handleHeartBeatSuccess(final long resourceId)
    {
        // Heartbeat results are queued in the same single-thread pool as initialization results.
        // For any one resource they are therefore applied in arrival order, never concurrently.
        eventHandlerPool.execute(new Runnable()
        {
            public void run()
            {
                internallyHandleHeartBeatSuccess(resourceId);
            }
        });
    }
    
    /**
     * Function called whenever no heartbeat is received back from the
     * specified resource.
     * 
     * @param resourceId The id of the resource that didn't send a heartbeat
     * back to the engine.
     * 
     */
    void handleHeartBeatFailure(final long resourceId)
    {
        eventHandlerPool.execute(new Runnable()
        {
            public void run()
            {
                internallyHandleHeartBeatFailure(resourceId);
            }
        });
    }
    
    
    /**
     * Internally handles successful heartbeat locking against the main
     * resource manager instance.
     * 
     * @param resourceId The id of the resource that has received valid heartbeat.
     * 
     */
    private synchronized void internallyHandleHeartBeatSuccess(final long resourceId)
    {
        ResourceContainer container = context.resources.get(resourceId);
        if (container == null)
        {
            return;
        }
        
        boolean stateChanged = 
            context.stateManager.handleHeartBeatSuccess(container);
        
        // The same rule applies here: a successful heartbeat that changes nothing is not stored.
        if (stateChanged)
        {
            context.storeResource(resourceId);
        }
    }
    
    /**
     * Failed heartbeat handler called internally to handle specific resource id.
     * 
     * @param resourceId The id of the resource that did not receive valid heartbeat.
     * 
     */
    private synchronized void internallyHandleHeartBeatFailure(final long resourceId)
    {
        ResourceContainer container = context.resources.get(resourceId);
        if (container == null)
        {
            return;
        }
        
        boolean stateChanged = 
            context.stateManager.handleHeartBeatFailure(container);
        
        if (stateChanged)
        {
            context.storeResource(resourceId);
        }
        
        // Users are notified after every failed heartbeat while the resource has users, whether or
        // not the state manager reported a state change.
        if (container.getResource().getUserCount() > 0)
        {
            // There is at least 1 user tied to the problematic Resource.
            Resource resource = container.getResource();
            // One clone is built and shared by every event sent below, so all notified tokens see
            // the same snapshot of the resource.
            Resource clone = cloneResource(resource);
            // Notify each user about the problematic Resource
            for (ResourceUser user : resource.getUsers())
            {
                // This is set before the try so that the error log in the catch block always has a
                // value to print, even if reading the user id fails.
                long tokenId = -1L;
                // Each user is notified inside its own try block. A token that cannot be found or
                // notified is logged, and the remaining users are still notified.
                try
                {
                    tokenId = user.getId();
                    logger.debug("Token [" + tokenId + "] currently using Resource["
                        + resource.getId() + "]: " + resource.getName()
                        + " is being notified about a received heartbeat failure.");
                    EngineDriver driver = EngineDriver.getInstance();
                    Token token = driver.getToken(tokenId);
                    Node node = token.getNode();
                    WorkflowEvent event = new ResourceFailedEvent(this, token, node, clone);
                    context.mediator.sendAsync(event);
                }
                catch (Exception ex)
                {
                    logger.error("Failed to notify Token [" + tokenId + "] using Resource["
                        + resource.getId() + "]: " + resource.getName()
                        + " about a received heartbeat failure.", ex);
                }
            }
        }
    }
    
    
    /**
     * Updates the given resource in the database within a transaction,
     * rolling back the transaction on failure.
     * 
     * @param resource The resource to update.
     * 
     * @return The updated Resource instance.
     * 
     */
    private Resource updateResourceInTransaction(Resource resource)
    {
        Resource updatedResource = null;
        
        Session currentSession = context.getCurrentSession();
        ResourceDAI resDAI = context.daoFactory.getResourceDAO();
        
        try
        {
            currentSession.beginTransaction();
            
            // This method does not take the lock itself; every caller is synchronized. On failure
            // the transaction is rolled back and the original RuntimeException is rethrown, so
            // each caller only has to wrap it.
            updatedResource = resDAI.update(resource);
            
            currentSession.getTransaction().commit();
            
            return updatedResource;
        }
        catch (RuntimeException ex)
        {
            context.rollbackTransaction(currentSession.getTransaction());
            throw ex;
        }
    }
    
    
    
    /**
     * Helper method that returns a deep clone of the specified resource object
     * (deep clone meaning all *-to-many relationships such as resource groups
     * are initialized).
     * 
     * @param resource Resource to clone.
     * 
     * @return Cloned version of resource.
     * 
     */
    Resource cloneResource(Resource resource)
    {
        if (resource == null)
        {
            return null;
        }
        
        Resource clone = (Resource) resource.clone();
        
        Set<ResourceGroup> resourceGroupSet = new HashSet<ResourceGroup>();
        // Each group is taken from the group cache by id, not from the resource's own group
        // object, so the clone shows the cached group state. Every group id of the resource must
        // therefore be present in context.resourceGroups.
        for (ResourceGroup group : clone.getResourceGroups())
        {
            ResourceGroupContainer container = context.resourceGroups.get(group.getId());
            ResourceGroup childClone = (ResourceGroup) container.getResourceGroup().clone();
            // The child group clones get empty resource sets, which breaks the resource-to-group
            // cycle so cloning never recurses. For example, resource R in groups G1 and G2 yields
            // R' holding G1' and G2', each with no resources.
            childClone.setResources(new HashSet<Resource>());
            resourceGroupSet.add(childClone);
        }
        clone.setResourceGroups(resourceGroupSet);
        
        return clone;
    }
    
    
    /**
     * Helper method that returns a clone of the specified resource group object
     * (deep clone meaning all *-to-many relationships such as resources are
     * initialized).
     * 
     * @param group Resource group to clone.
     * 
     * @return Cloned version of resource group.
     * 
     */
    ResourceGroup cloneResourceGroup(ResourceGroup group)
    {
        if (group == null)
        {
            return null;
        }
        
        ResourceGroup clone = (ResourceGroup) group.clone();
        
        Set<Resource> resourceSet = new HashSet<Resource>();
        for (Resource resource : clone.getResources())
        {
            // Every member resource must be present in context.resources, because its current
            // cached state is cloned. The children get empty group sets, mirroring cloneResource.
            ResourceContainer container = context.resources.get(resource.getId());
            Resource childClone = (Resource) container.getResource().clone();
            childClone.setResourceGroups(new HashSet<ResourceGroup>());
            resourceSet.add(childClone);
        }
        clone.setResources(resourceSet);
        
        return clone;
    }
}
