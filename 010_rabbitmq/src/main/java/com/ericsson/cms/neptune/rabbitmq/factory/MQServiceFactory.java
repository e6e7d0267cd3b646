/*
 * Static factory handing out a RabbitMQService with no extra configuration classes over a fresh
 * MQPropertyLoader; each call builds new objects, so services share no settings object.
 */
package com.ericsson.cms.neptune.rabbitmq.factory;

import com.ericsson.cms.neptune.rabbitmq.service.IRabbitMQService;
import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.ericsson.cms.neptune.rabbitmq.util.MQPropertyLoader;

/**
 * Creates the RabbitMQ services and settings of the product's mq.properties.
 */
public final class MQServiceFactory {

    private MQServiceFactory() {
    }

    public static IRabbitMQService createRabbitMQService() {
        return new RabbitMQService(createMQPropertyLoader());
    }

    public static MQPropertyLoader createMQPropertyLoader() {
        return new MQPropertyLoader();
    }
}
