/*
 * Names the keys an adaptor configuration can be given, as enum constants.
 */
package com.sysavio.workflow.adaptor.conf;

public enum AdaptorConfigurationParameter
{
    ROOT_PATH,
    CONFIGURATION_STRATEGY_CLASS,
    CACHE_EXPIRATION_DELAY;
}
