/*
 * Recovers the process behind the token named by the message key, then each sub-process token
 * listed in the "subProcessTokens" command parameter. execute is overridden to go straight from
 * getToken to executeImpl, skipping the base ownership, status, readiness and buffering steps.
 * getToken loads the token by key and refuses processes whose getCanBeRecovered is false. Each
 * recovery is delegated to the process manager service.
 */
package com.sysavio.workflow.driver.command;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.driver.command.locate.TokenLocatorException;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.message.queue.RejectExecutionMessageExecption;
import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

/**
 * A command to recover a process and its sub processes.
 */
public class RecoverCommand extends BaseTokenCommand {

	private static final long serialVersionUID = -8807350638061232290L;

	private static final Logger LOGGER = Logger.getLogger(RecoverCommand.class);
	

	public RecoverCommand(WorkflowMessage message) {
		super(message);
	}

	@Override
	protected Token getToken() throws TokenLocatorException {
		CustomToken token = loadToken(message);
		// A process that cannot be recovered fails here as a locator error, which execute turns
		// into an error response.
		if(isUnRecoverable(token)){
			throw new TokenLocatorException("Recover from status " + token.getStatus() + " is not allowed");			
		}
		return token;		
	}

	@Override
	protected WorkflowMessage executeImpl(Token token) {
		try {
			CustomToken rootToken = (CustomToken) token;
			// Checked again at execution time. Here the failure is thrown as
			// RejectExecutionMessageExecption and rethrown below rather than turned into a
			// response.
			if(isUnRecoverable(rootToken)){
				String errorMsg = "The recover message[" + message.getCreateId() + "] status[ " + rootToken.getStatus() +  "] is wrong , reject the handling";
				throw new RejectExecutionMessageExecption(errorMsg,false); 
			}
			recover(rootToken);
			
			// Takes a comma-separated list of token ids; for example "12,15" recovers token 12 and
			// then token 15, after the root.
			String subTokenIds = message.getCommand().getParameterValue("subProcessTokens");
			if(StringUtils.isNotBlank(subTokenIds)){
				recoverSubProcesses(subTokenIds);
			}
		}catch(RejectExecutionMessageExecption e){
			throw e;
		} catch (Exception e) {
			return createErrorResponse(e.getMessage());
		}

		return createSuccessResponse();
	}

	private boolean isUnRecoverable( CustomToken rootToken) {
		return !rootToken.getProcessInstance().getCanBeRecovered();
	}
	
	private void recoverSubProcesses(String subTokenIds) throws TokenLocatorException, InterruptedException{
			// StringUtils.split treats adjacent commas as one separator, so "12,,15" yields two
			// ids.
			String[] ids = StringUtils.split(subTokenIds,",");
			LOGGER.info("Found " + ids.length + " sub processes to recover." + subTokenIds);
			
			for(String id: ids){
				// Sub-process tokens are not checked with getCanBeRecovered before they are
				// recovered.
				CustomToken subToken = loadToken(Configuration.toLong(id, -1));
					LOGGER.debug("Recovering  sub process [" + subToken + "]");
				this.recover(subToken);
			}
	}
	
	private void recover(CustomToken token){
		ServiceLookup.findProcessManagerService().recover(token);
	}
	
	@Override
	public WorkflowMessage execute() {
		try {
			// Goes directly from lookup to recovery, without the ownership, status and readiness
			// handling in the base execute.
			return executeImpl(getToken());
		} catch (TokenLocatorException e) {
			LOGGER.error(e.getMessage(), e);
			logMessage(message);
			return createErrorResponse(e.getMessage());
		}
	}
}
