package com.sysavio.workflow.adaptor.conf;

import com.sysavio.workflow.message.IMessageUID;

/**
 * The Interface IConfigurationLoader.
 */
public interface IConfigurationLoader {

    /**
     * Provides message processor configuration for the given message UID.
     *
     * @param cl the {@link  ClassLoader}
     * @param message the {@link  IMessageUID}
     * @return the configuration {@link  IMessageProcessorConfiguration}
     */
    IMessageProcessorConfiguration getConfiguration(final ClassLoader cl, final IMessageUID message);

}
