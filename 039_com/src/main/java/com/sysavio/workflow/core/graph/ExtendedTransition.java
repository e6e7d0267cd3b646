package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.InvalidProcessStateException;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.ProcessStatus;

import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Extension of the jBPM transition class which controls entry into/exit from
 * node groups.
 * 
 *
 */
public class ExtendedTransition extends Transition {

	private static final long serialVersionUID = 1256972723858185546L;
	
	public ExtendedTransition () {
		super();
	}
	
	public ExtendedTransition(String transitionName) {
		super(transitionName);
		
	}
	
	/* (non-Javadoc)
	 * @see org.jbpm.graph.def.Transition#take(org.jbpm.graph.exe.ExecutionContext)
	 */
	@Override
	public void take(ExecutionContext context) {		
		CustomToken token = (CustomToken)context.getToken();		
		
		// Only a RUNNING token may move along a transition.
		if (token.getStatus() != ProcessStatus.RUNNING) {
			throw new InvalidProcessStateException(token.toString());
		}		

		// only allow take if the parent token (if exists) is branching
		// otherwise stop the token from going anywhere
		if (token.hasParent()) {
			if (token.getParent().getRequestedStatus() != ProcessStatus.BRANCHED) {
				return;
			}
		}
		
		token.setNode(to);
		
		to.setProcessDefinition(token.getProcessInstance().getProcessDefinition());		
		
		// if the token is resuming, this is not the first time the token is executing
		// therefore the transition source has already been left.
		// however if this is the first time the token is executing,
		// call leave on transition's source object at first,
		// then fire transition events and enter the destination
		if (token.isResuming() == false) {
			// Leaves the enclosing node group only when the target lies outside it, so moves
			// within a group don't fire its leave.
			SuperState parent = context.getTransitionSource().getSuperState();
			if (parent instanceof NodeGroup) {
				if (parent.containsNode(to) == false) {
					parent.leave(context);
				}
			}
		} else 
			token.setResuming(false);
				
		fireEvent("transition", context);
		// Re-checked because transition event handlers may change the token's status; if they do,
		// the target is not entered.
		if (token.getStatus() == ProcessStatus.RUNNING) {
			to.enter(context);
		}		
	}
}
