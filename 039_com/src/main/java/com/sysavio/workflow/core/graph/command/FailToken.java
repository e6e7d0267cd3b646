/*
 * Action handler that logs the failure held by the execution context, with the token and its
 * current node name, then marks the token as failed with that exception.
 */
package com.sysavio.workflow.core.graph.command;

import com.sysavio.workflow.core.CustomToken;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class FailToken implements ActionHandler {

	private static final Logger LOGGER = Logger.getLogger(FailToken.class);

	
	private static final long serialVersionUID = 8777197915272920526L;

	@Override
	public void execute(ExecutionContext context) {
		CustomToken token = (CustomToken) context.getToken();
		String node = token.getCurrentNode().getName();
		Throwable e = context.getException();
		// A null message is logged as empty text rather than the word null.
		String message = e.getMessage() != null ? e.getMessage() : "";
		LOGGER.error("[Process] " + token + " (" + node + "), execution has failed: " + message, e);
		token.fail(e);
	}

}
