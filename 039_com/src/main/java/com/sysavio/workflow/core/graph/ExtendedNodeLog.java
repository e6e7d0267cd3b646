package com.sysavio.workflow.core.graph;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.log.NodeLog;

/**
 * Node log of a node that ran a child process: it also records the id of that process.
 */
public class ExtendedNodeLog extends NodeLog {

	private static final long serialVersionUID = 6037414858651434102L;

	private long subprocessId;

	public ExtendedNodeLog() {
	}

	public ExtendedNodeLog(long subprocessId, Node node, Date enter, Date leave) {
		super(node, enter, leave);
		this.subprocessId = subprocessId;
	}

	public long getSubprocessId() {
		return subprocessId;
	}

	@Override
	public String toString() {
		return super.toString() + " subprocess[" + subprocessId + "]";
	}
}
