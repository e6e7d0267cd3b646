/*
 * Declares a service that holds workflow messages in blocking queues, one reached per jBPM token.
 */
package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.concurrent.BlockingQueue;

import org.jbpm.graph.exe.Token;

public interface IMessageQueueService extends Service {

    public abstract void addMessage(Token t, WorkflowMessage message);

    /**
     * A BlockingQueue lets a consumer wait until a message for that token arrives.
     */
    public abstract BlockingQueue<WorkflowMessage> getQueue(Token t);

}
