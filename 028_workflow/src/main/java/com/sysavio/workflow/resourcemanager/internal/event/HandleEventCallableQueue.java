/*
 * Holds the waiting callables for one queue id in arrival order and tracks the single callable
 * allowed to run at a time, so events for one consumer are handled in sequence. The class does no
 * locking of its own: callers hold getLock() around every call, as DistributedEventHandler does.
 * Once disposed, the queue rejects submit and getTaskForProcessing with a RuntimeException.
 */
package com.sysavio.workflow.resourcemanager.internal.event;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Data structure for storing event callables.  This is used for regulating 
 * consumer specific event queues.    
 * 
 * @see DistributedEventHandler
 */
public class HandleEventCallableQueue {

	private final String queueId;
	private final Queue<HandleEventCallable> taskQueue;
	private final Lock lock = new ReentrantLock();

	/**
	 * The callable handed out and not yet reported complete; null means the next one may start.
	 */
	private HandleEventCallable processingCallable = null;
	private boolean disposed = false;

	public HandleEventCallableQueue(String queueId) {
		this.queueId = queueId;
		taskQueue = new LinkedList<HandleEventCallable>();
	}

	public String getQueueId() {
		return queueId;
	}

	public void submit(HandleEventCallable callable) {
		if (isDisposed()) {
			final String msg = "Cannot queue event task since queue["+queueId+"] is disposed.";
			throw new RuntimeException(msg);
		}
		taskQueue.offer(callable);
	}
	
	/**
	 * Hands out the head of the queue and marks it running only when nothing is running; otherwise
	 * it returns null and leaves the queue untouched. Example: after A and B are submitted, the
	 * first call returns A and the second returns null. After notifyCallableCompleted(A), the next
	 * call returns B. It also returns null when the queue is empty.
	 */
	public HandleEventCallable getTaskForProcessing() {
		if (isDisposed()) {
			final String msg = "Cannot get task for processing since queue["+queueId+"] is disposed.";
			throw new RuntimeException(msg);
		}
		if (processingCallable == null) {
			processingCallable = taskQueue.poll();
			return processingCallable;
		}
		return null;
	}

	/**
	 * Compares by identity, so only the exact callable handed out frees the slot; any other
	 * callable leaves the state unchanged and returns false.
	 */
	public boolean notifyCallableCompleted(HandleEventCallable callable) {
		if (processingCallable == callable) {
			processingCallable = null;
			return true;
		}
		return false;
	}

	public boolean isTaskProcessing() {
		return (processingCallable != null);
	}

	public HandleEventCallable getProcessingTask() {
		return processingCallable;
	}

	public boolean isQueueEmpty() {
		return (taskQueue.peek() == null);
	}
	
	/**
	 * False only when nothing runs and nothing waits, which is when the handler disposes the
	 * queue.
	 */
	public boolean isBusy() {
		return isTaskProcessing() || !isQueueEmpty();
	}

	/**
	 * Cannot be undone; the handler removes a disposed queue from its map while still holding the
	 * lock.
	 */
	public void dispose() {
		this.disposed = true;
	}

	public boolean isDisposed() {
		return this.disposed;
	}

	public Lock getLock() {
		return lock;
	}

	@Override
	public String toString() {
		return "["+queueId+"]";
	}
}
