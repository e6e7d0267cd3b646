/*
 * Collects the results of one callable broadcast to every cluster member into a single collection
 * future. Each underlying future reports through an IndexedCallback tagged with the current
 * generation number seq. Responses are gathered under a lock until there is one per future. A
 * recoverable failure bumps the generation and schedules a fresh broadcast whose futures replace
 * the old ones and whose start discards what was gathered. Callbacks from older generations are
 * ignored.
 */
package com.sysavio.workflow.core.service.concurrent;

import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.ICompletableFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Extension to {@link AbstractRecoverableFutureWrapper} which handles the one to many, aka broadcast, case...
 *
 * @param <T> - future type returned by this wrapper.
 */
public class RecoverableMultiFutureWrapper<T> extends AbstractRecoverableFutureWrapper<T, Collection<T>> {
	
	private static final Logger LOGGER = Logger.getLogger(RecoverableMultiFutureWrapper.class);
	
	private volatile Collection<Future<T>> futures;
	
	/**
	 * Generation number, starting at 0 and rising by one for each failure that is handled, so
	 * stale callbacks can be told apart.
	 */
	private AtomicInteger seq = new AtomicInteger(0);
	
	private AtomicReference<Collection<T>> result = new AtomicReference<>();
	
	private Lock lock = new ReentrantLock();
		
	private RecoverableMultiFutureWrapper() {
		
	}
	
	private void retry(Collection<Future<T>> futures) {
		// Set before start, which sizes the result list from these futures and registers callbacks
		// on them.
		this.futures = futures;
		start();
	}
	
	

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		boolean isCancelled = false;
		for (Future<T> f : futures) {
	        	isCancelled |= f.cancel(mayInterruptIfRunning);
	    }
		
		// Marks this wrapper cancelled when at least one member future accepted the cancel.
		return  isCancelled ? super.cancel(mayInterruptIfRunning) : false;
	}
	
	/**
	 * Start listening for call backs...
	 */
	private void start() {
		// Each start discards previously gathered responses, so a retry collects a full set from
		// the new broadcast.
		result.set(new ArrayList<T>(futures.size()));
		for (Future<T> f : futures) {
			((ICompletableFuture<T>) f).andThen(new IndexedCallback<T>(seq.get(), this));
		}
	}
	
	private void onResponse(int seq, T response) {
		// A lower tag means the callback belongs to a broadcast that was already abandoned after a
		// failure.
		if (seq < this.seq.get()) {
			LOGGER.debug("outdated callback received[" + response + "], skip");
			return;
		}
		
		// The lock serialises adds to the plain ArrayList together with the size check. The
		// response that brings the count up to the number of futures sets the result; for example,
		// with three members the third response added completes the wrapper.
		lock.lock();
		try {
			Collection<T> oldResult = result.get();
			oldResult.add(response);
			
			if (result.compareAndSet(oldResult, oldResult) && oldResult.size() == futures.size()) {
				LOGGER.debug(serviceName + " - Queue Size: " + queueSize.decrementAndGet());
				set(oldResult);
				doCallback();
			}
		} finally {
			lock.unlock();
		}

	}
	private void onFailure(int seq, Throwable t) {
		if (seq < this.seq.get()) {
			LOGGER.debug("outdated callback received[" + t + "], skip");
			return;
		}
		
		// Only the first failure of a generation gets past this check. If two members fail in
		// generation 0, the first moves seq to 1 and the second finds 1 and returns. From then on,
		// late responses tagged 0 are dropped as well.
		if (!this.seq.compareAndSet(seq, seq + 1)) {
			// already retried
			return;
		}
		
		LOGGER.debug(serviceName + " - Queue Size: " + queueSize.decrementAndGet());
		LOGGER.debug("Task: " + callable.toString() + " failed for " + (recoveryCount + 1) + "time(s).", t);
		try { 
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
			 
			 recoveryScheduler.schedule(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// Unlike the single-future wrapper, the count rises before submitting, so
						// a failed submit still counts as an attempt.
						recoveryCount++;
						try {
							// submitToAllMembers returns one future per member, and the map's
							// values become the new generation's futures.
							retry(executorService.submitToAllMembers(callable).values());
						} catch (Exception e) {
							LOGGER.warn("error when recovering task", e);
							setException(e);
							doCallback();
							return null;
						}
						
						LOGGER.debug(serviceName + " - Queue Size: " + queueSize.incrementAndGet());						
						return null;
					}
				});
		} catch (Exception e) {
			LOGGER.warn("error when recovering task", e);
			setException(e);
			doCallback();
		} 			
		
	}
	

	
	public void setFutures(Collection<Future<T>> futures) {
		this.futures = futures;
	}

	private static class IndexedCallback<T1> implements ExecutionCallback<T1> {
		/**
		 * Generation the wrapped future was registered under, handed back with each outcome.
		 */
		private final int seq;
		
		private final RecoverableMultiFutureWrapper<T1> future;
		
		private IndexedCallback(int seq, RecoverableMultiFutureWrapper<T1> future) {
			this.seq = seq;
			this.future = future;
		}

		@Override
		public void onResponse(T1 response) {
			future.onResponse(seq, response);
			
		}

		@Override
		public void onFailure(Throwable t) {
			future.onFailure(seq, t);
		}
		
	}
	
	public static class RecoverableMultiFutureBuilder<T> extends Builder<RecoverableMultiFutureBuilder<T>, RecoverableMultiFutureWrapper<T>, T, Collection<T>> {
		public RecoverableMultiFutureBuilder<T> futures(Collection<Future<T>> futures) {
			wrapper.setFutures(futures);
			return this;
		}

		@Override
		public RecoverableMultiFutureWrapper<T> build() {
			Validate.notNull(wrapper.callable);
			// An empty futures collection is rejected, because with no futures no response would
			// ever arrive to complete the wrapper.
			Validate.notEmpty(wrapper.futures);
			Validate.notNull(wrapper.executorService);
			Validate.notNull(wrapper.clusterService);
			Validate.notNull(wrapper.recoveryScheduler);
			Validate.notEmpty(wrapper.serviceName);
			Validate.notNull(wrapper.queueSize);
			wrapper.start();
			return wrapper;
		}

		@Override
		protected RecoverableMultiFutureWrapper<T> create() {
			return new RecoverableMultiFutureWrapper<T>();
		}

		@Override
		protected RecoverableMultiFutureBuilder<T> getThis() {
			return this;
		}		
		
	}

}
