/*
 * A single shared driver that owns the process cache, search services, process manager, timer
 * service and template loader, and listens on the DefaultMediator for workflow, task and resource
 * events. init starts the sub-services and postInit then starts the process manager. destroy stops
 * them all, after which init can run again. Events are handled by saving processes, caching active
 * root processes, deleting timers on pause, cancel and failure, recording task progress, and
 * retrying flagged failed tokens. get and getToken check the cache before opening a Hibernate
 * session.
 */
package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.driver.event.MessageRejectedEvent;
import com.sysavio.workflow.driver.event.TaskCompleteEvent;
import com.sysavio.workflow.driver.event.TaskCreatedEvent;
import com.sysavio.workflow.driver.event.TaskUpdateEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.search.SearchService;
import com.sysavio.workflow.driver.search.TokenSearchService;
import com.sysavio.workflow.driver.service.CacheService;
import com.sysavio.workflow.driver.service.ICacheService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.service.ITimerService;
import com.sysavio.workflow.driver.service.ITokenSearchService;
import com.sysavio.workflow.driver.service.ProcessManager;
import com.sysavio.workflow.driver.service.TemplateLoaderService;
import com.sysavio.workflow.driver.service.TimerManager;
import com.sysavio.workflow.resourcemanager.event.QueueOrderChangedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAcquiredEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAllocationFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceRequestRejectedEvent;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ResourceBundle;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.management.ManagementService;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Final implementation of {@link IEngineDriver}.
 * <p>
 * This class ensures that only one instance of EngineDriver exists.
 *
 * @see TemplateLoaderService
 * @see IProcessManagerService
 */
public final class EngineDriver implements IEngineDriver, IColleague
{
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static EngineDriver instance;

    /**
     * initialized blocks a second init and makes destroy a no-op before init. destroyed marks that
     * the mediator registration was dropped and must be renewed.
     */
    private boolean initialized;

    private boolean destroyed;

    private ITimerService timerService;
    private IProcessSearchService searchService;
    private ITokenSearchService tokenSearchService;
    private IProcessManagerService processManager;
    private ICacheService<WorkflowProcess> cache;
    private ITemplateLoaderService templateLoader;

    private static final String SERVICE_NAME = "Engine Driver";

    private static final Logger logger = Logger.getLogger(EngineDriver.class);
    
    private EngineDriver()
    {
        // The bundle is named after this package plus ".driver" and must supply the cache name
        // under driver.cache.name. A missing bundle or key throws from the constructor, so
        // getInstance fails.
        ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".driver");
        cache = new CacheService<WorkflowProcess>(bundle.getString("driver.cache.name"));
        
        // The search service and the process manager are both given this driver.
        searchService = new SearchService(this);
        processManager = new ProcessManager(this);
        timerService = new TimerManager();
        tokenSearchService = new TokenSearchService();
        templateLoader = new TemplateLoaderService();
        
        // Registration happens here rather than in init, so a newly built driver is already a
        // mediator colleague before init runs.
        DefaultMediator.getInstance().register(this);
    }

    /**
     * Synchronized so that concurrent first calls build only one driver.
     */
    public static synchronized EngineDriver getInstance()
    {
        if (instance == null)
        {
            instance = new EngineDriver();
        }
        return instance;
    }

    public void init()
    {
        // A repeated init only logs a warning.
        if ( initialized )
        {
            logger.warn("Engine driver has already initialized");
            return;
        }

        if ( destroyed )
        {
            // destroy unregistered this driver from the mediator, so a restart after destroy
            // registers it again before the services start.
            DefaultMediator.getInstance().register(this);
            destroyed = false;
        }

        // Start-up order is the template loader, then the cache, then MBean registration, then the
        // search services and timers. The process manager is left to postInit.
        getTemplateLoaderService().start();

        getCache().start();

        // Exposes the ehcache CacheManager singleton and its caches, configurations and statistics
        // through the platform MBean server.
        ManagementService.registerMBeans(CacheManager.getInstance(), ManagementFactory.getPlatformMBeanServer(), true, true, true, true);

        getSearchService().start();
        getTokenSearchService().start();
        getTimerService().start();

        initialized = true;

        logger.info("Driver initialized");
    }

    /**
     * Starts the process manager. All sub-systems of the driver must be
     * initialized before this method is called.
     */
    public void postInit()
    {
        // Neither init nor start calls this, so callers that use start must call it themselves to
        // get the process manager running.
        getProcessManagerService().start();

        logger.debug("Cached " + getCache().count() + " item(s)");
    }

    public void destroy()
    {
        // Calling destroy before init, or calling it twice, only logs a warning.
        if ( !initialized )
        {
            logger.warn("But I haven't been inited!");
            return;
        }

        // Unregistering first stops events from arriving while the services below shut down.
        DefaultMediator.getInstance().unregister(this);

        logger.info("Cache size " + getCache().count());

        // Stop everything, from the timers down to the template loader.

        getTimerService().stop();
        getTokenSearchService().stop();
        getSearchService().stop();
        // The process manager, started last by postInit, is stopped here after the search
        // services.
        getProcessManagerService().stop();

        getCache().stop();
        getTemplateLoaderService().stop();

        // Shut down the shared cache manager.

        CacheManager.getInstance().shutdown();

        // Clearing initialized and setting destroyed lets a later init re-register with the
        // mediator and restart each service. The CacheManager shutdown above affects every user of
        // that singleton, not only this driver's cache.
        initialized = false;
        destroyed = true;

        logger.info("Driver destroyed");
    }
    
    public void start()
    {
        // start runs only init; the process manager still needs postInit.
        init();
    }
    
    public void stop()
    {
        destroy();
    }

    public String getServiceName()
    {
        return SERVICE_NAME;
    }

    public IProgressTrackingStrategy getProgressTrackingStrategy()
    {
        // Every call returns the same shared tracker that receive updates.
        return DefaultProgressTrackingStrategy.getInstance();
    }

    public WorkflowProcess get(Serializable id)
    {
        // A cached process is returned as it is, without touching the database.
        WorkflowProcess process = (WorkflowProcess)getCache().get(id);
        if ( process != null )
        {
            return process;
        }
        Session session = getSession();
        try
        {
            // Hibernate's get returns null when no row has this id, so an unknown id yields null.
            process = (WorkflowProcess)session.get(WorkflowProcess.class, id);
        }
        finally
        {
            // The session is closed before returning, so a process read from the database is
            // detached from it.
            closeSession(session);
        }
        return process;
    }

    public CustomToken getToken(Serializable id)
    {
        CustomToken token = null;

        // Scans every token of every cached process, so the cost grows with the size of the cache.
        for (Serializable key : getCache().getKeys())
        {
            WorkflowProcess process = (WorkflowProcess)getCache().get(key);
            if ( process == null )
            {
                continue;
            }

            for (CustomToken t : process.findAllTokens())
            {
                // The id is cast to Long, so another Serializable type throws ClassCastException
                // here whenever a cached process has tokens.
                if (t.getId() == ((Long)id).longValue())
                {
                    return t;
                }
            }
        }

        Session session = getSession();
        try
        {
            // Tokens of processes that are not in the cache come from the database, or null if
            // absent.
            token = (CustomToken)session.get(CustomToken.class, id);
        }
        finally
        {
            closeSession(session);
        }
        return token;
    }

    public ITemplateLoaderService getTemplateLoaderService()
    {
        return templateLoader;
    }

    public IProcessManagerService getProcessManagerService()
    {
        return processManager;
    }

    public WorkflowProcess save(WorkflowProcess process)
    {
        Session session = getSession();
        Transaction t = null;

        // The process stays locked from before the transaction until the finally block, so it is
        // unlocked on success and on failure.
        process.lock();

        try
        {
            t = session.beginTransaction();
            session.saveOrUpdate(process);

            t.commit();
        }
        catch (Exception e)
        {
            if ( t != null )
            {
                // Rollback happens only if the transaction began; a failure in beginTransaction
                // leaves t null.
                t.rollback();
            }

            logger.error("Failed to save the process " + process, e);
            // Callers see failures as DriverRuntimeException, after the rollback and the log
            // entry.
            throw new DriverRuntimeException("Failed to save the process", e);
        }
        finally
        {
            closeSession(session);
            process.unlock();
        }

        return process;
    }

    public IProcessSearchService getSearchService()
    {
        return searchService;
    }

    public ITokenSearchService getTokenSearchService()
    {
        return tokenSearchService;
    }

    // -------------------------------------------------
    // Event delegates

    public String getColleagueName()
    {
        return getClass().getName();
    }

    public ColleaguePriority getColleaguePriority()
    {
        return ColleaguePriority.NORMAL;
    }

    public void receive(WorkflowEvent event)
    {
        // Don't respond to our own events, because we will loop ~ forever.
        Object source = event.getSource();

        // Events this driver sends itself, such as the PRIORITY_CHANGED events further down, stop
        // here.
        if ( source == this )
        {
            return;
        }

        // This is the same shared tracker that getProgressTrackingStrategy returns.
        IProgressTrackingStrategy progressTracker = DefaultProgressTrackingStrategy.getInstance();

        if (event instanceof WorkflowProcessEvent)
        {
            WorkflowProcessEvent e = (WorkflowProcessEvent)event;
            CustomToken token = (CustomToken)e.getToken();
            WorkflowProcess process = token.getProcessInstance();
            logger.debug(token + ", event " + e.getType());

            switch (e.getType())
            {
            // These transitions only need the process state persisted.
            case BRANCHED:
            case JOINED:
            case DEQUEUED:
            case ACQUIRED:
            case RELEASED:
            case DELETED:
                save(process);
                break;
            case QUEUED:
                // Entering a queue discards the token's stored percent complete before saving.
                progressTracker.setComplete(token);
                save(process);
                break;
            case STARTED:
                // Drop through...
            case RESUMED:
                // Only root tokens add the process to the cache; child tokens just save it.
                if (token.isRoot())
                {
                    cache(process);
                }
                save(process);
                break;

            case STOPPED:
                // Saving before a root eviction leaves the final state in the database once the
                // process leaves the cache.
                save(process);

                if (token.isRoot())
                {
                    remove(process);
                }
                break;

            case PAUSING:
            case CANCELLING:
                // While pausing or cancelling is under way, only a root token triggers a save.
                if (token.isRoot())
                {
                    save(process);
                }
                break;

            case PAUSED:
                // Drop through...
            case CANCELLED:
                // Get rid of the timers.

                getTimerService().deleteTimer(token);
                // Timers are removed before saving, and a root token also evicts the process
                // because it is no longer active.
                save(process);

                if (token.isRoot())
                {
                    remove(process);
                }
                break;

            case FAILED:
                // Get rid of the timers.
                getTimerService().deleteTimer(token);
                // This is the same cleanup as pause and cancel, done before any retry is
                // considered.
                save(process);

                if ( token.isRoot())
                {
                    remove(process);
                }

                try
                {
                    if ( token.isResumeAfterFail() )
                    {
                        logger.debug(token + " indicates that it wants to be retried");
                        // The flag is cleared before resuming, so one flagged failure yields at
                        // most one resume.
                        token.setResumeAfterFail(false);

                        // A child token is not resumed when its parent has been asked to pause; a
                        // root token always is.
                        if ( token.isRoot() || token.getParent().getRequestedStatus() != ProcessStatus.PAUSED )
                        {
                            getProcessManagerService().resume(token);
                        }
                    }
                }
                catch (DriverException t)
                {
                    // A resume that throws DriverException is only logged; receive does not
                    // rethrow it.
                    logger.warn(process + " failed to resume", t);
                }
                break;

            default:
                break;
            }
        }
        else if ( event instanceof TaskUpdateEvent )
        {
            TaskUpdateEvent e = (TaskUpdateEvent)event;
            CustomToken token = (CustomToken)e.getToken();

            // Progress is stored only while the token is BUSY or RUNNING; updates arriving in any
            // other status are dropped.
            if ( token.getStatus() == ProcessStatus.BUSY || token.getStatus() == ProcessStatus.RUNNING )
            {
                String percent = e.getPercentComplete();
                String name = token.getNode().getName();
                logger.info(token + " (" + name + ") " + percent + "% complete");

                progressTracker.setPercentComplete(token, percent);
            }
        }
        else if ( event instanceof TaskCreatedEvent )
        {
            TaskCreatedEvent e = (TaskCreatedEvent)event;
            WorkflowProcess process = e.getProcess();
            // A new task changes the process, so it is persisted straight away.
            save(process);
        }
        else if ( event instanceof TaskCompleteEvent )
        {
            TaskCompleteEvent e = (TaskCompleteEvent)event;
            CustomToken token = (CustomToken)e.getToken();
            String name = token.getNode().getName();

            // Only a queued token is failed; a failed completion for a token in any other status
            // is just logged as completed.
            if ( token.getStatus() == ProcessStatus.QUEUED && e.hasFailed() )
            {
                logger.info(token + " has failed at (" + name + ")");
                token.fail();
            }
            else
            {
                logger.info(token + " (" + name + ") completed");
            }
        }
        else if ( event instanceof ResourceAcquiredEvent )
        {
            ResourceAcquiredEvent e = (ResourceAcquiredEvent)event;
            CustomToken token = (CustomToken)e.getToken();

            // A grant is acted on only for a queued token; any other status is treated as spurious
            // and only logged.
            if ( token.getStatus() == ProcessStatus.QUEUED )
            {
                logger.debug(token + " got resource");

                getProcessManagerService().dequeue(token);
            }
            else
            {
                logger.warn(token + " spurious resource grant");
            }
        }
        else if ( event instanceof ResourceRequestRejectedEvent )
        {
            ResourceRequestRejectedEvent e = (ResourceRequestRejectedEvent)event;
            CustomToken token = (CustomToken)e.getToken();
            WorkflowProcess process = token.getProcessInstance();

            if ( token.getStatus() == ProcessStatus.QUEUED )
            {
                // The resource request of a queued token was rejected, so the
                // token is failed instead of waiting for a resource.
                logger.warn("Failing workorder [" + process.getId() + "] due to mismatching protection keys");
                token.fail();
            }
            else
            {
                logger.warn(token + " - resource request was rejected");
            }
        }
        else if ( event instanceof QueueOrderChangedEvent )
        {
            QueueOrderChangedEvent e = (QueueOrderChangedEvent)event;
            CustomToken token = e.getToken();
            WorkflowProcess process = token.getProcessInstance();
            ProcessPriority priority = e.getPriority();

            logger.debug(token + ", event QUEUE REORDER " + priority);

            // When the priority is unchanged, nothing is saved and no notifications go out.
            if (process.getPriority().equals(priority))
            {
                return;
            }

            process.setPriority(priority);
            save(process);
            for (CustomToken t : process.findAllTokens())
            {
                if ( !t.equals(token) )
                {
                    // The originating token is skipped and the others are told asynchronously.
                    // These events carry this driver as their source, so receive ignores them when
                    // they come back.
                    DefaultMediator.getInstance().sendAsync(new WorkflowProcessEvent(this, process, t, WorkflowProcessEventType.PRIORITY_CHANGED));
                }
            }
        }
        else if ( event instanceof ResourceFailedEvent )
        {
            ResourceFailedEvent e = (ResourceFailedEvent)event;
            CustomToken token = (CustomToken)e.getToken();
            WorkflowProcess process = token.getProcessInstance();

            logger.debug("[" + process.getId() + "] event RESOURCE FAILURE " + "(" + token.getNode().getName() + ")");
            // The FAILED case above reads this flag to resume the token once.
            token.setResumeAfterFail(true);
            token.abort();
        }
        else if ( event instanceof ResourceAllocationFailedEvent )
        {
            ResourceAllocationFailedEvent e = (ResourceAllocationFailedEvent)event;
            // Allocation failures are forwarded asynchronously as a MessageRejectedEvent carrying
            // the token and the message.
            DefaultMediator.getInstance().sendAsync(new MessageRejectedEvent(this, e.getToken(), e.getMessage()));
        }
    }

    // -------------------------------------------------
    // PRIVATE META-SPACE
    // -------------------------------------------------

    private Session getSession()
    {
        // Every lookup and save opens its own session, which the caller closes through
        // closeSession.
        return HibernateContext.getContext().openSession();
    }

    private void closeSession(Session session)
    {
        if ( session != null )
        {
            session.close();
        }
    }

    public ICacheService<WorkflowProcess> getCache()
    {
        return cache;
    }

    private void cache(WorkflowProcess process)
    {
        // The cache is keyed by process id, which get and remove use as well.
        getCache().add(process.getId(), process);
        logger.debug(process.getRootToken() + ", added to cache");
    }

    private void remove(WorkflowProcess process)
    {
        getCache().remove(process.getId());
        logger.debug(process.getRootToken() + ", removed from cache");
    }

    public ITimerService getTimerService()
    {
        return timerService;
    }
}
