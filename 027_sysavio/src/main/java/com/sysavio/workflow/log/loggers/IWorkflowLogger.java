package com.sysavio.workflow.log.loggers;

import java.util.EventObject;

/**
 * Workflow logger is used to store log records to the database
 */
public interface IWorkflowLogger {
	
	/**
	 * Check to see if this logger handles the specified event
	 * for the given index.
	 * 
	 * @param event
	 * @param index
	 * @return
	 */
	boolean match(EventObject event, int index);
	
	/**
	 * Perform the desired action for the given event
	 * 
	 * @param event
	 * @return void
	 */
	void execute(EventObject event);

}
