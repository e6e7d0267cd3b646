package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.core.WorkflowProcess;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * An event that indicates that a node in the execution of a workflow has timed out.
 * 
 *
 */
public class NodeTimeoutEvent extends WorkflowProcessEvent {
	private static final long serialVersionUID = -5569894449465310614L;

	private Node node;

	/**
	 * Constructs a new NodeTimeoutEvent object.
	 * 
	 * @param source the component that is responsible for generating this event. Must be set (should not be null).
	 * @param token the token for the workflow process which has timed-out node
	 * @param node the node which has timed out
	 */
	public NodeTimeoutEvent(Object source, Token token, Node node) {
		// The token must be non-null and its process instance a WorkflowProcess, or this throws.
		// The type is always TIMEOUT.
		super(source, (WorkflowProcess)token.getProcessInstance(), token, WorkflowProcessEventType.TIMEOUT);
		this.node = node;
	}
	
	/**
	 * @return the node which has time-out
	 */
	public Node getNode() {
		return node;
	}
}
