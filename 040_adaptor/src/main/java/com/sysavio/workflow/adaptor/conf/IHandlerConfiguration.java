package com.sysavio.workflow.adaptor.conf;

/**
 * Interface for handler configuration.
 */
public interface IHandlerConfiguration extends IConfiguration {

    /**
     * Gets the parameter value.
     *
     * @param param the param
     * @return the parameter value
     */
    String getParameterValue(HandlerParameter param);
}
