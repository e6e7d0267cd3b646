/*
 * Retries a task node by calling the process manager's resume on the token named by the message
 * key. It differs from ResumeCommand only in the gate it applies, which is getCanBeRetried.
 * execute goes straight from the key lookup to the action.
 */
package com.sysavio.workflow.driver.command;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.driver.command.locate.TokenLocatorException;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

/**
 * Command to retry a task node.
 */
public class RetryCommand extends BaseTokenCommand{

	private static final long serialVersionUID = 3370786140355139501L;

	private static final Logger LOGGER = Logger.getLogger(RetryCommand.class);


	public RetryCommand(WorkflowMessage message) {
		super(message);
	}

	@Override
	protected Token getToken() throws TokenLocatorException {
		CustomToken token = loadToken(message);
		// The gate checks whether the process can be retried, not whether it can be resumed, even
		// though the action that follows is resume.
		if(!token.getProcessInstance().getCanBeRetried()) {
			throw new TokenLocatorException("Retry from status " + token.getStatus() + " is not allowed");
		}
		return token;
	}

	@Override
	protected WorkflowMessage executeImpl(Token token) {
		try {
			// Any exception from the process manager becomes an error response carrying its
			// message.
			ServiceLookup.findProcessManagerService().resume((CustomToken) token);
		}
		catch (Exception e) {
			return createErrorResponse(e.getMessage());
		}
		return createSuccessResponse();
	}

	@Override
	public WorkflowMessage execute() {
		// Skips the ownership, status, readiness and buffering steps of the base execute; locator
		// failures are logged with the message.
		try {
			return executeImpl(getToken());
		} catch (TokenLocatorException e) {
			LOGGER.error(e.getMessage(), e);
			logMessage(message);
			return createErrorResponse(e.getMessage());
		}
	}


}
