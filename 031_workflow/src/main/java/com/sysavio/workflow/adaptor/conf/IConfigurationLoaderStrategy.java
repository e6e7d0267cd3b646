package com.sysavio.workflow.adaptor.conf;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessageUID;

import java.util.List;

/**
 * Reads per-message settings keyed by IMessageUID. ConfigurationLoaderFactory returns the
 * XML-backed implementation.
 */
public interface IConfigurationLoaderStrategy
{
    /**
     * Reads message processing configuration for the given message
     * @param messageUID, message identifier
     * @return IMessageProcessorConfiguration, message processing configuration
     */
    public IMessageProcessorConfiguration getConfiguration(IMessageUID messageUID);

    /**
     * Reads list of destinations for the given message
     * @param messageUID, message identifier
     * @return List<IDestination>, list of destinations
     */
    public List<IDestination> getDestinations(IMessageUID messageUID);
}
