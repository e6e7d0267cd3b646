/*
 * Event reporting a failed allocation, bundling the resource involved, a workflow message and the
 * token with the event source; all are fixed in the single constructor and exposed by getters.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import org.jbpm.graph.exe.Token;

public class ResourceAllocationFailedEvent extends WorkflowEvent {

	private Resource resource;
	private WorkflowMessage message;
	private Token token;
	
	/**
	 * Arguments are stored as given, with no null checks.
	 */
	public ResourceAllocationFailedEvent(Object source, Resource resource,
			WorkflowMessage message,Token token) {
		super(source);
		this.resource = resource;
		this.message = message;
		this.token = token;
	}

	public Resource getResource() {
		return resource;
	}

	public WorkflowMessage getMessage() {
		return message;
	}
	
	public Token getToken() {
		return token;
	}
	
	
}
