package com.sysavio.workflow.driver;

import com.hazelcast.core.Member;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.Cluster;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.internal.AbstractCompositeCache;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.driver.event.EventMulticast;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.event.message.MessageRejectedEvent;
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

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.ExceptionHandler;
import org.jbpm.graph.def.Node;

/**
 * Inter JVM message broker. Sends messages to any core running
 * current process token
 *
 */
public final class EngineDriver implements IColleague {

	/**
	 * Created on first use. getInstance is synchronized so concurrent first calls share one
	 * instance.
	 */
	private static EngineDriver instance;
	private static final Logger LOGGER = Logger.getLogger(EngineDriver.class);
	private static final String ALLOCATED_RESOURCE_KEY_VARIABLE = "_allocated_resource_";

	private EngineDriver() {
	}

	public static synchronized EngineDriver getInstance() {
		if (null == instance) {
			instance = new EngineDriver();
		}
		return instance;
	}

	/**
	 *
	 * @param key
	 * @return Token asked for or null if process has been removed
	 *         from cache (ex. it completed or failed)
	 */
	private CustomToken getToken(ResourceConsumerKey key) {
		// The parent id is the process id and the key id is the token id within that process.
		WorkflowProcess process = getCache().get(key.getParentId());
		return (null != process) ? process.findToken(key.getId()) : null;
	}

	@SuppressWarnings("unchecked")
	private AbstractCompositeCache<WorkflowProcess> getCache() {
		return (AbstractCompositeCache<WorkflowProcess>) ServiceRegistry.getDefault().lookup("Process Cache");
	}

	private IProcessManagerService getProcessManagerService() {
		return (IProcessManagerService) ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
	}

	@SuppressWarnings("unchecked")
	private ISchedulerService<CustomToken> getScheduler() {
		return (ISchedulerService<CustomToken>) ServiceRegistry.getDefault().lookup("distributed-scheduler");
	}

	private void save(WorkflowProcess process) {
		((IPersistenceService) ServiceRegistry.getDefault().lookup(IPersistenceService.class)).save(process);
	}

	@Override
	public String getColleagueName() {
		return this.getClass().getName();
	}

	@Override
	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.NORMAL;
	}

	/**
	 * Only resource-consumer events are handled. Events for processes outside the local cache are
	 * multicast to the cluster, and the rest are dispatched by event type.
	 */
	@Override
	public void receive(final WorkflowEvent event) {

		Object source = event.getSource();
		if (source == this) {
			// whatever we contributed to this event came back to us and isn't relevant
			return;
		}

		if (!(event instanceof IResourceConsumerAware)) {
			return;
		}

		ResourceConsumerKey key = IResourceConsumerAware.class.cast(event).getResourceConsumerKey();

		// If the process is not in the local cache, forward the event to all cluster members
		if (!owner(key)) {
			sendEvent(key.getParentId(), key.getId(), event);
			return;
		}

		// Null when the process has left the cache. Each branch below that dereferences it
		// checks for null first.
		CustomToken token = getToken(key);

		if (event instanceof ResourceAcquiredEvent) {

			ResourceAcquiredEvent e = (ResourceAcquiredEvent)event;
			if (null == token) {
				LOGGER.warn(key + " resource grant ignored because process has completed");
				return;
			}
			WorkflowProcess process = token.getProcessInstance();

			// Only handle a grant that occurs when we are waiting for one
			if (token.getStatus() != ProcessStatus.QUEUED) {
				LOGGER.warn(token + " spurious resource grant");
				return;
			} else {
				LOGGER.debug(token + " got resource");
			}
			DefaultMediator.getInstance().send(
				new WorkflowProcessStatusLogEvent(
					true, token,
					e.getResourceGroup(),
					e.getResource(),
					e.getStart(),
					e.getAllocationTime()));

			// Variables are suffixed with the token id, so token 42 gets "_allocated_resource_42".
			// Parallel tokens of one process therefore keep separate values.
			String name = ALLOCATED_RESOURCE_KEY_VARIABLE + token.getId();
			String value = e.getAllocatedResourceKey();

			ContextInstance c = process.getContextInstance();
			c.setTransientVariable(name, value);
			c.setTransientVariable("_resource_" + token.getId(), e.getResource());
			c.setTransientVariable("_task_assigner_" + token.getId(), e.getTaskAssigner());

			// The variables are set before dequeue so they are already in place when the token
			// leaves the queue.
			getProcessManagerService().dequeue(token);

		}

		else if (event instanceof ResourceRequestRejectedEvent) {

			// A rejection fails the token only while it is still waiting in the queue. In any
			// other state it is only logged.
			if (null == token) {
				LOGGER.warn(key + " resource rejection ignored because process has completed");
				return;
			}
			if (token.getStatus() == ProcessStatus.QUEUED) {
				LOGGER.warn(token + " - resource request was rejected");
				token.fail(ErrorCategory.RESOURCE_REQUEST_REJECTED, "Resource request was rejected");
			} else {
				LOGGER.warn(token + " - resource request was rejected");
			}

		}

		else if (event instanceof QueueOrderChangedEvent) {

			QueueOrderChangedEvent e = (QueueOrderChangedEvent) event;
			if (null == token) {
				LOGGER.warn(key + " queue reorder ignored because process has completed");
				return;
			}
			WorkflowProcess process = token.getProcessInstance();

			ProcessPriority priority = e.getPriority();

			LOGGER.debug(token + ", event QUEUE REORDER " + priority);

			// An unchanged priority returns early, which skips the save and the notice to every
			// other token.
			if (process.getPriority().equals(priority)) {
				return;
			}

			process.setPriority(priority);
			save(process);

			// Notify the process's other tokens of the priority change
			for (CustomToken t : process.findAllTokens()) {
				if (!t.equals(token)) {
					sendEvent(new WorkflowProcessEvent(process, t, WorkflowProcessEventType.PRIORITY_CHANGED));
				}
			}

		}

		else if (event instanceof ResourceFailedEvent) {

			ResourceFailedEvent e = (ResourceFailedEvent) event;

			if (null == token) {
				LOGGER.warn(key + " resource failure event ignored because process has completed");
				return;
			}

			LOGGER.debug(token + " event RESOURCE FAILURE (" + token.getNode().getName() + ")");

			ContextInstance c = token.getProcessInstance().getContextInstance();
			// Removes the variables set at grant time, except the allocated-resource key, which
			// stays.
			c.deleteTransientVariable("_resource_" + token.getId());
			c.deleteTransientVariable("_task_assigner_" + token.getId());

			// A heartbeat failure aborts the token whatever node it is at, and flags it to resume
			// after the failure.
			if (e.isHeartBeatFailure()) {
				token.setResumeAfterFail(true);
				token.abort();
				return;
			}

			// Abort only if the failure concerns the node the token is currently at
			// and that node has no handler ignoring exceptions
			Node node = token.getCurrentNode();

			if (e.getToken().getCurrentNode().getId() == node.getId()
				&& !checkExceptionHandlers(node)) {
				token.abort();
			}

		}

		else if (event instanceof ResourceAllocationFailedEvent) {
			ResourceAllocationFailedEvent e = (ResourceAllocationFailedEvent) event;
			// This driver is the event source, so the event is dropped if it comes back to
			// receive().
			sendEvent(new MessageRejectedEvent(this, token, e.getMessage()));
		}

	}

	/**
	 * @param key
	 * @return true if the process is in the local cache
	 */
	private boolean owner(ResourceConsumerKey key) {
		// Returns true whenever the process id is in the local cache, even if ProcessFinder
		// reports that it is running elsewhere. That mismatch is only logged.
		long id = key.getParentId();
		boolean local = getCache().getLocalCache().getKeys().contains(id);
		if (!local) {
			return false;
		}
		// the token isn't necessarily on this core though!
		WorkflowProcess process = getCache().get(id);
		if (!ProcessFinder.isOwner(process)) {
			LOGGER.warn(process + ", exists in local cache but is not running here");
		}
		return true;
	}

	/**
	 * Dispatches the event asynchronously through the local DefaultMediator
	 */
	private void sendEvent(WorkflowEvent event) {
		DefaultMediator.getInstance().sendAsync(event);
	}

	/**
	 * Multicasts the event to all cluster members
	 *
	 * @param id   Process ID
	 * @param tokenId   Token ID within process instance
	 * @param event
	 */
	private void sendEvent(long id, long tokenId, WorkflowEvent event) {

		// A consumed event is dropped, so each event is multicast at most once. Events arriving
		// from another member are not forwarded again.
		if (event.isConsume()) {
			return;
		}

		event.setConsume(true);	// Prevents recursion beyond this point

		Collection<Member> members = Cluster.members();
		if (members.isEmpty()) {	// No cluster members to deliver to
			LOGGER.warn(
				"[" + id + ":" + tokenId + "], lost event " +
				event.getClass().getSimpleName());
			return;
		}
		for (Member member : members) {
			// One multicast task is scheduled per member, and delivery runs asynchronously on the
			// distributed scheduler.
			getScheduler().schedule(new EventMulticast(id, tokenId, member.getInetSocketAddress(), event));
		}

	}

	/**
	 * Returns true if any action of any exception handler on the node has the string form
	 * "IgnoreException". A null handler list counts as none.
	 */
	private boolean checkExceptionHandlers(final Node node) {
		if (null != node.getExceptionHandlers()) {
			for (ExceptionHandler exceptionHander : node.getExceptionHandlers()) {
				Iterator<Action> iter = exceptionHander.getActions().iterator();
				while (iter.hasNext()) {
					Action action = iter.next();
					// Matching depends on the action's toString, so renaming that action would
					// disable the check.
					if (action.toString().equals("IgnoreException")) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
