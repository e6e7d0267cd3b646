package com.sysavio.workflow.core.service.concurrent;

import com.google.common.util.concurrent.AbstractFuture;
import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.ICompletableFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.Validate;

/**
 * Multi-threaded future used to create a thread level synchronization point across multiple threads. Responses from the various 
 * future are cumulated in a result collection. Once all results are received, the client is notified. Once one future fails, the 
 * whole result collection will will held to that exception and notify listener. An {@link AtomicReference} is used to ensure that only 
 * one exception is fired.
 *
 * @param <T> Return type
 */
public class MultiFuture<T> extends AbstractFuture<Collection<T>> implements ExecutionCallback<T>{
	private final Collection<Future<T>> futures;
	private AtomicReference<Throwable> exception = new AtomicReference<>();
	private Collection<T> result;
	private Lock lock = new ReentrantLock();
	/**
	 * Multi-threaded future used to create a thread level synchronization point across multiple threads. Responses from the various 
	 * future are cumulated in a result collection. Once all results are received, the client is notified. Once one future fails, the 
	 * whole result collection will will held to that exception and notify listener. An {@link AtomicReference} is used to ensure that only 
	 * one exception is fired.
	 * @param c the future collection
	 */
	public MultiFuture(Collection<Future<T>> c) {
		// Null or empty input is rejected up front. With no futures, no callback would ever fire
		// and this future would never complete.
		Validate.notEmpty(c);
		this.futures = c;
		result = new ArrayList<>(futures.size());
		// Every future must be an ICompletableFuture or the cast throws ClassCastException. Each
		// one reports back through onResponse or onFailure.
		for(Future<T> f : futures)
			ICompletableFuture.class.cast(f).andThen(this);
	}
	
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		boolean isCancelled = false;
		for(Future<T> f : futures)
			isCancelled |= f.cancel(mayInterruptIfRunning);
		// This future is marked cancelled only if at least one underlying future was cancelled.
		// Otherwise it returns false and stays pending.
		return isCancelled ? super.cancel(mayInterruptIfRunning) : false;
	}

	@Override
	public void onResponse(T response) {
		// The add and the size check happen under one lock, so exactly one callback sees the count
		// reach futures.size() and calls set. Results are kept in completion order, not in the
		// order of the futures.
		lock.lock();
		try{
			result.add(response);
			//all futures have completed?
			if(result.size() == futures.size())
				//set the result
				set(result);
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Notify exception if and only if one is not already fired
	 */
	@Override
	public void onFailure(Throwable t) {
		//only set once per instance
		if(exception.compareAndSet(null, t))
			//callback the exception
			setException(t);
	}
}
