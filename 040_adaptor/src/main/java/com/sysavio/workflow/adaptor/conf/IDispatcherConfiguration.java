package com.sysavio.workflow.adaptor.conf;

/**
 *
 * Interface for dispatcher configuration.
 *
 */
public interface IDispatcherConfiguration extends IConfiguration {

    /**
     * Checks if is stateful.
     *
     * @return true, if is stateful
     */
    boolean isStateful();

    /**
     * Gets the parameter value.
     *
     * @param param the param
     * @return the parameter value
     */
    String getParameterValue(DispatcherParameter param);

}
