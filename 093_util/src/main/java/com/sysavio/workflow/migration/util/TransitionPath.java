/*
 * Renders nodes as deterministic text: each visit appends a node's name plus its arriving and
 * leaving transitions, and each transition carries its events and their actions. Transitions and
 * events are sorted by their own rendered text, so the output does not depend on collection
 * iteration order. The static helpers can also be called directly with any StringBuilder.
 */
package com.sysavio.workflow.migration.util;

import com.google.common.collect.Lists;
import com.sysavio.workflow.core.graph.NodeVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.instantiation.Delegation;

public class TransitionPath implements NodeVisitor {

	/**
	 * Shared by all visits of one instance, so getPath returns the nodes in visiting order.
	 */
	StringBuilder sb = new StringBuilder(200);

	public void visit(Node node) {
		debugNode(node, sb);
	}

	public static void debugNode(Node node, StringBuilder sb) {
		if (node == null) {
			return;
		}
		sb.append("\nNode:" + node.getName());

		if (node.getArrivingTransitions() != null) {
			sb.append("\n:ArrivingTransition:");
			handle(node.getArrivingTransitions(), sb);
		}

		if (node.getLeavingTransitions() != null) {
			sb.append("\n:LeavingTransition>>");
			handle(node.getLeavingTransitions(), sb);
		}
	}

	/**
	 * Copies into a list, so sorting leaves the node's own collection untouched. Each comparison
	 * renders both transitions anew.
	 */
	private static void handle(Collection transitions, StringBuilder sb) {
		List<Transition> sorted = Lists.newArrayList(transitions);

		// The comparison uses full rendered strings, which start with the bracketed id, so ids
		// order as text: [12] sorts before [7].
		Collections.sort(sorted, new Comparator<Transition>() {
			@Override
			public int compare(Transition o1, Transition o2) {
				return transitionToString(o1).compareTo(transitionToString(o2));
			}
		});

		for (Transition tran : sorted) {
			debugTransition(sb, tran);
		}
	}

	private static String transitionToString(Transition transition) {
		StringBuilder sBuilder = new StringBuilder();
		debugTransition(sBuilder, transition);
		return sBuilder.toString();
	}

	public static void debugTransition(StringBuilder sb, Transition transition) {
		sb.append("\n>>[" + transition.getId() + "] from:"
				+ toName(transition.getFrom()) + " ->to:"
				+ toName(transition.getTo()));

		// Only the map's values are used; the keys just drive iteration.
		if (transition.getEvents() != null) {
			List<Event> events = Lists.newArrayList();
			for (Object eventKey : transition.getEvents().keySet()) {
				Event event = (Event) transition.getEvents().get(eventKey);
				events.add(event);
			}

			Collections.sort(events, new Comparator<Event>() {
				@Override
				public int compare(Event o1, Event o2) {
					return eventToString(o1).compareTo(eventToString(o2));
				}
			});

			for (Event event : events) {
				sb.append("\t|event:").append(eventToString(event));

				// Actions are listed in the event's own order, not sorted.
				for (Object action : event.getActions()) {
					sb.append("\t|action:").append(
							actionToString((Action) action));
				}
			}
		}
	}

	/**
	 * When the classes match, the id is the first differing part, so events also sort by id as
	 * text.
	 */
	private static String eventToString(Event event) {
		return "|Action:" + event.getClass() + "[id=" + event.getId()
				+ ",eventType=" + event.getEventType() + ",graphElement="
				+ getGraphElement(event) + ",action.size="
				+ event.getActions().size() + "]";
	}

	private static String getGraphElement(Event event) {
		// A null graph element becomes the text null in the concatenation.
		return event.getGraphElement() != null ? event.getGraphElement()
				.getName() : null;
	}

	private static String actionToString(Action action) {
		return "|Action:" + action.getClass() + "[id=" + action.getId()
				+ ",name=" + action.getName() + ", isPropagationAllowed="
				+ action.isPropagationAllowed() + ",isAsync="
				+ action.isAsync() + ", referencedAction="
				+ getReferenceActionName(action) + ", actionDelegation="
				+ getActionDelegation(action.getActionDelegation())
				+ ", ProcessDefinition=" + action.getProcessDefinition()
				+ ", event= " + action.getEvent().getEventType() + "]";
	}

	private static String getActionDelegation(Delegation actionDelegation) {
		return actionDelegation != null ? actionDelegation.getClassName()
				+ ",id=" + actionDelegation.getId() : null;
	}

	private static String getReferenceActionName(Action action) {
		return action.getReferencedAction() == null ? null : action
				.getReferencedAction().getName();
	}

	public String getPath() {
		return sb.toString();
	}

	/**
	 * A missing endpoint renders as empty, for example "from: ->to:end".
	 */
	public static String toName(Node node) {
		return node != null ? node.getName() : "";
	}

}
