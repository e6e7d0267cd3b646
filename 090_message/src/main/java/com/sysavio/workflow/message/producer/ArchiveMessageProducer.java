package com.sysavio.workflow.message.producer;

import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.message.ArchiveMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * Publishes batches of work orders to be archived to the archive queue. A
 * batch to retry goes to the retry queue, where it waits the retry delay and
 * is then dead-lettered back into the archive queue.
 */
public class ArchiveMessageProducer implements IArchiveMessageProducer, Service {

  private static final Logger LOGGER = Logger.getLogger(ArchiveMessageProducer.class);

  public static final String ARCHIVE_MESSAGE_PRODUCER_SERVICE = "Archive-Message-Producer";

  /** The queue the archive consumer listens on. */
  public static final String ARCHIVE_QUEUE_NAME = "cms.queue.archive.wo";

  /** Holds the batches to retry until their delay has passed. */
  public static final String ARCHIVE_RETRY_QUEUE_NAME = "cms.queue.archive.wo.retry";

  /** Retry delay used until the setting producer.retryMessageTtl is applied. */
  private static final long DEFAULT_RETRY_MESSAGE_TTL = 60000L;

  private final RabbitMQService service;

  private RabbitTemplate rabbitTemplate;

  private volatile long retryMessageTtl = DEFAULT_RETRY_MESSAGE_TTL;

  public ArchiveMessageProducer(RabbitMQService service) {
    this.service = service;
  }

  /**
   * Starts the RabbitMQ service and declares the retry queue.
   */
  @Override
  public void start() {
    service.start();
    rabbitTemplate = service.getRabbitTemplate();
    new RabbitAdmin(rabbitTemplate.getConnectionFactory()).declareQueue(
        QueueBuilder.durable(ARCHIVE_RETRY_QUEUE_NAME).deadLetterExchange("")
            .deadLetterRoutingKey(ARCHIVE_QUEUE_NAME).build());
  }

  @Override
  public void stop() {
    service.stop();
  }

  @Override
  public String getServiceName() {
    return ARCHIVE_MESSAGE_PRODUCER_SERVICE;
  }

  @Override
  public void batchPublish(List<ArchiveMessage> messages, Map<String, Object> headers)
      throws MessagePublishException {
    publish(ARCHIVE_QUEUE_NAME, messages, headers, null);
  }

  @Override
  public void batchPublishToRetry(List<ArchiveMessage> messages, Map<String, Object> headers)
      throws MessagePublishException {
    publish(ARCHIVE_RETRY_QUEUE_NAME, messages, headers, Long.toString(retryMessageTtl));
  }

  @Override
  public void batchPublishToRetry(List<ArchiveMessage> messages) throws MessagePublishException {
    batchPublishToRetry(messages, Collections.<String, Object>emptyMap());
  }

  @Override
  public void setRetryMessageTtl(long retryMessageTtl) {
    this.retryMessageTtl = retryMessageTtl;
  }

  /**
   * An empty batch is not sent. The batch travels as one message, through the
   * default exchange, to the named queue.
   */
  private void publish(String queue, List<ArchiveMessage> messages, Map<String, Object> headers,
      String expiration) throws MessagePublishException {
    if (messages == null || messages.isEmpty()) {
      return;
    }
    try {
      rabbitTemplate.convertAndSend("", queue, new ArrayList<ArchiveMessage>(messages), message -> {
        if (headers != null) {
          message.getMessageProperties().getHeaders().putAll(headers);
        }
        if (expiration != null) {
          message.getMessageProperties().setExpiration(expiration);
        }
        return message;
      });
      LOGGER.debug("Published " + messages.size() + " archive messages to " + queue);
    } catch (AmqpException e) {
      throw new MessagePublishException("Failed to publish archive messages to " + queue, e);
    }
  }
}
