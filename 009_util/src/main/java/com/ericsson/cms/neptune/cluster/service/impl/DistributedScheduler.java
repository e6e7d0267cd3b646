/*
 * Submits tasks to a named Hazelcast executor of the cluster service's instance. setClusterService
 * must come before start, which fetches the executor and fails fast without a started cluster
 * service. schedule and scheduleMulti throw once stop has dropped the executor. Single tasks go
 * through SchedulerUtils with the cluster service, while fan-out tasks go to every member and
 * their futures are merged into one.
 */
package com.ericsson.cms.neptune.cluster.service.impl;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.ericsson.cms.neptune.cluster.util.SchedulerUtils;
import com.hazelcast.config.ExecutorConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@link IDistributedSchedulerService} backed by the Hazelcast executor of the same name. The
 * cluster service must be set before the scheduler starts.
 *
 * @param <T> the result type of the tasks
 */
public class DistributedScheduler<T> implements IDistributedSchedulerService<T> {

    private final String name;
    /**
     * Threads of the executor on each member; 0 keeps the Hazelcast default.
     */
    private final int size;
    private IClusterService clusterService;
    private volatile IExecutorService executor;

    /**
     * @param name the service and executor name
     */
    public DistributedScheduler(String name) {
        this(name, 0);
    }

    /**
     * @param name the service and executor name
     * @param size the executor threads on each member
     */
    public DistributedScheduler(String name, int size) {
        this.name = name;
        this.size = size;
    }

    @Override
    public void start() {
        // Both the service and its instance are needed, so ClusterService.start must have run
        // first.
        if (clusterService == null || clusterService.getInstance() == null) {
            throw new IllegalStateException(name + ": no running cluster service");
        }
        HazelcastInstance instance = clusterService.getInstance();
        // The pool size is registered under the scheduler's name before the executor of that name
        // is fetched; with size 0 nothing is added, and the executor takes whatever config matches
        // the name.
        if (size > 0) {
            instance.getConfig().addExecutorConfig(new ExecutorConfig(name, size));
        }
        executor = instance.getExecutorService(name);
    }

    /**
     * Releases the executor of this member only; the tasks submitted keep running.
     */
    @Override
    public void stop() {
        // Only clears the reference; getExecutor throws afterwards until start fetches the
        // executor again.
        executor = null;
    }

    @Override
    public String getServiceName() {
        return name;
    }

    @Override
    public Future<T> schedule(Callable<T> callable) {
        return SchedulerUtils.submitTask(callable, getExecutor(), getClusterService());
    }

    @Override
    public Future<Collection<T>> scheduleMulti(Callable<T> callable) {
        // submitToAllMembers gives one future per member; only the futures are kept, so results
        // can't be matched back to members.
        return new AllMembersFuture<T>(getExecutor().submitToAllMembers(callable).values());
    }

    public IExecutorService getExecutor() {
        if (executor == null) {
            throw new IllegalStateException(name + " is not started");
        }
        return executor;
    }

    public IClusterService getClusterService() {
        return clusterService;
    }

    public void setClusterService(IClusterService clusterService) {
        this.clusterService = clusterService;
    }

    /**
     * The results of one task run on every member, in the order of the members.
     */
    private static final class AllMembersFuture<T> implements Future<Collection<T>> {
        private final Collection<Future<T>> futures;

        AllMembersFuture(Collection<Future<T>> futures) {
            this.futures = new ArrayList<Future<T>>(futures);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            boolean cancelled = false;
            for (Future<T> future : futures) {
                // Uses |= instead of || so that every future is asked to cancel, even after one
                // has already succeeded; the result is true if any was cancelled.
                cancelled |= future.cancel(mayInterruptIfRunning);
            }
            return cancelled;
        }

        @Override
        public boolean isCancelled() {
            for (Future<T> future : futures) {
                if (future.isCancelled()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isDone() {
            // True only when every member's future is done; with no futures it is true at once.
            for (Future<T> future : futures) {
                if (!future.isDone()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Collection<T> get() throws InterruptedException, ExecutionException {
            Collection<T> results = new ArrayList<T>(futures.size());
            for (Future<T> future : futures) {
                // Waits on the members one by one; the first failure throws its
                // ExecutionException, and the results gathered so far are dropped.
                results.add(future.get());
            }
            return results;
        }

        @Override
        public Collection<T> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // One deadline for the whole call, not one per future: with a 10 s timeout and a first
            // result after 7 s, the next wait gets about 3 s. Once the deadline has passed, each
            // remaining future gets 0 and must already be done.
            long deadline = System.nanoTime() + unit.toNanos(timeout);
            Collection<T> results = new ArrayList<T>(futures.size());
            for (Future<T> future : futures) {
                results.add(future.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS));
            }
            return results;
        }
    }
}
