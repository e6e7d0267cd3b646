package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

public interface IIncomingMessageService extends Service
{

    /**
     * Both methods identify the message by the jBPM token passed in.
     */
    void offerMessage(Token token, WorkflowMessage message);

    WorkflowMessage takeMessage(Token token);

    /**
     * Tells whether a message for the token that the message's key names is already stored.
     */
    boolean exist(WorkflowMessage message);
}
