/*
 * Routes each event-handling task to an executor and reports finished tasks to registered
 * listeners. Event classes registered through createEventScheduler get a dedicated Scheduler, and
 * every other event goes to the default executor built by the constructor, either a plain
 * Scheduler or a PartitionScheduler. schedule wraps the callable in a FutureTask whose done() hook
 * notifies the listeners. start and stop act on the default executor and on each dedicated one.
 */
package com.sysavio.workflow.resourcemanager.internal.event;

import com.sysavio.workflow.core.event.EventNameUtils;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerExecutor;
import com.sysavio.workflow.core.service.thread.ITaskCompletionListener;
import com.sysavio.workflow.core.service.thread.PartitionScheduler;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.process.ratelimiter.NumberUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

public class LocalEventScheduler implements ILocalEventScheduler {
	private static final Logger LOGGER = Logger.getLogger(LocalEventScheduler.class);
	
	/**
	 * Copy-on-write because done() iterates this list on worker threads while listeners may be
	 * added or removed concurrently.
	 */
	private final List<ITaskCompletionListener> listeners = new CopyOnWriteArrayList<ITaskCompletionListener>();

	//default scheduler for all events
	private ISchedulerExecutor<Void> defaultScheduler;
	/**
	 * Maps each event name to its dedicated scheduler; several names can point to the same
	 * instance.
	 */
	private Map<String, Scheduler<Void>> executors = new ConcurrentHashMap<String, Scheduler<Void>>();
	/**
	 * Holds each dedicated scheduler exactly once, keyed by the scheduler and bound to the first
	 * event name it was created for, so start and stop touch a shared scheduler only once.
	 */
	private Map<Scheduler<Void>, String> executorsBinds = new ConcurrentHashMap<Scheduler<Void>, String>();
	private String name = "resource-localEvents";
	
	//default scheduler
	public LocalEventScheduler(String name, int threadCoreSize, int threadMaxSize) {
		defaultScheduler = new Scheduler<Void>(name, threadCoreSize, threadMaxSize, false);
		this.name = name;
	}
	
	public LocalEventScheduler(String name, int fixedThreadNumber) {
		defaultScheduler = (ISchedulerExecutor) new PartitionScheduler(name, fixedThreadNumber, false);
		this.name = name;
	}
	
	public void createEventScheduler(int threadPoolMaxSize, Class<?>... events) {
		String[] eventNames = EventNameUtils.toEventNames(events);
		createEventScheduler(threadPoolMaxSize, eventNames);
	}
	
	
	/**
	 * All names passed in one call share one scheduler: the first name already mapped supplies it,
	 * otherwise a new one is created. At least one name is required, since the new scheduler is
	 * named after eventNames[0].
	 */
	private void createEventScheduler(int threadPoolSize, String... eventNames) {
		Scheduler<Void> executor = null;
		for (String eventName : eventNames) {
			if (executors.containsKey(eventName)) {
				executor = executors.get(eventName);
				break;
			}
		}
		if (executor == null) {
			// Core size is a 20 percent share of the pool size; if that comes out zero or
			// negative, the core size equals the full pool size.
			int coreSize = NumberUtils.getPercentage(threadPoolSize, 20);
			coreSize = (coreSize <= 0) ? threadPoolSize : coreSize;
			executor = new Scheduler<Void>(name + "-" + EventNameUtils.getEventSimpleName(eventNames[0]), coreSize, threadPoolSize);
			LOGGER.info("Create Executor for event:" + eventNames[0]);
			// Only newly created schedulers are bound here, so a reused scheduler keeps its
			// original binding.
			executorsBinds.put(executor, eventNames[0]);
		}
		
		for(String eventName : eventNames) {
			executors.put(eventName, executor);
		}
	}
	
	private ISchedulerExecutor<Void> getExecutor(WorkflowEvent event) {
		String eventName = EventNameUtils.getEventName(event);
		// Events without a dedicated scheduler fall back to the default executor.
		return executors.containsKey(eventName) ? executors.get(eventName) : defaultScheduler;
	}
	
	@Override
	public Future<Void> schedule(HandleEventCallable callable) {
		LocalHandleEventCallableFuture result = new LocalHandleEventCallableFuture(callable);
		ISchedulerExecutor<Void> scheduler = getExecutor(callable.getEvent());
		LOGGER.debug("Found scheduler  "+ scheduler.getServiceName() +" for event:" + callable.getEvent().getClass().getSimpleName());
		WorkflowEvent event = callable.getEvent();
	    // Measures the time since the event was created, so the warning covers all waiting before
	    // this call, not just queue time.
	    long cost = System.currentTimeMillis() - event.getCreateTime();
	    if (cost > 5000) {
	    	LOGGER.warn("PERF:"+"The task took " + cost + " ms for waiting to execute from local task queue. "+ event.getClass().getSimpleName() + ", current queue size:" + scheduler.count());
	    }
		// A PartitionScheduler needs a key to choose a partition; other executors take the task
		// directly.
		if (scheduler instanceof PartitionScheduler) {
			Object partitionKey = createPartitionKey(callable);
			PartitionScheduler.class.cast(scheduler).schedule(partitionKey, result);
	    } else {
	    	scheduler.schedule(result);
	    }
		return result;
	}   
	
	
    /**
     * The key is the event key's queue id when present, otherwise the event key's hashCode, and
     * with no event key the callable's hashCode.
     */
    Object createPartitionKey(HandleEventCallable callable) {
        Object partitionKey = callable.getEventKey() != null ? callable.getEventKey().getQueueId() : Integer.valueOf(callable.hashCode());
        if (callable.getEventKey() != null) {
        	partitionKey = callable.getEventKey().getQueueId() != null ? callable.getEventKey().getQueueId() : Integer.valueOf(callable.getEventKey().hashCode());
        }
        if (partitionKey == null) {
            partitionKey = callable.hashCode();
        }
        return partitionKey;
    }
	
    @Override
	public void addTaskCompletionListener(ITaskCompletionListener listener) {
		if(listener != null) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeTaskCompletionListener(ITaskCompletionListener listener) {
		if(listener != null) {
			listeners.remove(listener);
		}
	}


	@Override
	public void setRegistry(ServiceRegistry registry) {
		//do nothing
	}
	/**
	 * Keeps the original callable so done() can read its event key and pass it to listeners.
	 */
	private final class LocalHandleEventCallableFuture extends FutureTask<Void> {
		private final HandleEventCallable callable;
		
		public LocalHandleEventCallableFuture(HandleEventCallable callable) {
			super(callable);
			this.callable = callable;
		}
		
		/**
		 * FutureTask calls done() after the task completes normally, throws, or is cancelled.
		 * Exceptions from a listener are swallowed, so one failing listener does not stop the rest
		 * from being notified.
		 */
		@Override
		protected void done() {
			super.done();
			
			// only care about completed tasks for which we have an event queue id, as 
			// this event queue id is used to identify the associate workflow process.
			if (callable.getEventKey() != null && callable.getEventKey().getQueueId() != null) {
				for (ITaskCompletionListener listener : listeners) {
					try {
						listener.onTaskCompleted(callable, this);
					} catch (Exception e) {
						// don't care.
					}
				}
			}
		}
		
	}
	@Override
	public String getServiceName() {
		// Returns this fixed name even when the constructor was given a different one.
		return "resource-localEvents";
	}

	@Override
	public void start() {
		defaultScheduler.start();
		// Iterates the binding map rather than executors so a scheduler shared by several event
		// names is started once.
		for (Scheduler<Void> executor: executorsBinds.keySet() ) {
			executor.start();
		}
		
	}

	@Override
	public void stop() {
		defaultScheduler.stop();
		for (Scheduler<Void> executor: executorsBinds.keySet()) {
			executor.stop();
		}
	}
}
