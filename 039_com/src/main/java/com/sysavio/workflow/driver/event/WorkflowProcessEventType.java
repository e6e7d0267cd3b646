/*
 * Kinds of workflow process event; FAILED is the type fixed for events built from a Throwable.
 */
package com.sysavio.workflow.driver.event;

public enum WorkflowProcessEventType {
	CREATED,
	STARTED,
	QUEUED,
	DEQUEUED,
	PAUSING,
	PAUSED,
	RESUMED,
	ACQUIRED,
	RELEASED,
	CANCELLING,
	CANCELLED,
	STOPPED,
	DELETED,
	FAILED,
	CRASHED,
	PRIORITY_CHANGED,
	TIMEOUT,
	BRANCHED,
	JOINED,
	@Deprecated CACHE_INITED,
	CHILD
}
