package com.sysavio.workflow.core.event;

/**
 * Priority for event bus Colleague
 * 
 */
public enum ColleaguePriority {
	
	/**
	 * Low priority
	 */
	LOW,
	/**
	 * 
	 * Normal priority
	 */
	NORMAL,
	/**
	 * High priority
	 */
	HIGH
}
