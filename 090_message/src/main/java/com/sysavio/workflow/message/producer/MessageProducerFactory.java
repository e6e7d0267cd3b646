package com.sysavio.workflow.message.producer;

import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.sysavio.workflow.message.config.WorkflowCreationConfiguration;

/**
 * Creates the producer that publishes work-order messages, over its own
 * connection to RabbitMQ.
 */
public final class MessageProducerFactory {

  private MessageProducerFactory() {
  }

  public static MessageProducer createMessageProducer() {
    RabbitMQService service = new RabbitMQService(new Class[] {WorkflowCreationConfiguration.class});
    service.start();
    return new MessageProducer(service);
  }
}
