/*
 * Retries a work order through a token whose process instance allows retry. getToken loads the
 * message's token, rejects it with a TokenLocatorException unless the retry flag is set, and
 * caches the process only when it is. The accepted token goes to the same process manager resume
 * call that ResumeCommand uses. The two commands differ only in which process instance flag gates
 * them and in the wording of the rejection.
 */
package com.sysavio.workflow.driver.command;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.driver.command.locate.TokenLocatorException;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

/**
 * Retry a failed work order by resuming the same process instance.
 */
public class RetryCommand extends BaseTokenCommand {

    private static final long serialVersionUID = 3370786140355139501L;
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(RetryCommand.class));

    /**
     * Create a RetryCommand.
     * 
     * @param message
     *            to process
     */
    public RetryCommand(WorkflowMessage message) {
        super(message);
    }

    @Override
    protected Token getToken() throws TokenLocatorException {
        CustomToken token = loadToken(this.message);
        // For example, when getCanBeRetried returns false, execute logs the exception and the
        // request and replies with an error naming the token's current status.
        if (!token.getProcessInstance().getCanBeRetried()) {
            throw new TokenLocatorException("Retry from status " + token.getStatus() + " is not allowed");
        }
        cacheProcess(token);
        return token;
    }

    @Override
    protected WorkflowMessage executeImpl(Token token) {
        try {
            // The cast relies on getToken having returned a CustomToken; any exception from resume
            // becomes an error response carrying its message, with no logging.
            ServiceLookup.findProcessManagerService().resume((CustomToken)token);
        } catch (Exception e) {
            return createErrorResponse(e.getMessage());
        }
        return createSuccessResponse();
    }

    @Override
    public WorkflowMessage execute() {
        try {
            return executeImpl(getToken());
        } catch (TokenLocatorException e) {
            // Only locator failures reach this branch.
            LOGGER.error(e.getMessage(), e);
            logMessage(this.message);
            return createErrorResponse(e.getMessage());
        }
    }
}
