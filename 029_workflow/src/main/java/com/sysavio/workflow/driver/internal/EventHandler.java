/*
 * Reacts, as a mediator colleague, to workflow events by updating counters, cached copies and
 * stored state of processes. receive sorts events by class. Process lifecycle events drive cache
 * refreshes, saves or persists, timer removal, metrics logging and a one-time resume after
 * failure. Task update, creation and completion events record progress, persist new tasks or fail
 * NACKed queued tokens. Partition events from the process cache queue unowned recoverable
 * processes, which a background scheduler later hands to CrashRecovery in batches. Services are
 * looked up from the default ServiceRegistry on each use instead of being held in fields.
 */
package com.sysavio.workflow.driver.internal;

import com.google.common.collect.Lists;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.graph.exe.ExecutionContext;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.PartitionEvent;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.ProcessFinder;
import com.sysavio.workflow.driver.event.TaskCreatedEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.event.message.TaskCompleteEvent;
import com.sysavio.workflow.driver.event.message.TaskUpdateEvent;
import com.sysavio.workflow.driver.monitor.IProcessCounter;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.search.event.ProcessPersistEvent;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
import com.sysavio.workflow.driver.timer.ITimerService;
import com.sysavio.workflow.metrics.log.WorkorderMetricsLogger;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Handle all workflow event
 */
public class EventHandler implements IColleague
{

    private static final Logger LOGGER = Logger.getLogger(EventHandler.class);


    /**
     * Single-thread scheduler used only to run batchHandleRecoveryMessage; each handler instance
     * creates its own.
     */
    private Scheduler<Void> scheduler = new Scheduler<Void>("EventHandler-scheduler", 1, 1);
    /**
     * Bounded to 1000 entries; LinkedBlockingQueue.add throws IllegalStateException when full,
     * which would end the loop in handlePartitionEvent at that key.
     */
    private LinkedBlockingQueue<WorkflowProcess> recoverdMessages = new LinkedBlockingQueue<WorkflowProcess>(1000);

    /**
     * Constructing a handler starts its recovery polling immediately, so the queue is drained even
     * if no event ever arrives.
     */
    public EventHandler()
    {
        //periodically batch handles the queued recovery notifications
        scheduler.schedule(()->batchHandleRecoveryMessage(),1000, 10 * 1000);
    }

    @Override
    public String getColleagueName()
    {
        return this.getClass().getName();
    }

    @Override
    public ColleaguePriority getColleaguePriority()
    {
        return ColleaguePriority.NORMAL   ;
    }


    /**
     * @see IColleague#receive(WorkflowEvent)
     */
    public void receive(WorkflowEvent event)
    {
        // Events this handler sent itself are ignored.
        if (event.getSource() == this)
            return;
        // Fetched for every event, although only BRANCHED, QUEUED, STOPPED and FAILED process
        // events use it.
        IProcessCounter counter = (IProcessCounter) getProcessManagerService().getStatistics()
                        .getCumulativeStatistics();


        if (event instanceof WorkflowProcessEvent)
        {
            WorkflowProcessEvent e = (WorkflowProcessEvent) event;
            CustomToken token = (CustomToken) e.getToken();
            WorkflowProcess process = token.getProcessInstance();
            LOGGER.debug(token + ", event " + e.getType());
            // CREATED events skip the ownership check; every other type only logs a warning when
            // this node does not own the process and is still handled.
            if (e.getType() !=WorkflowProcessEventType.CREATED){
               check(process, e);
            }

            switch (e.getType())
            {

            case STARTED :
                cache(e.getType(),process);
                WorkorderMetricsLogger.logProcess(token);
                break;

            // These state changes only refresh the cached copy and publish a ProcessPersistEvent.
            case DEQUEUED :
            case ACQUIRED :
            case RELEASED :
            case PRIORITY_CHANGED :
                cache(e.getType(),process);
                break;

            case JOINED :
                save(process);
                break;

            case BRANCHED :
                counter.branched(token);
                persist(process);

                break;
            case DELETED:
                persist(process);
                break;

            // Queuing records progress "100", which updateProgress turns into setComplete rather
            // than storing the string.
            case QUEUED :
                counter.enqueued(token);
                //need to update the progress here
                updateProgress(token, "100");
                cache(e.getType(),process);
                break;

            // The counter records completion first; a root token persists the process while a
            // child token saves it, and only then is the token ended with a fresh
            // ExecutionContext.
            case STOPPED :
                counter.completed(token);
                if(token.isRoot()){
                    persist(process);
                }else{
                    save(process);
                }
                token.end(new ExecutionContext(token));
                WorkorderMetricsLogger.logProcess(token);
                break;

            // Only a root token's pausing or cancelling is saved; for child tokens nothing is
            // written.
            case PAUSING :
            case CANCELLING :
                if(token.isRoot()){
                    save(process);
                }
                break;
            // PAUSED, CANCELLED and FAILED each remove the token's timer before storing the
            // process.
            case PAUSED :
                deleteTimer(token);
                save(process);
                WorkorderMetricsLogger.logProcess(token);
                break;

            case CANCELLED :
                deleteTimer(token);
                persist(process);
                WorkorderMetricsLogger.logProcess(token);
                break;

            case FAILED :
                counter.failed(token);
                deleteTimer(token);
                save(process);
                WorkorderMetricsLogger.logProcess(token);
                try {
                    // The flag is cleared before resuming, so the token is retried at most once. A
                    // token in a subprocess is resumed through its parent token in the super
                    // process, a top-level token through itself; a DriverException from resume is
                    // logged and not rethrown.
                    if(token.isResumeAfterFail()){
                        LOGGER.debug(token + " indicates that it wants to be retried");
                        //should resume from sub process
                        CustomToken parent = token.getProcessInstance().getSuperProcessToken();
                        //only retried one time
                        token.setResumeAfterFail(false);
                        if(parent!=null){
                            getProcessManagerService().resume(parent);
                        }else{
                            getProcessManagerService().resume(token);
                        }
                    }
                }
                catch (DriverException t) {
                    LOGGER.warn(process + " failed to resume", t);
                }

                break;

            case CRASHED :
            case RESUMED :
                save(process);
                break;
            }
        }else if(event instanceof TaskUpdateEvent)
        {
            TaskUpdateEvent e = (TaskUpdateEvent) event;
            CustomToken token = (CustomToken) e.getToken();
            check(token.getProcessInstance(), event);

            // Progress is recorded only while the token is BUSY or RUNNING; updates in any other
            // state are dropped after the ownership check.
            if (token.getStatus() == ProcessStatus.BUSY || token.getStatus() == ProcessStatus.RUNNING)
            {
                String percent = e.getPercentComplete();
                String name = token.getNode().getName();
                LOGGER.info(token + " (" + name + ") " + percent + "% complete");
                updateProgress(token, percent);
                cache(event.getClass().getSimpleName(),token.getProcessInstance());
            }
        }
        else if(event instanceof TaskCreatedEvent)
        {
            TaskCreatedEvent e = (TaskCreatedEvent)event;
            WorkflowProcess process = e.getProcess();
            check(process, event);
            persist(process);
        }else if(event instanceof TaskCompleteEvent)
        {
            TaskCompleteEvent e = (TaskCompleteEvent)event;
            CustomToken token = (CustomToken) e.getToken();
            String name = token.getNode().getName();
            check(token.getProcessInstance(), event);
            // A failure report fails the token with a NACK only while it is still QUEUED; every
            // other case is logged as completed.
            if (token.getStatus() == ProcessStatus.QUEUED && e.hasFailed())
            {
                LOGGER.info(token + " has failed at (" + name + ")");
                token.fail(ErrorCategory.NACK, "Received NACK");
            }else
                LOGGER.info(token + " (" + name + ") completed");
        }else if(event instanceof PartitionEvent){
            handlePartitionEvent(event);
        }
    }

    /**
     * Acts only on events whose source is the process cache itself, and only once partitioning has
     * completed and the source is no longer alive. Each listed process that is still cached, can
     * be recovered and has no owner is queued; recovery itself runs later on the scheduler thread,
     * not here.
     */
    private void handlePartitionEvent(WorkflowEvent event) {
        ICacheService<WorkflowProcess> processCache = getCache();
        if(processCache != event.getSource())
            return;
        PartitionEvent e = PartitionEvent.class.cast(event);
        if(e.isCompleted() == false || e.isSourceAlive() == true )
            return ;
        LOGGER.debug("Partitioning event for "+ e.getKeys().size()+ " processes: "+e.getEvent());
        for (Serializable key : e.getKeys()) {
            WorkflowProcess process = processCache.get(key);
            if(process == null||process.getCanBeRecovered() == false )
                continue;
            LOGGER.debug("Checking if recovery required for process: "+process.toString() );
            if(ProcessFinder.hasOwner(process)){
                LOGGER.info(process.getRootToken()+" is running, no need to recover");
                continue;
            }
            LOGGER.debug("Recovery required for process: "+process.toString() );
            recoverdMessages.add(process);
        }
    }

    /**
     * drainTo moves everything queued so far into one list, so each queued process is handed to
     * CrashRecovery once. Processes added during the run wait for the next one, and any exception
     * is logged instead of being rethrown.
     */
    private void batchHandleRecoveryMessage(){
        if (recoverdMessages.isEmpty())
            return;
        try {
            LOGGER.debug("Got "+recoverdMessages.size()+" processes to recover.");
            List<WorkflowProcess> toHandle = Lists.newArrayList();
            recoverdMessages.drainTo(toHandle);
            CrashRecovery recovery = new CrashRecovery();
            recovery.doRecover(toHandle);
        } catch (Exception e) {
            LOGGER.error("Failed to recover process:." , e);
        }
    }

    /**
     * Ownership is only reported, never enforced: the caller goes on handling the event either
     * way.
     */
    private void check(WorkflowProcess process, WorkflowEvent event)
    {
        if (!ProcessFinder.isOwner(process))
            LOGGER.warn(process.getRootToken() + ", received event " + event);
    }

    private IProcessManagerService getProcessManagerService()
    {
        return ServiceRegistry.getDefault()
                        .lookup(IProcessManagerService.class);
    }

    private static void save(WorkflowProcess process)
    {
        getPersistenceService().save(process);
    }

    private static void persist(WorkflowProcess process)
    {
        getPersistenceService().persist(process);
    }

    /**
     * The service is looked up by its registered name rather than by type, and the result is cast
     * to IPersistenceService.
     */
    private static IPersistenceService getPersistenceService()
    {
        return (IPersistenceService) ServiceRegistry.getDefault().lookup(
                        "Process Persistence Service");
    }
    private WorkflowProcessCache getCache()
    {
        return ServiceLookup.findProcessCacheService();
    }
    /**
     * Stores the process under its id in the process cache, then sends an asynchronous
     * ProcessPersistEvent whose source names this class and the event type or event class passed
     * in.
     */
    private void cache(Object eventType ,WorkflowProcess process) {
        String source =this.getClass().getSimpleName()+".cache("+eventType+"";
        LOGGER.debug("cache the process"+ process+" from the source:"+source);
        getCache().cache(process.getId(),process);
        DefaultMediator.getInstance().sendAsync(new ProcessPersistEvent(source,process,false));
    }

    /**
     * A missing timer service is tolerated and nothing is deleted.
     */
    private void deleteTimer(CustomToken token)
    {
        ITimerService service = getTimerService();
        if (service != null)
            service.deleteTimer(token);
    }

    /**
     * Does nothing when no tracker is registered. "100" maps to setComplete, which in
     * DefaultProgressTrackingStrategy stores null; any other string is stored unchanged.
     */
    private void updateProgress(CustomToken token, String percent)
    {
        IProgressTrackingStrategy tracker =
                        ServiceRegistry.getDefault().lookup(IProgressTrackingStrategy.class);
        if (tracker == null)
            return; // not registered
        if (percent.equals("100"))
            tracker.setComplete(token);
        else
            tracker.setPercentComplete(token, percent);
    }

    private ITimerService getTimerService()
    {
        return ServiceRegistry.getDefault().lookup(ITimerService.class);
    }
}
