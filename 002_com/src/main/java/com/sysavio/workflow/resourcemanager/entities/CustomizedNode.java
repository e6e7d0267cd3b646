package com.sysavio.workflow.resourcemanager.entities;

import org.jbpm.graph.def.Node;

/**
 * A jBPM node read back from a node log file. Its name holds the numeric node id, as in the log,
 * and nodeName the name the log carried, or null when the log had none.
 */
public class CustomizedNode extends Node {

	private static final long serialVersionUID = 1L;

	private String nodeName;

	public CustomizedNode(String name) {
		super(name);
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
}
