package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceTypeDAI;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.event.ResourceTypeCreatedEvent;
import com.sysavio.workflow.resourcemanager.internal.ICloneService;
import com.sysavio.workflow.resourcemanager.internal.IHibernatePersistenceService;
import com.sysavio.workflow.resourcemanager.internal.container.BaseContainer;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Container for a {@link ResourceType}.
 */
public class ResourceTypeContainer extends BaseContainer<ResourceType> {

	private static final long serialVersionUID = -7492495888713366646L;

	private static final Logger LOGGER = Logger.getLogger (ResourceTypeContainer.class);	

	/**
	 * Creates a new instance of <b>ResourceTypeContainer</b>.
	 * 
	 * @param resourceType resource type.
	 */
	public ResourceTypeContainer (ResourceType resourceType) {
		super (resourceType);
	}

	@Override
	public String toString () {
		return "resource type" + getEntity ().toString ();
	}

	/**
	 * Gets the unique identifier of this container.
	 * 
	 * @return unique identifier.
	 */
	@Override
	public Serializable getKey () {
		// The key and the resource type id are both the entity id.
		return getEntity ().getId ();
	}

	/**
	 * Gets the owning resource type identifier.
	 * 
	 * @return resource type identifier.
	 */
	@Override
	public Long getResourceTypeId () {
		return getEntity ().getId ();
	}

	/**
	 * Performs startup tasks on this container.
	 */
	@Override
	protected void doStart () {
		// send the created event only once
		if(getEntity().isSendCreatedEvent()) {
			// modify the entity directly
			getEntity().setSendCreatedEvent(false);
			// send only a clone:
			ICloneService cloneService = getService(ICloneService.class);
			// The flag is cleared on the entity first, so the clone and the later persisted copy
			// both carry false. A second start does not resend the event.
			ResourceType resourceType = cloneService.cloneResourceType(getEntity());
			DefaultMediator.getInstance().sendAsync(new ResourceTypeCreatedEvent(resourceType));
			// tell the data manager that the entity has been changed: 
			updateEntity();
		}
	}

	/**
	 * Performs shutdown tasks on this container.
	 */
	@Override
	protected void doStop () {
		// nothing to do here
	}

	/**
	 * Writes this entity to the distributed cache.
	 */
	@Override
	protected void writeToDistributedCache () {
		IDistributedCache<ResourceType> cache = 
				getService ("WFS:ResourceTypeCache");
		// Same value as getKey, so the cache entry and this container share one key.
		Long key = getEntity ().getId ();
		// send only a clone:
		ICloneService cloneService = getService(ICloneService.class);
		// The cache holds a clone. Later changes to the entity reach the cache only through
		// another write.
		cache.add (key, cloneService.cloneResourceType(getEntity ()));
	}

	/**
	 * Writes this entity to the persistence layer (DB).
	 */
	@Override
	protected void writeToPersistenceStore () {

		// get persistence services
		IHibernatePersistenceService persistenceService = 
				getService (IHibernatePersistenceService.class);
		SessionFactory sessionFactory = persistenceService.getSessionFactory ();

		// get the current session
		Session session = sessionFactory.getCurrentSession ();
		// get the data access object for working with ResourceTypes specifically
		ResourceTypeDAI dai = persistenceService.
			getDataAccessObjectFactory().getResourceTypeDAO();
		// write the clone instance instead of the entity           
		ResourceType resourceType = getService(ICloneService.class).cloneResourceType(getEntity());
		
		// A failed update is rolled back and only logged. No exception reaches the caller, and the
		// in-memory entity keeps the new values.
		persistenceService.beginTransaction (session);
		try {
			dai.update (resourceType);
			persistenceService.commitTransaction (session);
		} catch (RuntimeException e) {
			persistenceService.rollbackTransaction (session);
			String msg = "Failed to internally update ResourceType[id=" + getKey() + 
					"]: " + getEntity().getName() +", the object in memory is different from the DB.";
			LOGGER.error(msg, e);
		}		
	}

	/**
	 * Performs maintenance tasks on the <b>ResourceType</b> container and on the
	 * resource and resource group containers of this resource type.
	 * 
	 * @param resourceTypeDescriptor resource type descriptor.
	 * @param resourceType resource type holding the updated values.
	 */
	public void performMaintenance (ResourceTypeDescriptor resourceTypeDescriptor,
			ResourceType resourceType) {

		// Only these five fields are copied from the updated type; every other field of the entity
		// is left as it was.
		getEntity ().setName(resourceType.getName());
		getEntity ().setConnectionType(resourceType.getConnectionType());
		getEntity ().setHeartbeatConnectionType(resourceType.getHeartbeatConnectionType());
		getEntity ().setNotLicensed(resourceType.isNotLicensed());
		getEntity ().setPluginMissing(resourceType.isPluginMissing());
		
		// tell the data manager that the entity has been changed
		updateEntity ();

		ICacheService<ResourceContainer> cache = 
				getService ("ResourceContainerCache");
		Serializable key;		
		ResourceContainer resourceContainer;
		// Held as a primitive so the equality checks below compare values, not Long references.
		long resourceTypeId = getResourceTypeId ();

		// Keys are read first and each container is fetched again. An entry removed in between
		// comes back null and is skipped.
		for (Serializable s : cache.getKeys ()) {

			// get the container from cache to ensure that we have the latest copy
			key = s;
			resourceContainer = cache.get (key);

			// only running containers of this resource type are maintained
			if (resourceContainer != null && !resourceContainer.isStopped () && 
					resourceTypeId == resourceContainer.getResourceTypeId ()) {

				// lock the container while maintenance is performed
				resourceContainer.getWriteLock ().lock ();

				try {
					// Checked again under the write lock, because the container may have stopped
					// between the first check and taking the lock.
					if (!resourceContainer.isStopped ()) {
						resourceContainer.performMaintenance (resourceTypeDescriptor);	
					}
				} finally {
					// Released in finally so that a failure in maintenance cannot leave the
					// container locked.
					resourceContainer.getWriteLock ().unlock ();
				}
			}
		}
		// Group containers are maintained after all resource containers, using the same
		// check-lock-recheck pattern.
		ICacheService<ResourceGroupContainer> groupCache = 
				getService ("ResourceGroupContainerCache");

		for (Serializable s : groupCache.getKeys ()) {

			// get the container from cache to ensure that we have the latest copy
			key = s;
			ResourceGroupContainer groupContainer = groupCache.get (key);

			// only running containers of this resource type are maintained
			if (groupContainer != null && !groupContainer.isStopped () && 
					resourceTypeId == groupContainer.getResourceTypeId ()) {

				// lock the container while maintenance is performed
				groupContainer.getWriteLock ().lock ();

				try {
					if (!groupContainer.isStopped ()) {
						groupContainer.performMaintenance (resourceTypeDescriptor);	
					}
				} finally {
					groupContainer.getWriteLock ().unlock ();
				}
			}
		}
	}
}
