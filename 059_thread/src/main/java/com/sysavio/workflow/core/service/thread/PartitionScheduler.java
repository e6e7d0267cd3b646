/*
 * Runs tasks on a fixed set of single-thread scheduled executors, picking the executor from the
 * hash code of a key so that tasks with equal keys run on one thread in submission order. Every
 * scheduling method goes through selectExecutor, which maps the hash to an index into the
 * executors array. Overloads without a key use the task object's own hash, so only the same task
 * instance keeps to one thread. start, stop, purge and count apply to every executor in the array.
 */
package com.sysavio.workflow.core.service.thread;

import com.sysavio.workflow.core.event.EventNameUtils;

import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * 一个可分区执行的{@link ISchedulerExecutor}，以一个Object算出hashcode作为key,
 * 将事件放到固定的队列来执行。 可以保证一个事件的执行顺序。
 * 
 */
public class PartitionScheduler<T> implements ISchedulerExecutor<T> {
	private String name;// 线程名前缀
	/**
	 * Also the divisor in selectExecutor; a size of zero makes every schedule call throw
	 * ArithmeticException.
	 */
	private int threadNumber;// 线程总个数
	private ScheduledThreadPoolExecutor[] executors = null;
	private boolean daemonMod = false;
	private static final Logger LOGGER = Logger.getLogger(PartitionScheduler.class);

	public PartitionScheduler(String name, int size) {
		this(name, size, false);
	}

	/**
	 * @param name
	 *            poolName+"-"+threadNumber
	 * @param size
	 *            child threads number
	 */
	public PartitionScheduler(String name, int size, boolean daemonMod) {
		threadNumber = size;
		this.name = name;
		this.daemonMod = daemonMod;
		executors = new ScheduledThreadPoolExecutor[size];
		for (int i = 0; i < executors.length; i++) {
			// Each executor has one core thread, which is what keeps per-key order; thread i gets
			// the name suffix i+1, e.g. size 3 gives suffixes 1, 2 and 3.
			executors[i] = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(i + 1));
		}
	}

	/**
	 * 
	 * <pre>
	 * 方法说明: 将此任务放入key对应的固定队列执行
	 * 方法参数: @param key 分区用的key
	 * &#0064;param command 任务的实现
	 * &#0064;return 任务的操作实例
	 */
	public Future<?> schedule(Object key, Runnable command) {
		ScheduledThreadPoolExecutor executor = selectExecutor(key);
		return executor.schedule(command, 0, TimeUnit.MILLISECONDS);
	}

	/**
	 * 
	 * <pre>
	 * 方法说明: 将此任务放入key对应的固定队列执行
	 * 方法参数: @param key 分区用的key
	 * &#0064;param callable 任务的实现
	 * &#0064;return 任务的操作实例
	 */
	public Future<?> schedule(Object key, Callable<Void> callable) {
		ScheduledThreadPoolExecutor executor = selectExecutor(key);
		return executor.schedule(callable, 0, TimeUnit.MILLISECONDS);
	}

	/**
	 * 选择（分配）线程池指定的Executor
	 * 
	 * @param key
	 *            分区用的key
	 * @return 分配的Executor
	 */
	private ScheduledThreadPoolExecutor selectExecutor(Object key) {
		// Key must not be null. A negative hash code leaves a negative remainder, e.g. -7 % 4 =
		// -3, so its absolute value is used to keep the same key on the same executor.
		int index = Math.abs(key.hashCode() % threadNumber);
		// If the index ever falls outside the array, a random executor is used instead, so that
		// call loses per-key ordering.
		if (index < 0 || index > (executors.length - 1)) {
			int invalidIndex = index;
			Random random = new Random();
			index = random.nextInt(executors.length);
			LOGGER.warn("Assigner assigned a invalid event thread #" + (invalidIndex + 1) +
					" to event:" + key + ", use the random event thread #" + (index + 1));
		}
		return executors[index];
	}

	private class NamedThreadFactory implements ThreadFactory {
		final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		private int index;

		public NamedThreadFactory(int i) {
			this.index = i;
		}

		final AtomicInteger threadNumber = new AtomicInteger(0);

		private int getThreadNumber() {
			// The constructor always receives i+1, which is at least 1, so the counter is not
			// reached and each thread of one executor reuses the same suffix.
			return (index > 0) ? index : threadNumber.incrementAndGet();
		}

		public Thread newThread(Runnable r) {
			Thread thread = defaultFactory.newThread(r);
			thread.setName(EventNameUtils.getEventSimpleName(name) + "-"
					+ getThreadNumber());
			// Reads the outer daemonMod at thread creation time, so daemon threads do not keep the
			// JVM alive.
			thread.setDaemon(daemonMod);
			return thread;
		}
	}

	@Override
	public String getServiceName() {
		return this.name;
	}

	@Override
	public void start() {
		for (ScheduledThreadPoolExecutor executor : executors) {
			// Without this, each executor creates its thread only when its first task arrives.
			executor.prestartAllCoreThreads();
		}

	}

	@Override
	public void stop() {
		for (ScheduledThreadPoolExecutor executor : executors) {
			// shutdown stops new submissions; by default, queued one-shot delayed tasks still run,
			// but periodic ones are cancelled.
			executor.shutdown();
		}
	}

	@Override
	public Future<?> schedule(Runnable runnable, long delay, long period) {
		// The boxed Integer's hashCode is the value itself, so partitioning follows the runnable's
		// identity or its own hashCode.
		int hashcode = runnable.hashCode();
		ScheduledThreadPoolExecutor executor = selectExecutor(hashcode);
		return executor.scheduleAtFixedRate(runnable, delay, period, TimeUnit.MILLISECONDS);
	}

	@Override
	public Future<?> schedule(Runnable runnable) {
		int hashcode = runnable.hashCode();
		ScheduledThreadPoolExecutor executor = selectExecutor(hashcode);
		return executor.schedule(runnable, 0, TimeUnit.MICROSECONDS);
	}

	@Override
	public Future<T> schedule(Callable<T> callable, long delay) {
		int hashcode = callable.hashCode();
		ScheduledThreadPoolExecutor executor = selectExecutor(hashcode);
		return executor.schedule(callable, delay, TimeUnit.MILLISECONDS);
	}

	@Override
	public Future<T> schedule(Callable<T> callable) {
		return schedule(callable, 0);
	}

	@Override
	public void purge() {
		for (ScheduledThreadPoolExecutor executor : executors) {
			// Removes cancelled tasks from each executor's queue.
			executor.purge();
		}
	}

	@Override
	public int count() {
		long count = 0;
		for (ScheduledThreadPoolExecutor executor : executors) {
			// getActiveCount is approximate, so the sum is only a snapshot; it is at most the
			// number of executors.
			count += executor.getActiveCount();
		}
		return (int) count;
	}

}
