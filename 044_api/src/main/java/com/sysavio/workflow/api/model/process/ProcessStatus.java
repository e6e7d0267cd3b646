/*
 * Process states. Statistics maps upper-cased reply keys onto these constants by name.
 */
package com.sysavio.workflow.api.model.process;

public enum ProcessStatus {
	CREATED, RUNNING, ERROR, PAUSED, QUEUED, CANCELLED, COMPLETED, BUSY, BRANCHED, ALL, ACTIVE;
}
