/*
 * jBPM action handler that reports a node timeout by sending an event with the current token and
 * node, asynchronously through the shared mediator.
 */
package com.sysavio.workflow.exe.timer;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.event.NodeTimeoutEvent;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class FireTimer implements ActionHandler {

	private static final long serialVersionUID = -1608207967715463354L;

	@Override
	public void execute(ExecutionContext context) throws Exception {
		DefaultMediator.getInstance().sendAsync(new NodeTimeoutEvent(this, context.getToken(), context.getNode()));
	}

}
