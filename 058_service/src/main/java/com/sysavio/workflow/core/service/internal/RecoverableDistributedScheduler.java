/*
 * Schedules callables on the cluster executor and wraps each returned future in a recoverable
 * wrapper that carries the callable, the executor, the cluster service, a separate recovery
 * scheduler, the retry limit, the completion listeners and the set of recoverable exception
 * classes. start must run before scheduling, because it creates the recovery scheduler that every
 * wrapper receives, and stop discards it again. One queue-size counter is incremented on each
 * schedule call, and the same counter object is handed to every wrapper, so all of them share it.
 */
package com.sysavio.workflow.core.service.internal;

import com.ericsson.cms.neptune.cluster.util.SchedulerUtils;
import com.hazelcast.core.ICompletableFuture;
import com.sysavio.workflow.core.service.concurrent.RecoverableFutureWrapper;
import com.sysavio.workflow.core.service.concurrent.RecoverableMultiFutureWrapper;
import com.sysavio.workflow.core.service.thread.IRecoverableSchedulerService;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.ITaskCompletionListener;
import com.sysavio.workflow.core.service.thread.Scheduler;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Recoverable version of {@link DistributedScheduler}
 *
 */
public class RecoverableDistributedScheduler<T> extends DistributedScheduler<T>
	implements IRecoverableSchedulerService<T> {
    private static final Logger LOGGER = Logger.getLogger(RecoverableDistributedScheduler.class);

    /**
     * Copy-on-write collections let other threads add or remove error classes and listeners while
     * these collections are being iterated, without locking.
     */
    private final Set<Class<? extends Exception>> recoverableErrors = new CopyOnWriteArraySet<>();
    private final List<ITaskCompletionListener> listeners = new CopyOnWriteArrayList<>();
    private static final int MAX_RECOVERY_COUNT = 10;
    private ISchedulerService<Void> recoveryScheduler;
    /**
     * Read only in start, where it is passed to the recovery Scheduler, so a scheduler already
     * started keeps the value it was built with.
     */
    private int recoverySize = 1;

    /**
     * Copied into each wrapper as an int when the wrapper is built, so setMaximumRetryAttempts
     * affects only tasks scheduled after the call.
     */
    private int maximumRetryAttempts = MAX_RECOVERY_COUNT;
    /**
     * Created in both base constructors; the three-argument constructor gets it by delegating to
     * the two-argument one.
     */
    private final AtomicInteger queueSize;

    public RecoverableDistributedScheduler(final String name) {
	super(name);
	queueSize = new AtomicInteger(0);
    }

    public RecoverableDistributedScheduler(final String name, final int size) {
	super(name, size);
	queueSize = new AtomicInteger(0);
    }

    public RecoverableDistributedScheduler(final String name, final int size, final int recoverySize) {
	this(name, size);
	this.recoverySize = recoverySize;
    }

    @Override
    public Future<T> schedule(final Callable<T> callable) {
	// The cast expects SchedulerUtils to return a Hazelcast ICompletableFuture for this executor.
	final ICompletableFuture<T> actual = (ICompletableFuture<T>) SchedulerUtils.submitTask(callable, this.getExecutor(), this.getClusterService());
	LOGGER.debug(this.getServiceName() + " - Queue Size: " + this.queueSize.incrementAndGet());
	return new RecoverableFutureWrapper.RecoverableFutureBuilder<T>()
		.callable(callable)
		.future(actual)
		.executorService(this.getExecutor())
		.clusterService(this.getClusterService())
		.recoveryScheduler(this.recoveryScheduler)
		.maximumRetryAttempts(this.maximumRetryAttempts)
		.queueSize(this.queueSize)
		.listeners(this.listeners)
		.recoverableErrors(this.recoverableErrors)
		.serviceName(this.getServiceName())
		.build();
    }

    /**
     * Runs the same callable on every cluster member and wraps all members' futures in one
     * multi-future; one call adds one to the queue counter, however many members there are.
     */
    public Future<Collection<T>> scheduleMulti(final Callable<T> callable) {
	final Collection<Future<T>> actual = this.getExecutor().submitToAllMembers(callable).values();

	LOGGER.debug(this.getServiceName() + " - Queue Size: " + this.queueSize.incrementAndGet());
	return new RecoverableMultiFutureWrapper.RecoverableMultiFutureBuilder<T>()
		.callable(callable)
		.futures(actual)
		.executorService(this.getExecutor())
		.clusterService(this.getClusterService())
		.recoveryScheduler(this.recoveryScheduler)
		.maximumRetryAttempts(this.maximumRetryAttempts)
		.queueSize(this.queueSize)
		.listeners(this.listeners)
		.recoverableErrors(this.recoverableErrors)
		.serviceName(this.getServiceName())
		.build();
    }

    @Override
    public void addRecoverableError(final Class<? extends Exception> errorClass) {
	this.recoverableErrors.add(errorClass);
    }

    @Override
    public int getMaximumRetryAttempts() {
	return this.maximumRetryAttempts;
    }

    @Override
    public void setMaximumRetryAttempts(final int maximumRetryAttempts) {
	this.maximumRetryAttempts = maximumRetryAttempts;
    }

    @Override
    public void addTaskCompletionListener(final ITaskCompletionListener listener) {
	this.listeners.add(listener);
    }

    @Override
    public void removeTaskCompletionListener(final ITaskCompletionListener listener) {
	this.listeners.remove(listener);
    }


    /**
     * @return the recoveryScheduler
     */
    public ISchedulerService<Void> getRecoveryScheduler() {
        return this.recoveryScheduler;
    }

    /**
     * @return the recoverableErrors
     */
    public Set<Class<? extends Exception>> getRecoverableErrors() {
        // Returns the live set rather than a copy, so adding to it has the same effect as
        // addRecoverableError.
        return this.recoverableErrors;
    }

    /**
     * @return the listeners
     */
    public List<ITaskCompletionListener> getListeners() {
        return this.listeners;
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.core.service.Service#start()
     */
    @Override
    public void start() {
	super.start();
	final String name = this.getServiceName() + "-recovery";
	// The recovery scheduler is named after this service with a -recovery suffix and started here;
	// until start runs, schedule hands each wrapper a null recovery scheduler.
	this.recoveryScheduler = new Scheduler<>(name, 1, this.recoverySize);
	this.recoveryScheduler.start();
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.core.service.internal.DistributedScheduler#stop()
     */
    @Override
    public void stop() {
	// The recovery scheduler is stopped before the distributed one, and the field is set to null
	// so that a later start builds a fresh one.
	this.recoveryScheduler.stop();
	this.recoveryScheduler = null;
	super.stop();
    }



}
