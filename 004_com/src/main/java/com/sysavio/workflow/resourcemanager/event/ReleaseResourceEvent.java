/*
 * Event holding a workflow token and a process definition node with its source, set once in the
 * constructor and read through getters.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.event.WorkflowEvent;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

public class ReleaseResourceEvent extends WorkflowEvent {

	private Token token;

	private Node node;

	public ReleaseResourceEvent(Object source, Token token, Node node) {
		super(source);
		this.token = token;
		this.node = node;
	}

	public Token getToken() {
		return token;
	}

	public Node getNode() {
		return node;
	}

}
