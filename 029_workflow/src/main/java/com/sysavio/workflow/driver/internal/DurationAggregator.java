/*
 * Sums the durations declared on visited nodes into a running millisecond total, acting as the
 * NodeVisitor for a graph traversal. Duration strings are evaluated by DurationUtility with one
 * interpreter, built once from the given token's execution context and reused for every node.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.DurationAware;
import com.sysavio.workflow.core.DurationUtility;
import com.sysavio.workflow.core.WFSInterpreter;
import com.sysavio.workflow.core.graph.NodeVisitor;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

public class DurationAggregator implements NodeVisitor {
	private WFSInterpreter interpreter;
	private long total;

	public DurationAggregator(Token token) {
		interpreter = new WFSInterpreter(new ExecutionContext(token));
	}

	public Date getDuration() {
		return new Date(total);
	}

	public void visit(Node node) {
		String duration = null;

		if (node instanceof DurationAware) {
			duration = ((DurationAware) node).getDuration();
		}

		// Nodes that are not DurationAware, or whose duration is null or empty, add nothing to the
		// total.
		if (duration == null || duration.length() == 0)
			return;

		long time = 0;
		try {
			// If evaluation throws, time stays 0, so the bad duration is logged and skipped and
			// the traversal goes on.
			time = new DurationUtility().getDurationInMillis(duration, interpreter);
		} catch (Exception e) {
			LOGGER.warn("Failed to parse duration: " + duration + ", node " + node.getName());
		}
		total += time;
	}

	private static final Logger LOGGER = Logger.getLogger(DurationAggregator.class);
}
