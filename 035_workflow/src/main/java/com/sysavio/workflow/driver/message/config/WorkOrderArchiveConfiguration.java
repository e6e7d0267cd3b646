package com.sysavio.workflow.driver.message.config;

import com.sysavio.workflow.driver.message.queue.ArchiveMessageConsumer;
import com.sysavio.workflow.driver.message.queue.ArchiveMessageProcessorImpl;
import com.sysavio.workflow.message.ArchiveMessage;

import java.util.Arrays;

import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Declares the work-order archive queue, cms.queue.archive.wo, and creates the consumer that
 * archives the work orders it receives.
 */
@Configuration
public class WorkOrderArchiveConfiguration {

    private static final String ARCHIVE_QUEUE_NAME = "cms.queue.archive.wo";

    @Bean
    public Declarables workOrderArchiveDeclarables() {
        return new Declarables(QueueBuilder.durable(ARCHIVE_QUEUE_NAME).build());
    }

    /**
     * A batch travels as a serialized list of archive messages; only those classes are read back.
     */
    @Bean
    public MessageConverter archiveMessageConverter() {
        SimpleMessageConverter converter = new SimpleMessageConverter();
        converter.setAllowedListPatterns(Arrays.asList("java.util.*", ArchiveMessage.class.getName()));
        return converter;
    }

    /**
     * Created as a bean so that its RabbitListener annotation is processed.
     */
    @Bean
    public ArchiveMessageConsumer archiveMessageConsumer() {
        ArchiveMessageConsumer consumer = new ArchiveMessageConsumer();
        consumer.setArchiveMessageProcessor(new ArchiveMessageProcessorImpl());
        return consumer;
    }
}
