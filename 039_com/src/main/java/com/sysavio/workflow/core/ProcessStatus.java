package com.sysavio.workflow.core;

/**
 *  The operational status of CustomToken represents the 
 *  process status perspective. The administrative status 
 *  represents the administrator view of the process. Note 
 *  that the administrative status of a process will be equal 
 *  to the operational status if no administrative intervention occurs. 
 */

public enum ProcessStatus {
	/**
	 * Held as ordinals in WFToken, so reordering or inserting constants changes the meaning of
	 * stored values.
	 */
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
