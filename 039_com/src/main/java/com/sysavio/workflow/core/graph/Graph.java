/*
 * Declares breadth-first and depth-first walks that hand nodes to a visitor, plus the graph's
 * roots.
 */
package com.sysavio.workflow.core.graph;

import java.util.Queue;

import org.jbpm.graph.def.Node;

public interface Graph {
	void breadthFirstTraversal(NodeVisitor visitor);
	void depthFirstTraversal(NodeVisitor visitor);
	Queue<Node> getRoots();
}
