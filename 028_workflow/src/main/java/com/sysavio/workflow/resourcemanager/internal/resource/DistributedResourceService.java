/*
 * Serves resource reads and state changes in two ways. Searches, counts, the active flag, the
 * health check and lookups with no known resource type go straight to the database, each inside a
 * begin/commit/rollback transaction on the current Hibernate session. Every other call builds a
 * callable, usually carrying a resource type id, and hands it to the distributed task executor.
 * The type id comes from the locator service, or from the resource DAO for user and connection
 * string lookups. A null id ends the call early or falls back to the database. Declared checked
 * exceptions from tasks are rethrown unchanged, and the executor wraps any other failure.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.core.health.ComponentHealthStatus;
import com.sysavio.workflow.resourcemanager.ActionException;
import com.sysavio.workflow.resourcemanager.DataOperationException;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.IAllocationKeyService;
import com.sysavio.workflow.resourcemanager.IResourceService;
import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.dataaccess.DataAccessObjectFactory;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.internal.ICloneService;
import com.sysavio.workflow.resourcemanager.internal.IDistributedServiceTaskExecutor;
import com.sysavio.workflow.resourcemanager.internal.IHibernatePersistenceService;
import com.sysavio.workflow.resourcemanager.internal.ILocatorService;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class DistributedResourceService extends ResourceManagementService implements IResourceManagementService, IResourceService {
	private static final Logger LOGGER = Logger.getLogger(DistributedResourceService.class);
	@Override
	public List<Resource> getAllResources() {
		Callable<List<Resource>> c = new GetAllResourcesCallable();
		String m = "Failed to get all resources";
		// Each element of the returned collection is one list of resources, and either the
		// collection or any list in it may be null. Both cases are skipped, so the caller always
		// gets a list, empty when nothing comes back.
		Collection<List<Resource>> rc = this.getDistributedExecutor().runMultiTask(c, m);
		// Lists are concatenated without removing duplicates, so results [[A, B], null, [C]]
		// become [A, B, C].
		List<Resource> resList = new ArrayList<Resource>();
		if(rc != null){
			for (List<Resource> l: rc){
				if(l != null) resList.addAll(l);
			}
		}
		
		return resList;
	}
	@Override
	public List<Resource> getResourcesBySearchCriteria(SearchCriteria sc) throws DataOperationException {
		List<Resource> resourceList = null;
		ResourceDAI dao = this.getPersistenceService().getDataAccessObjectFactory().getResourceDAO();
		Session session = this.getPersistenceService().getCurrentSession();
		// The transaction is begun outside the try block, so only a RuntimeException from the DAO
		// call or the commit triggers the rollback. That exception is then rethrown as a checked
		// DataOperationException.
		this.getPersistenceService().beginTransaction(session);
		try{
			resourceList = dao.findBySearchCriteria(sc);
			this.getPersistenceService().commitTransaction(session);
		}catch(RuntimeException ex){
			this.getPersistenceService().rollbackTransaction(session);
			throw new DataOperationException("Failed to get the list of Resources from the Database.", ex);
		}
		return resourceList;
	}

	@Override
	public int getActiveResourcesCount() {
		int count = 0;
		ResourceDAI dao = this.getPersistenceService().getDataAccessObjectFactory().getResourceDAO();
		Session session = this.getPersistenceService().getCurrentSession();
		this.getPersistenceService().beginTransaction(session);
		try{
			count = dao.countByActive();
			this.getPersistenceService().commitTransaction(session);
		}catch(RuntimeException ex){
			this.getPersistenceService().rollbackTransaction(session);
			// The method declares no checked exception, so a failure is rethrown as an unchecked
			// RuntimeException, unlike the search method above.
			throw new RuntimeException("Failed to get the count of active resources from the database.", ex);
		}
		
		return count;
	}
	@Override
	public Resource getResource(long resourceId) throws FinderException, DataOperationException {
		// The start time is used only for the elapsed-time debug message. That message is skipped
		// when an exception is thrown.
		long start = System.currentTimeMillis();
		Resource resource = null;
		// The locator's answer picks the path: a null type id means a direct database read, and
		// any other value sends a task carrying that type id to the distributed executor.
		Long resourceTypeId = this.getLocatorService().getResourceTypeIdForResource(resourceId);
		if (resourceTypeId == null) {
			/*
			 * No resource type is known for this resource, so read it
			 * directly from the database.
			 */
			Session session = this.getPersistenceService().getCurrentSession();
	
			DataAccessObjectFactory factory = this.getPersistenceService().getDataAccessObjectFactory();
			ResourceDAI dao = factory.getResourceDAO();
			
	
			
			this.getPersistenceService().beginTransaction(session);
			try{
				resource = dao.findByKey(resourceId);
				// The found entity goes through the clone service while the transaction is still
				// open, and the clone service's result is what gets returned.
				resource = this.getCloneService().cloneResource(resource);
				this.getPersistenceService().commitTransaction(session);
			}catch(RuntimeException ex){
				this.getPersistenceService().rollbackTransaction(session);
				throw new DataOperationException("Failed to get the Resource[" + resourceId + "] from the Database.", ex);
			}
			
		} else {
			
			Callable<Resource> c = new GetResourceCallable(resourceTypeId, resourceId);
			String m = "Failed to get resource[" + resourceId + "]";
			
			
			try {
				// The executor is told which checked exception classes may pass through. Those two
				// are rethrown as they are. Any other exception becomes whatever wrapError
				// returns, which the compiler only lets be thrown if it is unchecked or one of the
				// declared types.
				resource = this.getDistributedExecutor().runDataOperationTask(c, m, FinderException.class, DataOperationException.class);
			} catch(FinderException e) {
				throw e;
			} catch(DataOperationException e) {
				throw e;
			} catch(Exception e) {
				throw this.getDistributedExecutor().wrapError(m, e);
			}
		}
		LOGGER.debug("Time taken to allocate a reource [resourceId:" + resourceId + "] - time:" + (System.currentTimeMillis()-start));
		return resource;
	}
	@Override
	public Resource getResourceByName(String resourceName) throws FinderException, DataOperationException {
		long start = System.currentTimeMillis();
		Resource resource = null;
		// Follows the same two-path logic as getResource, but keyed on the resource name instead
		// of the id.
		Long resourceTypeId = this.getLocatorService().getResourceTypeIdForResourceName(resourceName);
		if (resourceTypeId == null) {
			/*
			 * No resource type is known for this resource, so read it
			 * directly from the database.
			 */
			
			Session session = this.getPersistenceService().getCurrentSession();
	
			DataAccessObjectFactory factory = this.getPersistenceService().getDataAccessObjectFactory();
			ResourceDAI dao = factory.getResourceDAO();
			
			
			this.getPersistenceService().beginTransaction(session);
			try{
				resource = dao.findByName(resourceName);
				resource = this.getCloneService().cloneResource(resource);
				this.getPersistenceService().commitTransaction(session);
			}catch(RuntimeException ex){
				this.getPersistenceService().rollbackTransaction(session);
				throw new DataOperationException("Failed to get the Resource[" + resourceName + "] from the Database.", ex);
			}
			
		} else {
		
			Callable<Resource> c = new GetResourceByNameCallable(resourceTypeId, resourceName);
			String m = "Failed to get resource[" + resourceName + "]";
			
			
			try {
				resource = this.getDistributedExecutor().runDataOperationTask(c, m, FinderException.class, DataOperationException.class);
			} catch(FinderException e) {
				throw e;
			} catch(DataOperationException e) {
				throw e;
			} catch(Exception e) {
				throw this.getDistributedExecutor().wrapError(m, e);
			}
		}
		LOGGER.debug("Time taken to get a resource [resourceName:" + resourceName + "] - time:" + (System.currentTimeMillis()-start));
		return resource;
	}
	@Override
	public List<Resource> getResourcesByResourceType(long resourceTypeId){
		Callable<List<Resource>> c = new GetResourcesByResourceTypeCallable(resourceTypeId);
		String m = "Failed to get resources by type[" + resourceTypeId + "]";
		// A single task keyed by the given type id is run, and its result is returned as it is.
		return this.getDistributedExecutor().runTask(c, m);
	}
	@Override
	public List<Resource> getResourcesBySystemId(String systemId){
		Long resourceTypeId = this.getLocatorService().getResourceTypeIdForDevice(systemId);
		// The system id only selects a resource type, so the result is every resource of that
		// type. An unknown system id gives a new empty list without any remote call.
		return (resourceTypeId != null) ? this.getResourcesByResourceType(resourceTypeId.longValue()) : new ArrayList<Resource>();
	}
	
	@Override
	public List<Resource> getResourcesByGroup(long resourceGroupId){
		Long resourceTypeId = this.getLocatorService().getResourceTypeIdForGroup(resourceGroupId);
		// An unknown group returns an empty list and no task is sent.
		if(resourceTypeId == null) return new ArrayList<Resource>();
		Callable<List<Resource>> c = new GetResourcesByGroupCallable(resourceTypeId, resourceGroupId);
		String m = "Failed to get resources by group[" + resourceGroupId + "]";
		return this.getDistributedExecutor().runTask(c, m);
	}

	@Override
	public List<Resource> getResourcesByGroupName(String resourceGroupName){
		Long resourceTypeId = this.getLocatorService().getResourceTypeIdForGroupName(resourceGroupName);
		if(resourceTypeId == null) return new ArrayList<Resource>();
		Callable<List<Resource>> c = new GetResourcesByGroupNameCallable(resourceTypeId, resourceGroupName);
		String m = "Failed to get resources by group[" + resourceGroupName + "]";
		return this.getDistributedExecutor().runTask(c, m);
	}
	
	@Override
	public Resource getResourceByToken(long tokenId){
		Callable<Resource> c = new GetResourceByTokenCallable(tokenId);
		String m = "Failed to get resource for token " + tokenId;
		// No type id is known for a token, so a multi-task is run. The first non-null resource in
		// the collection's iteration order wins, and null is returned when there is none.
		Collection<Resource> rc = this.getDistributedExecutor().runMultiTask(c, m);
		if (rc != null) {
			for (Resource r : rc) {
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}
	
	@Override
	public Resource getResourceByUser(String userName){
		// A null user name returns null before any transaction is opened.
		if(userName == null) return null;
		Long resourceTypeId = null;
		IHibernatePersistenceService service = this.getPersistenceService();
		Session session = this.getPersistenceService().getCurrentSession();
		DataAccessObjectFactory factory = this.getPersistenceService().getDataAccessObjectFactory();
		ResourceDAI dao = factory.getResourceDAO();
		
		service.beginTransaction(session);
		try{
			// The type id comes from the database rather than the locator. The transaction is
			// committed before the distributed task runs, so none is held open during the remote
			// call.
			resourceTypeId = dao.findResourceTypeIDByUserName(userName);
			service.commitTransaction(session);
		}catch(RuntimeException ex){
			this.getPersistenceService().rollbackTransaction(session);
			throw new RuntimeException("Failed to get the Resource for user[ " + userName + "] from the Database.", ex);
		}
		
		// A user with no resource type gives null rather than an exception.
		if(resourceTypeId == null) return null;
		
		Callable<Resource> c = new GetResourceByUserCallable(resourceTypeId, userName);
		String m = "Failed to get resource for user " + userName;
		
		return this.getDistributedExecutor().runTask(c, m);
	}
	@Override
	public Resource getResourceByConnectionString(String connectionString){
		return getResourceByConnectionStringInternal(connectionString, null);
	}
	
	@Override
	public Resource getResourceByConnectionString(String connectionString, long groupId){
		// The primitive group id is boxed here, so a null groupId can only come from the
		// one-argument overload.
		return getResourceByConnectionStringInternal(connectionString, groupId);
	}
	private Resource getResourceByConnectionStringInternal(String connectionString, Long groupId){
		if(connectionString == null) return null;
		Long resourceTypeId = null;
		IHibernatePersistenceService service = this.getPersistenceService();
		Session session = this.getPersistenceService().getCurrentSession();
		DataAccessObjectFactory factory = this.getPersistenceService().getDataAccessObjectFactory();
		ResourceDAI dao = factory.getResourceDAO();
		
		service.beginTransaction(session);
		try{
			resourceTypeId = dao.findResourceTypeIDByConnectionString(connectionString);
			service.commitTransaction(session);
		}catch(RuntimeException ex){
			this.getPersistenceService().rollbackTransaction(session);
			throw new RuntimeException("Failed to get the Resource for connection string[ " + connectionString + "] from the Database.", ex);
		}
		
		if(resourceTypeId == null) return null;
		
		// A null groupId looks in all groups, otherwise in that group only
		Callable<Resource> c = new GetResourceByConnectionStringCallable(resourceTypeId, connectionString, groupId);
		String m = "Failed to get resource for connection string " + connectionString;
		
		return this.getDistributedExecutor().runTask(c, m);
	}
	@Override
	public Resource setResourceOnline(long resourceId) throws FinderException, DataOperationException {
		Long resourceTypeId = this.getLocatorService().getResourceTypeIdForResource(resourceId);
		// Unlike getResource, there is no database fallback. An unknown resource id fails at once
		// with a FinderException.
		if (resourceTypeId==null) {
			String msg = "Could not set Resource with id=" + resourceId + " Online, no such Resource exists.";
			throw new FinderException(msg);
		}		
		Callable<Resource> c = new SetResourceOnlineCallable(resourceTypeId, resourceId);
		String m = "Failed to set resource[" + resourceId + "] online";

		try {
			return this.getDistributedExecutor().runDataOperationTask(c, m, FinderException.class, DataOperationException.class);
		} catch(FinderException e) {
			throw e;
		} catch(DataOperationException e) {
			throw e;
		} catch(Exception e) {
			throw this.getDistributedExecutor().wrapError(m, e);
		}		
	}
	@Override
	public Resource setResourceOffline(long resourceId) throws FinderException, DataOperationException {
		Long resourceTypeId = this.getLocatorService().getResourceTypeIdForResource(resourceId);
		if (resourceTypeId==null) {
			String msg = "Could not set Resource with id=" + resourceId + " Offline, no such Resource exists.";
			throw new FinderException(msg);
		}		
		Callable<Resource> c = new SetResourceOfflineCallable(resourceTypeId, resourceId);
		String m = "Failed to set resource[" + resourceId + "] offline";
		
		try {
			return this.getDistributedExecutor().runDataOperationTask(c, m, FinderException.class, DataOperationException.class);
		} catch(FinderException e) {
			throw e;
		} catch(DataOperationException e) {
			throw e;
		} catch(Exception e) {
			throw this.getDistributedExecutor().wrapError(m, e);
		}
	}
	@Override
	public Resource createResource(Resource r) throws ValidationException, DataOperationException {
		// A missing resource type is the only local check. It raises a ValidationException with
		// error code VR-101 and sends no task. No type id lookup is done, so the callable receives
		// the whole resource.
		if (r.getResourceType()==null){
			ValidationException ve = new ValidationException();
			ve.addErrorCode("VR-101");
			throw ve;
		}
		Callable<Resource> callable = new CreateResourceCallable(r);
		String m = "Failed to create resource";
		
		try {
			return this.getDistributedExecutor().runDataOperationTask(callable, m, ValidationException.class, DataOperationException.class);
		} catch(ValidationException e) {
			throw e;
		} catch(DataOperationException e) {
			throw e;
		} catch(Exception e) {
			throw this.getDistributedExecutor().wrapError(m, e);
		}
	}
	
	@Override
	public Resource updateResource(Resource r) throws ValidationException, ActionException, FinderException, DataOperationException {
		// The resource must be non-null, because its id is read to locate the type before anything
		// else.
		Long resourceTypeId = this.getLocatorService().getResourceTypeIdForResource(r.getId());
		if (resourceTypeId==null) {
			String msg = "Failed to update Resource with id=" + r.getId() + ", no such Resource exists.";
			throw new FinderException(msg);
		}		
		Callable<Resource> c = new UpdateResourceCallable(resourceTypeId, r);
		// The resource's toString output is appended directly, with no separator.
		String m = "Failed to update resource" + r;
		
		try {
			// All four declared checked exception types pass through unchanged, and anything else
			// is wrapped.
			return this.getDistributedExecutor().runDataOperationTask(c, m, FinderException.class, ActionException.class, ValidationException.class, DataOperationException.class);
		} catch(FinderException e) {
			throw e;
		} catch(ActionException e) {
			throw e;
		} catch(ValidationException e) {
			throw e;
		} catch(DataOperationException e) {
			throw e;
		} catch(Exception e) {
			throw this.getDistributedExecutor().wrapError(m, e);
		}
	}
	@Override
	public boolean deleteResource(long resourceId) throws ActionException, DataOperationException{
		Long resourceTypeId = this.getLocatorService().getResourceTypeIdForResource(resourceId);
		// An unknown resource returns false instead of throwing.
		if(resourceTypeId == null) return false;
		Callable<Boolean> c = new DeleteResourceCallable(resourceTypeId, resourceId);
		String m = "Failed to delete resource[" + resourceId + "]";
		
		try {
			// The task's Boolean result is unboxed, so it must be non-null.
			return this.getDistributedExecutor().runDataOperationTask(c, m, ActionException.class, DataOperationException.class).booleanValue();
		} catch(ActionException e) {
			throw e;
		} catch(DataOperationException e) {
			throw e;
		} catch(Exception e) {
			throw this.getDistributedExecutor().wrapError(m, e);
		}
	}
	@Override
	public boolean isResourceActive(long resourceId){
		boolean active = false;
		Session session = this.getPersistenceService().getCurrentSession();
		ResourceDAI dao = this.getPersistenceService().getDataAccessObjectFactory().getResourceDAO();
		
		this.getPersistenceService().beginTransaction(session);	
			try{
				active = dao.isActive(resourceId);
				this.getPersistenceService().commitTransaction(session);
			}catch(RuntimeException ex){
				this.getPersistenceService().rollbackTransaction(session);
				// The original RuntimeException is rethrown unwrapped, unlike the other direct
				// database reads here.
				throw ex;
			}
			
		
		return active;
	}
	
	@Override
	public IAllocationKeyService getAllocationKeyService(){
		// Delegates to the service registered under the name LocalResourceService.
		return this.getLocalResourceService().getAllocationKeyService();
	}
	
	@Override
	public ComponentHealthStatus getHealthStatus(){
		int errorCount=0;
		IHibernatePersistenceService service = this.getPersistenceService();
		Session session = this.getPersistenceService().getCurrentSession();
		DataAccessObjectFactory factory = this.getPersistenceService().getDataAccessObjectFactory();
		ResourceDAI dao = factory.getResourceDAO();
		
		service.beginTransaction(session);
		try{
			errorCount = dao.countByErrorStates();
			service.commitTransaction(session);
		}catch(RuntimeException ex){
			this.getPersistenceService().rollbackTransaction(session);
			String msg = "Failed to get count of resources with error states from the Database.";
			throw new RuntimeException(msg, ex);
		}
		
		// Any positive error-state count reports ERROR. A count of 3 gives ERROR, and 0 gives OK.
		return (errorCount > 0) ? ComponentHealthStatus.ERROR : ComponentHealthStatus.OK;
	}
	@Override
	public String getServiceName() {
		return "DistributedResourceService";
	}
	/**
	 * The collaborator getters resolve their service on every call and cache nothing. This one
	 * looks the service up by name and casts it, so a service of another type would cause a
	 * ClassCastException.
	 */
	private IResourceService getLocalResourceService(){
		return (IResourceService)this.getService("LocalResourceService");
	}
	private IHibernatePersistenceService getPersistenceService(){
		return this.getService(IHibernatePersistenceService.class);
	}
	private ILocatorService getLocatorService(){
		return this.getService(ILocatorService.class);
	}
	private IDistributedServiceTaskExecutor getDistributedExecutor(){
		return this.getService(IDistributedServiceTaskExecutor.class);
	}
	private ICloneService getCloneService(){
		return this.getService(ICloneService.class);
	}
}
