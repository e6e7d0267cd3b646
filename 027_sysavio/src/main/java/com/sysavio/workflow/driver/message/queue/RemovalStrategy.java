/*
 * Takes the head item of a message offload queue, stamps its leave time and passes its message to
 * a command executor for immediate execution. remove() reads the head through peek(), so both
 * report the same first item.
 */
package com.sysavio.workflow.driver.message.queue;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.queue.AbstractQueue;
import com.sysavio.workflow.core.queue.IQueueRemoveStrategy;
import com.sysavio.workflow.core.queue.QueueException;
import com.sysavio.workflow.core.queue.QueueItem;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICommandExecutor;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Queue removal strategy that removes the first item from a queue.
 */
final class RemovalStrategy<T> implements IQueueRemoveStrategy<WorkflowMessage> {

	private MessageOffloadQueue<WorkflowMessage> queue;
	private ICommandExecutor executor;
	private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(RemovalStrategy.class));

	public RemovalStrategy(MessageOffloadQueue<WorkflowMessage> queue, ICommandExecutor commandExecutor) {
		this.queue = queue;
		this.executor = commandExecutor;
	}

	/**
	 * Get the queue handled by this strategy
	 */
	public AbstractQueue<WorkflowMessage> getQueue() {
		return queue;
	}

	public QueueItem<WorkflowMessage> peek() {
		return queue.getFirst();
	}

	@Override
	public QueueItem<WorkflowMessage> remove() {
		// Delegates with the current head; when peek() returns null, the overload throws
		// QueueException instead of returning null.
		return remove(peek());
	}

	private QueueItem<WorkflowMessage> remove(QueueItem<WorkflowMessage> item) {

		if (item == null) {
			throw new QueueException("Queue is empty");
		}

		LOGGER.debug("Going to remove item");

		WorkflowMessage message = item.getItem();
		// The leave time is stamped before the executor runs the message, so it marks departure
		// rather than completion.
		item.setLeave(new Date());

		executor.executeImmediate(message);

		return item;
	}

}
