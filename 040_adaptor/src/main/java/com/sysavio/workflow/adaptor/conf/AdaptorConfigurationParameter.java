package com.sysavio.workflow.adaptor.conf;

/**
 * The Enum AdaptorConfigurationParameter.
 */
public enum AdaptorConfigurationParameter {

    /** The class name. */
    CLASS_NAME,
    /** The configuration strategy class name. */
    CONFIGURATION_STRATEGY_CLASS_NAME,
    /** The cache expiration delay. */
    CACHE_EXPIRATION_DELAY

}
