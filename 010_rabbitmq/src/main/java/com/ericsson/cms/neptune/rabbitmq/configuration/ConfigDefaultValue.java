package com.ericsson.cms.neptune.rabbitmq.configuration;

/**
 * The values used for the settings that the properties file leaves unset or blank.
 */
public interface ConfigDefaultValue {
    public static final String DEFAULT_MQ_USERNAME = "cms";
    public static final String DEFAULT_MQ_CONNECTION_TIMEOUT = "5000";
    public static final String DEFAULT_MQ_CONNECTION_AUTORECOVER = "true";
    public static final String DEFAULT_MQ_CONNECTION_RECOVER_INTERVAL = "3000";
    public static final String DEFAULT_MQ_CONNECTION_TOPOLOGYRECOVER = "true";
    public static final String DEFAULT_MQ_SSL_ENABLED = "false";
    public static final int DEFAULT_MQ_PORT = 5672;
    public static final int DEFAULT_MQ_SSL_PORT = 5671;
}
