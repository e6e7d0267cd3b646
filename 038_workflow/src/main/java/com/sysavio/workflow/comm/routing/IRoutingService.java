package com.sysavio.workflow.comm.routing;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.List;

/**
 * Routes messages: into the workflow engine, or out to the adaptors of
 * devices. Implementations are created by {@link RoutingServiceFactory}.
 */
public interface IRoutingService
{
    /**
     * Sends a message into the workflow engine.
     *
     * @param message the message
     * @return the response
     * @throws CommunicationException when the message cannot be processed
     */
    public IMessage send(IMessage message) throws CommunicationException;

    /**
     * Sends a workflow message to the given destinations through their
     * adaptors.
     *
     * @param message the message
     * @param destinations the destinations, at least one
     * @return the response
     * @throws CommunicationException when the message cannot be sent
     */
    public WorkflowMessage send(WorkflowMessage message, List<IDestination> destinations) throws CommunicationException;
}
