package com.sysavio.workflow.core.service.internal;

import com.google.common.util.concurrent.AbstractFuture;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.MemberLeftException;
import com.sysavio.workflow.core.service.cluster.IClusterService;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.ITaskCompletionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * This class wraps a future in such a way that it re-executes it once a "recoverable error" occurs. It also keeps track of the number of recovery attempts and exits
 * whenever the maximum number of retry attempts is reached.
 */
public abstract class AbstractRecoverableFutureWrapper<T, R> extends AbstractFuture<R>{
	private static final Logger LOGGER = Logger.getLogger(AbstractRecoverableFutureWrapper.class);
	
	/**
	 * Used unless the builder sets maximumRetryAttempts.
	 */
	public static final int DEFAULT_MAXIMUM_RETRY = 10;
	
	protected Callable<T> callable;
	protected int recoveryCount = 0;
	protected ISchedulerService<Void> recoveryScheduler;
	protected IExecutorService executorService;
	protected IClusterService clusterService;
	protected final List<ITaskCompletionListener> listeners = new ArrayList<>(5);
	protected AtomicInteger queueSize;
	protected String serviceName;
	protected int maximumRetryAttempts = DEFAULT_MAXIMUM_RETRY;
	/**
	 * A copy-on-write set lets isRecoverableError iterate while the set is being filled through
	 * getRecoverableErrors, without a ConcurrentModificationException.
	 */
	protected final Set<Class<? extends Exception>> recoverableErrors = new CopyOnWriteArraySet<>();

	/**
	 * Decide whether the callable should be re-sent after the given error. A {@link MemberLeftException} is always recoverable;
	 * for an {@link ExecutionException} the cause must be one of the configured recoverable errors.
	 */
	protected boolean shouldRecover(Throwable exception){
		//the member running the task left the cluster
		if(exception instanceof MemberLeftException)
			return true;
		//execution exceptions must be delegated to orther recoverable errors
		if(exception instanceof ExecutionException)
			return isRecoverableError(exception.getCause()) ? true : false;
		// Any other error, including a RuntimeException thrown directly, is never recovered.
		return false;
	}
	
	/**
	 * Is this error recoverable (can this wrapper reschedule the task)
	 * @param error the error to check
	 * @return true if it is recoverable
	 */
	public boolean isRecoverableError(Throwable error){
		// isInstance also matches subclasses of a listed class. An empty set or a null error gives
		// false.
		for(Class<? extends Exception> errorClass : recoverableErrors)
			if(errorClass.isInstance(error))
				return true;
		return false;
	}
	
	/**
	 * Send the callback to all listeners
	 */
	protected void doCallback(){
		// Listeners run in insertion order, and a failing one does not stop the rest. Only
		// Exception is caught, so an Error still propagates.
		for(ITaskCompletionListener listener : listeners){
			try{
				listener.onTaskCompleted(callable, (Future) this);
			}catch(Exception e){
				//we log the error since we do not fail the task because one listeners has a problem
				LOGGER.warn("error when calling listener: " + e.getLocalizedMessage());
			}
		}
	}

	public void setCallable(Callable<T> callable){
		this.callable = callable;
	}
	
	public void setRecoveryScheduler(ISchedulerService<Void> recoveryScheduler){
		this.recoveryScheduler = recoveryScheduler;
	}
	
	public void setExecutorService(IExecutorService executorService){
		this.executorService = executorService;
	}
	
	public void setClusterService(IClusterService clusterService){
		this.clusterService = clusterService;
	}
	
	public void setQueueSize(AtomicInteger queueSize){
		this.queueSize = queueSize;
	}
	
	public void setServiceName(String serviceName){
		this.serviceName = serviceName;
	}
	
	public void setMaximumRetryAttempts(int maximumRetryAttempts){
		this.maximumRetryAttempts = maximumRetryAttempts;
	}
	
	/**
	 * Returns the live list; the builder appends to it rather than replacing it.
	 */
	public List<ITaskCompletionListener> getListeners(){
		return listeners;
	}
	
	public Set<Class<? extends Exception>> getRecoverableErrors() {
		return recoverableErrors;
	}
	
	/**
	 * The self-referencing type B lets chained calls on a subclass builder return that subclass.
	 */
	public abstract static class Builder<B extends Builder<B, W, T1, R1>, W extends AbstractRecoverableFutureWrapper<T1, R1>, T1, R1>{
		/**
		 * This initializer runs while the base Builder is being constructed, before any subclass
		 * fields are set. So create() must not depend on subclass builder state.
		 */
		protected W wrapper = create();
		protected Builder(){}
		
		public B callable(Callable<T1> callable){
			wrapper.setCallable(callable);
			return getThis();
		}
		
		public B executorService(IExecutorService executorService){
			wrapper.setExecutorService(executorService);
			return getThis();
		}
		
		public B clusterService(IClusterService clusterService){
			wrapper.setClusterService(clusterService);
			return getThis();
		}
		
		public B recoveryScheduler(ISchedulerService<Void> recoveryScheduler){
			wrapper.setRecoveryScheduler(recoveryScheduler);
			return getThis();
		}

		public B listeners(List<ITaskCompletionListener> listeners) {
			// Appends to any listeners already added, so repeated calls accumulate. A null list
			// throws NullPointerException.
			wrapper.getListeners().addAll(listeners);
			return getThis();
		}
		
		public B queueSize(AtomicInteger queueSize){
			wrapper.setQueueSize(queueSize);
			return getThis();
		}
		
		public B serviceName(String serviceName){
			wrapper.setServiceName(serviceName);
			return getThis();
		}
		
		public B maximumRetryAttempts(int maximumRetryAttempts){
			wrapper.setMaximumRetryAttempts(maximumRetryAttempts);
			return getThis();
		}

		public B recoverableErrors(Set<Class<? extends Exception>> recoverableErrors) {
			// Adds to the existing set, so repeated calls accumulate. Duplicates are ignored by
			// the set.
			wrapper.getRecoverableErrors().addAll(recoverableErrors);
			return getThis();
		}
		
		protected abstract W create();
		public abstract W build();
		protected abstract B getThis();
	}
}
