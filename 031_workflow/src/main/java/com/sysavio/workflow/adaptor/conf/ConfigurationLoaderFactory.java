/*
 * Hands out configuration loader strategies: both creation methods return a new XML-backed
 * strategy, so each call parses the configuration file again.
 */
package com.sysavio.workflow.adaptor.conf;

public class ConfigurationLoaderFactory
{
    private ConfigurationLoaderFactory()
    {
    }

    public static ConfigurationLoaderFactory newInstance()
    {
        return new ConfigurationLoaderFactory();
    }

    public IConfigurationLoaderStrategy createDefaultStrategy()
    {
        return new XMLConfigurationLoaderStrategy();
    }

    public IConfigurationLoaderStrategy createStrategy()
    {
        return createDefaultStrategy();
    }
}
