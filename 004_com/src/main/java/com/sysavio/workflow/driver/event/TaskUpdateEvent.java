/*
 * A task status event that also carries a progress value, kept as the caller's String with no
 * parsing or range check.
 */
package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

public class TaskUpdateEvent extends TaskStatusEvent
{
	private String percentComplete;
	
	public TaskUpdateEvent(Object source, Token token, WorkflowMessage msg, String percentComplete)
	{
		super(source, token, msg);
		this.percentComplete = percentComplete;
	}
	
	public String getPercentComplete()
	{
		return percentComplete;
	}
}
