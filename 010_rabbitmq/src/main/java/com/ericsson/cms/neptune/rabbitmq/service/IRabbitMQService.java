package com.ericsson.cms.neptune.rabbitmq.service;

import com.ericsson.cms.neptune.rabbitmq.util.IMQConfiguration;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.List;

/**
 * A connection to RabbitMQ with one channel, for the clients that work on the channel itself.
 */
public interface IRabbitMQService {

    IMQConfiguration getConfiguration();

    /**
     * Adds a policy applied to each channel opened from now on.
     */
    void addChannelConfigurationPolicy(ChannelConfiguationPolicy policy);

    void start();

    /**
     * Drops the connection and opens a new one with a new channel; throws when the broker can't
     * be reached.
     */
    void recoverConnection();

    void stop();

    /**
     * @return the service's open channel, opened with the policies when there is none
     */
    Channel getChannel() throws IOException;

    /**
     * Routes the messages of the by-pass components to the by-pass queue and those of all other
     * components to the work-order queue.
     *
     * @param allBindingKeys the routing keys of all components
     * @param byPassBindingKeys the routing keys of the by-pass components
     */
    void updateExchangBinding(List<String> allBindingKeys, List<String> byPassBindingKeys);
}
