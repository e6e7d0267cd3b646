/*
 * Bundles the handler configuration, the dispatcher configuration and the destination list for one
 * message UID. The constructor keeps the references it is given without copying them. The
 * no-argument constructor leaves all three null, so every getter then returns null.
 */
package com.sysavio.workflow.adaptor.conf;

import com.sysavio.workflow.comm.IDestination;

import java.util.List;

/**
 * Plugin adaptor implementation for {@link IMessageProcessorConfiguration};
 *
 */
public class MessageProcessorConfigurationImpl implements IMessageProcessorConfiguration {
	private IHandlerConfiguration mhConf;
	private IDispatcherConfiguration mdConf;
	private List<IDestination> destinations;
	public MessageProcessorConfigurationImpl(){
	}

	public MessageProcessorConfigurationImpl(IHandlerConfiguration mhConf, IDispatcherConfiguration mdConf, List<IDestination> dest){
		this.mhConf = mhConf;
		this.mdConf = mdConf;
		this.destinations = dest;
	}

	
	@Override
	public IHandlerConfiguration getHandlerConfiguration() {
		return mhConf;
	}

	
	@Override
	public IDispatcherConfiguration getDispatcherConfiguration() {
		return mdConf;
	}

	@Override
	public List<IDestination> getDestinations() {
		return destinations;
	}

}
