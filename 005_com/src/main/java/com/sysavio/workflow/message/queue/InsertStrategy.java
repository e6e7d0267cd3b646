/*
 * Persists each inserted workflow message as its own XML file in the queue's mq directory. The
 * file name starts with the current time in milliseconds, then a hyphen and a random UUID, so
 * names sort in time order and two inserts in the same millisecond do not collide.
 * MessageOffloadQueue reads that prefix back as the item's enter time. The strategy does not add
 * the name to the queue's in-memory list; the queue finds the file when it next scans the
 * directory.
 */
package com.sysavio.workflow.message.queue;

import com.sysavio.workflow.core.queue.AbstractQueue;
import com.sysavio.workflow.core.queue.IQueueInsertStrategy;
import com.sysavio.workflow.core.queue.QueueException;
import com.sysavio.workflow.core.queue.QueueItem;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.File;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * An insertion strategy designed for storing workflow messages. Will store the message
 * to disk as soon as it is inserted.
 */
final class InsertStrategy<T> implements IQueueInsertStrategy<WorkflowMessage> {

  private MessageOffloadQueue<WorkflowMessage> queue;

  private String dir;

  private static final Logger logger = Logger.getLogger(InsertStrategy.class);

  /**
   * Creates a strategy for storing workflow messages
   * to disk.
   *
   * @param queue the queue whose directory stores the items
   */
  public InsertStrategy(MessageOffloadQueue<WorkflowMessage> queue) {
    this.queue = queue;
    // The directory path is captured once, when the strategy is built.
    this.dir = queue.getQueueDir();
  }

  @Override
  public AbstractQueue<WorkflowMessage> getQueue() {
    return queue;
  }

  @Override
  public void insert(QueueItem<WorkflowMessage> item) {
    WorkflowMessage message = item.getItem();

    try {
      String filename =
          new StringBuilder(this.dir)
              .append(File.separator)
              .append(System.currentTimeMillis())
              .append("-")
              .append(UUID.randomUUID())
              .append(".xml")
              .toString();

      Document document = Marshaller.newMarshaller().marshal(message);
      logger.debug(
          new StringBuilder("Writing message [")
              .append(message.getMessageUID())
              .append("] to ")
              .append(filename)
              .toString());
      XMLDocumentUtility.save(document, filename);
    } catch (Exception e) {
      // Marshalling and write failures are rethrown as QueueException naming the message UID,
      // keeping the original cause.
      throw new QueueException(
          new StringBuilder("Failed to save message [")
              .append(message.getMessageUID())
              .append("]")
              .toString(),
          e);
    }
  }
}
