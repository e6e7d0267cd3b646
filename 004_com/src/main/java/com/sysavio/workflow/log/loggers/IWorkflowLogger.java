/*
 * Event handler contract: match tests an event object, execute processes it.
 */
package com.sysavio.workflow.log.loggers;

public interface IWorkflowLogger {
	boolean match(Object logEvent);
	void execute(Object eventObj);
}
