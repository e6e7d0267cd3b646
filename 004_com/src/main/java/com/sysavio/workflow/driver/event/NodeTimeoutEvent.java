/*
 * A process event whose type is always TIMEOUT and which also records a jBPM Node, with its
 * process taken from the token.
 */
package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.core.WorkflowProcess;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

public class NodeTimeoutEvent extends WorkflowProcessEvent
{
	private Node node;
	
	public NodeTimeoutEvent(Object source, Token token, Node node)
	{
		// The token's process instance must be a WorkflowProcess, or this cast throws
		// ClassCastException.
		super(source,(WorkflowProcess)token.getProcessInstance(), token, WorkflowProcessEventType.TIMEOUT);
		this.node = node;
	}
	
	public Node getNode()
	{
		return this.node;
	}
}
