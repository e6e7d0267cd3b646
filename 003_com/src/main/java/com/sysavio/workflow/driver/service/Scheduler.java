/*
 * Runs callables after a delay given in milliseconds, using a ScheduledThreadPoolExecutor whose
 * threads are named after this scheduler. The core and maximum pool sizes come either from the
 * scheduler resource bundle in this package or from the constructor arguments.
 */
package com.sysavio.workflow.driver.service;

import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Scheduler<T> implements ISchedulerService<T> {

	private int size;
	private int max;

	private String name;

	private ScheduledThreadPoolExecutor executor;

	public Scheduler(String name) {

		this.name = name;

		final ResourceBundle bundle = ResourceBundle
		.getBundle(getClass().getPackage().getName() + ".scheduler");

		// A missing key throws MissingResourceException, and a value that is not a number throws
		// NumberFormatException.
		this.size = Integer.parseInt(bundle.getString("scheduler.pool.size"));
		this.max = Integer.parseInt(bundle.getString("scheduler.pool.max"));

		this.executor = new ScheduledThreadPoolExecutor(this.size);
		this.executor.setMaximumPoolSize(this.max);
		this.executor.setThreadFactory(new NamedThreadFactory());

	}

	public Scheduler(String name, int size, int max) {

		this.name = name;

		this.size = size;
		this.max = max;

		this.executor = new ScheduledThreadPoolExecutor(this.size);
		this.executor.setMaximumPoolSize(this.max);
		this.executor.setThreadFactory(new NamedThreadFactory());

	}

	@Override
	public Future<T> schedule(Callable<T> callable, long delay) {
		// A zero or negative delay runs the task as soon as a thread is free. After stop, this
		// throws RejectedExecutionException.
		final Future<T> future = this.executor.schedule(callable, delay,
				TimeUnit.MILLISECONDS);
		return future;
	}

	@Override
	public Future<T> schedule(Callable<T> callable) {
		return this.schedule(callable, 0L);
	}

	@Override
	public int count() {
		// Counts tasks that are waiting, including delayed ones not yet due, but not tasks already
		// running.
		final BlockingQueue<Runnable> queue = this.executor.getQueue();
		final int count = queue.size();
		return count;
	}

	@Override
	public void purge() {
		// Removes cancelled tasks from the queue, so count no longer includes them.
		this.executor.purge();
	}

	@Override
	public void start() {
		// Starts one core thread ahead of the first task; after stop it starts nothing.
		this.executor.prestartCoreThread();
	}

	@Override
	public void stop() {
		// Interrupts running tasks and discards queued ones; a stopped executor cannot be started
		// again.
		this.executor.shutdownNow();
	}

	@Override 
	public String getServiceName() {
		return this.name;
	}

	/**
	 * Thread factory that names threads after the scheduler.
	 */
	private class NamedThreadFactory implements ThreadFactory {

		/** The default factory. */
		final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

		/** The thread number. */
		final AtomicInteger threadNumber = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			final Thread thread = this.defaultFactory.newThread(r);
			// Threads are named like "Timer Pool-1", "Timer Pool-2", with a separate counter for
			// each scheduler.
			thread.setName(name + "-" + this.threadNumber.getAndIncrement());
			return thread;
		}

	}

}
