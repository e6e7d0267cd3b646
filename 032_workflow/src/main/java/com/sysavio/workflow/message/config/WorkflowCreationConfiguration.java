package com.sysavio.workflow.message.config;

import com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer;

import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.ExchangeBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Declares the exchanges that work-order creation messages are published to:
 * the durable direct work-order exchange, routed by source component, and its
 * alternate exchange, which takes the messages of components that no queue is
 * bound for.
 */
@Configuration
public class WorkflowCreationConfiguration
{
    @Bean
    public Declarables workflowCreationDeclarables()
    {
        Exchange alternativeExchange = ExchangeBuilder.fanoutExchange(IRabbitMQDeclarer.ALTERNATIVE_EXCHANGE_NAME)
                .durable(true)
                .build();
        Exchange workOrderExchange = ExchangeBuilder.directExchange(IRabbitMQDeclarer.EXCHANGE_NAME)
                .durable(true)
                .alternate(IRabbitMQDeclarer.ALTERNATIVE_EXCHANGE_NAME)
                .build();
        return new Declarables(alternativeExchange, workOrderExchange);
    }
}
