/*
 * Answers locator queries in two ways. findResource scans the ResourceContainerCache service and
 * checks each container's users under its read lock. The type-id lookups get DAOs from the
 * registry's IHibernatePersistenceService and run each query in its own transaction: begin,
 * commit, or roll back and rethrow on RuntimeException. Only group-id lookups read and fill
 * resourceTypeIdCache. start must run before any group lookup or setResourceTypeIdForGroup,
 * because the cache is created there and stop sets it back to null.
 */
package com.sysavio.workflow.resourcemanager.internal;

import com.sysavio.workflow.core.service.cache.CacheService;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.resourcemanager.ResourceContainer;
import com.sysavio.workflow.resourcemanager.dataaccess.DataAccessObjectFactory;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceTypeDAI;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;

import java.io.Serializable;

import org.hibernate.Session;

public class ResourceManagementLocatorService extends ResourceManagementService implements ILocatorService{
	/**
	 * Maps group id to resource type id; null until start and again after stop.
	 */
	private ICacheService<Long> resourceTypeIdCache;

	/**
	 * Returns the first cached container whose entity's users contain a ResourceUser built from
	 * tokenId, or null if the cache is empty or nothing matches.
	 */
	public ResourceContainer findResource(long tokenId) {
		ResourceContainer resource = null;
		ResourceUser user = new ResourceUser(tokenId);
		ICacheService<ResourceContainer> cache = getResourceCache();
		for (Serializable key : cache.getKeys()) {

			ResourceContainer rc = cache.get(key);
			// A key whose get returns null is skipped.
			if (rc != null) {
				rc.getReadLock().lock();
				try {
					Resource r = rc.getEntity();
					if (r.getUsers().contains(user)) {
						resource = rc;
						break;
					}
				} finally {
					rc.getReadLock().unlock();
				}
			}
		}
		return resource;
	}

	/**
	 * Checks the cache first and goes to the database only on a miss. For example, the first call
	 * for group 7 runs a transaction and caches 7 mapped to the found type; the next call for 7
	 * returns from the cache without a transaction.
	 */
	public Long getResourceTypeIdForGroup(long resourceGroupId){
		Long resourceTypeId =resourceTypeIdCache.get(new Long(resourceGroupId));
		if(resourceTypeId==null){
			IHibernatePersistenceService persistenceService = getPersistenceService();

			DataAccessObjectFactory factory = persistenceService.getDataAccessObjectFactory();
			ResourceGroupDAI dao = factory.getResourceGroupDAO();

			Session s = persistenceService.getCurrentSession();
			persistenceService.beginTransaction(s);
			try {
				resourceTypeId = dao.findResourceTypeIDByKey(resourceGroupId);
				persistenceService.commitTransaction(s);
			} catch (RuntimeException ex) {
				getPersistenceService().rollbackTransaction(s);
				throw ex;
			}
			// A null result is not cached, so each lookup of an unknown group queries the database
			// again.
			if(resourceTypeId!=null){
				setResourceTypeIdForGroup(resourceGroupId,resourceTypeId);
			}
		}
		return resourceTypeId;
	}
	/**
	 * Always queries the database; name lookups never touch resourceTypeIdCache.
	 */
	public Long getResourceTypeIdForGroupName(String resourceGroupName){
		Long resourceTypeId =null;
		IHibernatePersistenceService persistenceService = getPersistenceService();

		DataAccessObjectFactory factory = persistenceService.getDataAccessObjectFactory();
		ResourceGroupDAI dao = factory.getResourceGroupDAO();

		Session s = persistenceService.getCurrentSession();
		persistenceService.beginTransaction(s);
		try {
			resourceTypeId = dao.findResourceTypeByGroupName(resourceGroupName);
			persistenceService.commitTransaction(s);
		} catch (RuntimeException ex) {
			getPersistenceService().rollbackTransaction(s);
			throw ex;
		}

		return resourceTypeId;
	}
	/**
	 * Throws NullPointerException if called before start or after stop, since the cache field is
	 * null then.
	 */
	public void setResourceTypeIdForGroup(long resourceGroupId,long resourceTypeId){
		resourceTypeIdCache.add(new Long(resourceGroupId),new Long(resourceTypeId));
	}

	/**
	 * Uses the same transaction pattern as the group lookup but caches nothing.
	 */
	public Long getResourceTypeIdForResource(long resourceId){
		Long resourceTypeId =null;
		IHibernatePersistenceService persistenceService = getPersistenceService();

		DataAccessObjectFactory factory = persistenceService.getDataAccessObjectFactory();
		ResourceDAI dao = factory.getResourceDAO();

		Session s = persistenceService.getCurrentSession();
		persistenceService.beginTransaction(s);
		try {
			resourceTypeId = dao.findResourceTypeIDByKey(resourceId);
			persistenceService.commitTransaction(s);
		} catch (RuntimeException ex) {
			getPersistenceService().rollbackTransaction(s);
			throw ex;
		}
		return resourceTypeId;
	}
	public Long getResourceTypeIdForResourceName(String resourceName){
		Long resourceTypeId =null;
		IHibernatePersistenceService persistenceService = getPersistenceService();

		DataAccessObjectFactory factory = persistenceService.getDataAccessObjectFactory();
		ResourceDAI dao = factory.getResourceDAO();

		Session s = persistenceService.getCurrentSession();
		persistenceService.beginTransaction(s);
		try {
			resourceTypeId = dao.findResourceTypeByResourceName(resourceName);
			persistenceService.commitTransaction(s);
		} catch (RuntimeException ex) {
			getPersistenceService().rollbackTransaction(s);
			throw ex;
		}
		return resourceTypeId;
	}
	/**
	 * Resolves the type id through the resource-type DAO by the device's system id; it is not
	 * cached.
	 */
	public Long getResourceTypeIdForDevice(String systemId){
		Long resourceTypeId =null;
		IHibernatePersistenceService persistenceService = getPersistenceService();

		DataAccessObjectFactory factory = persistenceService.getDataAccessObjectFactory();
		ResourceTypeDAI dao = factory.getResourceTypeDAO();

		Session s = persistenceService.getCurrentSession();
		persistenceService.beginTransaction(s);
		try {
			resourceTypeId = dao.findIDBySystemID(systemId);
			persistenceService.commitTransaction(s);
		} catch (RuntimeException ex) {
			getPersistenceService().rollbackTransaction(s);
			throw ex;
		}
		return resourceTypeId;

	}
	/**
	 * Builds a new cache on each start, so mappings stored before a stop are not kept.
	 */
	public void start() {
		resourceTypeIdCache = new CacheService<Long>(RESOURCE_TYPE_ID_CACHE,Integer.MAX_VALUE);
		resourceTypeIdCache.start();
	}

	public void stop() {
		resourceTypeIdCache.stop();
		resourceTypeIdCache = null;
	}

	/**
	 * Looks the resource cache up by service name on every call.
	 */
	private ICacheService<ResourceContainer> getResourceCache() {
		return getService("ResourceContainerCache");
	}
	/**
	 * Fetched from the registry on each call rather than held in a field.
	 */
	private IHibernatePersistenceService getPersistenceService() {
		return getRegistry().lookup(IHibernatePersistenceService.class);
	}



	/**
	 * Name under which the type-id cache is created in start.
	 */
	private static final String RESOURCE_TYPE_ID_CACHE="ResourceTypeIDCache";

}
