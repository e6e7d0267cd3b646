/*
 * Handles an exception by logging the token and the exception's message at info level, then
 * returning normally without rethrowing.
 */
package com.sysavio.workflow.core.graph;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Generic action handler for ignoring exceptions.
 *
 */
public class IgnoreException implements ActionHandler {
	
	private static final Logger LOGGER = Logger.getLogger(IgnoreException.class);

	private static final long serialVersionUID = -4688935280448641033L;

	@Override
	public void execute(ExecutionContext context) throws Exception {
		// Requires the context to carry the exception, because its message is read directly.
		LOGGER.info(context.getToken() + 
				", ignored exception " + context.getException().getMessage());
	}

}
