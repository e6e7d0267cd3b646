/*
 * Logs the name of each visited node at info level and schedules no further visits.
 */
package com.sysavio.workflow.core.graph;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;

public class DefaultNodeVisitor implements NodeVisitor {

	private static final Logger LOGGER = Logger.getLogger(DefaultNodeVisitor.class);
	
	@Override
	public void visit(Node node) {
		LOGGER.info(node.getName());
	}
}
