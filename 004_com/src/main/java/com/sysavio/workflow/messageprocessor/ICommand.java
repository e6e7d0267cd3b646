/*
 * Single entry point for message commands: take a message, return its reply.
 */
package com.sysavio.workflow.messageprocessor;

import com.sysavio.workflow.message.WorkflowMessage;

public interface ICommand {
	public WorkflowMessage execute(WorkflowMessage message);
}
