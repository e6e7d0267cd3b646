package com.sysavio.workflow.message.command;

import com.sysavio.workflow.message.WorkflowMessage;

/**
 * Finds the command registered for a message's command name and runs it.
 */
public interface ICommandExecutor {

	/**
	 * Runs the command of the message, wrapped by the registered decorators.
	 * 
	 * @return the response of the command
	 */
	WorkflowMessage execute(WorkflowMessage message);

	/**
	 * Runs the command of the message without the default decorator, so it is never deferred.
	 * 
	 * @return the response of the command
	 */
	WorkflowMessage executeImmediate(WorkflowMessage message);
}
