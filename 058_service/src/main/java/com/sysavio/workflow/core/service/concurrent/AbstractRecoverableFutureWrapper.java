/*
 * Base future, built on Guava's AbstractFuture, for a task submitted through a Hazelcast executor
 * that may be resubmitted when it fails. It holds what subclasses need when a run fails: the
 * callable, the executor and cluster service to submit through, the scheduler that runs the
 * resubmission, a queue counter shared between wrappers, and the retry limit. Subclasses call
 * shouldRecover to choose between retrying and failing, and call doCallback once they complete the
 * future. The nested Builder fills one wrapper through the setters and leaves validation and
 * start-up to each subclass.
 */
package com.sysavio.workflow.core.service.concurrent;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.google.common.util.concurrent.AbstractFuture;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.MemberLeftException;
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
 * Abstract implementations of wrapper class which add failover in case of node failure.
 * 
 *
 * @param <T> given return type of the tasks
 * @param <R> returned wrapped type, if one to many or many to one tasks are called
 */
public abstract class AbstractRecoverableFutureWrapper<T, R> extends AbstractFuture<R> {
	private static final Logger LOGGER = Logger.getLogger(AbstractRecoverableFutureWrapper.class);

	
	public static final int DEFAULT_MAXIMUM_RETRY = 10;
		
	protected Callable<T> callable;
	
	/**
	 * Number of resubmissions so far. Subclasses compare it with maximumRetryAttempts.
	 */
	protected int recoveryCount = 0;
	
	protected ISchedulerService<Void> recoveryScheduler;
	
	protected IExecutorService executorService;
	
	protected IClusterService clusterService;
	
	protected final List<ITaskCompletionListener> listeners = new ArrayList<>(5);
	
	/**
	 * Counter shared with the submitting side. Subclasses decrement it when a run ends and
	 * increment it when they resubmit.
	 */
	protected AtomicInteger queueSize;
	
	protected String serviceName;
	
	protected int maximumRetryAttempts = DEFAULT_MAXIMUM_RETRY;	
	
	/**
	 * Internal set of exception types which will cause task to recover opposed to be marked as failed...
	 */
	protected final Set<Class<? extends Exception>> recoverableErrors = new CopyOnWriteArraySet<>();
	
   
	
	/**
	 * A MemberLeftException always recovers. An ExecutionException recovers only when its cause
	 * matches a registered type, and anything else fails, including a registered type thrown
	 * without wrapping. Example: an ExecutionException caused by an IllegalStateException recovers
	 * only if IllegalStateException or a supertype such as RuntimeException is registered.
	 */
	protected boolean shouldRecover(final Throwable exception) {
		if (exception instanceof MemberLeftException) {
			return true;
		} else if (exception instanceof ExecutionException) {
			return isRecoverableError(exception.getCause());
		}
		return false;
	}
	
	public boolean isRecoverableError(Throwable error) {
		// The copy-on-write set lets this loop run while other threads add types through
		// getRecoverableErrors.
		for (Class<? extends Exception> errorClass : this.recoverableErrors) {
			if (errorClass.isInstance(error)) {
				return true;
			}
		}
		return false;
	}
	
	protected void doCallback() {
		for (ITaskCompletionListener listener : listeners) {
			// Each listener receives the original callable and this future. An exception from one
			// listener is logged, and the remaining listeners are still called.
			try {
				listener.onTaskCompleted(callable, (Future) this);
			} catch (Exception e) {
				LOGGER.warn("error when calling listener: " + e.getLocalizedMessage());
			}
		}		
	}

	public void setCallable(Callable<T> callable) {
		this.callable = callable;
	}
	
	public void setRecoveryScheduler(ISchedulerService<Void> recoveryScheduler) {
		this.recoveryScheduler = recoveryScheduler;
	}
	
	public void setExecutorService(IExecutorService executorService) {
		this.executorService = executorService;
	}
	
	public void setClusterService(IClusterService clusterService) {
		this.clusterService = clusterService;
	}
	
	
	public void setQueueSize(AtomicInteger queueSize) {
		this.queueSize = queueSize;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	public void setMaximumRetryAttempts(int maximumRetryAttempts) {
		this.maximumRetryAttempts = maximumRetryAttempts;
	}	

	/**
	 * Modifiable list of listeners that will be called in the event of task completion, success or failure.
	 * @return list of listeners
	 */
	public List<ITaskCompletionListener> getListeners() {
		return listeners;
	}
	
	/**
	 * Additional set of exception which also represent recoverable state.
	 * @return modifiable set of recoverable exception types
	 */
	public Set<Class<? extends Exception>> getRecoverableErrors() {
		return recoverableErrors;
	}
	
	public abstract static class Builder<B extends Builder<B, W, T, R>, W extends AbstractRecoverableFutureWrapper<T, R>, T, R>  {
		protected W wrapper;
		
		/**
		 * The wrapper is created up front, so each setter call below writes straight into it.
		 */
		protected Builder() {
			wrapper = create();
		}
		
		/**
		 * Each setter returns getThis, so a chain keeps the concrete builder type and its extra
		 * methods.
		 */
		public B callable(Callable<T> callable) {
			wrapper.setCallable(callable);
			return getThis();
		}
		
		public B executorService(IExecutorService executorService) {
			wrapper.setExecutorService(executorService);
			return getThis();
		}
		
		public B clusterService(IClusterService clusterService) {
			wrapper.setClusterService(clusterService);
			return getThis();
		}
			
		public B recoveryScheduler(ISchedulerService<Void> recoveryScheduler) {
			wrapper.setRecoveryScheduler(recoveryScheduler);
			return getThis();
		}
		
		public B listeners(List<ITaskCompletionListener> listeners) {
			// Adds to the listeners already present rather than replacing them, and
			// recoverableErrors below behaves the same way.
			wrapper.getListeners().addAll(listeners);
			return getThis();
		}
		
		public B queueSize(AtomicInteger queueSize) {
			wrapper.setQueueSize(queueSize);
			return getThis();
		}
		
		public B serviceName(String serviceName) {
			wrapper.setServiceName(serviceName);
			return getThis();
		}
		
		public B maximumRetryAttempts(int maximumRetryAttempts) {
			wrapper.setMaximumRetryAttempts(maximumRetryAttempts);
			return getThis();
		}
		
		public B recoverableErrors(Set<Class<? extends Exception>> recoverableErrors) {
			wrapper.getRecoverableErrors().addAll(recoverableErrors);
			return getThis();
		}
		
		/**
		 * Subclasses check the required fields and start listening before returning the wrapper.
		 */
		public abstract W build();

		protected abstract B getThis();
		protected abstract W create();
		
	}
	

	

}
