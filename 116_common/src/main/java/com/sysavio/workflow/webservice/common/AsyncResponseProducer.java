package com.sysavio.workflow.webservice.common;

import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;

import org.apache.log4j.Logger;
import org.springframework.amqp.AmqpException;

/**
 * Publishes the responses of asynchronous messages (WFSMessage XML) to the async response exchange,
 * from where the workflow engine consumes them.
 */
public class AsyncResponseProducer {
  private static final Logger logger = Logger.getLogger(AsyncResponseProducer.class);
  private static final String DEFAULT_ROUTING_KEY = "";

  private final RabbitMQService rabbitMQService;

  /**
   * @param rabbitMQService a started service built with {@link AsyncResponseMQConfiguration}.
   */
  public AsyncResponseProducer(RabbitMQService rabbitMQService) {
    this.rabbitMQService = rabbitMQService;
  }

  /**
   * @return false when the broker refused or could not be reached.
   */
  public boolean send(String payload) {
    try {
      rabbitMQService.getRabbitTemplate().convertAndSend(AsyncResponseMQConfiguration.ASYNC_RESPONSE_QUEUE_EXCHANGE,
          DEFAULT_ROUTING_KEY, payload);
      return true;
    } catch (AmqpException e) {
      logger.error("Failed to publish the async response.", e);
      return false;
    }
  }
}
