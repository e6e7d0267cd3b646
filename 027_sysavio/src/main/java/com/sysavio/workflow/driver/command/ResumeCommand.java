/*
 * Resumes a workflow token on request. getToken loads the token for the message and rejects it
 * unless its process instance reports that it can be resumed, then caches the process before
 * returning the token. executeImpl hands the token to the process manager service's resume call.
 * execute reports either a rejection or a resume failure as an error response.
 */
package com.sysavio.workflow.driver.command;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.driver.command.locate.TokenLocatorException;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

public class ResumeCommand extends BaseTokenCommand {

    private static final long serialVersionUID = 6438434139082409902L;
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(ResumeCommand.class));

    /**
     * Create a ResumeCommand.
     * 
     * @param message
     *            to process
     */
    public ResumeCommand(WorkflowMessage message) {
        super(message);
    }

    @Override
    protected Token getToken() throws TokenLocatorException {
        CustomToken token = loadToken(this.message);
        // The check runs before cacheProcess, so a rejected token's process is never cached; the
        // message names the current status to tell the caller why.
        if (!token.getProcessInstance().getCanBeResumed()) {
            throw new TokenLocatorException("Resume from status " + token.getStatus() + " is not allowed");
        }
        cacheProcess(token);
        return token;
    }

    @Override
    protected WorkflowMessage executeImpl(Token token) {
        try {
            // Any exception from resume becomes an error response here, so the catch in execute
            // only handles failures in locating the token.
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
            // Only locator failures are logged with the request message; resume failures return
            // from executeImpl without this logging.
            LOGGER.error(e.getMessage(), e);
            logMessage(this.message);
            return createErrorResponse(e.getMessage());
        }
    }

}
