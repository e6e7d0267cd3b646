/*
 * Pairs a jBPM Transition with the names of its from and to nodes, so the transition can be linked
 * again to node objects looked up by those names. setFrom and setTo change the wrapped
 * transition's endpoints, while the stored names change only through their own setters.
 */
package com.sysavio.workflow.driver.template.coder;

import java.io.Serializable;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;

public class TransitionWrapper implements Serializable {
	private static final long serialVersionUID = -5701749726954446672L;
	private Transition instance;
	protected String fromNode = null;
	protected String toNode = null;

	public TransitionWrapper(Transition instance) {
		this.instance = instance;
		// The names are taken from the current endpoints, so instance must not be null. A missing
		// endpoint gives a null name, which findNodeByName treats as blank and does not rebind.
		this.fromNode = getNodeName(instance.getFrom());
		this.toNode = getNodeName(instance.getTo());
	}
	
	
	private String getNodeName(Node node){
		return node == null?null:node.getName();
	}

	public TransitionWrapper(Transition instance,
			String fromNodeName,
			String toNodeName) {
		this.instance = instance;
		this.fromNode = fromNodeName;
		this.toNode = toNodeName;
	}


	public String getFromNode() {
		return fromNode;
	}

	public void setFromNode(String fromNode) {
		this.fromNode = fromNode;
	}

	public void setFrom(Node from) {
		this.instance.setFrom(from);
	}

	public void setTo(Node to) {
		this.instance.setTo(to);
	}

	public String getToNode() {
		return toNode;
	}

	public void setToNode(String toNode) {
		this.toNode = toNode;
	}

	public Transition getInstance() {
		return instance;
	}

}
