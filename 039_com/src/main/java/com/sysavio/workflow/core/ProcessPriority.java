package com.sysavio.workflow.core;

/**
 * Process priority.
 */
 
public enum ProcessPriority {
	/**
	 * Order matters: WFSearchResult maps a stored int priority to these by index.
	 */
	LOWEST,
	LOW,
	NORMAL,
	HIGH,
	HIGHEST
}
