package com.sysavio.workflow.message.producer;

import com.sysavio.workflow.message.ArchiveMessage;

import java.util.List;
import java.util.Map;

/**
 * Publishes the work orders to be archived to the archive queue.
 */
public interface IArchiveMessageProducer {

  /**
   * Publishes the messages, as one batch, for archiving now.
   *
   * @param messages the work orders to archive
   * @param headers the headers sent with the batch, such as the trace id
   * @throws MessagePublishException if the batch cannot be published
   */
  void batchPublish(List<ArchiveMessage> messages, Map<String, Object> headers) throws MessagePublishException;

  /**
   * Publishes the messages, as one batch, to be archived after the retry
   * delay.
   */
  void batchPublishToRetry(List<ArchiveMessage> messages, Map<String, Object> headers)
      throws MessagePublishException;

  void batchPublishToRetry(List<ArchiveMessage> messages) throws MessagePublishException;

  /**
   * Sets the retry delay, in milliseconds.
   */
  void setRetryMessageTtl(long retryMessageTtl);
}
