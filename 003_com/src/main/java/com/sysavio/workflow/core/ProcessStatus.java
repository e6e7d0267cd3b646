/*
 * States that a token, and for the root token its process instance, take.
 */
package com.sysavio.workflow.core;

public enum ProcessStatus {
	CREATED,
	RUNNING,
	ERROR,
	PAUSED,
	QUEUED,
	CANCELLED,
	COMPLETED,
	BUSY,
	BRANCHED,
	ALL,
	ACTIVE
}
