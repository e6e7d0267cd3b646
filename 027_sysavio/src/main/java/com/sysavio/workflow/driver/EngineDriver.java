/*
 * Resource-manager events reach this singleton through the mediator and are applied to the
 * workflow token they name. receive drops events it sent itself and events without a
 * ResourceConsumerKey, then looks up the process in the process cache. If this node does not own
 * the process, the event goes to the distributed scheduler, which calls handleEvent on the owning
 * node; otherwise handleEvent runs here. handleEvent branches on event type: a grant stores
 * resource data and dequeues the token, a rejection fails a queued token, a reorder saves the new
 * priority, a resource failure may abort the token, and an allocation failure becomes a message
 * rejection.
 */
package com.sysavio.workflow.driver;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.event.message.MessageRejectedEvent;
import com.sysavio.workflow.driver.internal.IncomingMessageService;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;
import com.sysavio.workflow.resourcemanager.event.IResourceConsumerAware;
import com.sysavio.workflow.resourcemanager.event.QueueOrderChangedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAcquiredEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceAllocationFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceFailedEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceRequestRejectedEvent;
import com.sysavio.workflow.resourcemanager.event.WorkflowProcessStatusLogEvent;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.ExceptionHandler;
import org.jbpm.graph.def.Node;

public final class EngineDriver implements IColleague {
	private static EngineDriver instance;
	private static final Logger LOGGER	= Logger.getLogger (EngineDriver.class);
	private static final String ALLOCATED_RESOURCE_KEY_VARIABLE = "_allocated_resource_";
	private static final String LAST_ALLOCATED_RESOURCE_VARIABLE = "_last_allocated_resource";

	private EngineDriver()
	{
		//do nothing
	}
	
	/**
	 * Lazy creation is synchronized on the class, so concurrent first calls still share one
	 * instance.
	 */
	public static synchronized EngineDriver getInstance()
	{
		if (instance== null)
		{
			instance = new EngineDriver();
		}
		return instance;
	}
	
	/**
	 * Resolves the key's parent id to a cached process and the key's id to a token in it; yields
	 * null when the process is no longer cached.
	 */
	private CustomToken getToken (ResourceConsumerKey key) {
		WorkflowProcess process = getProcessCache ().get (key.getParentId ());
		return process != null ? process.findToken(key.getId ()) : null;
	}
	
	private WorkflowProcessCache getProcessCache () {
		return (WorkflowProcessCache) ServiceRegistry.getDefault().lookup("Process Cache");
	}
	
	private IProcessManagerService getProcessManagerService () {
		return ServiceRegistry.getDefault().lookup (IProcessManagerService.class);
	}
	
	@SuppressWarnings("unchecked")
	private IDistributedSchedulerService<CustomToken> getScheduler(){
		return (IDistributedSchedulerService<CustomToken>) ServiceRegistry.getDefault().lookup("distributed-scheduler");
	}

	private void save(WorkflowProcess process){
		IPersistenceService persistanceService = ServiceRegistry.getDefault().lookup(IPersistenceService.class);
		persistanceService.save(process);
	}

	@Override
	public String getColleagueName() {
		return getClass().getName();
	}

	@Override
	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.NORMAL;
	}

	@Override
	public void receive(WorkflowEvent event) {
		//Ignore event from EngineDriver self to prevent transfer event always
		if(event.getSource() == this){
			return;
		}

		//only IResourceConsumerAware event should be handled
		if(!(event instanceof IResourceConsumerAware)){
			return;
		}
		
		ResourceConsumerKey key = IResourceConsumerAware.class.cast(event).getResourceConsumerKey();
		WorkflowProcess process = getProcessCache().get (key.getParentId ());
		
		if(!ProcessFinder.isOwner(process)) {
			LOGGER.debug(process + " is not owned by current node, redirect to the owner node.");
				// The callable carries the event to the owning node, where
				// ForwardEventForEngineDriverCallable calls handleEvent directly and skips this
				// ownership check.
				getScheduler().schedule(new ForwardEventForEngineDriverCallable(event, process));
		} else {
			handleEvent (event);
		}
	}
	
	/**
	 * A resource grant is accepted only while the token is queued or paused at an asynchronous message node.
	 * @param token
	 * @return true if resource should be acquired 
	 */
	private boolean isCanResourceAcquired(CustomToken token){
		if(token.getStatus() == ProcessStatus.QUEUED){
			return true;
		}
		
		if(IncomingMessageService.isPasueAsyncMessageNode(token)){
			return true;
		}
		return false;
	}
	
	/**
	 * Call resource manager event logic after finished event dispatching in the right node 
	 * @param event
	 */
	@SuppressWarnings("unchecked")
	public void handleEvent (WorkflowEvent event) {
		ResourceConsumerKey key = IResourceConsumerAware.class.cast(event).getResourceConsumerKey();
		// The token is null when the process is no longer in the cache. Grant, rejection and
		// reorder events are then ignored; the ResourceFailedEvent branch checks for that itself.
		CustomToken token	= getToken(key);
		LOGGER.debug(token + " start to handle event: " + event.getClass().getSimpleName());
		if (token == null && (event instanceof ResourceAcquiredEvent || event instanceof ResourceRequestRejectedEvent || event instanceof QueueOrderChangedEvent)) {
			LOGGER.warn(key + " " + event.getClass().getSimpleName() + " ignored because process has completed");
			return;
		}
		if (event instanceof ResourceAcquiredEvent) {
			ResourceAcquiredEvent e		= (ResourceAcquiredEvent) event;
			WorkflowProcess process		= token.getProcessInstance ();
			// A grant for a token that is neither queued nor paused at an asynchronous message
			// node is logged and dropped without touching the context or the queue.
			if(!isCanResourceAcquired (token)){
				LOGGER.warn(token + " spurious resource grant");
				return;
			}

			LOGGER.debug (token + " got resource " + e.getResource ());
			DefaultMediator.getInstance().send(new WorkflowProcessStatusLogEvent (true, token, e.getResourceGroup (), e.getResource (), e.getStart (), e.getAllocationTime ()));
			ContextInstance c				= process.getContextInstance ();
			// The last resource name is stored as an ordinary process variable. The per-token
			// entries below are transient variables keyed by token id, so for token 42 they are
			// _allocated_resource_42, _resource_42 and _task_assigner_42.
			c.setVariable (LAST_ALLOCATED_RESOURCE_VARIABLE, e.getResource ().getName ());
			String name						= ALLOCATED_RESOURCE_KEY_VARIABLE + token.getId ();
			String value					= e.getAllocatedResourceKey ();
			c.setTransientVariable(name, value);
			c.setTransientVariable ("_resource_" + token.getId (), e.getResource ());
			c.setTransientVariable ("_task_assigner_" + token.getId (), e.getTaskAssigner ());
			// Dequeue comes last, after all the resource data for this token is on the context.
			getProcessManagerService().dequeue (token);
		} else if (event instanceof ResourceRequestRejectedEvent) {
			// Only a queued token is failed; a rejection that arrives in any other status is just
			// logged.
			if (token.getStatus () == ProcessStatus.QUEUED) {
				LOGGER.warn(token + " - resource request was rejected");
				token.fail (ErrorCategory.RESOURCE_REQUEST_REJECTED, "Resource request was rejected");				
			}else{
				LOGGER.warn(token + " - resource request was rejected");
			}
		} else if (event instanceof QueueOrderChangedEvent) {
			QueueOrderChangedEvent e	= (QueueOrderChangedEvent) event;
			WorkflowProcess process		= token.getProcessInstance ();
			ProcessPriority priority	= e.getPriority ();
			LOGGER.debug(token + ", event QUEUE REORDER " + priority);
			// An unchanged priority returns here, before any save and before any events are sent.
			if (process.getPriority ().equals (priority))
				return;
			process.setPriority (priority);
			save(process);
			// Every other token of the process gets an asynchronous PRIORITY_CHANGED event; the
			// token named by the event is skipped.
			for (CustomToken t : process.findAllTokens ()) {
				if (!t.equals (token)) {
					sendEvent (new WorkflowProcessEvent (process, t, WorkflowProcessEventType.PRIORITY_CHANGED));
				}
			}
		} else if (event instanceof ResourceFailedEvent) {
			ResourceFailedEvent e			= (ResourceFailedEvent) event;
			if (token == null)
			{
				LOGGER.warn(key + " resource failure event ignored because process has completed");
			}
			else
			{
				LOGGER.debug(token + " event RESOURCE FAILURE (" + token.getNode ().getName () + ")");
				ContextInstance c			= token.getProcessInstance ().getContextInstance ();
				synchronized (c) {
					// Removes the resource and task assigner entries that a grant stored for this
					// token.
					c.deleteTransientVariable ("_resource_" + token.getId ());
					c.deleteTransientVariable ("_task_assigner_" + token.getId ());
				}
				// The lock is held across the abort decision and released in the finally block,
				// including on the early return after a heartbeat failure.
				Lock lock = token.getEnterNodeAndTimeoutAbortLock();
				lock.lock();
				try {
					if (e.isHeartBeatFailure()) {
						/**
						 * abort this token which assign heartbeart failure to trigger exception handler
						 */
						/**
						 * some situation may cause abortion can not be trigger exception handler
						 * like heartbeat failure, schedule to enter node at same time. now only need continue the scheduling when resume
						 */
						token.setResumeAfterFail(true);
						token.abort();
						return;
					}
					Node node                                   = token.getCurrentNode();
					// Aborts only when the event's token and this token are on the same node id
					// and that node either has no IgnoreException action or is a NodeGroup. For
					// example, a plain node with an IgnoreException handler is left running.
					if(e.getToken().getCurrentNode().getId() == node.getId() && (!checkExceptionHandlers(node) || node instanceof NodeGroup))
					{
						token.abort();
					}
				} finally {
					lock.unlock();
				}
			}
		} else if(event instanceof ResourceAllocationFailedEvent){
			ResourceAllocationFailedEvent e = (ResourceAllocationFailedEvent)event;
			// Passes the allocation failure message on, for the same token, as a
			// MessageRejectedEvent sent asynchronously.
			sendEvent(new MessageRejectedEvent(this, token, e.getMessage()));
		}
	}

	/** 
	 * Asynchronous event processing.
	 */
	private void sendEvent (WorkflowEvent event) {
		DefaultMediator.getInstance().sendAsync(event);
	}
	
	@SuppressWarnings("unchecked")
	private boolean checkExceptionHandlers(Node node) {
		// Returns true as soon as any action of any exception handler on the node has a toString
		// of exactly IgnoreException; a node with no handlers gives false.
		if (node.getExceptionHandlers() == null) return false;
		for(ExceptionHandler exceptionHander : (List<ExceptionHandler>)node.getExceptionHandlers()){
			for (Iterator iter = exceptionHander.getActions().iterator(); iter.hasNext();) {
				Action action = (Action) iter.next();
				if(action.toString().equals("IgnoreException")) return true;
			}
		}
		return false;
	}
}
