package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;

/**
 * The MessageHandler defines the interface to be implemented by a handler that
 * will support reacting to incoming messages and replying with a message back
 * to the originating service.
 */
public interface MessageHandler {

    /**
     * Handle the message and supply the response message.
     * 
     * @param message
     *            the message payload.
     * @return the acknowledgment message.
     */
    WorkflowMessage handleMessage(WorkflowMessage message);

}
