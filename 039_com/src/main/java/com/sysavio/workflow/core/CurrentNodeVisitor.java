/*
 * Walks graph nodes and keeps the one whose name matches the given name, ignoring case, for
 * callers to read after the walk.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.core.graph.NodeVisitor;

import org.jbpm.graph.def.Node;

public class CurrentNodeVisitor implements NodeVisitor {
	
	private Node currentNode;
	private String currentNodeName;
	
	public CurrentNodeVisitor(String currentNodeName) {
		this.currentNodeName = currentNodeName;
	}

	/**
	 * Returns null until a visited node matches.
	 */
	public Node getCurrentNode() {
		return currentNode;
	}
	
	@Override
	public void visit(Node node) {
		// A later match replaces an earlier one.
		if (node.getName().equalsIgnoreCase(currentNodeName)) {
			currentNode = node;
		}
	}

}
