package com.sysavio.workflow.driver.message.config;

import com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer;
import com.sysavio.workflow.driver.message.queue.WorkOrderMessageConsumer;
import com.sysavio.workflow.message.producer.MessageConvertor;

import java.util.HashMap;
import java.util.Map;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Declares the work-order queues, cms.queue.workorder and cms.queue.bypass.wo, and creates the
 * consumer that listens on them. The component routing keys of the work-order exchange are bound
 * by the exchange rebinding service; messages of components that no queue is bound for reach the
 * work-order queue through the alternate exchange.
 */
@Configuration
public class WorkflowCreationConsumerConfiguration {

    @Bean
    public Declarables workflowCreationConsumerDeclarables() {
        Queue workOrderQueue = QueueBuilder.durable(IRabbitMQDeclarer.QUEUE_NAME)
                .withArguments(getQueueArgs())
                .build();
        Queue byPassQueue = QueueBuilder.durable(IRabbitMQDeclarer.BYPASS_QUEUE_NAME)
                .withArguments(getQueueArgs())
                .build();
        Binding alternateBinding = BindingBuilder.bind(workOrderQueue)
                .to(new FanoutExchange(IRabbitMQDeclarer.ALTERNATIVE_EXCHANGE_NAME));
        return new Declarables(workOrderQueue, byPassQueue, alternateBinding);
    }

    private Map<String, Object> getQueueArgs() {
        Map<String, Object> arguments = new HashMap<>(1);
        arguments.put("x-max-priority", IRabbitMQDeclarer.RABBITMQ_MAX_PRIORITY);
        return arguments;
    }

    /**
     * The consumer takes each delivery's WPCL text as a workflow message.
     */
    @Bean
    public MessageConverter workflowMessageConverter() {
        return new MessageConvertor();
    }

    /**
     * Created as a bean so that its RabbitListener annotations are processed; it registers itself
     * in the service registry once its properties are set.
     */
    @Bean
    public WorkOrderMessageConsumer workOrderMessageConsumer() {
        return new WorkOrderMessageConsumer();
    }
}
