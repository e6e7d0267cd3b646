/*
 * Event holding a resource together with the workflow token and process node it concerns, plus the
 * event source; values are set once in the constructor and read through getters.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

public class ResourceFailedEvent extends WorkflowEvent {

	private Token token;
	private Node node;
	private Resource resource;
	
	public ResourceFailedEvent(Object source, Token token, Node node, Resource resource) {
		super(source);
		this.token = token;
		this.node = node;
		this.resource = resource;
	}
	public Token getToken() {
		return token;
	}
	public Node getNode() {
		return node;
	}
	public Resource getResource() {
		return resource;
	}
	
	
}
