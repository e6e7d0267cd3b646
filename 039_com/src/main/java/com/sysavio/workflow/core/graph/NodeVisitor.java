package com.sysavio.workflow.core.graph;

import org.jbpm.graph.def.Node;

/**
 * Visitor pattern implementation for traversing graphs. The implementation
 * has to decide whether the node visit schedules visits to other nodes or not.
 * For example, in case of an automatic traversal implemented per breadth-first
 * search or depth-first search algorithm, node visit will schedule visits to
 * other nodes. For controlled/manual traversals the decision needs to be made.
 *
 */
public interface NodeVisitor {
	
	/**
	 * Called for each node a Graph traversal reaches; DefaultNodeVisitor only logs the node name.
	 */
	public void visit(Node node);
	
}
