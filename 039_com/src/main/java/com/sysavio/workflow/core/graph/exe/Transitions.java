/*
 * Builds jBPM transitions for nodes in loops and node groups that have none of their own.
 * createArrivingTransition gives a node directly under a Loop a transition into it when it has no
 * arriving transitions. createDefaultLeavingTransition gives a node with no leaving transitions
 * one whose take fires the transition event and leaves an enclosing NodeGroup. Depending on node
 * type and resource group IDs, a transition also gets a transition event that runs the process
 * definition's resource-request or resource-release action. A null result means the node already
 * has the transition.
 */
package com.sysavio.workflow.core.graph.exe;

import com.sysavio.workflow.core.AbstractTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.graph.Loop;

import java.util.List;

import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.Decision;

public final class Transitions {

	public static Transition createArrivingTransition(Node node) {
		// Only nodes whose direct super state is a Loop are accepted; any other node throws.
		if(!(node.getSuperState() instanceof Loop))
			throw new IllegalArgumentException();
		if(needsArrivingTransition(node))
			return arrivingTransitionFor(node);
		return null;
	}
	
	public static Transition createDefaultLeavingTransition(Node node) {
		if(needsLeavingTransition(node))
			return leavingTransitionFor(node);
		return null;
	}

	private static boolean needsArrivingTransition(Node node) {
		return node.getArrivingTransitions() == null || node.getArrivingTransitions().isEmpty();
	}

	private static boolean needsLeavingTransition(Node node) {
		if (node instanceof Decision) {
			SuperState superState = node.getSuperState();
    		// A decision in a super state whose parent is a Loop needs a leaving transition when
    		// that super state has none, even if the decision has leaving transitions itself.
    		if ( superState != null && superState.getParent() instanceof Loop) {
				List<?> transitions = superState.getLeavingTransitions();
				if(transitions == null || transitions.isEmpty()) {
					return true;
				}
			}
		} 
		return node.getLeavingTransitions() == null || node.getLeavingTransitions().isEmpty();
	}

	private static Transition leavingTransitionFor(final Node node) {
		Transition transition = new  Transition() {

			private static final long serialVersionUID = 1L;
			@Override
			public void take(org.jbpm.graph.exe.ExecutionContext context) {
				// No destination is set and take does not move the token itself; it only leaves
				// the parent when that parent is a NodeGroup.
				fireEvent(Event.EVENTTYPE_TRANSITION, context);
				Node parent = node.getSuperState();
				if (parent instanceof NodeGroup) {
					parent.leave(context);
				}
			}
		};
		transition.setFrom(node);
		transition.setProcessDefinition(node.getProcessDefinition());
		if (shouldAddEvent(node)) 
		    addEvent(transition, "resource-release");
		return transition;
	}

	private static Transition arrivingTransitionFor(Node node) {
		// For a NodeGroup, the transition enters its first node, not the group.
		final Node target = node instanceof NodeGroup ? 
				NodeGroup.class.cast(node).first() : node;
		Transition transition = new  Transition() {

			private static final long serialVersionUID = 1L;
			@Override
			public void take(org.jbpm.graph.exe.ExecutionContext context) {
				CustomToken token = (CustomToken) context.getToken();
				// The token is placed on the target before the event actions run, and the target
				// is entered only if the status is still RUNNING afterwards.
				token.setNode(target);
				token.setResuming(false);
				this.fireEvent(Event.EVENTTYPE_TRANSITION, context);
				if (token.getStatus() == ProcessStatus.RUNNING)
					target.enter(context);
			}
		};
		transition.setTo(target);
		transition.setProcessDefinition(node.getProcessDefinition());
		SuperState loop = node.getSuperState();
		// A request is added only when the loop is not inside a NodeGroup and the target, or its
		// nearest NodeGroup ancestor, has a resource group ID.
		if (!(loop.getSuperState() instanceof NodeGroup) && hasResourceGroup(target))
		    addEvent(transition, "resource-request");
		return transition;
	}
	
	private static boolean shouldAddEvent(Node node) {
	    // Loops and decisions always get a release; a task node gets one only if it, or its
	    // NodeGroup super state, has a resource group ID.
	    if (node instanceof Loop || node instanceof Decision) {
			return true;
		} else if (node instanceof AbstractTaskNode) {
			AbstractTaskNode n  = (AbstractTaskNode) node; 
			Node superstate = n.getSuperState();
			return n.getResourceGroupID() != null || 
					(superstate instanceof NodeGroup && NodeGroup.class.cast(superstate).getResourceGroupID() != null) ;
		}
		return false;
	}
	
	private static void addEvent(Transition transition, String action) {
		Event event = new Event(transition, Event.EVENTTYPE_TRANSITION);
		// The named action must exist in the process definition; a new Action built from its
		// delegation is attached to the event.
		Action a = transition.getProcessDefinition().getAction(action);
		event.addAction(new Action(a.getActionDelegation()));
		transition.addEvent(event);
	}
	
	private static boolean hasResourceGroup(Node node) {
		Node n = getResourceGroupAwareNode(node);
		if(n instanceof ResourceGroupAware)
			return ResourceGroupAware.class.cast(n).getResourceGroupID() != null;
		return false;
	}

	private static Node getResourceGroupAwareNode(Node node) {
        Node parent = node;
        // Walks up the super states and returns the first NodeGroup found; if there is none, the
        // node itself is checked.
        while (parent.getSuperState() instanceof SuperState) {
            parent = parent.getSuperState();
            if (parent instanceof NodeGroup)
                return parent;
        }
        return node;
    }

}
