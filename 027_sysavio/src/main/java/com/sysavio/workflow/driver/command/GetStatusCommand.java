/*
 * Answers a status request for one workflow token. The message key is read as a numeric token ID,
 * and the token is fetched from the persistence service in the default service registry. The name
 * of the token's process status is returned in the payload of a success response. If no token is
 * found, a TokenLocatorException is raised; execute logs it with the request message and turns it
 * into an error response.
 */
package com.sysavio.workflow.driver.command;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.command.locate.TokenLocatorException;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

public class GetStatusCommand extends BaseTokenCommand {

    private static final long serialVersionUID = 7512142861920499159L;
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(GetStatusCommand.class));

    /**
     * Create a GetStatusCommand.
     * @param message to process
     */
    public GetStatusCommand(WorkflowMessage message) {
        super(message);
    }

    @Override
    protected WorkflowMessage executeImpl(Token token) {
        WorkflowMessage ack = createSuccessResponse();
        // The cast expects the persistence service to return CustomToken instances, which carry
        // the ProcessStatus enum.
        ProcessStatus status = CustomToken.class.cast(token).getStatus();
        // The enum constant's name is sent under "Status", so the caller receives a name string
        // rather than an ordinal.
        ack.getPayload().putValue("Status", status.name());
        return ack;
    }

    @Override
    public WorkflowMessage execute() {
        try {
            return executeImpl(getToken());
        } catch (TokenLocatorException e) {
            LOGGER.error(e.getMessage(), e);
            logMessage(this.message);
            return createErrorResponse(e.getMessage());
        }
    }

    @Override
    protected Token getToken() throws TokenLocatorException {
        // key must be a token ID
        long tokenId = Long.parseLong(this.message.getKey().toString());
        CustomToken token = getService().getToken(tokenId);
        if (token == null) {
            // A null lookup means no token has that ID, and the ID is put in the message that
            // reaches the error response.
            throw new TokenLocatorException("Invalid request key " + tokenId);
        }
        return token;
    }

    /**
     * Get Persistence Service.
     * @return Service
     */
    protected IPersistenceService getService() {
        return ServiceRegistry.getDefault().lookup(IPersistenceService.class);
    }
}
