/*
 * An event that pairs a WorkflowMessage with a jBPM Token. Both are set once in the constructor
 * and are then only read back through getters, since there are no setters.
 */
package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

public class MessageRejectedEvent extends WorkflowEvent
{
	private Token token;
	private WorkflowMessage message;
	
	public MessageRejectedEvent(Object source, Token token, WorkflowMessage msg)
	{
		super(source);
		this.token = token;
		this.message = msg;
	}

	public Token getToken()
	{
		return token;
	}
	
	public WorkflowMessage getMessage()
	{
		return this.message;
	}

}
