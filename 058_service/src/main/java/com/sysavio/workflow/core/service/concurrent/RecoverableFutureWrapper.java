/*
 * Wraps a single Hazelcast future, mirrors its outcome, and resubmits the task when the failure is
 * recoverable. The builder sets every field and calls start, which registers this object as the
 * future's callback. onResponse then completes the wrapper. onFailure either completes it with the
 * error or schedules a resubmission that replaces the future and registers the same callback on
 * it.
 */
package com.sysavio.workflow.core.service.concurrent;

import com.ericsson.cms.neptune.cluster.util.SchedulerUtils;
import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.ICompletableFuture;

import java.util.concurrent.Callable;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Extension to {@link AbstractRecoverableFutureWrapper} which handles the one to one case...
 *
 * @param <T> - future type returned by this wrapper.
 */
public class RecoverableFutureWrapper<T> extends AbstractRecoverableFutureWrapper<T, T> implements ExecutionCallback<T> {
	private static final Logger LOGGER = Logger.getLogger(RecoverableFutureWrapper.class);
	
	/**
	 * Volatile because the recovery task replaces it on a scheduler thread while cancel may read
	 * it from another thread.
	 */
	private volatile ICompletableFuture<T> future;
	

	private RecoverableFutureWrapper() {
		
	}

	private void start() {		
		future.andThen(this);
	}
	
	
	
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
        // This wrapper is marked cancelled only when the current underlying future accepted the
        // cancel.
        return future.cancel(mayInterruptIfRunning) ? super.cancel(mayInterruptIfRunning) : false;
	}
	
	@Override
	public void onResponse(T response) {
		LOGGER.debug(serviceName + " - Queue Size: " + queueSize.decrementAndGet());
		set(response);
		doCallback();		
	}

	@Override
	public void onFailure(Throwable t) {		
		LOGGER.debug(serviceName + " - Queue Size: " + queueSize.decrementAndGet());
		LOGGER.debug("Task: " + callable.toString() + " failed for " + (recoveryCount + 1) + "time(s).", t);
		try { 
		     // With the default limit of 10, recoveryCount reaches 10 after ten resubmissions, so
		     // the eleventh failure fails the task, for at most eleven runs in total.
		     if (!shouldRecover(t) || recoveryCount >= maximumRetryAttempts) {
				if (recoveryCount >= maximumRetryAttempts) {
					LOGGER.warn("Task: " + callable.toString() + " has exceeded " + maximumRetryAttempts + " attempts to recover, failing task.");
				}					
			    setException(t);
			    doCallback();
			    return;	
		     }
			 
			 String name = callable.toString();
			 LOGGER.debug("Recovering task: " + name + ", rescheduling...");
			 final ExecutionCallback<T> callback = this;
			 recoveryScheduler.schedule(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							// recoveryCount rises only after a successful submit. If submitting
							// throws, the wrapper fails with that exception instead.
							future = (ICompletableFuture<T>) SchedulerUtils.submitTask(
									callable, 
									executorService, 
									clusterService);
							LOGGER.debug(serviceName + " - Queue Size: " + queueSize.incrementAndGet());						
							recoveryCount++;
							// The new future reports back to this same object, so its outcome
							// arrives through onResponse or onFailure.
							future.andThen(callback);
						} catch (Exception e) {
							LOGGER.warn("error when recovering task", e);
							setException(e);
							doCallback();
						}
						return null;
					}
				});
		} catch (Exception e) {
			// Reached if the checks or the scheduling itself throw, and the wrapper then fails
			// with that exception.
			LOGGER.warn("error when recovering task", e);
			setException(e);
			doCallback();
		} 			
		
	}
	
	public void setFuture(ICompletableFuture<T> future) {
		this.future = future;
	}
	
	public static class RecoverableFutureBuilder<T> extends Builder<RecoverableFutureBuilder<T>, RecoverableFutureWrapper<T>, T, T>   {
		public RecoverableFutureBuilder<T> future(ICompletableFuture<T> future) {
			wrapper.setFuture(future);
			return this;
		}

		@Override
		public RecoverableFutureWrapper<T> build() {			
			// A null or empty required field makes build throw IllegalArgumentException before
			// start registers the callback.
			Validate.notNull(wrapper.callable);
			Validate.notNull(wrapper.future);
			Validate.notNull(wrapper.executorService);
			Validate.notNull(wrapper.clusterService);
			Validate.notNull(wrapper.recoveryScheduler);
			Validate.notEmpty(wrapper.serviceName);
			Validate.notNull(wrapper.queueSize);	
			wrapper.start();
			return wrapper;
		}

		@Override
		protected RecoverableFutureWrapper<T> create() {
			return new RecoverableFutureWrapper<T>();
		}

		@Override
		protected RecoverableFutureBuilder<T> getThis() {
			return this;
		}
		
	}

}
