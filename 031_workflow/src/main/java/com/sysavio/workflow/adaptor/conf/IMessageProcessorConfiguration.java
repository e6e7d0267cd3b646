package com.sysavio.workflow.adaptor.conf;

/**
 * Provides an interface to access Message Processor configuration: Handler and Dispatcher
 */
public interface IMessageProcessorConfiguration
{
    /**
     * Gets Handler configuration
     * @return IHandlerConfiguration
     */
    public IHandlerConfiguration getHandlerConfiguration();

    /**
     * Gets Dispatcher configuration
     * @return IDispatcherConfiguration
     */
    public IDispatcherConfiguration getDispatcherConfiguration();
}
