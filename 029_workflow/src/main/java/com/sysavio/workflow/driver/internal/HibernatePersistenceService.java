/*
 * Stores workflow processes through Hibernate while keeping a process cache, looked up from the
 * service registry, in step with the database. Reads check the cache first and fall back to a new
 * session. Writes open one session per call, commit in a transaction, adjust the cache entry and
 * then send a ProcessPersistEvent asynchronously through the mediator. save writes to the database
 * only for processes at log level ALL, while persist always writes, and both take the process lock
 * around the write. The cluster service and mediator are fetched on first use.
 */
package com.sysavio.workflow.driver.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.LogLevel;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.driver.DriverRuntimeException;
import com.sysavio.workflow.driver.search.event.ProcessPersistEvent;
import com.sysavio.workflow.driver.service.IPersistenceService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class HibernatePersistenceService implements IPersistenceService {

    /**
     * Keyed by process id. It is filled by create, save and persist, and is consulted before any
     * database read.
     */
    private ICacheService<WorkflowProcess> cache;
    private SessionFactory factory;
    private IClusterService clusterService;
    private IMediator mediator;

    private static final Logger LOGGER = Logger.getLogger(HibernatePersistenceService.class);
    private static final String SERVICE_NAME = "Process Persistence";

    @SuppressWarnings("unchecked")
    public HibernatePersistenceService(SessionFactory factory) {
        this.factory = factory;
        // The cache is resolved once here, so the "Process Cache" service has to be registered
        // before this object is constructed.
        this.cache = (ICacheService<WorkflowProcess>) ServiceRegistry.getDefault().lookup("Process Cache");
    }

    /**
     * Creates a workflow process.
     * @param process the workflow process to be persisted
     * @return a serializable ID
     */
    @SuppressWarnings("unchecked")
    @Override
    public Serializable create(WorkflowProcess process) {
        Session session = getSession();
        Transaction t = null;
        WorkflowTemplate template = process.getProcessDefinition();
        CustomToken token = process.getRootToken();
        try {
            t = session.beginTransaction();
            // The child and then its parent are saved in the same transaction, so a failure on
            // either rolls back both.
            session.saveOrUpdate(process);
            CustomToken superProcessToken = process.getSuperProcessToken();
            WorkflowProcess parent = null;
            if (superProcessToken != null) {
                // the process has a parent process, save it as well
                parent = superProcessToken.getProcessInstance();
                session.saveOrUpdate(parent);
            }
            // The cache is updated before the commit. If the commit fails, the catch block evicts
            // the entry again. Non-owned processes are written directly into the distributed
            // cache's map.
            if (this.getClusterService().isOwner(process.getId()))
                this.cache.add(process.getId(), process);
            else
                this.updateCache(process);
            t.commit();
            if (superProcessToken != null) {
                // The parent is cached only after a successful commit.
                cache.add(parent.getId(), parent);
                LOGGER.info("[Process] " + token + ", template " + template.getFullName() + ", parent " + superProcessToken);
            }
            else {
                LOGGER.info("[Process] " + token + ", template " + template.getFullName());
            }            
        }
        catch (Exception e) {             
            if (t != null)
            	t.rollback();
            LOGGER.error("Failed to save the process " + process, e);
            // This drops any entry cached before the failure, so the cache does not keep a process
            // the database rejected. Ids of zero or below are left untouched.
            if (process.getId() > 0)
                cache.remove(process.getId());
            throw new DriverRuntimeException("Failed to save the process", e);
        }
        finally {
            closeSession(session);
        }
        // This is reached only after a successful commit, because every failure path rethrows
        // above.
        this.getMediator().sendAsync(new ProcessPersistEvent(process, false));
        return process.getId();
    }
    
    /**
     * Gets a workflow process for the specified id.
     * @param id the workflow process id to get the workflow process for
     * @return a workflow process
     */
    @Override
    public WorkflowProcess get(Serializable id) {
        // A cache hit returns without opening a session. On a miss, the loaded row is not added to
        // the cache, and null is returned when no row exists.
        WorkflowProcess process = cache.get(id);
        if (process != null)
        	return process;
        Session session = getSession();
        try {
            process = (WorkflowProcess)session.get(WorkflowProcess.class, id);
        }
        finally {
            closeSession(session);
        }
        return process;
    }

    /**
     * Gets all workflow processes for the specified ids.
     * @param ids the workflow process IDs
     * @return a List of WorkflowProcesses
     */
    @Override
    public List<WorkflowProcess> getAll(List<String> ids) {
        List<WorkflowProcess> processes = new ArrayList<WorkflowProcess>();
        List<Long> noncachedIds = new ArrayList<Long>();
        // Ids must be numeric strings, or Long.parseLong throws. Cached hits come first,
        // then database rows, so the result order need not match ids, and unknown ids are simply
        // absent.
        for (String id : ids) {
            Long pid = Long.parseLong(id);
            WorkflowProcess process = cache.get(pid);
            if (process != null)
                processes.add(process);
            else
                noncachedIds.add(pid);
        }
        Session session = getSession();
        try {
            // The query is skipped when every id was found in the cache. This avoids an empty IN
            // list and a needless round trip.
            if (!noncachedIds.isEmpty()) {
                Query query = session.createQuery("SELECT wp FROM WorkflowProcess wp WHERE wp.id IN (:noncachedIds)");
                query.setParameterList("noncachedIds", noncachedIds);
                processes.addAll(query.list());
            }
        } finally {
            closeSession(session);
        }
        return processes;
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }
    
    /**
     * Gets a specific CustomToken for a specified ID.
     * @param id the token ID to get the token for
     * @return a CustomToken object
     */
    @Override
    public CustomToken getToken(Serializable id) {
        Session session = getSession();
        // Finds the id of the process that owns the token, then loads that process through get
        // (cache first) and asks it for the token. The id passed in must be a Long for the cast
        // below to succeed.
        Query query = session.createQuery("select p.id from WorkflowProcess p, CustomToken t where t.processInstance = p and t.id = ?");
        query.setParameter(0, id);
        try {
            // A token with no matching row yields null. uniqueResult throws if more than one row
            // matches.
            Number number = (Number)query.uniqueResult();
            if (number == null)
                return null;
            long pid = number.longValue();
            return get(Long.valueOf(pid)).findToken((Long)id);            
        }
        finally {
            closeSession(session);
        }
    }
    
    @Override
    public void persist(WorkflowProcess process) {
        // Unlike save, this writes to the database whatever the log level.
        process.lock();
        try {
            doSave(process);
        }
        finally {
            process.unlock();
            // This runs even when doSave threw. Active processes that have not ended stay cached,
            // and ended or inactive ones are evicted.
            if (!process.hasEnded() && process.isActive())
                this.cache.add(process.getId(), process);
            else
                this.cache.remove(process.getId());
        }        
    }

    
    @Override
    public void save(CustomToken token) {
        // Saving a token means saving its whole owning process.
        save(token.getProcessInstance());
    }

    /**
     * Caches the given workflow process and saves it to the database if its log level is ALL.
     * @param process a workflow process to save
     */
    @Override
    public void save(WorkflowProcess process) {
        process.lock();
        try {
        	long start = System.currentTimeMillis();
            // The cache is refreshed on every save, even when the database write below is skipped.
            this.cache.add(process.getId(), process);
            LOGGER.debug("Time taken to HibernatePersistenceService.save.add - time:" + (System.currentTimeMillis() - start));
            // Only LogLevel.ALL reaches the database. For any other level the change exists only
            // in the cache until persist is called.
            if (!isTrace(process))
                return;
            doSave(process);
        }
        finally {
            process.unlock();
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    private void closeSession(Session session) {
        if (session != null)
            session.close();
    }    
    
    /**
     * Writes one process in its own transaction and never touches the cache; callers handle
     * caching. On failure it rolls back, logs and rethrows as DriverRuntimeException, so no event
     * is sent.
     */
    private void doSave(WorkflowProcess process) {
        Session session = getSession();
        Transaction t = null;
        try {
            t = session.beginTransaction();
            session.saveOrUpdate(process);
            t.commit();
            this.getMediator().sendAsync(new ProcessPersistEvent(process, false));
        }
        catch (Exception e) {            
            if (t != null)
            	t.rollback();
            LOGGER.error("Failed to save the process " + process, e);
            throw new DriverRuntimeException("Failed to save the process", e);
        }
        finally {
            closeSession(session);
        }        
    }
    
    private Session getSession() {
        // A new session is opened on every call, and each caller closes it in a finally block
        // through closeSession.
        return factory.openSession();
    }
    
    private boolean isTrace(WorkflowProcess process) {
        return process.getLogLevel() == LogLevel.ALL;
    }

    @SuppressWarnings("unchecked")
    private void updateCache(WorkflowProcess process) {
        // This cast requires the registered cache to be an IDistributedCache, otherwise a
        // ClassCastException is thrown. It writes to the map directly instead of going through
        // add.
        Map<Serializable, WorkflowProcess> map = ((IDistributedCache<WorkflowProcess>)this.cache).getMap();
        map.put(process.getId(), process);
    }

    private IClusterService getClusterService() {
        // Looked up once on first use and then reused.
        if (this.clusterService == null)
            this.clusterService = (IClusterService) ServiceRegistry.getDefault().lookup(IClusterService.class);
        return this.clusterService;
    }
    
    private IMediator getMediator() {
        // Falls back to the shared DefaultMediator instance the first time it is needed.
        if (this.mediator == null)
            this.mediator = DefaultMediator.getInstance();
        return this.mediator;
    }
}
