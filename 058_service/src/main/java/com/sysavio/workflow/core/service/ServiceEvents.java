package com.sysavio.workflow.core.service;

/**
 * Service events used to notify services of their life cycle status
 * 
 *
 */
public enum ServiceEvents {
	/**
	 * Declared in life cycle order, so ordinal order follows start-up and then shut-down.
	 */
	STARTING,
	STARTED,
	STOPPING,
	STOPPED
}
