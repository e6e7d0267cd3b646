/*
 * Collects timer due dates from workflow nodes into a caller-supplied map keyed by node name. A
 * graph walk calls visit for each node. Each call inspects the node's entry event and records the
 * due date of any timer actions found there.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.AbstractTaskNode;
import com.sysavio.workflow.core.graph.NodeVisitor;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.scheduler.def.CreateTimerAction;

/**
 * NodeVisitor implementation, used to retrieve timeout values from nodes.
 * 
 * 
 */
public class NodeTimeoutGetter implements NodeVisitor {

	private final static Logger logger = Logger.getLogger(NodeTimeoutGetter.class);

	/**
	 * This is the caller's map itself, so entries from successive visits build up in it.
	 */
	Map<String, Object> timeouts;

	NodeTimeoutGetter(Map<String, Object> dtoNodeTimeouts) {
		this.timeouts = dtoNodeTimeouts;
	}

	public void visit(Node node) {
		Event event = null;

		// Task nodes keep timers on the node-enter event and superstates on the superstate-enter
		// event. Any other node type leaves event null and adds nothing.
		if (node instanceof AbstractTaskNode) {
			event = node.getEvent(Event.EVENTTYPE_NODE_ENTER);
		} else if (node instanceof SuperState) {
			event = node.getEvent(Event.EVENTTYPE_SUPERSTATE_ENTER);
		}

		if (event != null && event.hasActions()) {
			Iterator it = event.getActions().iterator();
			while (it.hasNext()) {
				Object action = it.next();

				if (action instanceof CreateTimerAction) {
					CreateTimerAction timer = CreateTimerAction.class.cast(action);

					String dueDate = timer.getDueDate();
					// When one event holds several timer actions, each put replaces the previous
					// value, so the last timer's due date is what remains.
					timeouts.put(node.getName(), dueDate);
					logger.debug(node.getName() + " timeout " + dueDate);
				}
			}
		}
	}

}
