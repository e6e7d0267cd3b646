package com.sysavio.workflow.log.events;

import com.sysavio.workflow.core.event.WorkflowEvent;

import java.util.Date;

/**
 * Wraps a workflow event together with the time it was queued
 */
public class LogEventWrapper extends WorkflowEvent {
	
	private static final long serialVersionUID = -6875771399992959500L;
	
	/**
	 * Set by the drainer when the event is queued. It is used to measure queueDelay.
	 */
	private Date queuedDate;
	private WorkflowEvent event;

	/**
	 * @param queuedDate
	 * @param event
	 */
	public LogEventWrapper(Date queuedDate, WorkflowEvent event) {
		// The wrapper is a WorkflowEvent so it fits the drainer's queue. Loggers receive the inner
		// event, never the wrapper.
		super();
		this.queuedDate = queuedDate;
		this.event = event;
	}

	/**
	 * Access method: get queuedDate
	 * @return the queuedDate
	 */
	public Date getQueuedDate() {
		return queuedDate;
	}

	/**
	 * Access method: get event
	 * @return the event
	 */
	public WorkflowEvent getEvent() {
		return event;
	}
	
}
