/*
 * Takes the head of the offload queue as a parsed message, stamps its leave time and runs the
 * command CommandManager returns for it. Dropping the name and deleting the file are left to
 * MessageOffloadQueue.remove, which calls this strategy.
 */
package com.sysavio.workflow.message.queue;

import com.sysavio.workflow.core.queue.AbstractQueue;
import com.sysavio.workflow.core.queue.IQueueRemoveStrategy;
import com.sysavio.workflow.core.queue.QueueException;
import com.sysavio.workflow.core.queue.QueueItem;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.messageprocessor.CommandManager;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A strategy for removing workflow messages from the offload queue. Executes
 * the command for each removed message.
 */
final class RemovalStrategy<T> implements IQueueRemoveStrategy<WorkflowMessage> {

  private MessageOffloadQueue<WorkflowMessage> queue;
  private static final Logger logger = Logger.getLogger(RemovalStrategy.class);

  public RemovalStrategy(MessageOffloadQueue<WorkflowMessage> queue) {
    this.queue = queue;
  }

  @Override
  public AbstractQueue<WorkflowMessage> getQueue() {
    return queue;
  }

  @Override
  public QueueItem<WorkflowMessage> peek() {
    // Parses the head file without removing it, or returns null when no names are listed.
    return queue.getFirst();
  }

  @Override
  public QueueItem<WorkflowMessage> remove() {
    return remove(this.peek());
  }

  private QueueItem<WorkflowMessage> remove(QueueItem<WorkflowMessage> item) {
    if (item == null) {
      throw new QueueException("Queue is empty");
    }
    logger.debug("Going to remove item");
    WorkflowMessage message = item.getItem();

    // Leave is stamped before the command runs; if execute throws, the queue rejects the file and
    // this item is not returned.
    item.setLeave(new Date());

    CommandManager.getCommand(message).execute();

    return item;
  }
}
