/*
 * A TaskStatusEvent built from a token and a message, with no behaviour of its own.
 */
package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

public class TaskCompleteEvent extends TaskStatusEvent
{
	protected WorkflowMessage message;
	
	public TaskCompleteEvent(Object source, Token token, WorkflowMessage msg)
	{
		super(source, token, msg);
	}

}
