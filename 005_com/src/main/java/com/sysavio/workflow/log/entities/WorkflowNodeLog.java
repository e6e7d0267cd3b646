package com.sysavio.workflow.log.entities;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.logging.log.ProcessLog;

/**
 * Entity used to extend jBPM's concept of the log on nodes of the process instance.
 * Particularly in this case the purpose is to help get the message instances associated with the respective node-entry.
 */
public class WorkflowNodeLog extends ProcessLog {
	
	/**
	 * version UID for object serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Only node is held here. Token and date live in ProcessLog.
	 */
	private Node node;
	
	/**
	 * getId is overridden to return this field, so the DAO create-or-update check and the HQL
	 * results use this value.
	 */
	long id;

	/**
	 * Default constructor
	 */
	public WorkflowNodeLog() {
		// set the date automatically
		super.date = new Date();
	}
	
	/**
	 * Constructor needed for HQL query result output
	 * 
	 * @param id
	 * 			the id
	 */
	public WorkflowNodeLog(long id) {
		// set the date automatically
		super.date = new Date();
		// Built from a single queried id. Node and token stay null, and date is the moment of
		// construction, not the stored one.
		this.id = id;
	}	
	
	/**
	 * Constructor to use for setting node/token
	 * 
	 * @param token the token
	 * @param node the node
	 */
	public WorkflowNodeLog(Token token, Node node) {
		// this() sets the date before node and token are assigned.
		this();
		setNode(node);
		setToken(token);
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public long getId() {
		return id;
	}

	/**
	 * @return the node
	 */
	public Node getNode() {
		return node;
	}
	
	/**
	 * @param node the node to set
	 */
	public void setNode(Node node) {
		this.node = node;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// With only a token set the output is ", TokenId=7]"; with neither it is just "]".
		if (node != null) {
			sb.append(new StringBuilder("[NodeId=").append(node.getId()).toString());
		}
		if (token != null) {
			sb.append(new StringBuilder(", TokenId=").append(token.getId()).toString());
		}
		sb.append("]");
		return sb.toString();
	}

}
