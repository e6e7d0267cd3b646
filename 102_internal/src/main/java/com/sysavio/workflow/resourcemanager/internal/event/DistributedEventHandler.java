/*
 * Receives resource-manager workflow events, drops those it does not handle, and passes the rest
 * through three internal schedulers before handing them to a local or cluster-wide event
 * scheduler. handleEvent swaps some events for proxies and schedules a ProcessEventCallable.
 * processEvent builds a key from the event and picks a local callable when no resource type id is
 * found, or a distributed one otherwise. It then schedules the callable at once or, when the key
 * has a queue id, parks it in a per-queue HandleEventCallableQueue. processCallableQueue releases
 * parked callables. When one finishes, the completion listener puts it on completionQueue, the
 * monitor takes it, and handleCallableCompletedNotification drains the next one or disposes the
 * idle queue.
 */
package com.sysavio.workflow.resourcemanager.internal.event;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.PartitionEvent;
import com.sysavio.workflow.core.service.thread.IRecoverableSchedulerService;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.ITaskCompletionListener;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.event.NodeTimeoutEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.message.TaskCompleteEvent;
import com.sysavio.workflow.driver.event.message.TaskStatusEvent;
import com.sysavio.workflow.driver.event.message.TaskUpdateEvent;
import com.sysavio.workflow.pluginmanager.event.ResourceGroupDescriptorChangeEvent;
import com.sysavio.workflow.pluginmanager.event.ResourceTypeDescriptorChangeEvent;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.event.AcquireResourceEvent;
import com.sysavio.workflow.resourcemanager.event.IResourceConsumerAware;
import com.sysavio.workflow.resourcemanager.event.ReleaseResourceEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceDeletedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceGroupCachedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceGroupSubscribeEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceGroupUnsubscribeEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceOnlineEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceTypeCachedEvent;
import com.sysavio.workflow.resourcemanager.internal.ILocatorService;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.event.proxy.NodeTimeoutEventProxy;
import com.sysavio.workflow.resourcemanager.internal.event.proxy.ReleaseResourceEventProxy;
import com.sysavio.workflow.resourcemanager.internal.event.proxy.TaskCompleteEventProxy;
import com.sysavio.workflow.resourcemanager.internal.event.proxy.TaskUpdateEventProxy;
import com.sysavio.workflow.resourcemanager.internal.event.proxy.WorkflowProcessEventProxy;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;
import com.sysavio.workflow.resourcemanager.mgmt.initialization.ResourceInitializationEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class DistributedEventHandler extends ResourceManagementService implements IEventHandler
{
	private static final Logger LOGGER = Logger.getLogger(DistributedEventHandler.class);
	
	/**
	 * The two derived scheduler names share this prefix; for example, the drain scheduler is named
	 * "resource-events-queueDrain".
	 */
	private static final String RESOURCE_EVENT_SCHEDULER    = "resource-events";
	private static final String QUEUED_TASKS_DRAIN_SCHEDULER    = RESOURCE_EVENT_SCHEDULER + "-queueDrain";
    private static final String COMPLETED_TASKS_SCHEDULER = RESOURCE_EVENT_SCHEDULER + "-completionMonitor";
        
    /**
     * getEventKey appends a consumer key id or a token id to this prefix, so all events of one
     * consumer or token share a queue; token 42 gives "resource-consumer-42".
     */
    private static final String CONSUMER_EVENT_QUEUE_PREFIX = "resource-consumer-";
    /**
     * Both descriptor change event kinds get this one queue id, so they share a single
     * HandleEventCallableQueue.
     */
    private static final String PLUGIN_UPDATE_EVENT_QUEUE   = "resource-pluginUpdate";
    
    /**
     * start sets this and stop clears it; the completion monitor loop keeps taking from
     * completionQueue only while it is true.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    
    //Main event sorting and scheduling service, schedules processEvents()
    private ISchedulerService<Void> eventProcessor;
    
    //Sorts the HandleEventCallables and schedules the execution of tasks in the queues
    private ISchedulerService<Void> callableQueueProcessor; 
    
    //Monitors callables which have finished and are awaiting book keeping processing - queue removal, next task execution scheduling
    private ISchedulerService<Void> completedCallablesMonitor; 
    
    /**
     * TaskCompletionListener fills this with finished callables that carry a queue id, and
     * CompletedCallablesMonitorCallable empties it; it is created in start and is null before
     * start runs.
     */
    private BlockingQueue<HandleEventCallable> completionQueue;
    
    //Maps queue ids to the event queues for contained HandleEventCallables
    private ConcurrentMap<String, HandleEventCallableQueue> callableQueues;
    
    //Listener for learning when tasks handling events have finished
    private final ITaskCompletionListener completionListener = new TaskCompletionListener();
    
	/**
	 * This is the entry point: it filters the event, swaps in a proxy and hands it to
	 * eventProcessor without waiting. The logged duration covers only this hand-off, not the
	 * handling.
	 */
	public void handleEvent(WorkflowEvent event)
	{
        long start = System.currentTimeMillis();
        
        if (!mustHandleEvent(event))
        {
            return;
        }
        
	    // The proxy is substituted before scheduling, so the key lookup and the callable built
	    // later both see the replacement object.
	    event = updateEvent(event);
	    eventProcessor.schedule(new ProcessEventCallable(event));
	    
	    log(event, "received", start);
	}
	
	public void start()
	{
        // This is set first so the monitor callable scheduled at the end of this method enters its
        // loop.
        running.set(true);
        
        // The map and the completion queue are created before any listener is registered or
        // scheduler started, so callbacks never find them null.
        callableQueues = new ConcurrentHashMap<String, HandleEventCallableQueue>();
        completionQueue = new LinkedBlockingQueue<HandleEventCallable>();
        
        // Both schedulers report finished tasks to the same listener; the recoverable getter looks
        // up the same service name as the distributed one.
        getLocalEventScheduler().addTaskCompletionListener(completionListener);
        getRecoverableEventScheduler().addTaskCompletionListener(completionListener);
        
        completedCallablesMonitor = new Scheduler(COMPLETED_TASKS_SCHEDULER, 2, 5);
        completedCallablesMonitor.start();
        
        callableQueueProcessor = new Scheduler(QUEUED_TASKS_DRAIN_SCHEDULER, 1, 5);
        callableQueueProcessor.start();
        
        //Start the event scheduler last so that other components are running when handling events begins
        eventProcessor = new Scheduler(RESOURCE_EVENT_SCHEDULER, 1, 1);
        eventProcessor.start();
        // The monitor loop occupies a task on completedCallablesMonitor while running is true, and
        // it schedules each completion notification on that same scheduler.
        completedCallablesMonitor.schedule(new CompletedCallablesMonitorCallable());    
	}

	public void stop()
	{
        // Clearing running lets the monitor loop end at its next check; eventProcessor is stopped
        // ahead of the stages it feeds.
        running.set(false);
        
        eventProcessor.stop();        
        callableQueueProcessor.stop();
        completedCallablesMonitor.stop();
        
        getLocalEventScheduler().removeTaskCompletionListener(completionListener);
        getRecoverableEventScheduler().removeTaskCompletionListener(completionListener);
        
        // Callables still parked in queues are discarded here without being scheduled.
        completionQueue.clear();
        callableQueues.clear();
	}
	
	public String getServiceName()
	{
		return "ResourceManagementDistributedEventHandler";
	}
	
	/**
	 * This runs on eventProcessor. A null resource type id selects a LocalHandleEventCallable;
	 * otherwise a DistributedHandleEventCallable goes to the distributed scheduler.
	 */
	private void processEvent(WorkflowEvent event)
	{	
        long start = System.currentTimeMillis();
	    ResourceManagementEventKey key = getEventKey(event);
        boolean isLocalEvent = (key.getResourceTypeId() == null);
        
	    HandleEventCallable callable = isLocalEvent ? 
                new LocalHandleEventCallable(key, event) : new DistributedHandleEventCallable(key, event); 
        String queueId = callable.getEventKey().getQueueId();
        
        // Events with a queue id are parked in their queue and released by processCallableQueue;
        // each submission schedules one drain request.
        if (queueId != null)
        {       
            boolean submitted = false;
            
            // A queue taken from the map may have been disposed and removed before its lock was
            // won. The loop then retries, and putIfAbsent installs a fresh queue.
            while (!submitted)
            {
                HandleEventCallableQueue queue = new HandleEventCallableQueue(queueId);
                HandleEventCallableQueue oldQueue = callableQueues.putIfAbsent(queueId, queue);
                
                if (oldQueue != null)
                {
                    queue = oldQueue;
                } 
                
                // The lock keeps submit from interleaving with the dispose-and-remove step in
                // handleCallableCompletedNotification.
                queue.getLock().lock();
                
                try
                {
                    if (!queue.isDisposed())
                    {
                        queue.submit(callable);
                        submitted = true;
                    }
                }
                finally
                {
                    queue.getLock().unlock();
                }
            }
            
            // The drain is requested after the lock is released; processCallableQueue decides
            // whether a callable is scheduled now.
            scheduleProcessCallableQueue(queueId);
            //Process will pick up the callable and schedule it
        }
        else
        {
            // Without a queue id, the callable is scheduled at once with no ordering against other
            // events.
            scheduleHandleEventCallable(callable);
        }
        
        log(event, "prepared", start);
	}
	
	private void scheduleProcessCallableQueue(String queueId)
	{
	    callableQueueProcessor.schedule(new ProcessCallableQueueCallable(queueId));
	}
	
	/**
	 * This runs on callableQueueProcessor and schedules at most one callable per call, the one
	 * getTaskForProcessing returns. When that call returns null, nothing is scheduled.
	 */
	private void processCallableQueue(String queueId)
	{
        long start = System.currentTimeMillis();
	    WorkflowEvent event = null;
	    boolean processed = false;
	    
	    while (!processed)
	    {
	        HandleEventCallableQueue callableQueue = callableQueues.get(queueId);
	       
	        if (callableQueue == null) //No queue mapped for this queueId any more, nothing to process
	        {
	            processed = true;
	            continue;
	        }
	        
	        callableQueue.getLock().lock();
	        
	        try
	        {
	            // A disposed queue was removed from the map under this same lock, so the next pass
	            // reads null or a newer queue.
	            if (!callableQueue.isDisposed())
	            {
	                HandleEventCallable callable = callableQueue.getTaskForProcessing();
	                
	                if (callable != null)
	                {
	                    // Scheduling happens while the queue lock is held, so a completion
	                    // notification for this queue waits until this finishes.
	                    scheduleHandleEventCallable(callable);
	                    event = callable.getEvent();
	                }	                
	                processed = true;
	            }
	        }
	        finally
	        {
	            callableQueue.getLock().unlock();
	        }
	    }
	    
	    if (event != null)
	    {
	        log(event, "drained", start);
	    }
	}
	
	/**
	 * LocalHandleEventCallable goes to this node's local scheduler; any other subclass goes to the
	 * distributed scheduler.
	 */
	private void scheduleHandleEventCallable(HandleEventCallable callable)
	{
        long start = System.currentTimeMillis();

        if (callable instanceof LocalHandleEventCallable)
        {
            getLocalEventScheduler().schedule(callable);
        }
        else
        {
            LOGGER.debug("Schedule a distributed task request for Event " + callable.getEvent());
            getDistributedEventScheduler().schedule(callable);
        }
        
        log(callable.getEvent(), "scheduled", start);
	}
	
	/**
	 * This runs on completedCallablesMonitor for each finished callable that has a queue id. After
	 * the queue records the completion, a busy queue gets another drain request. An idle queue is
	 * disposed and removed under its lock, which is what makes processEvent retry and
	 * processCallableQueue stop.
	 */
	private void handleCallableCompletedNotification(HandleEventCallable callable)
	{
	    long start = System.currentTimeMillis();
	    String queueId = callable.getEventKey().getQueueId();
	    
	    if (queueId != null)
	    {	 	                   
	        HandleEventCallableQueue callableQueue = callableQueues.get(queueId);
	        
	        // A null here means the queue was already removed or stop cleared the map; the
	        // completion is then only logged.
	        if (callableQueue != null)
	        {
	            callableQueue.getLock().lock();

	            try
	            {
	                callableQueue.notifyCallableCompleted(callable);
	                
	                if (callableQueue.isBusy())
	                {
	                    scheduleProcessCallableQueue(queueId);
	                }
	                else
	                {
	                    callableQueue.dispose();
	                    callableQueues.remove(queueId);
	                }
	            }
	            finally
	            {
	                callableQueue.getLock().unlock();
	            } 	      
	        }
	    }
	    
	    log(callable.getEvent(), "completed", start);
	}
	
    private void log(WorkflowEvent event, String category, long start){
        long duration = System.currentTimeMillis() - start;
        LOGGER.debug("[RM-Events] "+event + " - "+category+" - "+ duration + " ms.");
    }
	
	/**
	 * This allows events by type; any other event, including a WorkflowProcessEvent of another
	 * type, is dropped by handleEvent.
	 */
	private boolean mustHandleEvent(WorkflowEvent event)
	{
	    boolean handle = false;
	    
	    if (event instanceof AcquireResourceEvent ||
	        event instanceof ReleaseResourceEvent)
	    {
	        handle = true;
	    }
        else if (event instanceof TaskStatusEvent)
        {
            handle = true;
        }
        else if (event instanceof WorkflowProcessEvent)
        {
            switch (((WorkflowProcessEvent)event).getType())
            {
            case PAUSED:
            case CANCELLED:
            case PRIORITY_CHANGED:
            case FAILED:
            case CRASHED:
            case TIMEOUT:
                handle = true;
                break;
            }
        }
	    else if (event instanceof PartitionEvent)
	    {
            //We'll get notifications for all caches; must sort out which one is for us
	        handle = event.getSource().equals(getResourceTypeCache());
	    }
	    else if (event instanceof ResourceTypeDescriptorChangeEvent ||
	             event instanceof ResourceGroupDescriptorChangeEvent)
	    {
	        handle = true;
	    }
	    else if (event instanceof ResourceHeartBeatEvent ||
	             event instanceof ResourceInitializationEvent)
	    {
	        handle = true;
	    }
	    else if (event instanceof ResourceDeletedEvent ||
	             event instanceof ResourceTypeCachedEvent || 
	             event instanceof ResourceGroupCachedEvent)
	    {
	        handle = true;
	    }
        else if (event instanceof ResourceOnlineEvent)
        {
            handle = true;
        }
	    else if (event instanceof ResourceGroupSubscribeEvent ||
                 event instanceof ResourceGroupUnsubscribeEvent)
	    {
	        handle = true;
	    }
	    
	    return handle;
	}
	
	//Substitutes certain event objects by their proxies.
	private WorkflowEvent updateEvent(WorkflowEvent event)
	{
    	// The first matching instanceof wins, and events of other types are returned unchanged.
    	Object o = (Object) event;
    	
	    if (o instanceof NodeTimeoutEvent){
	        o = new NodeTimeoutEventProxy((NodeTimeoutEvent) o);
	    }
	    else if (o instanceof WorkflowProcessEvent){
	        o = new WorkflowProcessEventProxy((WorkflowProcessEvent) o);
	    }
	    else if (o instanceof TaskUpdateEvent){
	        o = new TaskUpdateEventProxy((TaskUpdateEvent) o);
	    }
	    else if (o instanceof TaskCompleteEvent) {
    	    // Only TaskCompleteEvent is logged before it is wrapped, so the log shows the original
    	    // token and message source.
    	    logEventDebugInfo((WorkflowEvent)o);
	        o = new TaskCompleteEventProxy((TaskCompleteEvent) o);
	    } 
        else if (o instanceof ReleaseResourceEvent) {
            o = new ReleaseResourceEventProxy((ReleaseResourceEvent) o);
        } 
        
        return (WorkflowEvent) o;
	}
	
    private void logEventDebugInfo(WorkflowEvent event)
    {
        if (event instanceof TaskCompleteEvent) {
            TaskCompleteEvent e = (TaskCompleteEvent)event;
            LOGGER.debug("Received a Task CompletEvent, might do external resource allocation for "+e.getToken()
                +" source "+e.getMessage().getSource());
        }
    }	

	/**
	 * The queue id decides whether the event is parked in a queue, and the resource type id
	 * decides local versus distributed handling. For example, a WorkflowProcessEvent with token 42
	 * and group 7 gives queue "resource-consumer-42" and the type id the locator returns for group
	 * 7. A heartbeat event matches no branch and gives (null, null), so it is scheduled locally at
	 * once.
	 */
	private ResourceManagementEventKey getEventKey(WorkflowEvent event)
	{	    
		Long resourceTypeId = null;
		Long resourceGroupId = null;
		String queueId = null;
		
		// This is checked first, so an event that is also a WorkflowProcessEvent or
		// TaskStatusEvent is queued by its consumer key id.
		if (event instanceof IResourceConsumerAware)
		{
			ResourceConsumerKey key = ((IResourceConsumerAware)event).getResourceConsumerKey();
			resourceGroupId = key.getResourceGroupId();
			queueId = CONSUMER_EVENT_QUEUE_PREFIX + key.getId();
		}
		else if (event instanceof WorkflowProcessEvent)
		{
			resourceGroupId = ((WorkflowProcessEvent)event).getResourceGroupId();
			long tokenId = ((WorkflowProcessEvent)event).getToken().getId();
			queueId = CONSUMER_EVENT_QUEUE_PREFIX + tokenId;
		}
		else if (event instanceof TaskStatusEvent)
		{
			resourceGroupId = ((TaskStatusEvent)event).getResourceGroupId();
			queueId = CONSUMER_EVENT_QUEUE_PREFIX + ((TaskStatusEvent)event).getToken().getId();					
		}
	    else if (event instanceof ResourceTypeCachedEvent)
		{
			// Cached events carry their type id directly and get no queue id, so they are
			// scheduled distributed without a queue.
			resourceTypeId = ((ResourceTypeCachedEvent)event).getResourceTypeId();
		}
        else if (event instanceof ResourceGroupCachedEvent)
        {
            resourceTypeId = ((ResourceGroupCachedEvent)event).getResourceTypeId();
        }
        else if (event instanceof ResourceGroupSubscribeEvent)
        {
            // Subscribe and unsubscribe events get a type id through their group but no queue id.
            resourceGroupId = ((ResourceGroupSubscribeEvent)event).getResourceGroupId();
        }
        else if (event instanceof ResourceGroupUnsubscribeEvent) 
        {
            resourceGroupId = ((ResourceGroupUnsubscribeEvent)event).getResourceGroupId();
        }
        else if (event instanceof ResourceTypeDescriptorChangeEvent ||
            event instanceof ResourceGroupDescriptorChangeEvent)
        {
            // Descriptor changes get no type id, so they run locally, parked on the shared plugin
            // update queue.
            queueId = PLUGIN_UPDATE_EVENT_QUEUE;
        }
		
		// The locator's result is used as the type id; a null result for the group makes the event
		// local.
		if (resourceGroupId != null)
		{
			resourceTypeId = getLocatorService().getResourceTypeIdForGroup(resourceGroupId);
		}
		
		return new ResourceManagementEventKey(resourceTypeId, queueId);
	}
	
    /**
     * Each getter looks the service up by name on every call rather than holding a reference.
     */
    private ILocalEventScheduler getLocalEventScheduler()
    {
        return (ILocalEventScheduler) getService("resource-localEvents");
    }
    
    private IDistributedSchedulerService<Void> getDistributedEventScheduler()
    {
        return (IDistributedSchedulerService) getService("WFS:ResourceManagementEventScheduler");
    }
    
    /**
     * This is the same service name as getDistributedEventScheduler, seen through the recoverable
     * interface so the completion listener can be attached to it.
     */
    private IRecoverableSchedulerService<Void> getRecoverableEventScheduler()
    {
        return (IRecoverableSchedulerService) getService("WFS:ResourceManagementEventScheduler");
    }
    
    private ICacheService<ResourceType> getResourceTypeCache()
    {
        return (ICacheService) getService("WFS:ResourceTypeCache");
    }
    
    private ILocatorService getLocatorService()
    {
        return getService(ILocatorService.class);
    }
	

    //
    // Nested types
    //
    
	private final class ProcessEventCallable implements Callable<Void>
	{		
	    private WorkflowEvent event;
	    
	    public ProcessEventCallable(WorkflowEvent event)
	    {
	        this.event = event;
	    }
	    
		/**
		 * Catching Throwable means a failing event is logged and dropped while the scheduler task
		 * still returns normally.
		 */
		public Void call() throws Exception
		{
			try
			{
				processEvent(event);
			}
			catch (Throwable e)
			{
				LOGGER.error("Error while handling event " + event.getClass().getSimpleName() + " in the Resource Manager.", e);
			}

			return null;
		}
	}
	
    private final class ProcessCallableQueueCallable implements Callable<Void>
    {       
        private final String queueId;
        
        public ProcessCallableQueueCallable(String queueId)
        {
            this.queueId = queueId;
        }
        
        /**
         * Only Exception is caught here; an Error propagates to callableQueueProcessor.
         */
        public Void call() throws Exception
        {
            try
            {
                processCallableQueue(queueId);
            }
            catch (Exception e)
            {
                LOGGER.error("Error processing resource event queue[" + queueId + "]", e);
            }
            
            return null;
        }
    }
    
	/**
	 * Moves completed tasks off of the completion queue and schedules their bookkeeping processing
	 */
	private final class CompletedCallablesMonitorCallable implements Callable<Void>
	{
        /**
         * The loop blocks in take. Notification work is scheduled separately, so the loop returns
         * to take at once.
         */
        public Void call() throws Exception
        {
            while (running.get())
            {
                HandleEventCallable completedCallable = null; 
                
                try
                {
                    completedCallable = completionQueue.take(); //block until at least one task is completed 
                    completedCallablesMonitor.schedule(new HandleCallableCompletedNotificationCallable(completedCallable));
                }
                catch (Exception e)
                {
                    String msg = "Error handling completion notification for event callable " + completedCallable;
                    // Failures are logged at debug level only, and the loop goes on.
                    LOGGER.debug(msg, e);
                }
            }
            
            return null;
        }  	
	}
	
	/** 
	 * Performs the bookkeeping tasks necessary for queue management to dequeue the next waiting HandleEventCallable
	 */
	private final class HandleCallableCompletedNotificationCallable implements Callable<Void>
	{   
	    private final HandleEventCallable completedCallable;
	    
	    public HandleCallableCompletedNotificationCallable(HandleEventCallable callable)
	    {
	        this.completedCallable = callable;
	    }
	    
        public Void call() throws Exception
        {      
            try
            {
                handleCallableCompletedNotification(completedCallable);
            }
            catch (Exception e)
            {
                String msg = "Error handling completion notification for event callable " + completedCallable;
                LOGGER.debug(msg, e);
            }
            
            return null;
        }
	}
	
	private final class TaskCompletionListener implements ITaskCompletionListener
	{
        /**
         * Both the local and recoverable schedulers call this. Only callables with a queue id are
         * forwarded, since unqueued ones need no bookkeeping. offer on the unbounded
         * LinkedBlockingQueue does not block the calling thread.
         */
        public <T> void onTaskCompleted(Callable<T> task, Future<T> future)
        {
            long start = System.currentTimeMillis();
            if (task instanceof HandleEventCallable)
            {
                HandleEventCallable callable = (HandleEventCallable)task;
                
                if (callable.getEventKey().getQueueId() != null)
                {
                    completionQueue.offer(callable);
                }
                
                log(((HandleEventCallable)task).getEvent(), "notifiedComplete", start);
            }
        }

        /**
         * Runnable tasks are never HandleEventCallables, so they are ignored.
         */
        public void onTaskCompleted(Runnable task, Future<?> future)
        {
            // No-op
        }
	        
	}
}
