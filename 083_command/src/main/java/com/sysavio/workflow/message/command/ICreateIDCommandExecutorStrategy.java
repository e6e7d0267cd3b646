package com.sysavio.workflow.message.command;

import com.sysavio.workflow.message.WorkflowMessage;

/**
 * Decides whether a received message may be executed now, for instance that a redelivered create
 * message does not create its work order twice.
 */
public interface ICreateIDCommandExecutorStrategy {

	/**
	 * @return true when the message may be executed immediately
	 */
	Boolean canExecuteImmediate(WorkflowMessage message, Boolean isRedelivered);
}
