/*
 * Recovers a process found by the numeric token id in the message key, then any sub processes
 * listed by token id in the subProcessTokens parameter. execute is overridden, so
 * BaseTokenCommand's ownership, status and readiness checks, delayed buffer and request log are
 * all bypassed. The only gate is the process's can-be-recovered flag, which is checked when
 * locating and again before recovering.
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
 * Impl of command that is used for recovering a workflow process and its listed sub processes
 */
public class RecoverCommand extends BaseTokenCommand {

	private static final long serialVersionUID = -8807350638061232290L;

	/** Default logger */
	private static final Logger LOGGER = Logger.getLogger(RecoverCommand.class);

	public RecoverCommand(WorkflowMessage message) {
		super(message);
	}

	/**
	 * A non-numeric key becomes -1, and loadToken throws when no token is found, so this never
	 * returns null. A live process is added to the L1 cache if it is not there yet.
	 */
	@Override
	protected Token getToken() throws TokenLocatorException {

		CustomToken token = loadToken(message);
		if (isUnRecoverable(token)) {
			throw new TokenLocatorException("Recover from status " + token.getStatus() + " is not allowed");
		}
		cacheProcess(token);
		return token;

	}

	/**
	 * The rejection exception propagates to the caller instead of becoming an error response. Any
	 * other failure, such as an unknown sub-process id, gives an error response, but processes
	 * recovered before it stay recovered.
	 */
	@Override
	protected WorkflowMessage executeImpl(Token token) {
		try {
			CustomToken rootToken = (CustomToken) token;
			if (isUnRecoverable(rootToken)) {
				String errorMsg = "The recover message[" + message.getCreateId() + "] status[ " + rootToken.getStatus()
						+ "] is wrong , reject the handling";
				throw new RejectExecutionMessageExecption(errorMsg, false);
			}

			recover(rootToken);

			final String subTokenIds = message.getCommand().getParameterValue("subProcessTokens");
			if (StringUtils.isNotBlank(subTokenIds)) {
				recoverSubProcesses(subTokenIds);
			}
		} catch (RejectExecutionMessageExecption e) {
			throw e;
		} catch (Exception e) {
			return createErrorResponse(e.getMessage());
		}
		return createSuccessResponse();
	}

	private boolean isUnRecoverable(CustomToken rootToken) {
		return !rootToken.getProcessInstance().getCanBeRecovered();
	}

	private void recoverSubProcesses(String subTokenIds) throws TokenLocatorException, InterruptedException {
		// StringUtils.split drops empty entries, so "12,,15" recovers tokens 12 and 15.
		final String[] ids = StringUtils.split(subTokenIds, ",");
		LOGGER.info("Found " + ids.length + " sub processes to recover." + subTokenIds);
		for (String id : ids) {
			CustomToken subToken = loadToken(Configuration.toLong(id, -1));
			LOGGER.debug("Recovering  sub process [" + subToken + "]");
			recover(subToken);
		}
	}

	private void recover(CustomToken token) {
		ServiceLookup.findProcessManagerService().recover(token);
	}

	public WorkflowMessage execute() {
		try {
			return executeImpl(getToken());
		} catch (TokenLocatorException e) {
			LOGGER.error(e.getMessage(), e);
			logMessage(message);
			return createErrorResponse(e.getMessage());
		}
	}
}
