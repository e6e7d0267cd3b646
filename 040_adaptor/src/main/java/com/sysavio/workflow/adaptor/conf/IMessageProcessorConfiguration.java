package com.sysavio.workflow.adaptor.conf;

import com.sysavio.workflow.comm.IDestination;

import java.util.List;

/**
 * The Interface IMessageProcessorConfiguration.
 */
public interface IMessageProcessorConfiguration {

    /**
     * Returns handler configuration.
     *
     * @return the handler configuration
     */
    public IHandlerConfiguration getHandlerConfiguration();

    /**
     * Returns dispatcher configuration.
     *
     * @return the dispatcher configuration
     */
    public IDispatcherConfiguration getDispatcherConfiguration();

    /**
     * Returns the destinations.
     *
     * @return the destinations
     */
    public List<IDestination> getDestinations();
}
