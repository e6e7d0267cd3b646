package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.resourcemanager.dataaccess.DataAccessObjectFactory;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.graph.exe.Token;

/**
 * Encapsulates the internal state of the {@link ResourceManager}  instance.
 */
final class ResourceManagerContext {

	/** The {@link Logger} instance */
    private static final Logger logger= Logger.getLogger(ResourceManagerContext.class);

	/** The associated {@link ResourceManager} instance */
	ResourceManager manager;

	/** The associated {@link IMediator} instance */
	IMediator mediator;
	
	/** Stored Hibernate context instance */
    HibernateContext persistContext;
    
    /** Instance of the Data Access Object Factory */
    DataAccessObjectFactory daoFactory;

    /** Instance of the Plugin Manager */
    PluginManagement pluginManager;

    /** Map of Resource's keyed by Resource Id */
    Map<Long, ResourceContainer> resources = new HashMap<Long, ResourceContainer>();
    
    /** Map of ResourceGroups keyed by Resource Group Id */
    Map<Long, ResourceGroupContainer> resourceGroups = new HashMap<Long, ResourceGroupContainer>();
    
    /** Map of the set of Resource Types that are defined in the system, keyed by Resource Type Id */
    Map<Long, ResourceType> resourceTypes = new HashMap<Long, ResourceType>();
    
    /** Map of the set of Inactive Resource Types that are defined in the system, keyed by Resource Type Id */
    Map<Long, ResourceType> inactiveResourceTypes = new HashMap<Long, ResourceType>();
    
    /** Number of Active Resources Defined by Plugins of Human Plugin Type */
    int numOfActiveHumanResources = -1;
    
    /** Number of Active Resources Defined by Plugins of System Plugin Type */
    int numOfActiveSystemResources = -1;
    
    /** 
     *  Map to lookup a queued token given a token id, used during token movement 
     *  to determine which resource group has the token queued up so we can perform the move operation.
     */
    Map<Long, Long> queuedTokenLookup = new HashMap<Long, Long>();
    
    //------------------------------------------------------------------------
    //----- Sub Components
    //------------------------------------------------------------------------
    /** the Lifecycle Manager for the context */
    ResourceManagerLifeCycleManager lifeCycleManager;
    
    /** the State Manager for the context */
    ResourceStateManager stateManager;
    
    /** the Validator for the context */
    ResourceManagerValidator validator;
    
    /** the Queue Manager for the context */
    ResourceQueueManager queueManager;
    
    /** the Event Handler for the context */
    ResourceManagerEventHandler eventHandler;
    
    /**
     * Creates a new instance with the supplied arguments and initializes context operations.
     * @param manager the ResourceManager instance to use
     */
    ResourceManagerContext(final ResourceManager manager) {
        // Each sub-component receives this context while it is still being built. persistContext,
        // daoFactory, pluginManager and mediator are not set here. They must be assigned before
        // getCurrentSession or any store method is used.
        this.manager = manager;
        this.lifeCycleManager = new ResourceManagerLifeCycleManager(this);
        this.stateManager = new ResourceStateManager(this);
        this.validator = new ResourceManagerValidator(this);
        this.queueManager = new ResourceQueueManager(this);
        this.eventHandler = new ResourceManagerEventHandler(this);
    }

    /**
     * Returns the Hibernate Session instance associated to the container.
     * @return the associated HBM Session
     */
    Session getCurrentSession() {
        return persistContext.getCurrentSession();
    }
    
    /**
     * Attempt to roll back the transaction, trapping any exceptions.
     * @param transaction the active Hibernate Transaction instance
     */
    void rollbackTransaction(final Transaction transaction) {
        try {
            // A failed rollback is logged and swallowed, so the caller's own failure handling
            // continues. Only RuntimeException is trapped.
            transaction.rollback();
        } catch(RuntimeException ex) {
            logger.error("Failed to roll back the transaction.", ex);
        }
    }

    //==========================================================================
    //----- PackageFriendly methods to handle resource container updates
    //==========================================================================
    /**
     * Return the ResourceContainer that contains an assignment for the Token with
     * the given Id.
     * @param tokenId the Id of the Token being queried
     * @return the matching ResourceContainer or null, if no match is found.
     */
    ResourceContainer findResourceByToken(final long tokenId) {
        ResourceContainer match = null;

        // The match relies on ResourceUser equality with a user built from the token id alone.
        ResourceUser user = new ResourceUser(tokenId);

        // The first match wins. HashMap iteration order is unspecified, so if several resources
        // hold the token, which one is returned is not fixed.
        for (ResourceContainer container : resources.values()) {
            Resource resource = container.getResource();

            if (resource.getUsers().contains(user)) {
                match = container;
                break;
            }
        }

        return match;
    }

    /**
     * Store the resource held in the resource container with the given key 
     * by updating it in the session and setting it in the ResourceContainer.
     * Use this method to save one instance of a container.
     * @param resourceId the ID of the Resource to update
     */
    void storeResource(final long resourceId) {
        Session currentSession = getCurrentSession();
        ResourceDAI resDAI = daoFactory.getResourceDAO();
        
        // The resource id must be present in resources. Otherwise container is null and the call
        // fails before any transaction begins.
        ResourceContainer container = resources.get(resourceId);
        Resource resource = container.getResource();

        try {
            currentSession.beginTransaction();
            Resource updatedResource = resDAI.update(resource);
            // The container takes the updated resource before the commit. If the commit fails,
            // memory keeps the new state while the database rolls back, as the log message says.
            container.setResource(updatedResource);
            //-- Commit
            currentSession.getTransaction().commit();
        } catch (RuntimeException ex) {
            // Failures are logged and rethrown, so callers are told the store failed.
            // This method traps RuntimeException, while the group variants trap Exception.
            rollbackTransaction(currentSession.getTransaction());
            String msg = "Failed to internally update Resource[id=" + resource.getId() + "]: "
                         + resource.getName() + ", the object in memory is different from the DB.";
            logger.error(msg, ex);
            throw ex;
        }
    }

    /**
     * Store the resource held in the resource group with the given key 
     * by updating it in the session and setting it in the ResourceGroupContainer.
     * Use this method to save one instance of a container.
     * @param resourceGroupId the ID of the ResourceGroup to update
     */
    void storeResourceGroup(final long resourceGroupId) {
        Session currentSession = getCurrentSession();
        ResourceGroupDAI rgDAI = daoFactory.getResourceGroupDAO();
        
        // The group id must be present in resourceGroups, or the call fails before the transaction
        // begins.
        ResourceGroupContainer container = resourceGroups.get(resourceGroupId);
        ResourceGroup group = container.getResourceGroup();
        
        try {
            currentSession.beginTransaction();
            //-- Update the Resource Group
            ResourceGroup updatedGroup = rgDAI.update(group);
            // The container is updated before the commit, so a failed commit leaves memory ahead
            // of the database.
            container.setResourceGroup(updatedGroup);
            //-- Commit the state update
            currentSession.getTransaction().commit();
        } catch (Exception ex) {
            rollbackTransaction(currentSession.getTransaction());
            String msg = "Failed to internally update ResourceGroup[id="  + group.getId() 
                         + "]: " + group.getName()
                         + ", the object in memory is different from the DB.";
            logger.error(msg, ex);
            throw ex;
        }
    }

    /**
     * Store the resource held in the resource group and resource with the given key 
     * by updating them in the session and setting it in the ResourceGroupContainer.
     * Use this method to save both instances at the same time.
     * @param resourceId the ID of the Resource to update
     * @param resourceGroupId the ID of the Resource Group to update.
     */
    void storeResourceAndGroup(final long resourceId, final long resourceGroupId) {
        Session currentSession = getCurrentSession();
        
        ResourceGroupDAI rgDAI = daoFactory.getResourceGroupDAO();
        ResourceDAI resDAI = daoFactory.getResourceDAO();
        
        ResourceContainer container = resources.get(resourceId);
        Resource resource = container.getResource();
        
        ResourceGroupContainer rgContainer = resourceGroups.get(resourceGroupId);
        ResourceGroup group = rgContainer.getResourceGroup();

        try {
            currentSession.beginTransaction();
            // Both updates share one transaction, so the database keeps both or neither. Both
            // containers are updated before the commit, though.
            Resource updatedResource = resDAI.update(resource);
            ResourceGroup updatedGroup = rgDAI.update(group);
            container.setResource(updatedResource);
            rgContainer.setResourceGroup(updatedGroup);

            currentSession.getTransaction().commit();
        } catch (Exception ex) {
            rollbackTransaction(currentSession.getTransaction());
            String msg = "Failed to internally update Resource[id=" + resource.getId() + "]: "
                         + resource.getName()
                         + " and ResourceGroup[id=" + group.getId() +  "]: " + group.getName()
                         + ", the object in memory is different from the DB.";
            logger.error(msg, ex);
            throw ex;
        }
    }

    //----- Several methods for returning and setting numOfActiveHumanResources 
    //      and numOfActiveSystemResources properties
    public int getNumOfActiveHumanResources() {
        // The value -1 means no count has been assigned yet. The same applies to the system count.
        return numOfActiveHumanResources;
    }

    public void setNumOfActiveHumanResources(int numOfActiveHumanResources) {
        this.numOfActiveHumanResources = numOfActiveHumanResources;
    }

    public int getNumOfActiveSystemResources() {
        return numOfActiveSystemResources;
    }

    public void setNumOfActiveSystemResources(int numOfActiveSystemResources) {
        this.numOfActiveSystemResources = numOfActiveSystemResources;
    }

    /**
     * Returns a ResourceGroupContainer that contains the given Token, or null
     * if the token is not queued in any resource group.
     * @param token the Token to search for.
     * @return the ResourceGroupContainer to which the Token was queued, or null if the Token was not found in any Resource Group
     */
    ResourceGroupContainer getResourceGroupForToken(final Token token) {
        ResourceGroupContainer container = null;

        // queuedTokenLookup maps a token id to a group id. The token must be non-null, and its
        // long id is boxed for the lookup.
        Long resourceGroupId = queuedTokenLookup.get(token.getId());

        if (resourceGroupId != null) {
            // A lookup entry whose group is no longer in resourceGroups also yields null.
            container = resourceGroups.get(resourceGroupId);
        }

        return container;
    }
}
