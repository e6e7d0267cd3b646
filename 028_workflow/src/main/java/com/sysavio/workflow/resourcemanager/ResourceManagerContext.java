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

/**
 * This class holds all the working data for ResourceManager and its
 * sub-managers, including all the managers and working data collections.
 * 
 */
public final class ResourceManagerContext {

	private static final Logger logger = Logger.getLogger(ResourceManagerContext.class);

	ResourceManager manager;
	IMediator mediator;
	private SessionFactory sessionFactory;
	DataAccessObjectFactory daoFactory;
	PluginManagement pluginManager;
	IAllocationKeyService allocationKeyService;

	Map<Long, ResourceContainer> resources = new HashMap<Long, ResourceContainer>();
	Map<Long, ResourceGroupContainer> resourceGroups = new HashMap<Long, ResourceGroupContainer>();
	Map<Long, ResourceType> resourceTypes = new HashMap<Long, ResourceType>();
	Map<Long, ResourceType> inactiveResourceTypes = new HashMap<Long, ResourceType>();
	/**
	 * Maps a queued token id to the id of its resource group, as read by getResourceGroupForToken.
	 */
	Map<Long, Long> queuedTokenLookup = new HashMap<Long, Long>();

	/**
	 * Starts at -1, so a count that was never set can be told apart from zero active resources.
	 */
	int numOfActiveSystemResources = -1;
	int numOfActiveHumanResources = -1;

	/**
	 * These sub-managers receive this before the constructor body runs. While they are being
	 * built, sessionFactory, daoFactory and allocationKeyService are still null, so they must not
	 * use them then.
	 */
	ResourceManagerLifeCycleManager lifeCycleManager = new ResourceManagerLifeCycleManager(this);
	ResourceStateManager stateManager = new ResourceStateManager(this);
	ResourceManagerValidator validator = new ResourceManagerValidator(this);
	ResourceQueueManager queueManager = new ResourceQueueManager(this);
	ResourceManagerEventHandler eventHandler = new ResourceManagerEventHandler(this);

	int systemResourceLimit;
	int humanResourceLimit;

	/**
	 * Instantiates a new ResourceManagerContext instance.
	 * 
	 * @param sessionFactory
	 *            the Hibernate SessionFactory needed to communicate with
	 *            database.
	 * @param systemResourceLimit
	 *            the maximum number of Resources assigned to a token for
	 *            system-handled queuing/routing
	 * @param humanResourceLimit
	 *            the maximum number of Resources assigned to a token for
	 *            human-handled queuing/routing
	 */
	public ResourceManagerContext(SessionFactory sessionFactory, int systemResourceLimit, int humanResourceLimit) {
		allocationKeyService = new AllocationKeyService();
		this.sessionFactory = sessionFactory;
		// The DAOs come from the same factory as getCurrentSession, so their work joins the
		// transactions begun by the store methods.
		daoFactory = new HibernateDAOFactory(sessionFactory);
		this.systemResourceLimit = systemResourceLimit;
		this.humanResourceLimit = humanResourceLimit;
	}

	/**
	 * Gets the current hibernate session from the SessionFactory using the
	 * current thread context to track it.
	 * 
	 * @return the current hibernate session.
	 */
	Session getCurrentSession() {
		return sessionFactory.getCurrentSession();
	}

	/**
	 * Roll back the given transaction.
	 * 
	 * @param transaction
	 *            The transaction to be rolled back.
	 */
	void rollbackTransaction(Transaction transaction) {
		// A rollback failure is only logged, so the caller's own failure handling still completes.
		try {
			transaction.rollback();
		} catch (RuntimeException ex) {
			logger.error("Failed to roll back the transaction.", ex);
		}
	}

	/**
	 * Find ResourceContainer that contains a Resource by ResourceUser ID.
	 * 
	 * @param tokenId
	 *            the ID of the user (token) to be looked up among the known
	 *            Resources.
	 * 
	 * @return A ResourceContainer associated with the token/Resource. This will
	 *         be null if no ResourceContainer maps to the
	 *         given token ID.
	 */
	ResourceContainer findResourceByToken(long tokenId) {

		ResourceContainer match = null;
		// Matching relies on ResourceUser equality with a new instance built from the token id.
		// The first container found is returned, and HashMap iteration order is unspecified.
		ResourceUser user = new ResourceUser(tokenId);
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
	 * Update the Resource's state by saving the given Resource entity.
	 * 
	 * @param resourceId
	 *            The id of the Resource for which the state should be updated.
	 */
	void storeResource(long resourceId) {
		// Nothing is written unless the manager is ONLINE. The in-memory resource keeps the change
		// either way. The group store methods make no such check.
		if (manager.state != ResourceManager.State.ONLINE) {
			return;
		}

		Session currentSession = getCurrentSession();
		ResourceDAI resDAI = daoFactory.getResourceDAO();
		// The id must be present in resources; an unknown id throws NullPointerException before
		// any transaction begins.
		ResourceContainer container = resources.get(resourceId);
		Resource resource = container.getResource();

		try {
			currentSession.beginTransaction();

			Resource updatedResource = resDAI.update(resource);
			// The container takes the updated entity before commit. If commit then fails, the
			// container keeps it while the database rolls back, which is why the log says memory
			// differs from the DB.
			container.setResource(updatedResource);

			currentSession.getTransaction().commit();
		} catch (RuntimeException ex) {
			rollbackTransaction(currentSession.getTransaction());
			String msg = new StringBuilder("Failed to internally update Resource[id=").append(resource.getId()).append("]: ")
					.append(resource.getName()).append(", the object in memory is different from the DB.").toString();
			logger.error(msg, ex);
		}
	}

	/**
	 * Update the ResourceGroup's state by saving the given ResourceGroup
	 * entity.
	 * 
	 * @param resourceGroupId
	 *            The id of the Group for which the state should be updated.
	 */
	void storeResourceGroup(long resourceGroupId) {
		Session currentSession = getCurrentSession();
		ResourceGroupDAI rgDAI = daoFactory.getResourceGroupDAO();
		ResourceGroupContainer container = resourceGroups.get(resourceGroupId);
		ResourceGroup group = container.getResourceGroup();

		try {
			// Failures are logged and swallowed, so callers cannot tell whether the group was
			// persisted.
			currentSession.beginTransaction();

			ResourceGroup updatedGroup = rgDAI.update(group);
			container.setResourceGroup(updatedGroup);

			currentSession.getTransaction().commit();
		} catch (Exception ex) {
			rollbackTransaction(currentSession.getTransaction());
			String msg = new StringBuilder("Failed to internally update ResourceGroup[id=").append(group.getId()).append("]: ")
					.append(group.getName()).append(", the object in memory is different from the DB.").toString();
			logger.error(msg, ex);
		}
	}

	/**
	 * Save the Resource's and ResourceGroup's states together into a single
	 * transaction.
	 * 
	 * @param resourceId
	 *            The id of the Resource for which the state should be updated.
	 * @param resourceGroupId
	 *            The id of the Resource Group for which the state should be
	 *            updated.
	 */
	void storeResourceAndGroup(long resourceId, long resourceGroupId) {
		Session currentSession = getCurrentSession();
		ResourceGroupDAI rgDAI = daoFactory.getResourceGroupDAO();
		ResourceDAI resDAI = daoFactory.getResourceDAO();

		ResourceContainer container = resources.get(resourceId);
		Resource resource = container.getResource();

		ResourceGroupContainer rgContainer = resourceGroups.get(resourceGroupId);
		ResourceGroup group = rgContainer.getResourceGroup();

		try {
			currentSession.beginTransaction();

			// Both updates share one transaction, so they commit or roll back together. Containers
			// are replaced only after both update calls return.
			Resource updatedResource = resDAI.update(resource);
			ResourceGroup updatedGroup = rgDAI.update(group);
			container.setResource(updatedResource);
			rgContainer.setResourceGroup(updatedGroup);

			currentSession.getTransaction().commit();
		} catch (Exception ex) {
			rollbackTransaction(currentSession.getTransaction());
			String msg = new StringBuilder("Failed to internally update Resource[id=").append(resource.getId()).append("]: ")
					.append(resource.getName()).append(" and ResourceGroup[id=").append(group.getId()).append("]: ")
					.append(group.getName()).append(", the object in memory is different from the DB.").toString();
			logger.error(msg, ex);
		}
	}

	/**
	 * Gets the number of active human resources.
	 * 
	 * @return the numOfActiveHumanResources
	 */
	public int getNumOfActiveHumanResources() {
		return numOfActiveHumanResources;
	}

	/**
	 * Sets the number of active human resources.
	 * 
	 * @param numOfActiveHumanResources
	 *            the numOfActiveHumanResources to set
	 */
	public void setNumOfActiveHumanResources(int numOfActiveHumanResources) {
		this.numOfActiveHumanResources = numOfActiveHumanResources;
	}

	/**
	 * Gets the number of active system resources.
	 * 
	 * @return the numOfActiveSystemResources
	 */
	public int getNumOfActiveSystemResources() {
		return numOfActiveSystemResources;
	}

	/**
	 * Sets the number of active system resources.
	 * 
	 * @param numOfActiveSystemResources
	 *            the numOfActiveSystemResources to set
	 */
	public void setNumOfActiveSystemResources(int numOfActiveSystemResources) {
		this.numOfActiveSystemResources = numOfActiveSystemResources;
	}

	/**
	 * Gets the resource group associated with a token.
	 * 
	 * @param token
	 *            The token, for which the Queue and group should be found.
	 * @return The Group associated with the given token.
	 */
	ResourceGroupContainer getResourceGroupForToken(Token token) {
		ResourceGroupContainer container = null;

		// Returns null when the token is not queued or its group id is no longer in
		// resourceGroups.
		Long resourceGroupId = queuedTokenLookup.get(token.getId());
		if (resourceGroupId != null) {
			container = resourceGroups.get(resourceGroupId);
		}

		return container;
	}
}
