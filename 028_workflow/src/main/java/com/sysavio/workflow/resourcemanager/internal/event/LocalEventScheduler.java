package com.sysavio.workflow.resourcemanager.internal.event;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ITaskCompletionListener;
import com.sysavio.workflow.core.service.thread.Scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * This class is a scheduler used for managing local events.
 * 
 *
 */
public class LocalEventScheduler extends Scheduler<Void> implements ILocalEventScheduler {

	/**
	 * Copy-on-write lets done() iterate on executor threads while listeners are added or removed,
	 * without a ConcurrentModificationException.
	 */
	private final List<ITaskCompletionListener> listeners = 
			new CopyOnWriteArrayList<ITaskCompletionListener>();

	/**
	 * Constructor.
	 * 
	 * @param size the number of threads to dedicate for execution.
	 * @param max  the maximum number of enqueued threads.
	 */
	public LocalEventScheduler(final int size, final int max) {
		super("resource-localEvents", size, max);
	}

	@Override
	public void setRegistry(final ServiceRegistry registry) {
	}

	@Override
	public Future<Void> schedule(final HandleEventCallable callable) {
		LocalHandleEventCallableFuture result = new LocalHandleEventCallableFuture(callable);
		// The wrapping future itself is run, so its done() fires after the callable returns,
		// throws or is cancelled.
		this.getExecutor().execute(result);
		return result;
	}

	@Override
	public void addTaskCompletionListener(ITaskCompletionListener listener) {
		if (listener != null) {
			this.listeners.add(listener);
		}
	}

	@Override
	public void removeTaskCompletionListener(ITaskCompletionListener listener) {
		if (listener != null) {
			this.listeners.remove(listener);
		}		
	}
	
	/**
	 * Private class used to hear when the schedule job is done
	 * so that we can notify task completion listeners.
	 */
	private final class LocalHandleEventCallableFuture extends FutureTask<Void> {

		private final HandleEventCallable callable;

		public LocalHandleEventCallableFuture(final HandleEventCallable callable) {
			super(callable);
			this.callable = callable;
		}

		/* (non-Javadoc)
		 * @see java.util.concurrent.FutureTask#done()
		 */
		@Override
		protected void done() {
			// Notify the execution task completion listeners.
			super.done();
			
			// Only events whose key has a queue ID notify listeners; others complete silently.
			if (callable.getEventKey().getQueueId() != null) {
				for (ITaskCompletionListener listener : listeners) {
					// A listener's exception is swallowed so the remaining listeners are still
					// notified.
					try {
						listener.onTaskCompleted(callable, this);
					} catch (Exception ignore) {
					}
				}
			}
		}
	}
}
