package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessage;

/**
 * The Interface IAdaptorResponse.
 */
public interface IAdaptorResponse {

    /**
     * Gets the message.
     *
     * @return the message
     */
    IMessage getMessage();


    /**
     * Adds the message.
     *
     * @param message     the message
     * @param destination the destination for the message
     */
    void addMessage(IMessage message, final IDestination destination);

}
