/*
 * Task that carries one event and its routing key to the scheduler that runs it, and there passes
 * the event to the local event handler service. The key's resource type id is set on that handler
 * for the duration of the call and cleared afterwards, even on failure. Failures are logged and
 * rethrown so the scheduler sees them.
 */
package com.sysavio.workflow.resourcemanager.internal.event;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.resourcemanager.LocalCacheNotReadyException;
import com.sysavio.workflow.resourcemanager.internal.IResourceTypeIdAware;
import com.sysavio.workflow.resourcemanager.internal.callable.ResourceManagementCallable;

import org.apache.log4j.Logger;

/**
 * Callable abstraction for event handlers. 
 * 
 * @see ResourceManagementCallable
 */
public abstract class HandleEventCallable extends ResourceManagementCallable<Void> {

	private static final long serialVersionUID = 455237521753350162L;

	private static final Logger LOGGER = Logger.getLogger(HandleEventCallable.class);

	private WorkflowEvent event;
	private ResourceManagementEventKey eventKey;

	public HandleEventCallable(ResourceManagementEventKey eventKey, WorkflowEvent event) {
		this.eventKey = eventKey;
		this.event = event;
	}

	/**
	 * LocalCacheNotReadyException is logged only at debug level, since the distributed subclass
	 * handles it by pausing and rethrowing; other failures are logged as errors. Both are
	 * rethrown.
	 */
	@Override
	protected Void performTask() throws Exception {
		try {
			IEventHandler eventHandler = (IEventHandler) getService("ResourceManagementLocalEventHandler");
			IResourceTypeIdAware service = null;
			if (IResourceTypeIdAware.class.isInstance(eventHandler)) {
				service = IResourceTypeIdAware.class.cast(eventHandler);
			}
			// A null key gives a null type id for the request.
			final Long resourceTypeId = eventKey != null ? eventKey.getResourceTypeId() : null;
			if (service != null) {
				service.setResourceTypeIdForRequest(resourceTypeId);
			}
			try {
				eventHandler.handleEvent(event);
			} finally {
				// Cleared in finally so the type id set for this event does not remain on the
				// handler afterwards.
				if (service != null) {
					service.removeResourceTypeIdForRequest();
				}
			}
		} catch (LocalCacheNotReadyException e) {
			LOGGER.debug("Failure handling event["+event.getClass().getName()+"]", e);
			throw e;
		} catch (Exception e) {
			LOGGER.error("Failure handling event["+event.getClass().getName()+"]", e);
			throw e;
		}
		return null;
	}

	public WorkflowEvent getEvent() {
		return event;
	}
	
	public ResourceManagementEventKey getEventKey() {
		return eventKey;
	}

	@Override
	public String toString() {
		return event.toString();
	}

	/**
	 * Identifies the task by event class, event hash code and queue id.
	 */
	@Override
	protected String getTaskInfo() {
		return getEvent().getClass().getSimpleName() + "@" + getEvent().hashCode() + ", key:"+ getEventKey().getQueueId();
	}
}
