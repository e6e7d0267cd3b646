package com.sysavio.workflow.adaptor.conf;

import java.util.List;

/**
 * Values are strings, and lookup is by name only. The enum-keyed accessor is private to the
 * implementation.
 */
public interface IHandlerConfiguration
{
    /**
     * Gets Handler's class name
     * @return class name
     */
    public String getClassName();

    /**
     * Gets configuration parameter names
     * @return List of parameter names
     */
    public List<String> getParameterNames();

    /**
     * Gets configuration parameter value
     * @param parameterName, name of parameter
     * @return parameter value
     */
    public String getParameterValue(String parameterName);
    
    /**
     * Adds configuration parameter. Represents one parameter in adaptor-config.xml.
     * @param name parameter name
     * @param value parameter value
     */
    public void addParameter(String name, String value);
}
