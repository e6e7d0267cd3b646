/*
 * Final outcome recorded for a single task: completed or failed.
 */
package com.sysavio.workflow.core;

public enum TaskStatus {
	
	COMPLETED,
	FAILED;

}
