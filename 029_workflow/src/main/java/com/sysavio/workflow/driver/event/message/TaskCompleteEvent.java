/*
 * Task status event for a finished task; it adds no state of its own and hands source, token and
 * message to TaskStatusEvent.
 */
package com.sysavio.workflow.driver.event.message;

import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

public class TaskCompleteEvent extends TaskStatusEvent {
	private static final long serialVersionUID = -3346076511202226142L;

	public TaskCompleteEvent(Object source, Token token, WorkflowMessage message) {
		super(source, token, message);
	}
}
