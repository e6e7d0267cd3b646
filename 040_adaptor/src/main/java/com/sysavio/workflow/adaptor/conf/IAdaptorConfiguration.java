package com.sysavio.workflow.adaptor.conf;

/**
 *
 * Interface for adaptor configuration.
 */
public interface IAdaptorConfiguration {

    /**
     * Adds the parameter.
     *
     * @param name the name
     * @param value the value
     */
    void addParameter(final String name, final Object value);

    /**
     * Gets the parameter value.
     *
     * @param name the name
     * @return the parameter value
     */
    Object getParameterValue(String name);

    /**
     * Gets the parameter value form predefined parameter key.
     *
     * @param parameter the parameter
     * @param value the value
     * @return the parameter value
     */
    Object getParameterValue(AdaptorConfigurationParameter parameter, Object value);

    /**
     * Adds the parameter for predefined key. Save parameter in configuration.
     *
     * @param parameter the parameter
     * @param value the value
     */
    void addParameter(AdaptorConfigurationParameter parameter, final Object value);

}
