/*
 * A jBPM ProcessLog for a token at a node, dated with the current time when constructed. It keeps
 * its own id field, which getId returns instead of ProcessLog's.
 */
package com.sysavio.workflow.log.entities;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.logging.log.ProcessLog;

public class WorkflowNodeLog extends ProcessLog {
	
	private static final long serialVersionUID = 1L;

	private Node node;
	long id;
	
	public WorkflowNodeLog(){ super.date = new Date(); }

	public WorkflowNodeLog(long id){ super.date = new Date(); this.id = id; }
	
	public WorkflowNodeLog(Token token, Node node){
		this();
		this.setNode(node);
		this.setToken(token);
	}
	
	public long getId(){
		return this.id;
	}
	
	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}
	
	/**
	 * A missing node or token part is skipped, so with neither set the result is just "]".
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		if (node != null) sb.append("[NodeId=" + node.getId());
		if (token != null) sb.append(", TokenId=" + token.getId());
		sb.append("]");
		return sb.toString();
	}
	
}
