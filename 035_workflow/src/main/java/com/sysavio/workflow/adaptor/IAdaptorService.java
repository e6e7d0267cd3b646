package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.message.registry.IMessageRegistry;

/**
 * The central adaptor service responsible for maintaining a registry of available adaptors.
 */
public interface IAdaptorService extends Service {

    /**
     * @return A registry that maintains a list of adaptors in the system.
     */
    IAdaptorRegistry getRegistry();

    /**
     * @return A message registry for registering and unregistering messages based on the adaptors that can handle them.
     */
    IMessageRegistry getMessageRegistry();
}
