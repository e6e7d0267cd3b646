package com.ericsson.cms.neptune.rabbitmq.util;

import com.rabbitmq.client.Address;

import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * The settings of the connection to the RabbitMQ broker.
 */
public interface IMQConfiguration {

    /**
     * @return the broker nodes to connect to, in order of preference
     */
    List<Address> getNodeAddresses() throws UnknownHostException;

    String getUserName();

    String getPassword();

    /**
     * @return the connection timeout in milliseconds
     */
    int getConnectionTimeOut();

    boolean isAutoRecoveryEnabled();

    boolean isTopologyRecoveyEnabled();

    /**
     * @return the wait between two recovery attempts in milliseconds
     */
    int getNetworkRecoveryInterval();

    boolean isSSLEnabled();

    /**
     * @return the SSL context built from the configured key store and trust store
     */
    SSLContext createSSLContext() throws Exception;

    /**
     * @return all the settings as read
     */
    Properties getProperties();
}
