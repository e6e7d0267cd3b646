/*
 * Task status event for task progress, adding a completion percentage to what TaskStatusEvent
 * keeps.
 */
package com.sysavio.workflow.driver.event.message;

import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

public class TaskUpdateEvent extends TaskStatusEvent {

	private static final long serialVersionUID = -7435629696704340111L;
	
	/**
	 * Kept as the given text, never parsed or range-checked.
	 */
	private String percentComplete;
	
	public TaskUpdateEvent(Object source, Token token, WorkflowMessage message, String percent) {
		super(source, token, message);
		this.percentComplete = percent;
	}
	
	public String getPercentComplete() {
		return percentComplete;
	}

}
