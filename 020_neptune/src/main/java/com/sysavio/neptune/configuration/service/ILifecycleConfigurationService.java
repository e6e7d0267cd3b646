package com.sysavio.neptune.configuration.service;

/**
 * The life cycle of the configuration service: start() fixes the configuration folder.
 */
public interface ILifecycleConfigurationService {

    /**
     * Resolves the configuration folder.
     *
     * @throws Exception if the service cannot start.
     */
    public void start() throws Exception;
}
