/*
 * Restarts the workflow process behind a request key and answers with the key of the new run.
 * getToken turns the message key into a root token whose process may be restarted. executeImpl
 * then loads that process, asks the process manager to restart it and waits for the resulting
 * token. A failure at either step becomes an error response rather than an exception.
 */
package com.sysavio.workflow.driver.command;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.command.locate.TokenLocatorException;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

public class RestartCommand extends BaseTokenCommand{

	private static final long serialVersionUID = 5421165182499573659L;
	
	private static final Logger logger = Logger.getLogger(RestartCommand.class);

	public RestartCommand(WorkflowMessage message) {
		super(message);
	}

	@Override
	protected WorkflowMessage executeImpl(Token token) {
		WorkflowMessage ack = createSuccessResponse();
		// The process instance id is used to load the WorkflowProcess from persistence.
		long pid = token.getProcessInstance().getId();
		try {
			IPersistenceService service = (IPersistenceService) ServiceRegistry.getDefault().lookup(IPersistenceService.class);
			IProcessManagerService manager = (IProcessManagerService) ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
			WorkflowProcess process = service.get(pid);
			Future<CustomToken> f = manager.restart(process);
			// f.get() blocks until the restart yields its new token, and that token's id is
			// returned under NewRequestKey.
			ack.getPayload().putValue("NewRequestKey", Long.toString(f.get().getId()));
			return ack;
		} catch (Exception e) {
			// Failures from lookup, restart or the wait all come back as an error response
			// carrying the exception message.
			return createErrorResponse(e.getMessage());
		}
	}

	@Override
	public WorkflowMessage execute() {
		try {
			return executeImpl(getToken());
		} catch (TokenLocatorException e) {
			logger.error(e.getMessage(), e);
			// For locator failures the incoming message is logged as well.
			logMessage(message);
			return createErrorResponse(e.getMessage());
		}
	}

	@Override
	protected Token getToken() throws TokenLocatorException{		
		// A key that is missing or not a number is reported as a TokenLocatorException,
		// so execute() turns it into an error response.
		long tokenId;
		try {
			tokenId = Long.parseLong(((Object) message.getKey()).toString());
		} catch (RuntimeException e) {
			throw new TokenLocatorException("Invalid request key " + message.getKey());
		}
		CustomToken token = ((IPersistenceService)ServiceRegistry.getDefault().lookup(IPersistenceService.class)).getToken(tokenId);
		if (token == null){
			throw new TokenLocatorException("Invalid request key " + tokenId);
		}
		// A child token is replaced by its process's root token, so a key of 42 that names a child
		// still restarts the whole process.
		if (!token.isRoot()){
			token = token.getProcessInstance().getRootToken();
		}
		// Checked on the root token's process instance; a refused restart reports the token's
		// current status.
		if (!token.getProcessInstance().getCanBeRestarted()){
			throw new TokenLocatorException("Restart from status " + token.getStatus() + " is not allowed");
		}
		return token;
	}
	
}
