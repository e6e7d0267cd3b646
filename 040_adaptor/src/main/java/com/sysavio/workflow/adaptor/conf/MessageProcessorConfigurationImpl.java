package com.sysavio.workflow.adaptor.conf;

import com.sysavio.workflow.comm.IDestination;

import java.util.List;

/**
 * The Class MessageProcessorConfigurationImpl.
 */
public class MessageProcessorConfigurationImpl implements IMessageProcessorConfiguration {

    private IHandlerConfiguration mhConf;
    private IDispatcherConfiguration mdConf;
    /**
     * All three fields stay null after the no-argument constructor, so callers of the getters must
     * allow for null.
     */
    private List<IDestination> destinations;

    /**
     * Instantiates a new message processor configuration impl.
     */
    public MessageProcessorConfigurationImpl() {
    }

    /**
     * Instantiates a new message processor configuration impl.
     *
     * @param mhConf the mh conf
     * @param mdConf the md conf
     * @param dest the dest
     */
    public MessageProcessorConfigurationImpl(final IHandlerConfiguration mhConf,
            final IDispatcherConfiguration mdConf, final List<IDestination> dest) {
        this.mhConf = mhConf;
        this.mdConf = mdConf;
        // The destination list is stored as given, with no null check. AdaptorRequestImpl, by
        // contrast, rejects null destinations.
        this.destinations = dest;
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration#getHandlerConfiguration()
     */
    @Override
    public IHandlerConfiguration getHandlerConfiguration() {
        return mhConf;
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration#getDispatcherConfiguration()
     */
    @Override
    public IDispatcherConfiguration getDispatcherConfiguration() {
        return mdConf;
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration#getDestinations()
     */
    @Override
    public List<IDestination> getDestinations() {
        return destinations;
    }

}
