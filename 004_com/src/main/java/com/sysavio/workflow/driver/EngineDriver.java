/*
 * Runs the workflow engine's driver as a singleton that starts and stops its supporting services
 * and reacts to workflow and resource events from the shared mediator. init exposes the cache
 * manager over JMX and starts the cache, search, template, timer, token search and persistence
 * services in the default ServiceRegistry; postInit adds the process manager; destroy stops all of
 * them and shuts the cache manager down. receive turns each incoming event into saves through the
 * persistence service, cache updates for root tokens, timer deletion, progress updates or token
 * state changes, and resends some of them as new asynchronous events. The initialized and
 * registered flags keep init and destroy from running twice and keep the mediator registration
 * matched to the driver's state.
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
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.event.MessageRejectedEvent;
import com.sysavio.workflow.driver.event.TaskCompleteEvent;
import com.sysavio.workflow.driver.event.TaskCreatedEvent;
import com.sysavio.workflow.driver.event.TaskUpdateEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.search.SearchService;
import com.sysavio.workflow.driver.search.TokenSearchService;
import com.sysavio.workflow.driver.service.CacheService;
import com.sysavio.workflow.driver.service.HibernatePersistenceService;
import com.sysavio.workflow.driver.service.ICacheService;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.service.ITimerService;
import com.sysavio.workflow.driver.service.ITokenSearchService;
import com.sysavio.workflow.driver.service.ProcessManager;
import com.sysavio.workflow.driver.service.TimerManager;
import com.sysavio.workflow.driver.template.TemplateLoaderService;
import com.sysavio.workflow.resourcemanager.event.QueueOrderChangedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAcquiredEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAllocationFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceRequestRejectedEvent;

import java.lang.management.ManagementFactory;
import java.util.ResourceBundle;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.management.ManagementService;

import org.apache.log4j.Logger;

public final class EngineDriver implements IEngineDriver, IColleague {

    /**
     * Created lazily by getInstance; the constructor already registers with the mediator, so
     * registered starts out true.
     */
    private static EngineDriver instance;
    private boolean initialized;
    private boolean registered;

    private static final String SERVICE_NAME = "Engine Driver"; 
    
    private static final Logger logger = Logger.getLogger(EngineDriver.class);

    
    
    /**
     * Registering here means events can reach receive before init; the registered flag lets init
     * skip a second registration and register again after destroy.
     */
    private EngineDriver() {
        DefaultMediator.getInstance().register(this);
        registered = true;
    }

    /**
     * Synchronized so concurrent first calls create only one driver and only one mediator
     * registration.
     */
    public synchronized static EngineDriver getInstance() {
    
        if (instance == null) {
            instance = new EngineDriver();
        }
    
        return instance;
    }


    @Override
    public void init() {    
        
        if (initialized) {
            logger.warn("Engine driver has already initialized");
            return;
        }
        
        // A missing bundle throws here before anything is registered; a missing driver.cache.name
        // key throws inside the try below and triggers its cleanup.
        ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".driver");
        
        // Exposes the shared Ehcache CacheManager, its caches, their configurations and their
        // statistics as JMX beans on the platform MBean server.
        ManagementService.registerMBeans(CacheManager.getInstance(), ManagementFactory.getPlatformMBeanServer(), true, true, true, true);
        

        // register services


        if (!registered) {
            // Only reached after destroy unregistered the driver; the constructor's registration
            // covers the first init.
            DefaultMediator.getInstance().register(this);
            registered = true;
        }

        try {
            // Each addService registers and then starts its service in this order, so persistence
            // is the last to start.
            addService(new CacheService<String>(bundle.getString("driver.cache.name")));
            addService(new SearchService());
            addService(new TemplateLoaderService());
            addService(new TimerManager());
            addService(new TokenSearchService());
            addService(new HibernatePersistenceService());
        } catch (RuntimeException e) {
            // Stops and unregisters whatever had already started.
            initialized = true;
            // initialized is forced true just above because destroy returns at once while it is
            // false; destroy sets it back to false.
            destroy();
            throw e;
        }
        // Set only after every service has started. If one of them throws, the services already
        // started are stopped and the flag stays false.
        initialized = true;
        logger.info("Driver initialized");
    }

    @Override
    public void postInit() {
        // Kept out of init, and start calls only init, so the process manager exists only once
        // postInit has been called; destroy removes it with the rest.
        addService(new ProcessManager());
    }

    @Override
    public void destroy() {
        
        // Also reached from the failure path in init, which sets the flag beforehand.
        if (!initialized) {
            logger.warn("But I haven't been inited!");
            return;
        }

        // Clearing registered makes a later init register the driver with the mediator again.
        DefaultMediator.getInstance().unregister(this);
        registered = false;
        
        // unregister services
        removeService(IPersistenceService.class);
        // Each removal looks the service up by interface and skips it when none is registered, so
        // a partial init or a skipped postInit is handled; persistence is stopped first and the
        // template loader last.
        removeService(ITimerService.class);
        removeService(ITokenSearchService.class);
        removeService(IProcessSearchService.class);
        removeService(IProcessManagerService.class);

        removeService(ICacheService.class);
        removeService(ITemplateLoaderService.class);
        
        
        // Runs after the cache service has been stopped and unregistered.
        CacheManager.getInstance().shutdown();

        initialized = false;
        logger.info("Driver destroyed");
    }
    
    
    @Override
    public void start() {
        init();
    }
    
    @Override
    public void stop() {
    	destroy();
    }
    
    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    
    
    /**
     * Registers the service under its own name before starting it; an exception from start goes to
     * the caller, and inside init that leads to destroy.
     */
    public void addService(Service service) {

        ServiceRegistry.getDefault().register(service.getServiceName(), service);
        service.start();
    }

    /**
     * Stops and unregisters only when the registry returns a service for the given class.
     */
    public void removeService(Class<? extends Service> clazz) {
        
        ServiceRegistry registry = ServiceRegistry.getDefault();
        
        Service service = registry.lookup(clazz);
        if (service != null) {
            service.stop();
            registry.unregister(service);
        }
    }

    
    
    @Override
    public IProgressTrackingStrategy getProgressTrackingStrategy() {
        return DefaultProgressTrackingStrategy.getInstance();
    }
    
    
    private IProcessManagerService getProcessManagerService() {
        return ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
    }

    /**
     * Looks the persistence service up on every call, so every branch of receive that saves
     * depends on init having registered it.
     */
    private void save(WorkflowProcess process) {
        // store current revision of process
        ServiceRegistry.getDefault().lookup(IPersistenceService.class).save(process);
    }

    
    
    
    // =========================================================================================
    // IColleague implementation
    // =========================================================================================
    
    @Override
    public String getColleagueName() {
        // Uses the fully qualified class name as this driver's identity in the mediator.
        return getClass().getName();
    }

    @Override
    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.NORMAL;
    }

    @Override
    public void receive(WorkflowEvent event) {

        Object source = event.getSource();
        // Events this driver sends itself, the PRIORITY_CHANGED and MessageRejectedEvent notices
        // below, come back through the mediator with this driver as their source.
        if (source == this) {
            // LET'S IGNORE THOSE WE SENT COMING BACK TO US
            return;
        }
        
        IProgressTrackingStrategy progressTracker = DefaultProgressTrackingStrategy.getInstance();
        
        if (event instanceof WorkflowProcessEvent) {
            
            WorkflowProcessEvent e = (WorkflowProcessEvent)event;
            // Cast to CustomToken, so a token of any other type raises a ClassCastException here.
            CustomToken token = (CustomToken)e.getToken();
            WorkflowProcess process = token.getProcessInstance();

            logger.debug(token + ", event " + e.getType());
            
            // Event types not listed, such as PRIORITY_CHANGED, match no case and do nothing.
            switch(e.getType()) {
            
                case RESUMED:
                case STARTED:
                    // Only the root token adds the process to the cache, keyed by process id;
                    // child tokens that start or resume are just saved.
                    if (token.isRoot()) {
                        cache(process);
                    }
                    save(process);
                    break;

                case QUEUED:
                    // Queuing marks the token complete in the progress tracker before the process
                    // is saved.
                    progressTracker.setComplete(token);
                    save(process);
                    break;
                
                case DEQUEUED:
                case BRANCHED:
                case JOINED:
                case ACQUIRED:
                case RELEASED:
                case DELETED:
                    save(process);
                    break;
                    
                case PAUSING:
                case CANCELLING:
                    // Child tokens that are pausing or cancelling save nothing; only the root's
                    // transition is stored.
                    if (token.isRoot()) {
                        save(process);
                    }
                    break;

                case PAUSED:
                case CANCELLED:
                    // The token's timer is deleted first; the process leaves the cache only when
                    // the token is the root.
                    getTimerService().deleteTimer(token);
                    save(process);
                    if (token.isRoot()) {
                        remove(process);
                    }
                    break;

                case STOPPED:
                    // Unlike PAUSED, CANCELLED and FAILED, a stop leaves the token's timer in
                    // place.
                    save(process);
                    if (token.isRoot()) {
                        remove(process);
                    }
                    break;

                case FAILED:
                    getTimerService().deleteTimer(token);
                    save(process);
                    if (token.isRoot()) {
                        remove(process);
                    }
                    try {
                        // The flag set by the ResourceFailedEvent branch is cleared before resume,
                        // so each such failure gets one retry; a DriverException from resume is
                        // logged and not rethrown.
                        if (token.isResumeAfterFail()) {
                            logger.debug(token + " indicates that it wants to be retried");
                            token.setResumeAfterFail(false);
                            getProcessManagerService().resume(token);
                        }
                    } catch (DriverException t) {
                        logger.warn(process + " failed to resume", t);
                    }                    
                    break;
            }
        } else if (event instanceof TaskUpdateEvent) {
            
            TaskUpdateEvent e = (TaskUpdateEvent)event;
            CustomToken token = (CustomToken)e.getToken();
    
            // Progress reports for tokens in any other status are dropped.
            if (token.getStatus() == ProcessStatus.BUSY ||
                token.getStatus() == ProcessStatus.RUNNING) {               
                            
                String percent = e.getPercentComplete();
                String name = token.getNode().getName();
                
                logger.info(token + " (" + name + ") " + percent + "% complete");
                
                // The percentage is handed on as the event's string, unparsed.
                progressTracker.setPercentComplete(token, percent);
            }
        } else if (event instanceof TaskCreatedEvent) {

            TaskCreatedEvent e = (TaskCreatedEvent)event;
            WorkflowProcess process = e.getProcess();
            save(process);
        } else if (event instanceof TaskCompleteEvent) {
            
            TaskCompleteEvent e = (TaskCompleteEvent)event;
            CustomToken token = (CustomToken)e.getToken();
            String name = token.getNode().getName();
            
            // A failed task fails the token only while it is still QUEUED; a failed task for a
            // token in any other status is logged as completed.
            if (token.getStatus() == ProcessStatus.QUEUED && e.hasFailed()) {
                logger.info(token + " has failed at (" + name + ")");
                token.fail();
            } else {
                logger.info(token + " (" + name + ") completed");
            }
        } else if (event instanceof ResourceAcquiredEvent) {
            
            ResourceAcquiredEvent e = (ResourceAcquiredEvent)event;
            CustomToken token = (CustomToken)e.getToken();
            
            // A grant dequeues only a token waiting in QUEUED; in any other status it is logged
            // and ignored.
            if (token.getStatus() == ProcessStatus.QUEUED) {
                logger.debug(token + " got resource");
                getProcessManagerService().dequeue(token);
            } else {
                logger.warn(token + " spurious resource grant");
            }

        } else if (event instanceof ResourceRequestRejectedEvent) {
            ResourceRequestRejectedEvent e = (ResourceRequestRejectedEvent)event;
            CustomToken token = (CustomToken)e.getToken();
            WorkflowProcess process = token.getProcessInstance();
            
            // A rejected request fails a queued token; otherwise only a warning is logged.
            if (token.getStatus() == ProcessStatus.QUEUED) {
                logger.warn("Failing workorder [" + process.getId() + "] due to mismatching protection keys");
                token.fail();
            } else {
                logger.warn(token + " - resource request was rejected");
            }
        } else if (event instanceof QueueOrderChangedEvent) {
            QueueOrderChangedEvent e = (QueueOrderChangedEvent)event;
            CustomToken token = (CustomToken)e.getToken();
            WorkflowProcess process = token.getProcessInstance();
            ProcessPriority priority = e.getPriority();

            logger.debug(token + ", event QUEUE REORDER " + priority);

            // Nothing is saved or sent when the priority has not changed.
            if (process.getPriority().equals(priority)) {
                return;
            }
            
            process.setPriority(priority);
            save(process);

            // Every other token of the process gets its own asynchronous PRIORITY_CHANGED event,
            // and the event's own token is skipped: tokens A, B and C with the event on A send two
            // events, for B and C, which come back with this driver as source and are ignored
            // above.
            for (CustomToken t : process.findAllTokens()) {
                if (!t.equals(token)) {

                    DefaultMediator.getInstance().sendAsync(

                                new WorkflowProcessEvent(this,
                                                         process,
                                                         t,
                                                         WorkflowProcessEventType.PRIORITY_CHANGED));
                }
            }
        } else if (event instanceof ResourceFailedEvent) {
            ResourceFailedEvent e = (ResourceFailedEvent)event;
            CustomToken token = (CustomToken)e.getToken();
            WorkflowProcess process = token.getProcessInstance(); 
            
            logger.debug("[" + process.getId() + "] event RESOURCE FAILURE (" + token.getNode().getName() + ")");

            // Set before abort so the flag is already in place if the abort leads to a FAILED
            // event, whose case above resumes the token once.
            token.setResumeAfterFail(true);            
            token.abort();
        } else if (event instanceof ResourceAllocationFailedEvent) {
            ResourceAllocationFailedEvent e = (ResourceAllocationFailedEvent)event;            
            // Forwards the token and message as a MessageRejectedEvent sent asynchronously with
            // this driver as source, so its return trip is ignored.
            DefaultMediator.getInstance().sendAsync(new MessageRejectedEvent(this, e.getToken(), e.getMessage()));
        }
    }

    @SuppressWarnings("unchecked")
    public ICacheService<WorkflowProcess> getCache() {
        // Looked up by the name Process Cache rather than by class and cast unchecked, so it
        // returns whatever service is registered under that name.
        return (ICacheService<WorkflowProcess>)ServiceRegistry.getDefault().lookup("Process Cache"); 
    }
    
    
    // cache active processes
    private void cache(WorkflowProcess process) {
        // Keyed by process id, the same key remove uses below.
        getCache().add(process.getId(), process);
        logger.debug(process.getRootToken() + ", added to cache");
    }
    
    private void remove(WorkflowProcess process) {
        getCache().remove(process.getId());                
        logger.debug(process.getRootToken() + ", removed from cache");
    }
    
    private ITimerService getTimerService() {
        return (ITimerService) ServiceRegistry.getDefault().lookup(ITimerService.class);
    }

}
