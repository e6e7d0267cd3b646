/*
 * Holds the property keys and config-file location that configuration readers use to look up
 * RabbitMQ settings; classes implement it to use these names unqualified.
 */
package com.ericsson.cms.neptune.rabbitmq.configuration;

import java.nio.file.Paths;

public interface ConfigConstants {
    public static final String INSTALL_FOLDER_PROPERTY = "com.sysavio.cms.product.dir";
    public static final String PROPERTIES_FILE = "conf/neptune/mq.properties";
    /**
     * Computed when the interface is first initialized, by joining the install folder from the
     * system property with the relative file path; if that property is unset, Paths.get receives
     * null and throws a NullPointerException.
     */
    public static final String MQ_CONFIG_PATH = Paths.get(System.getProperty(INSTALL_FOLDER_PROPERTY),
            PROPERTIES_FILE).toString();

    /**
     * Connection, credential, address and SSL keys read from the properties file.
     */
    public static final String KEY_MQ_USERNAME = "mq.username";
    public static final String KEY_MQ_PASSWORD = "mq.password";
    public static final String KEY_MQ_CONNECTION_TIMEOUT = "mq.connection.timeout";
    public static final String KEY_MQ_CONNECTION_AUTORECOVER = "mq.connection.autorecover";
    public static final String KEY_MQ_CONNECTION_RECOVER_INTERVAL = "mq.connection.autorecover.interval";
    public static final String KEY_MQ_CONNECTION_TOPOLOGYRECOVER = "mq.connection.topologyrecover";
    public static final String KEY_MQ_ADDRESS_LIST = "mq.address.list";
    public static final String KEY_MQ_SERVICE_NAME = "mq.service.name";
    public static final String KEY_MQ_SSL_ENABLED = "mq.ssl.enabled";
    public static final String KEY_MQ_SSL_KEYSTORE = "mq.ssl.keystore";
    public static final String KEY_MQ_SSL_KEYSTORE_PASS = "mq.ssl.keystore.pass";
    public static final String KEY_MQ_SSL_TRUSTSTORE = "mq.ssl.truststore";
    public static final String KEY_MQ_SSL_TRUSTSTORE_PASS = "mq.ssl.truststore.pass";

    /**
     * Publisher and consumer tuning keys.
     */
    public static final String KEY_PUBLISH_CONFIRM_TIMEOUT = "publish.confirm.timeout";
    public static final String KEY_CONSUMER_PREFETCH_COUNT = "consumer.prefetch.count";
    public static final String KEY_CONSUMER_WAITING_INTERVAL = "consumer.waiting.interval";
}
