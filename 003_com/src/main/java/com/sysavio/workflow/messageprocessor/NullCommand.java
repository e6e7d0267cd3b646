/*
 * Echoes the request back as a success response carrying the same payload.
 */
package com.sysavio.workflow.messageprocessor;

import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.log4j.Logger;

/**
 * Returns a success response message which has the same payload as the request.
 */
public class NullCommand extends AbstractCommand implements ICommand {

    private static final Logger logger = Logger.getLogger(NullCommand.class);

    public WorkflowMessage execute(WorkflowMessage workflowMessage) {

        WorkflowMessage ret = super.createSuccessResponse(workflowMessage);
        ret.setPayload(workflowMessage.getPayload());

        // Only inbound messages, whose UID is not marked outgoing, are logged.
        if (!workflowMessage.getMessageUID().isMessageOutgoing()) {
            logger.info("Executed command");
        }

        return ret;
    }

}
