/*
 * Node visitor that adds the declared durations of duration-aware nodes into a running millisecond
 * total, which getDuration returns as a Date. Each duration string is converted by
 * DurationUtility, using an interpreter bound to the given token's execution context.
 */
package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.DurationAware;
import com.sysavio.workflow.core.WFSInterpreter;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.util.DurationUtility;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

public class DurationAggregator implements NodeVisitor {

	private WFSInterpreter interpreter;
	private long total;
	
	private static final Logger logger = Logger.getLogger(DurationAggregator.class);
	
	public DurationAggregator(Token token) {
		this.interpreter = new WFSInterpreter(new ExecutionContext(token));
	}
	
	public Date getDuration() {
		// For example, nodes of 2000 and 3000 ms give Date(5000).
		return new Date(total);
	}
	
	public void visit(Node node) {
		String duration = null;
		
		if (node instanceof DurationAware) {
			duration = ((DurationAware)node).getDuration();
		}
		
		// Nodes with no duration, or an empty one, add nothing.
		if (duration == null || duration.length() == 0)
			return;
		
		long time = 0;
		
		try {
			time = new DurationUtility().getDurationInMillis(duration, interpreter);
		} catch (Exception e) {
			logger.warn("Failed to parse duration: " + duration + ", node " + node.getName());
		}
		
		total += time;
	}

}
