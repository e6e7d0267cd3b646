/*
 * jBPM action handler that only logs the current token at info level.
 */
package com.sysavio.workflow.test.handler;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class NoOp implements ActionHandler {

    private static final Logger logger = Logger.getLogger(NoOp.class);
    private static final long serialVersionUID = 1L;

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
	// log4j renders the token object to text for the message, and the token itself is not changed
	// here.
	logger.info(executionContext.getToken());
    }
}
