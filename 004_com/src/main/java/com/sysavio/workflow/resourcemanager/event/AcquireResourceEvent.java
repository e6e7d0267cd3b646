/*
 * Event asking for a resource on behalf of a workflow token, optionally naming a resource group;
 * fields are set only by the constructors.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.event.WorkflowEvent;

import org.jbpm.graph.exe.Token;

public class AcquireResourceEvent extends WorkflowEvent {

	private Token token;
	
	//may be null
	private Long resourceGroupId;
	
	/**
	 * Uses the superclass no-argument constructor, so no source is passed, and the group id stays
	 * null.
	 */
	public AcquireResourceEvent(Token token){
		this.token = token;
	}
	
	public AcquireResourceEvent(Token token, Object source) {
		super(source);
		this.token = token;
	}
	
	public AcquireResourceEvent(Object source, Token token, Long resourceGroupId) {
		super(source);
		this.token = token;
		this.resourceGroupId = resourceGroupId;
	}

	public Token getToken() {
		return token;
	}

	public Long getResourceGroupId() {
		return resourceGroupId;
	}
	
}
