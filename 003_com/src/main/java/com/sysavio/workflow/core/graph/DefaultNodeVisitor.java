package com.sysavio.workflow.core.graph;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;

/**
 * Has no effect on the graph beyond one info log line per node.
 */
public class DefaultNodeVisitor implements NodeVisitor{

	private static final Logger logger = Logger.getLogger(DefaultNodeVisitor.class);
	
	/*
	 * Logs the name of the visited node.
	 */
	public void visit(Node node) {

		logger.info(node.getName());
	}
}
