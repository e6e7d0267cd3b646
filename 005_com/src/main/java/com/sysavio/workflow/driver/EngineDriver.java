package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.driver.event.TaskCreatedEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.event.message.MessageRejectedEvent;
import com.sysavio.workflow.driver.event.message.TaskCompleteEvent;
import com.sysavio.workflow.driver.event.message.TaskUpdateEvent;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
import com.sysavio.workflow.driver.timer.ITimerService;
import com.sysavio.workflow.resourcemanager.event.QueueOrderChangedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAcquiredEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAllocationFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceRequestRejectedEvent;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;

/**
 * Singleton class to listen for and process workflow events.
 *
 */
public final class EngineDriver implements IColleague {

	/** An instance of this class; implemented as a singleton pattern */
	private static EngineDriver instance;

	/** Logging appender */
	private static final Logger logger = Logger.getLogger(EngineDriver.class);

	private static final String ALLOCATED_RESOURCE_KEY_VARIABLE =
		"_allocated_resource_";
	
	/**
	 * Private singleton constructor to enforce the singleton design pattern.
	 */
	private EngineDriver() { }

	/**
	 * Gets the only EngineDriver instance.
	 * @return  an instance of EngineDriver
	 */
	public static synchronized EngineDriver getInstance() {
		// The method is synchronized, so concurrent first calls still create only one instance.
		if (EngineDriver.instance == null) {
			EngineDriver.instance = new EngineDriver();
		}
		return EngineDriver.instance;
	}
	
	/**
	 * Returns the process manager service.
	 * @return the process manager
	 */
	private IProcessManagerService getProcessManagerService() {
		
		ServiceRegistry registry = ServiceRegistry.getDefault();
		IProcessManagerService service =
			(IProcessManagerService)registry.lookup(
				IProcessManagerService.class);
				
		return service;
	}
	/**
	 * Records the process instances.
	 * @param process  the process instance to save
	 */
	private void save(WorkflowProcess process) {
		
		ServiceRegistry registry = ServiceRegistry.getDefault();
		IPersistenceService service =
			(IPersistenceService)registry.lookup(IPersistenceService.class);
		
		service.save(process);
	}
	
	public String getColleagueName() {
		return getClass().getName();
	}
	
	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.NORMAL;
	}

	/**
	 * Callback method that maps process events to persistence layer updates.
	 * @param event  the event to process
	 */
	public void receive(WorkflowEvent event) {
		
		// We can safely ignore our own messages
		Object source = event.getSource();
		// Events this driver sends itself, such as PRIORITY_CHANGED and MessageRejectedEvent, are
		// skipped if they come back here, so they are not handled twice.
		if (source == this) {
			return;
		}
		ServiceRegistry registry = ServiceRegistry.getDefault();
		IProgressTrackingStrategy progressTracker =
			(IProgressTrackingStrategy)registry.lookup(
					IProgressTrackingStrategy.class);

		if (event instanceof WorkflowProcessEvent) {
			WorkflowProcessEvent e = (WorkflowProcessEvent)event;
			CustomToken token = (CustomToken)e.getToken();
			WorkflowProcess process = token.getProcessInstance();
			logger.debug(token + ", event " + e.getType());
			switch (e.getType()) {
				case STARTED:
					if (token.isRoot()) {
						cache(process);
					}
					if (token.isTrace()) {
						save(process);
					}
					break;
				case QUEUED:
					progressTracker.setComplete(token);
					if (token.isTrace()) {
						save(process);
					}
					break;
				case DEQUEUED:
				case ACQUIRED:
				case RELEASED:
					if (token.isTrace()) {
						save(process);
					}
					break;
				case PAUSING:
				case CANCELLING:
					// This state should still be active, so don't destroy the
					// timer.  Log the transition, of course, if the token is
					// marked for tracing, but don't remove the process from the
					// cache just yet.
					if (token.isRoot() && token.isTrace()) {
						save(process);
					}
					break;
				case PAUSED:
				case CANCELLED:
					// PAUSED and CANCELLED are final, so the timer is deleted here. PAUSING and
					// CANCELLING keep it.
					getTimerService().deleteTimer(token);
					// Save the process, since a variable may have been updated
					// before the user manually stopped the process (i.e. to set
					// the output file).
					save(process);
					// Only the root token's events change the cache membership of the process,
					// mirroring the adds on STARTED and RESUMED.
					if (token.isRoot()) {
						remove(process);
					}
					break;
				case RESUMED:
					if (token.isRoot()) {
						cache(process);
					}
					if (token.isTrace()) {
						save(process);
					}
					break;
				case STOPPED:
					if (token.isTrace() || token.isRoot()) {
						// The "want to trace" flag only applies to
						// intermediate tokens.  We need to persist the root
						// token on the way out, since it carries variables.
						save(process);
					}
					if (token.isRoot()) {
						remove(process);
					}
					break;
				case DELETED:
				case BRANCHED:
				case JOINED:
					// These transitions are always persisted, regardless of the token's trace
					// flag.
					save(process);
					break;
				case FAILED:
					getTimerService().deleteTimer(token);
					save(process);
					
					// TODO
					// We should send an alert to the operator too
					if (token.isRoot()) {
						remove(process);
					}
					try {
						// The flag is set by the ResourceFailedEvent branch below. It is cleared
						// before resuming, so a later failure of the resumed token is not retried
						// again unless the flag is set anew.
						if (token.isResumeAfterFail()) { // try allocating to an another cluster node
							//check if token wants to be resubmitted
							logger.debug(token + " indicates that it wants to be retried");
							
							//resubmit
							token.setResumeAfterFail(false);
							getProcessManagerService().resume(token);
						}
					}
					catch (DriverException ex) {
						logger.warn(process + " failed to resume", ex);
					}
					break;
				case CRASHED:
					if (token.isTrace()) {
						save(process);
					}
					if (token.isRoot()) {
						remove(process);
					}
					break;
			}

		} else
		if (event instanceof TaskUpdateEvent) {
			TaskUpdateEvent e = (TaskUpdateEvent)event;
			CustomToken token = (CustomToken)e.getToken();
			// Progress reports are applied only while the token is BUSY or RUNNING; reports
			// arriving in any other state are dropped.
			if (token.getStatus() == ProcessStatus.BUSY ||
					token.getStatus() == ProcessStatus.RUNNING) {
				String percent = e.getPercentComplete();
				String name = (String)token.getNode().getName();
				logger.info(token + " (" + name + ") " + percent + "% complete");
				progressTracker.setPercentComplete(token, percent);
			}
		} else
		if (event instanceof TaskCreatedEvent) {
			TaskCreatedEvent e = (TaskCreatedEvent)event;
			WorkflowProcess process = e.getProcess();
			save(process);
		} else 
		if (event instanceof TaskCompleteEvent) {
			TaskCompleteEvent e = (TaskCompleteEvent)event;
			CustomToken token = (CustomToken)e.getToken();
			String name = (String)token.getNode().getName();
			// only a queued token whose task failed needs any action here
			
			if (token.getStatus() == ProcessStatus.QUEUED && e.hasFailed() ) {
				logger.info(token + " has failed at (" + name + ")");
				token.fail();
			} else {
				logger.info(token + " (" + name + ") completed");
			}
			
		} else
		if (event instanceof ResourceAcquiredEvent) {
			// We got the resource - update the token and dequeue the process,
			// if it hasn't failed or otherwise stopped (i.e. by user)
			ResourceAcquiredEvent e = (ResourceAcquiredEvent)event;
			CustomToken token = (CustomToken)e.getToken();
			// Only a token still waiting in the queue takes the grant. A token that has already
			// failed or been stopped is not dequeued, and the grant is only logged.
			if (token.getStatus() == ProcessStatus.QUEUED) {
				logger.debug(token + " got resource");
				//Record the allocation of this token
				String name = ALLOCATED_RESOURCE_KEY_VARIABLE + token.getId();
				String value = e.getAllocatedResourceKey();
				ContextInstance c =
					token.getProcessInstance().getContextInstance();
				c.setVariable(name, value, token);
				c.setTransientVariable("_resource_" + token.getId(),
						e.getResource());
				getProcessManagerService().dequeue(token);
			} else {
				logger.warn(token + " spurious resource grant");
			}
		} else 
		if (event instanceof ResourceRequestRejectedEvent) {
			// The desired resource rejected our request.
			ResourceRequestRejectedEvent e =
				(ResourceRequestRejectedEvent)event;
			CustomToken token = (CustomToken)e.getToken();
			if (token.getStatus() == ProcessStatus.QUEUED) {
				// The task failed.  Need to notify operator.
				logger.warn(token +
						" failed due to mismatching protection keys");
				token.fail();
			} else {
				logger.warn(token + " - resource request was rejected");
			}
		} else
		if (event instanceof QueueOrderChangedEvent ) {
			QueueOrderChangedEvent e = (QueueOrderChangedEvent)event;
			CustomToken token = e.getToken();
			WorkflowProcess process = token.getProcessInstance();
			ProcessPriority priority = e.getPriority();
			logger.debug(token + ", event QUEUE REORDER " + priority);
			// When the priority is unchanged nothing is saved and no events are sent to the other
			// tokens.
			if (process.getPriority().equals(priority)) {
				return; // no change was made
			}

			// a message for one token adjusts the priority for the whole
			// process
			process.setPriority(priority);
			if (token.isTrace()) {
				save(process);
			}
			// The triggering token is skipped; the rest are notified asynchronously with this
			// driver as the source, so receive() ignores those notices if they come back here.
			for (CustomToken t : process.findAllTokens()) {
				if (!t.equals(token)) {
					DefaultMediator.getInstance().sendAsync(
						new WorkflowProcessEvent(this, process, t,
						WorkflowProcessEventType.PRIORITY_CHANGED));
				}
			}			
		} else if (event instanceof ResourceFailedEvent) {
			//the cluster node which the task was allocated to has failed
			//attempt to reallocate the task to another cluster node
			
			ResourceFailedEvent e = (ResourceFailedEvent) event;

			CustomToken token = (CustomToken) e.getToken();
			WorkflowProcess process = token.getProcessInstance();

			logger.debug("[" + process.getId() + "] event RESOURCE FAILURE ("
					+ token.getNode().getName() + ")");

			//remove the transient resource for this token
			ContextInstance c =
				(ContextInstance) token.getProcessInstance()
						.getContextInstance();
			// The stale resource reference is dropped, so no transient resource stays recorded for
			// this token while it is being reallocated.
			c.deleteTransientVariable("_resource_" + token.getId());
			//set resume after fail flag on the process token, so we can resume
			//when process fails
			token.setResumeAfterFail(true);
			
			token.abort();
		} else if (event instanceof ResourceAllocationFailedEvent) {
			//A task could not be allocated to any cluster node.
			//Send a message rejected event
			ResourceAllocationFailedEvent e =
					(ResourceAllocationFailedEvent)event;
			// The original message is carried in the rejection so that its receivers can tell
			// which request could not be placed.
			DefaultMediator.getInstance().sendAsync(
					new MessageRejectedEvent(this, e.getToken(), e.getMessage()));
		}
	}

	private ICacheService<WorkflowProcess> getCache() {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		// This service is looked up by name rather than by interface; the cast is unchecked.
		ICacheService<WorkflowProcess> cache =
			(ICacheService<WorkflowProcess>)registry.lookup("Process Cache");
		return cache;
	}

	private void cache(WorkflowProcess process) {
		getCache().add(process.getId(), process);
		logger.debug(process.getRootToken() + ", added to cache");
	}

	private void remove(WorkflowProcess process) {
		getCache().remove(process.getId());
		logger.debug(process.getRootToken() + ", removed from cache");
	}

	private ITimerService getTimerService() {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		ITimerService timerService =
			(ITimerService)registry.lookup(ITimerService.class);
		return timerService;
	}
}
