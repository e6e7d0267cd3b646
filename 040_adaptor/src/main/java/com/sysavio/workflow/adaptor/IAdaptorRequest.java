package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.message.IMessage;

import java.util.List;

/**
 * The Interface IAdaptorRequest.
 */
public interface IAdaptorRequest {

    /**
     * Gets the message.
     * 
     * @return the message
     */
    IMessage getMessage();

    /**
     * Gets the destinations.
     * 
     * @return the destinations
     */
    List<IDestination> getDestinations();

    /**
     * Gets the source.
     * 
     * @return the source
     */
    ISource getSource();

}
