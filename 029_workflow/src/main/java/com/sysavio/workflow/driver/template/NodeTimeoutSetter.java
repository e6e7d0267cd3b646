/*
 * Writes timer due dates from a map keyed by node name back onto workflow nodes. For a visited
 * node with a non-blank entry, it finds the entry event, which is node-enter for task nodes and
 * superstate-enter for superstates. It then overwrites the due date of every timer action on that
 * event. Nodes with no entry, no such event or no actions are left unchanged.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.AbstractTaskNode;
import com.sysavio.workflow.core.graph.NodeVisitor;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.scheduler.def.CreateTimerAction;

/**
 * NodeVisitor implementation, used to set timeouts values.  Will read from the Map<String, Object> timeouts parameter
 * and set the timeout for the node based on the node name.
 * <p/>
 * <p/>
 * 
 */
public class NodeTimeoutSetter implements NodeVisitor {

	private final static Logger logger = Logger.getLogger(NodeTimeoutSetter.class);

	int index;

	Map<String, Object> timeouts;

	/**
	 * @param timeouts
	 */
	public NodeTimeoutSetter(Map<String, Object> timeouts) {
		this.timeouts = timeouts;
	}

	public void visit(Node node) {
		// A null map, a missing name or a whitespace-only value ends the visit early, so the timer
		// keeps its existing due date.
		if (node == null || StringUtils.isBlank(getNodeTimeout(node))) {
			return;
		}

		Event event = null;

		if (node instanceof AbstractTaskNode) {
			event = node.getEvent(Event.EVENTTYPE_NODE_ENTER);
		} else if (node instanceof SuperState) {
			event = node.getEvent(Event.EVENTTYPE_SUPERSTATE_ENTER);
		}

		if (event == null || !event.hasActions()) {
			return;
		}

		String timeout = getNodeTimeout(node);
		logger.debug(node.getName() + " timeout " + timeout);

		Iterator it = event.getActions().iterator();
		while (it.hasNext()) {
			Object action = it.next();

			if (action instanceof CreateTimerAction) {
				CreateTimerAction timer = CreateTimerAction.class.cast(action);
				// Every timer action on the event receives the same value, because the map holds
				// one timeout per node name.
				timer.setDueDate(timeout);
			}
		}
	}

	private String getNodeTimeout(Node node) {
		// Map values are cast to String, so each timeout must be stored as a String.
		return timeouts == null ? null : (String) timeouts.get(node.getName());
	}

}
