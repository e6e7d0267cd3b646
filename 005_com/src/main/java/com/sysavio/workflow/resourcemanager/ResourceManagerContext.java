/*
 * Holds the shared state of the resource management engine: the Hibernate SessionFactory and DAO
 * factory, master maps of resource and resource-group containers keyed by id, resource type
 * tables, the token-to-group queue lookup and cached active resource counts. The helper components
 * are built in the constructor with this context and reach the state through its package-private
 * fields. The store methods write a container's in-memory entity through a DAO inside a
 * transaction on the current Session and, once the DAO call returns, put the returned entity back
 * into the container. On failure they roll back and log rather than rethrow.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.resourcemanager.dataaccess.DataAccessObjectFactory;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.hibernate.HibernateDAOFactory;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jbpm.graph.exe.Token;

public final class ResourceManagerContext {

    private static final Logger logger = Logger.getLogger(ResourceManagerContext.class);
    
    ResourceManager manager;

    IMediator mediator;

    /**
     * Kept only to reach the current Session; the DAO factory is built from the same
     * SessionFactory.
     */
    private SessionFactory sessionFactory;

    DataAccessObjectFactory daoFactory;

    PluginManagement pluginManager;

    IAllocationKeyService allocationKeyService;

    /*
     * Master map for the Resource Containers
     */
    Map<Long, ResourceContainer> resources = new HashMap<Long, ResourceContainer>();

    /*
     * Master map for the ResourceGroup Containers
     */
    Map<Long, ResourceGroupContainer> resourceGroups = new HashMap<Long, ResourceGroupContainer>();

    /*
     * Master map for the Resource Types
     */
    Map<Long, ResourceType> resourceTypes = new HashMap<Long, ResourceType>();

    /*
     * Quick look up table for the inactive Resource Types
     */
    Map<Long, ResourceType> inactiveResourceTypes = new HashMap<Long, ResourceType>();

    /*
     * Quick look up table for getting the ResourceGroup for
     * an jBPM token that has been queued.
     */
    Map<Long, Long> queuedTokenLookup = new HashMap<Long, Long>();

    /*
     * Cached count of the number of active system resources
     */
    int numOfActiveSystemResources = -1;

    /*
     * Cached count of the number of active human resources
     */
    int numOfActiveHumanResources = -1;
    
    /*
     * Resource Management Engine staff
     */
    ResourceManagerLifeCycleManager lifeCycleManager;

    ResourceStateManager stateManager;

    ResourceManagerValidator validator;

    ResourceQueueManager queueManager;

    ResourceManagerEventHandler eventHandler;

    /**
     * @param sessionFactory the Hibernate SessionFactory used for persistence
     */
    public ResourceManagerContext(SessionFactory sessionFactory) {

        // The helpers receive this context before sessionFactory and daoFactory are assigned
        // below, so their constructors would still see those fields as null.
        this.lifeCycleManager = new ResourceManagerLifeCycleManager(this);
        this.stateManager = new ResourceStateManager(this);
        this.validator = new ResourceManagerValidator(this);
        this.queueManager = new ResourceQueueManager(this);
        this.eventHandler = new ResourceManagerEventHandler(this);

        allocationKeyService = new AllocationKeyService();

        this.sessionFactory = sessionFactory;
        // Every DAO obtained by the store methods comes from this factory, bound to the same
        // SessionFactory as getCurrentSession.
        this.daoFactory = new HibernateDAOFactory(sessionFactory);
    }

    /**
     * @return the current Hibernate Session
     */
    Session getCurrentSession() {
        // Returns whatever Session Hibernate binds to the current context, so the store methods
        // share that session rather than opening their own.
        return sessionFactory.getCurrentSession();
    }

    /**
     * Rolls back the supplied transaction if possible.
     * 
     * @param transaction
     */
    void rollbackTransaction(Transaction transaction) {
        // A failing rollback is logged and swallowed so that the caller can still log the original
        // failure.
        try {
            transaction.rollback();
        } catch (RuntimeException ex) {
            logger.error("Failed to roll back the transaction.", ex);
        }
    }

    /**
     * Scans every resource container and returns the first whose users contain a ResourceUser
     * built from the token id, so the match depends on ResourceUser equality. Returns null when no
     * resource holds the token, and among several matches the order follows HashMap iteration.
     */
    ResourceContainer findResourceByToken(long tokenId) {

        ResourceContainer match = null;
        ResourceUser user = new ResourceUser(tokenId);

        for (ResourceContainer container : this.resources.values()) {
            Resource resource = container.getResource();
            if (resource.getUsers().contains(user)) {
                match = container;
                break;
            }
        }

        return match;
    }

    /**
     * resourceId must already be a key of resources, since the container is used without a null
     * check.
     */
    void storeResource(long resourceId) {
        Session currentSession = getCurrentSession();
        ResourceDAI resDAI = this.daoFactory.getResourceDAO();
        ResourceContainer container = this.resources.get(resourceId);
        Resource resource = container.getResource();

        try {
            currentSession.beginTransaction();

            // The DAO's returned entity replaces the container's one, which through
            // ResourceContainer.setResource also refreshes the strategies' clones.
            Resource updatedResource = resDAI.update(resource);
            container.setResource(updatedResource);

            currentSession.getTransaction().commit();
        } catch (RuntimeException ex) {
            // Runtime failures end here: the transaction is rolled back and the error logged, not
            // rethrown.
            rollbackTransaction(currentSession.getTransaction());
            String msg = "Failed to internally update Resource[id=" + resource.getId() + "]: " + resource.getName()
                         + ", the object in memory is different from the DB.";
            logger.error(msg, ex);
        }
    }

    void storeResourceGroup(long resourceGroupId) {
        Session currentSession = getCurrentSession();
        ResourceGroupDAI rgDAI = this.daoFactory.getResourceGroupDAO();
        ResourceGroupContainer container = this.resourceGroups.get(resourceGroupId);
        ResourceGroup group = container.getResourceGroup();

        try {
            currentSession.beginTransaction();

            ResourceGroup updatedGroup = rgDAI.update(group);
            // Only the group reference is replaced; unlike setResource, no other object is told of
            // the change.
            container.setResourceGroup(updatedGroup);

            currentSession.getTransaction().commit();
        } catch (Exception ex) {
            rollbackTransaction(currentSession.getTransaction());
            String msg = "Failed to internally update ResourceGroup[id=" + group.getId() + "]: "
                         + group.getName() + ", the object in memory is different from the DB.";
            logger.error(msg, ex);
        }
    }

    /**
     * Writes both entities in one transaction, so a failure in either update rolls back both.
     */
    void storeResourceAndGroup(long resourceId,
                               long resourceGroupId) {
        Session currentSession = getCurrentSession();
        ResourceGroupDAI rgDAI = this.daoFactory.getResourceGroupDAO();
        ResourceDAI resDAI = this.daoFactory.getResourceDAO();

        ResourceContainer container = this.resources.get(resourceId);
        Resource resource = container.getResource();

        ResourceGroupContainer rgContainer = this.resourceGroups.get(resourceGroupId);
        ResourceGroup group = rgContainer.getResourceGroup();

        try {
            currentSession.beginTransaction();

            Resource updatedResource = resDAI.update(resource);
            ResourceGroup updatedGroup = rgDAI.update(group);

            // Both containers are updated only after both DAO calls return, so if the group update
            // throws, neither container changes.
            container.setResource(updatedResource);
            rgContainer.setResourceGroup(updatedGroup);

            currentSession.getTransaction().commit();
        } catch (Exception ex) {
            rollbackTransaction(currentSession.getTransaction());
            String msg = "Failed to internally update Resource[id=" + resource.getId()
                         + "]: " + resource.getName() + " and ResourceGroup[id="
                         + group.getId() + "]: " + group.getName()
                         + ", the object in memory is different from the DB.";
            logger.error(msg, ex);
        }
    }

    /**
     * @return the numOfActiveHumanResources
     */
    public int getNumOfActiveHumanResources() {
        // Starts at -1 until setNumOfActiveHumanResources stores a count; nothing in this class
        // recomputes it.
        return numOfActiveHumanResources;
    }

    /**
     * @param numOfActiveHumanResources the numOfActiveHumanResources to set
     */
    public void setNumOfActiveHumanResources(int numOfActiveHumanResources) {
        this.numOfActiveHumanResources = numOfActiveHumanResources;
    }

    /**
     * @return the numOfActiveSystemResources
     */
    public int getNumOfActiveSystemResources() {
        return numOfActiveSystemResources;
    }

    /**
     * @param numOfActiveSystemResources the numOfActiveSystemResources to set
     */
    public void setNumOfActiveSystemResources(int numOfActiveSystemResources) {
        this.numOfActiveSystemResources = numOfActiveSystemResources;
    }

    ResourceGroupContainer getResourceGroupForToken(Token token) {

        ResourceGroupContainer container = null;
        // token.getId() is boxed to Long for the lookup; a token that was never queued yields
        // null.
        Long resourceGroupId = this.queuedTokenLookup.get(token.getId());

        if (resourceGroupId != null) {
            // Returns null both for an unqueued token and for a group id with no container in
            // resourceGroups.
            container = this.resourceGroups.get(resourceGroupId);
        }

        return container;
    }
}
