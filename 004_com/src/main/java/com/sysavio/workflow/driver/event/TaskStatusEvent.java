/*
 * Base class for task status events that hold a token and a message. Both the external source and
 * the failure flag are read from the message on each call, not stored.
 */
package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

public abstract class TaskStatusEvent extends WorkflowEvent
{
	private Token token;
	private WorkflowMessage message;
	
	public TaskStatusEvent(Object source, Token token, WorkflowMessage msg)
	{
		super(source);
		this.token = token;
		this.message = msg;
	}
	
	public Token getToken()
	{
		return this.token;
	}
	
	/**
	 * This getter and hasFailed both dereference the message, so a null message makes them throw
	 * NullPointerException.
	 */
	public ISource getExternalSource()
	{
		return this.message.getSource();
	}
	
	public WorkflowMessage getMessage()
	{
		return this.message;
	}
	
	/**
	 * Only a nack message counts as failed; any other type, including null, gives false.
	 */
	public boolean hasFailed()
	{
		return WorkflowMessage.MessageType.nack == this.message.getType();
	}
}
