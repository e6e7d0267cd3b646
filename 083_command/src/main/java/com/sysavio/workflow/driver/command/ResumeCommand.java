/*
 * Resumes the process behind the token named by the message key, once getCanBeResumed allows it.
 * execute goes straight from the key lookup to the process manager's resume, and any failure is
 * returned as an error response.
 */
package com.sysavio.workflow.driver.command;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.driver.command.locate.TokenLocatorException;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

/**
 * A command to resume a process.
 */
public class ResumeCommand extends BaseTokenCommand {

	private static final long serialVersionUID = 6438434139082409902L;

	private static final Logger LOGGER = Logger.getLogger(ResumeCommand.class);

	public ResumeCommand(WorkflowMessage message) {
		super(message);
	}


	@Override
	protected Token getToken() throws TokenLocatorException {
		CustomToken token = loadToken(message);
		// A refusal here is a locator error, so it is logged with the message and returned as an
		// error response.
		if(!token.getProcessInstance().getCanBeResumed()) {
			throw new TokenLocatorException("Resume from status " + token.getStatus() + " is not allowed");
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
		try {
			// Skips the ownership, status, readiness and buffering steps of the base execute.
			return executeImpl(getToken());
		} catch (TokenLocatorException e) {
			LOGGER.error(e.getMessage(), e);
			logMessage(message);
			return createErrorResponse(e.getMessage());
		}
	}

}
