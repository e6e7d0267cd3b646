/*
 * Workflow event reporting a rejected message together with the token it concerns, plus the source
 * object handed to WorkflowEvent.
 */
package com.sysavio.workflow.driver.event.message;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

public class MessageRejectedEvent extends WorkflowEvent {

	private static final long serialVersionUID = 982527225675326275L;
	
	/**
	 * Both fields hold whatever the constructor receives, with no null check.
	 */
	private Token token;
	private WorkflowMessage message;
	
	public MessageRejectedEvent(Object source, Token token, WorkflowMessage message) {
		super(source);
		this.token = token;
		this.message = message;
	}
	
	public Token getToken() {
		return token;
	}
	
	public WorkflowMessage getMessage() {
		return message;
	}
	
}
