/*
 * Receives workflow and resource events, keeps those the resource manager handles, and moves each
 * through a chain of schedulers. handleEvent filters and proxies an event and hands it to
 * eventProcessor; processEvent turns it into a local or distributed HandleEventCallable. Callables
 * with a queue id wait in a per-id HandleEventCallableQueue in callableQueues, and
 * callableQueueProcessor starts them one at a time. The completion listener pushes each finished
 * queued callable onto completionQueue. The monitor then frees that queue's slot and either starts
 * the next callable or disposes the queue. Callables without a queue id are scheduled at once.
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

/**
 * Resource Manager event handler (distributed).  This implementation handles 
 * resource manager events for a resource type within the cluster.
 */
public class DistributedEventHandler extends ResourceManagementService implements IEventHandler {

	private static final Logger LOGGER = Logger.getLogger(DistributedEventHandler.class);
	/**
	 * Thread pool to be used for processing events destined for the manager 
	 */
	private static final String RESOURCE_EVENT_SCHEDULER = "resource-events";
	/**
	 * Thread pool to drain the queued tasks  
	 */
	private static final String QUEUED_TASKS_DRAIN_SCHEDULER = "resource-events-queueDrain";
	/**
	 * Thread pool to dispatch completed notifications and drain the queued tasks 
	 */
	private static final String COMPLETED_TASKS_SCHEDULER = "resource-events-completionMonitor";
	/**
	 * Queue prefix used for consumer events 
	 */
	private static final String CONSUMER_EVENT_QUEUE_PREFIX = "resource-consumer-";
	/**
	 * Queue ID used for plugin update events 
	 */
	private static final String PLUGIN_UPDATE_EVENT_QUEUE = "resource-pluginUpdate";

	/**
	 * Set by start and cleared by stop; the completion monitor loop keeps taking from
	 * completionQueue only while it is true.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Runs ProcessEventCallable tasks, so key computation and queue submission happen off the
	 * thread that called handleEvent.
	 */
	private ISchedulerService<Void> eventProcessor;
	private ISchedulerService<Void> callableQueueProcessor;
	private ISchedulerService<Void> completedCallablesMonitor;
	/**
	 * Finished queued callables waiting for the monitor; filled by the listener on scheduler
	 * threads and drained by CompletedCallablesMonitorCallable. Callables without a queue id never
	 * enter it.
	 */
	private BlockingQueue<HandleEventCallable> completionQueue;
	/**
	 * One queue per queue id that has work waiting, running or both. An entry is created on first
	 * submission and is disposed and removed once its last callable completes. Changes to a queue
	 * and its removal happen under that queue's lock.
	 */
	private ConcurrentMap<String, HandleEventCallableQueue> callableQueues;
	/**
	 * Registered on both the local and the recoverable scheduler so completions from either path
	 * reach completionQueue.
	 */
	private final ITaskCompletionListener completionListener = new TaskCompletionListener(); 

	/**
	 * Filters the event, swaps in a proxy for some types and queues the remaining work on
	 * eventProcessor, so the caller returns without computing keys or touching queues. Must not be
	 * called before start, since eventProcessor is only assigned there.
	 */
	@Override
	public void handleEvent(WorkflowEvent event) {
		final long start = System.currentTimeMillis();
		if (!mustHandleEvent(event)) {
			return;
		}
		// Reassigned so the proxy, not the original event, is what the callables carry and what is
		// logged.
		event = updateEvent(event);
		eventProcessor.schedule(new ProcessEventCallable(event));
		log(event, "received", start);
	}

	/**
	 * Creates the shared map and queue first, then registers the listener, then starts the three
	 * schedulers, and schedules the long-running monitor task last, so every structure a listener
	 * or task touches exists before it can run.
	 */
	@Override
	public void start() {
		running.set(true);
		callableQueues = new ConcurrentHashMap<String, HandleEventCallableQueue>();
		completionQueue = new LinkedBlockingQueue<HandleEventCallable>();

		getLocalEventScheduler().addTaskCompletionListener(completionListener);
		// getRecoverableEventScheduler and getDistributedEventScheduler look up the same service
		// name, so this registration is what reports completions of the
		// DistributedHandleEventCallable tasks.
		getRecoverableEventScheduler().addTaskCompletionListener(completionListener);

		completedCallablesMonitor = new Scheduler(COMPLETED_TASKS_SCHEDULER, 2, 5);
		completedCallablesMonitor.start();

		callableQueueProcessor = new Scheduler(QUEUED_TASKS_DRAIN_SCHEDULER, 1, 5);
		callableQueueProcessor.start();

		eventProcessor = new Scheduler(RESOURCE_EVENT_SCHEDULER, 1, 1);
		eventProcessor.start();

		// This task keeps looping for as long as running stays true.
		completedCallablesMonitor.schedule(new CompletedCallablesMonitorCallable());
	}

	/**
	 * Clears running first so the monitor loop ends once its current take returns, then stops the
	 * schedulers and detaches the listener before pending completions and queues are discarded.
	 */
	@Override
	public void stop() {
		running.set(false);
		eventProcessor.stop();
		callableQueueProcessor.stop();
		completedCallablesMonitor.stop();
		getLocalEventScheduler().removeTaskCompletionListener(completionListener);
		getRecoverableEventScheduler().removeTaskCompletionListener(completionListener);
		completionQueue.clear();
		callableQueues.clear();
	}

	@Override
	public String getServiceName() {
		return "ResourceManagementDistributedEventHandler";
	}

	/**
	 * Runs on eventProcessor. With no resource type id in the key, the event becomes a
	 * LocalHandleEventCallable; otherwise it becomes a DistributedHandleEventCallable. A queue id
	 * makes the callable wait behind earlier events with the same id; without one it is scheduled
	 * directly.
	 */
	private void processEvent(WorkflowEvent event) {
		final long start = System.currentTimeMillis();
		final ResourceManagementEventKey key = getEventKey(event);
		final boolean isLocalEvent = key.getResourceTypeId() == null;
		final HandleEventCallable callable = isLocalEvent ? new LocalHandleEventCallable(key, event) : 
				new DistributedHandleEventCallable(key, event);
		final String queueId = callable.getEventKey().getQueueId();
		if (queueId != null) {
			boolean submitted = false;
			// Retries when the queue found is already disposed. A completion handler disposes and
			// removes a queue under its lock, so the next pass finds either no entry, and installs
			// a fresh queue, or a live queue put there by another thread.
			while (!submitted) {
				HandleEventCallableQueue queue = new HandleEventCallableQueue(queueId);
				// putIfAbsent keeps a single queue per id when two events for the same consumer
				// arrive together; the newly built queue is dropped if one already exists.
				final HandleEventCallableQueue oldQueue = callableQueues.putIfAbsent(queueId, queue);
				if (oldQueue != null) {
					queue = oldQueue;
				}
				queue.getLock().lock();
				try {
					if (!queue.isDisposed()) {
						queue.submit(callable);
						submitted = true;
					}
				} finally {
					queue.getLock().unlock();
				}
			}
			// A drain is scheduled after every submission. It starts nothing while the queue
			// already has a callable running, so extra drains are harmless.
			scheduleProcessCallableQueue(queueId);
		} else {
			scheduleHandleEventCallable(callable);
		}
		log(event, "prepared", start);
	}

	private void scheduleProcessCallableQueue(final String queueId) {
		callableQueueProcessor.schedule(new ProcessCallableQueueCallable(queueId));
	}

	/**
	 * Starts the queue's next waiting callable if none is running. Example: A is running and B is
	 * waiting, so getTaskForProcessing returns null and nothing is scheduled. Once A's completion
	 * clears the slot, the next drain gets B and schedules it. A missing queue means it was
	 * already emptied and removed.
	 */
	private void processCallableQueue(final String queueId) {
		final long start = System.currentTimeMillis();
		WorkflowEvent event = null;
		boolean processed = false;
		// A disposed queue still in the map is about to be removed, so the loop reads the map
		// again until it sees no entry or a live queue.
		while (!processed) {
			final HandleEventCallableQueue callableQueue = callableQueues.get(queueId);
			if (callableQueue == null) {
				processed = true;
				continue;
			}
			callableQueue.getLock().lock();
			try {
				if (!callableQueue.isDisposed()) {
					final HandleEventCallable callable = callableQueue.getTaskForProcessing();
					if (callable != null) {
						scheduleHandleEventCallable(callable);
						event = callable.getEvent();
					}
					processed = true;
				}
			} finally {
				callableQueue.getLock().unlock();
			}
		}
		if (event != null) {
			log(event, "drained", start);
		}
	}

	/**
	 * Local callables run on the local event scheduler; all others go to the distributed
	 * scheduler, where DistributedHandleEventCallable is keyed by its resource type id.
	 */
	private void scheduleHandleEventCallable(HandleEventCallable callable) {
		final long start = System.currentTimeMillis();
		if (callable instanceof LocalHandleEventCallable) {
			getLocalEventScheduler().schedule(callable);
		} else {
			getDistributedEventScheduler().schedule(callable);
		}
		log(callable.getEvent(), "scheduled", start);
	}

	/**
	 * Runs on completedCallablesMonitor for each finished queued callable. Under the queue lock it
	 * frees the running slot. It then schedules a drain if anything is still waiting or running;
	 * otherwise it disposes the queue and removes it from callableQueues. Disposing while still
	 * holding the lock lets processEvent detect a stale queue and retry with a new one.
	 */
	private void handleCallableCompletedNotification(final HandleEventCallable callable) {
		final long start = System.currentTimeMillis();
		final String queueId = callable.getEventKey().getQueueId();
		if (queueId != null) {
			HandleEventCallableQueue callableQueue = callableQueues.get(queueId);
			if (callableQueue != null) {
				callableQueue.getLock().lock();
				try {
					callableQueue.notifyCallableCompleted(callable);
					// isBusy stays true when notifyCallableCompleted did not match the running
					// callable, so such a queue is kept and drained again rather than removed.
					if (callableQueue.isBusy()) {
						scheduleProcessCallableQueue(queueId);
					} else {
						callableQueue.dispose();
						callableQueues.remove(queueId);
					}
				} finally {
					callableQueue.getLock().unlock();
				}
			}
		}
		log(callable.getEvent(), "completed", start);
	}

	private void log(WorkflowEvent event, String category, long start) {
		long duration = System.currentTimeMillis() - start;
		LOGGER.debug("[RM-Events] " + event + " - " + category + " - " + duration + " ms.");
	}

	/**
	 * Lists the event types the resource manager handles; handleEvent drops anything else.
	 * Workflow process events pass only for the listed state changes, and partition events only
	 * when raised by the resource type cache.
	 */
	private boolean mustHandleEvent(WorkflowEvent event) {
		boolean handle = false;
		if (event instanceof AcquireResourceEvent) {
			handle = true;
		} else if (event instanceof ReleaseResourceEvent) {
			handle = true;
		} else if (event instanceof TaskStatusEvent) {
			handle = true;
		} else if (event instanceof WorkflowProcessEvent) {
			switch (((WorkflowProcessEvent)event).getType()) {
			case PAUSED:
			case CANCELLED:
			case PRIORITY_CHANGED:
			case FAILED:
			case CRASHED:
			case TIMEOUT:
				handle = true;
				break; 
			default: break;
			}
		} else if (event instanceof PartitionEvent) {
			// handle cache sync events coming from the resource type cache
			handle = event.getSource().equals(getResourceTypeCache());
		} else if ((event instanceof ResourceTypeDescriptorChangeEvent) || 
				(event instanceof ResourceGroupDescriptorChangeEvent)) {
			handle = true;
		} else if ((event instanceof ResourceHeartBeatEvent) || 
						(event instanceof ResourceInitializationEvent)) {
			handle = true;
		} else if ((event instanceof ResourceDeletedEvent) || 
				(event instanceof ResourceTypeCachedEvent) || 
				(event instanceof ResourceGroupCachedEvent)) {
			handle = true;
		} else if (event instanceof ResourceOnlineEvent) {
			handle = true;
		} else if ((event instanceof ResourceGroupSubscribeEvent) || (event instanceof ResourceGroupUnsubscribeEvent)) {
			handle = true;
		}
		return handle;
	}

	/**
	 * Wraps node timeout, workflow process, task update, task complete and release events in their
	 * proxy types; other events pass through unchanged. The checks run in order, so an event
	 * matching several types gets the first matching proxy.
	 */
	private WorkflowEvent updateEvent(WorkflowEvent event) {
		if (event instanceof NodeTimeoutEvent) {
			event = new NodeTimeoutEventProxy((NodeTimeoutEvent)event);
		} else if (event instanceof WorkflowProcessEvent) {
			event = new WorkflowProcessEventProxy((WorkflowProcessEvent)event);
		} else if (event instanceof TaskUpdateEvent) {
			event = new TaskUpdateEventProxy((TaskUpdateEvent)event);
		} else if (event instanceof TaskCompleteEvent) {
			logEventDebugInfo(event);
			event = new TaskCompleteEventProxy((TaskCompleteEvent)event);
		} else if (event instanceof ReleaseResourceEvent) {
			event = new ReleaseResourceEventProxy((ReleaseResourceEvent)event);
		}
		return event;
	}

    /**
     * Logs at debug how long a task completion event took to arrive, measured from its creation
     * time; a delay over 200 ms gets a PERF prefix.
     */
    private void logEventDebugInfo(WorkflowEvent event) {
        if (event instanceof TaskCompleteEvent) {
            TaskCompleteEvent e = (TaskCompleteEvent) event;
            final long cost = System.currentTimeMillis() - event.getCreateTime();
            if (cost > 200) {
                LOGGER.debug("PERF:Received a TaskCompleteEvent, external resource allocation for " + e.getToken()
                    + "now, resource: " + e.getMessage().getSource() + ", delay time:" + cost + " ms.");
            } else {
                LOGGER.debug("Received a TaskCompleteEvent, token " + e.getToken() + " now, resource: "
                    + e.getMessage().getSource());
            }
        }
    }

	/**
	 * Builds the routing key. Consumer-aware, workflow process and task status events get a queue
	 * per consumer or token; e.g. a task status event with token id 42 gets queue id
	 * resource-consumer-42. Descriptor change events share the plugin update queue and have no
	 * type id, so they run locally one at a time. A known group id is turned into its resource
	 * type id through the locator. An event matching no branch gets neither value and runs locally
	 * without a queue.
	 */
	private ResourceManagementEventKey getEventKey(WorkflowEvent event) {
		Long resourceTypeId = null;
		Long resourceGroupId = null;
		String queueId = null;
		// Checked first, so an event that is consumer-aware and also one of the later types is
		// keyed by its consumer.
		if (event instanceof IResourceConsumerAware) {
			final ResourceConsumerKey key = ((IResourceConsumerAware)event).getResourceConsumerKey();
			resourceGroupId = key.getResourceGroupId();
			queueId = CONSUMER_EVENT_QUEUE_PREFIX + key.getId();
		} else if (event instanceof WorkflowProcessEvent) {
			resourceGroupId = ((WorkflowProcessEvent)event).getResourceGroupId();
			final long tokenId = ((WorkflowProcessEvent)event).getToken().getId();
			queueId = CONSUMER_EVENT_QUEUE_PREFIX + tokenId;
		} else if (event instanceof TaskStatusEvent) {
			resourceGroupId = ((TaskStatusEvent)event).getResourceGroupId();
			queueId = CONSUMER_EVENT_QUEUE_PREFIX + ((TaskStatusEvent)event).getToken().getId();
		} else if (event instanceof ResourceTypeCachedEvent) {
			resourceTypeId = ((ResourceTypeCachedEvent)event).getResourceTypeId();
		} else if (event instanceof ResourceGroupCachedEvent) {
			resourceTypeId = ((ResourceGroupCachedEvent)event).getResourceTypeId();
		} else if (event instanceof ResourceGroupSubscribeEvent) {
			resourceGroupId = ((ResourceGroupSubscribeEvent)event).getResourceGroupId();
		} else if (event instanceof ResourceGroupUnsubscribeEvent) {
			resourceGroupId = ((ResourceGroupUnsubscribeEvent)event).getResourceGroupId();
		}else if ((event instanceof ResourceTypeDescriptorChangeEvent) || 
				(event instanceof ResourceGroupDescriptorChangeEvent)) {
			queueId = PLUGIN_UPDATE_EVENT_QUEUE;
		}
		// If the locator returns null for the group, the key has no type id and the event is
		// handled locally.
		if (resourceGroupId != null) {
			resourceTypeId = getLocatorService().getResourceTypeIdForGroup(resourceGroupId);
		}
		return new ResourceManagementEventKey(resourceTypeId, queueId);
	}

	private ILocalEventScheduler getLocalEventScheduler() {
		return (ILocalEventScheduler) getService("resource-localEvents");
	}

	@SuppressWarnings("unchecked")
	private IDistributedSchedulerService<Void> getDistributedEventScheduler() {
		return (IDistributedSchedulerService<Void>) getService("WFS:ResourceManagementEventScheduler");
	}

	/**
	 * Same service as getDistributedEventScheduler, viewed through the recoverable interface so
	 * completion listeners can be registered on it.
	 */
	@SuppressWarnings("unchecked")
	private IRecoverableSchedulerService<Void> getRecoverableEventScheduler() {
		return (IRecoverableSchedulerService<Void>) getService("WFS:ResourceManagementEventScheduler");
	}

	@SuppressWarnings("unchecked")
	private ICacheService<ResourceType> getResourceTypeCache() {
		return (ICacheService<ResourceType>) getService("WFS:ResourceTypeCache");
	}

	private ILocatorService getLocatorService() {
		return getService(ILocatorService.class);
	}


	/**
	 * Wraps processEvent so any failure, errors included, is logged instead of escaping to
	 * eventProcessor.
	 */
	private final class ProcessEventCallable implements Callable<Void> {

		private WorkflowEvent event;

		public ProcessEventCallable(WorkflowEvent event) {
			this.event = event;
		}

		public Void call() throws Exception {
			try {
				processEvent(event);
			} catch (Throwable e) {
				LOGGER.error("Error while handling event " + event.getClass().getSimpleName()
						+ " in the Resource Manager.", e);
			}
			return null;
		}
	}
	private final class ProcessCallableQueueCallable implements Callable<Void> {

		private final String queueId;

		public ProcessCallableQueueCallable(String queueId) {
			this.queueId = queueId;
		}

		public Void call() throws Exception {
			try {
				processCallableQueue(queueId);
			} catch (Exception e) {
				LOGGER.error("Error processing resource event queue[" + queueId + "]", e);
			}
			return null;
		}
	}

	/**
	 * Blocks on completionQueue and hands each completed callable to a new notification task on
	 * the same scheduler, so the loop can return to take for the next one.
	 */
	private final class CompletedCallablesMonitorCallable implements Callable<Void> {

		public CompletedCallablesMonitorCallable() {

		}

		public Void call() throws Exception {
			while (running.get()) {
				HandleEventCallable completedCallable = null;
				try {
					completedCallable = completionQueue.take();
					completedCallablesMonitor.schedule(new HandleCallableCompletedNotificationCallable(completedCallable));
				} catch (Exception e) {
					final String msg = "Error handling completion notification for event callable " + completedCallable;
					LOGGER.debug(msg, e);
				}
			}
			return null;
		}
	}

	private final class HandleCallableCompletedNotificationCallable implements Callable<Void> {

		private final HandleEventCallable completedCallable;
		
		public HandleCallableCompletedNotificationCallable(HandleEventCallable callable) {
			this.completedCallable = callable;
		}

		public Void call() throws Exception {
			try {
				handleCallableCompletedNotification(completedCallable);
			} catch (Exception e) {
				final String msg = "Error handling completion notification for event callable " + completedCallable;
				LOGGER.debug(msg, e);
			}
			return null;
		}
	}

	/**
	 * Called by the local and recoverable schedulers when a task finishes. Only
	 * HandleEventCallables with a queue id are forwarded, since only those hold a slot in a queue;
	 * the others are just logged.
	 */
	private final class TaskCompletionListener implements ITaskCompletionListener {

		public <T> void onTaskCompleted(Callable<T> task, Future<T> future) {
			final long start = System.currentTimeMillis();
			if (task instanceof HandleEventCallable) {
				HandleEventCallable callable = (HandleEventCallable)task;
				if (callable.getEventKey().getQueueId() != null) {
					completionQueue.offer(callable);
				}
				log(callable.getEvent(), "notifiedComplete", start);
			}
		}

		public void onTaskCompleted(Runnable task, Future<?> future) {
		}
	}
}
