/*
 * Runs queued event deliveries on scheduled thread pools. Without an assigner it holds one pool of
 * threadSize threads. With one, it holds threadSize single-thread pools and the assigner picks a
 * pool per event, so events given the same index run in submission order on one thread. count and
 * getActiveCount sum over all pools for the mediator's report.
 */
package com.sysavio.workflow.core.event;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**  异步事件执行器
 *
 */
public class EventScheduler {

	private String name;
	private ScheduledThreadPoolExecutor[] executors = null;
	private IWorkerThreadAssigner assigner;
	private static final Logger LOGGER = Logger.getLogger(EventScheduler.class);

	public EventScheduler(String name, int threadSize) {
		this(name, threadSize, null);
	}

	/**
	 * @param name: 执行器名称
	 * @param threadSize: 工作者线程数
	 * @param assigner: 为事件分配工作者线程的分配器
	 */
	public EventScheduler(String name, int threadSize, IWorkerThreadAssigner assigner) {
		this.name = name;
		this.assigner = assigner;
		if (assigner == null) {
			executors =
					new ScheduledThreadPoolExecutor[]{new ScheduledThreadPoolExecutor(threadSize,
							new NamedThreadFactory())};
		} else {
			executors = new ScheduledThreadPoolExecutor[threadSize];
			for (int i = 0; i < executors.length; ++i) {
				executors[i] = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(i + 1));
			}
		}

	}

	public void schedule(WorkflowEvent event, Runnable command) {
		ScheduledThreadPoolExecutor executor = selectExecutor(event);
		// A zero delay queues the task to run as soon as a thread of that pool is free.
		executor.schedule(command, 0, TimeUnit.MILLISECONDS);
	}

	private ScheduledThreadPoolExecutor selectExecutor(WorkflowEvent event) {

		if (assigner == null) {
			return executors[0];

		}
		int index = assigner.assign(executors.length, event);
		// Out-of-range indexes fall back to a random pool; with 4 pools, an index of 4 is logged
		// as #5 and replaced by one of #1 to #4.
		if (index < 0 || index > executors.length - 1) {
			int invalidIndex = index;
			Random random = new Random();
			index = random.nextInt(executors.length);
			LOGGER.warn("Assigner assigned a invalid event thread #" + (invalidIndex + 1)
					+ " to event:" + event.toString()
					+ ", use the random event thread #" + (index + 1));
		}
		return executors[index];
	}

	public long count() {
		long total = 0;
		for (ScheduledThreadPoolExecutor executor : executors) {
			// Counts tasks waiting in each pool's queue, not those already running.
			total += executor.getQueue().size();
		}
		return total;
	}

	public void shutdown() {
		for (ScheduledThreadPoolExecutor executor : executors) {
			executor.shutdown();
		}
	}

	private class NamedThreadFactory implements ThreadFactory {
		final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		private int index;

		public NamedThreadFactory(int i) {
			this.index = i;
		}

		public NamedThreadFactory() {
			this.index = -1;
		}

		private int getThreadNumber() {
			// Single-thread pools keep their fixed number i + 1, while the shared pool numbers its
			// threads from 1 upward, giving names such as "event-bus-common-1" or
			// "event-bus-FooEvent-2" for a scheduler named "x.FooEvent".
			return (this.index > 0) ? index : threadNumber.incrementAndGet();
		}

		final AtomicInteger threadNumber = new AtomicInteger(0);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = defaultFactory.newThread(r);
			thread.setName("event-bus-" + EventNameUtils.getEventSimpleName(name) + "-"
					+ getThreadNumber());
			thread.setDaemon(true);
			return thread;
		}
	}

	public int getActiveCount() {
		int count = 0;
		for (ScheduledThreadPoolExecutor executor : executors) {
			count += executor.getActiveCount();
		}
		return count;
	}

}
