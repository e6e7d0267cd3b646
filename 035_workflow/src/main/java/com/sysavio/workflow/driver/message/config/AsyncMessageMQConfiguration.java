/*
 * Declares the RabbitMQ topology for asynchronous responses and registers the consumer bean that
 * reads from it. A direct exchange and a durable queue are joined by one binding and returned
 * together as a single Declarables bean, so Spring AMQP declares all three on the broker. The
 * queue name here must stay equal to the name AsyncResponseConsumer listens on.
 */
package com.sysavio.workflow.driver.message.config;

import com.sysavio.workflow.driver.message.queue.AsyncResponseConsumer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.ExchangeBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AsyncMessageMQConfiguration {
    private static final String ASYNC_RESPONSE_QUEUE_NAME = "cms.queue.async.response";
    private static final String ASYNC_RESPONSE_QUEUE_EXCHANGE = "cms.exchange.async.response";

    @Bean
    public Declarables asyncMessageQueueDeclarable() {
        Exchange asyncMessageExchange = ExchangeBuilder.directExchange(ASYNC_RESPONSE_QUEUE_EXCHANGE)
                .build();

        Queue asyncMessageQueue = QueueBuilder.durable(ASYNC_RESPONSE_QUEUE_NAME)
                .withArguments(getQueueArgs())
                .build();

        // The empty routing key means only messages published to this exchange with an empty key
        // reach the queue.
        Binding binding = BindingBuilder.bind(asyncMessageQueue)
                .to(asyncMessageExchange)
                .with("")
                .noargs();

        return new Declarables(asyncMessageQueue,
                asyncMessageExchange,
                binding);
    }

    /**
     * The three entries are sent to the broker as queue arguments; they are separate from the
     * durability already set by QueueBuilder.durable, and the map is made read-only before it is
     * handed to the builder.
     */
    private Map<String, Object> getQueueArgs() {
        Map<String, Object> arguments = new HashMap<>(3);
        arguments.put("durable", true);
        arguments.put("exclusive", false);
        arguments.put("autoDelete", false);

        arguments = Collections.unmodifiableMap(arguments);
        return arguments;
    }

    @Bean
    public AsyncResponseConsumer asyncResponseConsumer() {
        return new AsyncResponseConsumer();
    }

}
