/*
 * The kinds of event a WorkflowProcessEvent can report, including the TIMEOUT used by
 * NodeTimeoutEvent.
 */
package com.sysavio.workflow.driver.event;

public enum WorkflowProcessEventType
{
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
	PRIORITY_CHANGED,
	TIMEOUT,
	BRANCHED,
	JOINED,
	CACHE_INITED
}
