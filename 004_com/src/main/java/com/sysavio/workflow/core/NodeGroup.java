/*
 * Super state that carries duration strings and an optional resource group ID. Entering it records
 * the entry time on the CustomToken and hands execution to the group's first node, which is the
 * first member with a transition arriving from outside the group. Leaving it sends a NodeLog
 * covering the time from entry until now. The action and both durations are read from the process
 * XML before the usual super-state parsing.
 */
package com.sysavio.workflow.core;

import java.util.Date;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.JbpmException;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.jpdl.xml.JpdlXmlReader;

public class NodeGroup extends SuperState implements DurationAware,
		ResourceGroupAware {

	private static final long serialVersionUID = 1214915925481664560L;
	/**
	 * Stored as -1 when unset; the getter maps both -1 and null back to null, so callers never see
	 * -1.
	 */
	private Long resourceGroupID;
	private String duration;
	private String taskDuration;
	private static final Long DEFAULT_RESOURCE_GROUP_ID = -1L;
	private static final Logger logger = Logger.getLogger(NodeGroup.class);

	/*
	 * @see com.sysavio.workflow.core.DurationAware#getDuration()
	 */
	public String getDuration() {
		return duration;
	}

	/*
	 * @see com.sysavio.workflow.core.DurationAware#setDuration(java.lang.String)
	 */
	public void setDuration(String duration) {
		this.duration = duration;
	}

	/*
	 * @see com.sysavio.workflow.core.ResourceGroupAware#getResourceGroupID()
	 */
	public Long getResourceGroupID() {
		if (resourceGroupID == null || resourceGroupID.equals(DEFAULT_RESOURCE_GROUP_ID)) {
			return null;
		}
		return resourceGroupID;
	}

	/*
	 * @see com.sysavio.workflow.core.ResourceGroupAware#setResourceGroupID(java.lang.Long)
	 */
	public void setResourceGroupID(Long resourceGroupID) {
		this.resourceGroupID = resourceGroupID == null ? DEFAULT_RESOURCE_GROUP_ID
				: resourceGroupID;
	}

	public String getTaskDuration() {
		return taskDuration;
	}

	public void setTaskDuration(String taskDuration) {
		this.taskDuration = taskDuration;
	}

	/**
	 * An attribute missing from the XML leaves that duration null.
	 */
	public void read(Element element, JpdlXmlReader jpdlReader) {
		action = jpdlReader.readSingleAction(element);
		setDuration(element.attributeValue("duration"));
		setTaskDuration(element.attributeValue("taskDuration"));
		super.read(element, jpdlReader);
	}

	/**
	 * super.enter is not called; the superstate-enter event, the entry timestamp and execute are
	 * run in its place.
	 */
	public void enter(ExecutionContext context) {
		logger.info(context.getToken() + " (" + name + ")");
		fireEvent("superstate-enter", context);
		CustomToken token = (CustomToken) context.getToken();
		token.setSuperStateEnter(new Date());
		execute(context);
	}

	public void execute(ExecutionContext executionContext) {
		// Enters the first node of the super state
		if (this.nodes == null || this.nodes.size() == 0) {
			throw new JbpmException("Transition enters superstate '" + this
					+ "' and there is no first child-node to delegate to.");
		}
		Node startNode = first();
		if (startNode == null) {
			throw new JbpmException("Super state '"
					+ this
					+ "' does not have an entry node "
					+ "(any node with an incoming transition from outside the super-state).");
		}
		logger.debug("First Node of super-state " + this + " is "
				+ startNode.getName());

		// execute the startNode
		startNode.enter(executionContext);
	}

	/**
	 * No transition is taken here; leave only fires the event and logs the time, and the log is
	 * skipped when no entry time was recorded.
	 */
	public void leave(ExecutionContext context) {
		logger.info(context.getToken() + " (" + name + ")");
		fireEvent("superstate-leave", context);

		CustomToken token = (CustomToken) context.getToken();
		// Log the time spent in the super state
		if (token.getSuperStateEnter() != null) {
			token.addLog(new NodeLog(this, token.getSuperStateEnter(),
					new Date()));
		}
	}

	/**
	 * Finds the first node in a super state.
	 * @return The first node in the super state, or null if it doesn't exist
	 */
	public Node first() {
		// Members are scanned in list order, checking each one's arriving transitions; e.g. for a
		// group A→B where A is reached from outside, A is returned. Returns null when every
		// arriving transition starts inside the group.
		for (Object obj : this.nodes) {
			Node node = (Node) obj;
			for (Object transObj : node.getArrivingTransitions()) {
				Transition transition = (Transition) transObj;
				if (transition.getFrom().getSuperState() == null
						|| !transition.getFrom().getSuperState().equals(this)) {
					return node; // first node found
				}
			}
		}
		return null;
	}

	/**
	 * Returns the final node in a superstate.
	 * 
	 * @return The final node in the super state.
	 */
	public Node last() {
		// The last member in list order, not the last one along the transitions.
		return (Node) this.nodes.get(this.nodes.size() - 1);
	}
}
