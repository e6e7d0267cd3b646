/*
 * An event naming a WorkflowProcess, one of its tokens and a WorkflowProcessEventType. The three
 * shorter constructors all delegate to the four-argument one, filling a missing source with null
 * and a missing token with the process's root token.
 */
package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;

import org.jbpm.graph.exe.Token;

public class WorkflowProcessEvent extends WorkflowEvent
{
	private WorkflowProcess process;
	private Token token;
	private WorkflowProcessEventType type;
	
	public WorkflowProcessEvent(WorkflowProcess instance, WorkflowProcessEventType type)
	{
		// The instance must be non-null, because its root token is read before the event is built.
		this(null, instance, instance.getRootToken(), type);
	}
	
	public WorkflowProcessEvent(Object source, WorkflowProcess instance, WorkflowProcessEventType type)
	{
		this(source, instance, instance.getRootToken(), type);
	}
	
	public WorkflowProcessEvent(WorkflowProcess instance, Token token, WorkflowProcessEventType type)
	{
		this(null, instance, token, type);
	}
	
	public WorkflowProcessEvent(Object source, WorkflowProcess instance, Token token, WorkflowProcessEventType type) 
	{
		super(source);
		this.process = instance;
		this.token = token;
		this.type = type;
	}

	public WorkflowProcess getProcess() 
	{
		return process;
	}

	public Token getToken()
	{
		return token;
	}

	public WorkflowProcessEventType getType() 
	{
		return type;
	}
}
