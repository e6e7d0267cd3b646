/*
 * Pairs one handler configuration with one dispatcher configuration for a message and hands both
 * back unchanged.
 */
package com.sysavio.workflow.adaptor.conf;

public class MessageProcessorConfigurationImpl implements IMessageProcessorConfiguration
{
    private IHandlerConfiguration mhConf;
    private IDispatcherConfiguration mdConf;

    /**
     * Leaves both parts null, so both getters return null for an object built this way.
     */
    public MessageProcessorConfigurationImpl()
    {
    }

    /**
     * Stores the references as given; either may be null.
     */
    public MessageProcessorConfigurationImpl(IHandlerConfiguration mhConf,
                                             IDispatcherConfiguration mdConf)
    {
        this.mhConf = mhConf;
        this.mdConf = mdConf;
    }

    /**
     * Gets Handler configuration
     * @return IHandlerConfiguration
     */
    @Override
    public IHandlerConfiguration getHandlerConfiguration()
    {
        return mhConf;
    }

    /**
     * Gets Dispatcher configuration
     * @return IDispatcherConfiguration
     */
    @Override
    public IDispatcherConfiguration getDispatcherConfiguration()
    {
        return mdConf;
    }
}
