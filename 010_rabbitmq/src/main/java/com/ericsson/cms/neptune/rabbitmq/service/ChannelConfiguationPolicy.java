package com.ericsson.cms.neptune.rabbitmq.service;

import com.rabbitmq.client.Channel;

/**
 * Sets up each channel that a RabbitMQ service opens, such as its QoS, before it is used.
 */
public interface ChannelConfiguationPolicy {

    void configure(Channel channel);
}
