/*
 * Stores workflow processes with Hibernate, opening a new session for each call and keeping a
 * process cache that reads check first. create saves a new process, and its parent when it has a
 * super-process token, in one transaction. It then caches both and, after commit, sends a
 * ProcessPersistEvent through the mediator. doSave performs the same write and event for persist
 * and save. save always refreshes the cache but writes to the database only when the process log
 * level is ALL. persist always writes, then evicts or caches the process depending on whether it
 * is still running.
 */
package com.sysavio.workflow.driver.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.LogLevel;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.core.util.HibernateTemplate;
import com.sysavio.workflow.core.util.SessionUtils;
import com.sysavio.workflow.driver.DriverRuntimeException;
import com.sysavio.workflow.driver.search.event.ProcessPersistEvent;
import com.sysavio.workflow.driver.service.IPersistenceService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class JBPMPersistenceService implements IPersistenceService {
	
	/**
	 * Read by get, getAll and getToken before any database query; filled by create, save and
	 * persist.
	 */
	private ICacheService<WorkflowProcess> cache;
	
	private SessionFactory factory;
	
	/**
	 * Resolved on first use by getClusterService, so construction does not need the service
	 * registry.
	 */
	private IClusterService		clusterService;
	private IMediator				mediator;
	
	private final static Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(JBPMPersistenceService.class));
	
	public final static String SERVICE_NAME = "Legacy Process Persistence";

	public JBPMPersistenceService(SessionFactory factory) {
		this.factory = factory;
		// The cache is fixed at construction; the session factory and this cache are the only
		// dependencies the constructor sets.
		this.cache = ServiceLookup.findProcessCacheService();
	}

	@Override
	public Serializable create(WorkflowProcess instance) {
		Session session = getSession();
		Transaction t = null;
		
		WorkflowTemplate template = instance.getProcessDefinition();
		CustomToken token = instance.getRootToken();
		try {
			t = session.beginTransaction();
			// The parent is saved inside the same transaction, so the child and parent commit or
			// roll back together.
			session.saveOrUpdate(instance);
			
			CustomToken superProcessToken = instance.getSuperProcessToken();
			
			WorkflowProcess parent = null; 
			if (superProcessToken != null) {
				parent = superProcessToken.getProcessInstance();
				session.saveOrUpdate(parent);
			}
			// When this node owns the id, the process goes through the cache service; otherwise
			// updateCache writes it straight into the distributed map.
			if( getClusterService().isOwner( instance.getId() ) ) {
				cache.add(instance.getId(), instance);
			} else  {
				updateCache(instance);
			}
			
			t.commit();
			
			if (superProcessToken != null) {
				// The parent is cached only after a successful commit.
				cache.add(parent.getId(), parent);
				LOGGER.info("[Process] " + token + ", template " + template.getFullName() + ", parent " + superProcessToken);
			} else {
				LOGGER.info("[Process] " + token + ", template " + template.getFullName());
			}
			
		} catch (Exception e) {

			if(t != null) t.rollback();
			LOGGER.error("Failed to save the process " + instance, e);
			
			// An id above zero means saveOrUpdate assigned one, so the entry cached earlier in the
			// try is removed after the rollback.
			if(instance.getId() > 0) cache.remove(instance.getId());

			throw new DriverRuntimeException("Failed to save the process",e);
		} finally {
			closeSession(session);
		}
		
		//-- Send message to ElasticSearch sink
		getMediator().sendAsync(new ProcessPersistEvent(instance, false));
		
		return instance.getId();
	}

	@Override
	public WorkflowProcess get(Serializable id) {
		
		// On a cache miss the process is loaded from the database but not cached; null is returned
		// when no row exists.
		WorkflowProcess process = cache.get(id);
		
		if(process != null) return process;
		
		Session session = getSession();
		
		try{
			process = (WorkflowProcess)session.get(WorkflowProcess.class, id);
		} finally {
			SessionUtils.closeSession(session);
		}
			
		return process;
	}
	
	@Override
	public List<WorkflowProcess> getAll(List<Serializable> ids) {
		List<WorkflowProcess> result = new ArrayList<WorkflowProcess>();
		List<Long> noncachedIds = new ArrayList<Long>();

		for (Serializable id : ids) {
			WorkflowProcess process = cache.get(id);
			
			if (process != null) {
				result.add(process);
			} else {
				// Ids are converted to Long to match the IN parameter list.
				noncachedIds.add(HibernateTemplate.toLong(id));
			}
		}

		// An empty IN list is not valid in the query
		if (noncachedIds.isEmpty()) {
			return result;
		}

		Session session = getSession();
		try {
			Query query = session.createQuery("SELECT wp FROM WorkflowProcess wp WHERE wp.id IN (:noncachedIds)");
			query.setParameterList("noncachedIds", noncachedIds);
			// Cached processes come first, then database rows. Ids found nowhere are dropped, so
			// the result can be shorter than ids.
			result.addAll(query.list());
		} finally {
			SessionUtils.closeSession(session);
		}
		
		return result;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public CustomToken getToken(Serializable id) {
		Session session = getSession();
		// Finds the id of the process that owns the token, then loads that process through get, so
		// the cache is used first.
		Query query = session.createQuery("select p.id from WorkflowProcess p, CustomToken t where t.processInstance = p and t.id = ?");
		query.setParameter( 0, id );
		try {
			Number number = (Number)query.uniqueResult();
			if(number == null) return null;
			
			long pid = number.longValue();
			// The cast requires the caller to pass a Long token id.
			return get(pid).findToken( (Long)id );
		} finally {
			SessionUtils.closeSession(session);
		}
		
	}
	
	/**
	* Ignore whether is trace enabled
	*/
	@Override
	public void persist( WorkflowProcess process ) {
		// The lock covers only the database write. The finally block updates the cache even when
		// doSave throws.
		process.lock();
		try{
			doSave( process );
		} finally {
			process.unlock();
			
			// Ended or inactive processes leave the cache; running ones are kept there.
			if( process.hasEnded() || !process.isActive() ) {
				cache.remove( process.getId() );
			} else {
				cache.add(process.getId(), process);
			} 
		}
	}

	@Override
	public void save(CustomToken token) {
		save( token.getProcessInstance() );
	}
	
	/**
	* Only if the process is trace enabled, the process is persited
	*/
	@Override
	public void save( WorkflowProcess process ) {
		process.lock();
		try{
			long beginTime = System.currentTimeMillis();
			// The cache is updated before the trace check, so a process whose level is not ALL is
			// only held in memory.
			cache.add( process.getId(), process );
			LOGGER.debug("Time taken to HibernatePersistenceService.save.add" + " - time:" + (System.currentTimeMillis() - beginTime));
			
			if( !isTrace( process ) ) return;
			
			doSave( process );
		}finally {
			process.unlock();
		}
			
	}
	
	
	@Override
	public void batchSave(Collection<WorkflowProcess> processes) {
		throw new UnsupportedOperationException();
	};
	
	@Override
	public void start() {
		
	}

	@Override
	public void stop() {
		
	}
	
	private void closeSession(Session session) {
		if(session != null) {
			session.close();
		}
	}
	
	private void doSave( WorkflowProcess process ) {
		Session session = getSession();
		Transaction t = null;
		try {
			t = session.beginTransaction();
			session.saveOrUpdate( process );
			t.commit();
			
			//-- Send message to ElasticSearch search
			getMediator().sendAsync(new ProcessPersistEvent(process, false));

		} catch (Exception e) {

			if( t != null ) {
				t.rollback();
			}
			
			LOGGER.error("Failed to save the process " + process, e);
			throw new DriverRuntimeException("Failed to save the process",e);
		} finally {
			closeSession(session);
		}
	}
	
	private Session getSession() {
		// Every call opens a fresh session; each caller closes it in a finally block.
		return factory.openSession();
	}
	
	private boolean isTrace( WorkflowProcess process ) {
		return process.getLogLevel() == LogLevel.ALL ;
	}
	
	private void updateCache( WorkflowProcess process ) {
		// Works only when the cache is an IDistributedCache; the map put bypasses the cache
		// service's add.
		Map<Serializable,WorkflowProcess> map = ((IDistributedCache<WorkflowProcess>)cache).getMap();
		map.put(process.getId(), process);
	}
	
	private IClusterService getClusterService() {
		if( clusterService == null ) {
			clusterService = ServiceRegistry.getDefault().lookup( IClusterService.class  );
		}
		return clusterService;
	}
	
	private IMediator getMediator() {
		if( mediator == null ) {
			mediator = DefaultMediator.getInstance();
		}
		return mediator;
	}
	
}
