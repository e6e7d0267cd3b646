package com.sysavio.workflow.adaptor.conf;

/**
 * The Class ConfigurationLoaderFactory.
 */
public class ConfigurationLoaderFactory {

    /**
     * Instantiates a new configuration loader factory.
     */
    private ConfigurationLoaderFactory() {
    }

    /**
     * New instance.
     *
     * @return the configuration loader factory
     */
    public static ConfigurationLoaderFactory newInstance() {
        // The private constructor makes this the only way to get a factory; each call returns a
        // new one.
        return new ConfigurationLoaderFactory();
    }

    /**
     * Create default strategy.
     *
     * @return the i configuration loader
     */
    public IConfigurationLoader createDefaultStrategy() {
        return new PluginConfigurationLoader();
    }

    /**
     * Creates a message processor configuration loading strategy.
     *
     * @return the i configuration loader
     */
    public IConfigurationLoader createStrategy() {
        // Always returns the plugin-based default loader, a new instance per call.
        return createDefaultStrategy();
    }

}
