/*
 * Transition that moves a token to its destination, leaves an enclosing super state when the
 * destination lies outside it, fires the transition event, and enters the destination unless the
 * token is queued.
 */
package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;

import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;

public class ExtendedTransition extends Transition {
	
	private static final long serialVersionUID = 1256972723858185546L;

	public ExtendedTransition() {
		super();
	}

	public ExtendedTransition(String name) {
		super(name);
	}

	@Override
	public void take(ExecutionContext context) {
		CustomToken token = (CustomToken) context.getToken();
		token.setNode(to);

		SuperState parent = context.getTransitionSource().getSuperState();

		if (parent != null && !parent.containsNode(to))
			parent.leave(context);

		fireEvent("transition", context);

		// custom code in order to "pause" a token
		if (token.getStatus() != ProcessStatus.QUEUED) {
			to.enter(context);
		}
	}
}
