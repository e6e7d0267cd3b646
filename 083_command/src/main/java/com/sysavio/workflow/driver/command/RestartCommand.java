/*
 * Restarts a whole process, given any of its tokens by message key. The new root token id is
 * returned in the success payload under "NewRequestKey". Like the other lifecycle commands, it
 * overrides execute to go straight from getToken to executeImpl.
 */
package com.sysavio.workflow.driver.command;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.command.locate.TokenLocatorException;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

/**
 * A command to restart a process.
 */
public class RestartCommand extends BaseTokenCommand {

	private static final long serialVersionUID = 5421165182499573659L;

	private static final Logger LOGGER = Logger.getLogger(RestartCommand.class);

	public RestartCommand(WorkflowMessage message) {
		super(message);
	}

	@Override
	protected WorkflowMessage executeImpl(Token token) {
		WorkflowMessage ack = createSuccessResponse();
		try {
			// The process is reloaded by id from the persistence service before the restart is
			// requested.
			long pid = token.getProcessInstance().getId();
			WorkflowProcess process = ServiceLookup.findProcessPersistenceService().get(pid);
			Future<CustomToken> future = ServiceLookup.findProcessManagerService().restart(process, null);
			// future.get blocks until the restart produces its new token. Any exception thrown
			// while waiting becomes an error response.
			ack.getPayload().putValue("NewRequestKey", Long.toString(future.get().getId()));
		}
		catch (Exception e) {
			return createErrorResponse(e.getMessage());
		}
		return ack;
	}

	@Override
	public WorkflowMessage execute() {
		try {
			// Skips the base ownership, status, readiness and buffering steps.
			return executeImpl(getToken());
		} catch (TokenLocatorException e) {
			LOGGER.error(e.getMessage(), e);
			logMessage(message);
			return createErrorResponse(e.getMessage());
		}
	}

	/**
	 * A restart can be only applied to the root of the process but we accept any distributed token
	 * as we figure out the root token ourselves.
	 */
	@Override
	protected Token getToken() throws TokenLocatorException {
		// A non-root token is swapped for its process's root token, so the restart check and the
		// restart itself always act on the root.
		CustomToken token = loadToken(message);
		if(!token.isRoot()) {
			token = token.getProcessInstance().getRootToken();
		}
		if(!token.getProcessInstance().getCanBeRestarted()) {
			throw new TokenLocatorException("Restart from status " + token.getStatus() + " is not allowed");
		}
		return token;
	}
}
