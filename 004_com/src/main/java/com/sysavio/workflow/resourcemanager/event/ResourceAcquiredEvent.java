/*
 * Event pairing a workflow token with the resource it was given, set in the constructors and read
 * through getters.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import org.jbpm.graph.exe.Token;

public class ResourceAcquiredEvent extends WorkflowEvent {

	private Token token;
	private Resource resource;
	
	/**
	 * Neither constructor passes a source to the superclass; this one also leaves the resource
	 * null.
	 */
	public ResourceAcquiredEvent(Token token) {
		this.token = token;
	}

	public ResourceAcquiredEvent(Token token, Resource resource) {
		this.token = token;
		this.resource = resource;
	}

	public Token getToken() {
		return token;
	}

	public Resource getResource() {
		return resource;
	}

}
