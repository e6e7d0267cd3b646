package com.sysavio.workflow.adaptor.conf;

import java.util.List;

/**
 * Interface for handler and dispatcher configurations.
 */
public interface IConfiguration {

    /**
     * Gets the message UID.
     *
     * @return the message UID
     */
    String getMessageUID();

    /**
     * Gets the class loader.
     *
     * @return the class loader
     */
    ClassLoader getClassLoader();

    /**
     * Gets the Handler class name.
     *
     * @return the class name
     */
    String getClassName();

    /**
     * Gets the parameter names.
     *
     * @return the parameter names
     */
    List<String> getParameterNames();

    /**
     * Gets the parameter value.
     *
     * @param paramterName the name
     * @return the parameter value
     */
    String getParameterValue(String paramterName);

    /**
     * Adds a parameter.
     *
     * @param name the name
     * @param value the value
     */
    void addParameter(final String name, final String value);

    /**
     * Gets the default configuration path.
     *
     * @return default configuration path
     */
    String getDefaultConfigPath();

}
