package com.sysavio.workflow.message.command;

import com.sysavio.workflow.message.WorkflowMessage;

/**
 * A command run for a workflow message: it does the work the message's command names and
 * answers with the response message (an ACK or a NACK).
 */
public interface ICommand {

	/**
	 * Runs the command.
	 * 
	 * @return the response to the message
	 */
	WorkflowMessage execute();

	/**
	 * @return the message this command handles
	 */
	WorkflowMessage getMessage();
}
