package com.sysavio.workflow.core.graph;

/**
 * Causes a workflow failure can be attributed to; the trailing comments give each condition.
 */
public enum ErrorCategory {
	UNKNOWN,
	NACK,						// node returned NACK status
	TIMEOUT,					// task timed out (automatic and manual)
	UNHANDLED_EXCEPTION,		// unhandled exception
	CHILD_PROCESS_FAILED,		// child process failed
	CHILD_PROCESS_LAUNCH_FAIL,	// child process failed to launch
	RESOURCE_FAILED,			// one or more resources for a node failed to initialize
	INFINITE_LOOP,
	RESOURCE_REQUEST_REJECTED, 	// resource allocation failed
	TEMPLATE_INACTIVE			// the template of the process is no longer the active version
}
