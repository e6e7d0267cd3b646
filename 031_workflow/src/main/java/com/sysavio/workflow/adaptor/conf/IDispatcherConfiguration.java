package com.sysavio.workflow.adaptor.conf;

import java.util.List;

/**
 * Parameter values are Objects here, unlike the string-only handler parameters.
 */
public interface IDispatcherConfiguration
{
    /**
     * Gets Dispatcher's class name
     * @return class name
     */
    public abstract String getClassName();

    /**
     * In DispatcherConfigurationImpl, this is true only when STATEFUL reads "true" ignoring case.
     * An absent value means false.
     */
    public abstract boolean isStateful();

    /**
     * Gets configuration parameter names
     * @return List of parameter names
     */
    public abstract List<String> getParameterNames();

    /**
     * Gets configuration parameter value
     * @param parameterName, name of parameter
     * @return Object, parameter value
     */
    public abstract Object getParameterValue(String parameterName);

    /**
     * Gets configuration parameter value
     * @param param, see DispatcherParameter
     * @return Object, param value
     */
    public abstract Object getParameterValue(DispatcherParameter param);

    /**
     * Adds configuration parameter. Represents one parameter in adaptor-config.xml.
     * @param name, parameter name
     * @param value, Object, parameter value
     */
    public abstract void addParameter(String name, Object value);
}
