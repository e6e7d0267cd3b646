package com.sysavio.workflow.core.service.thread;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Schedulers that proxies tasks across the cluster should implement this.
 */
public interface IDistributedSchedulerService<T> extends ISchedulerService<T>{
	
	/**
	 * Schedule a callable and get a future that will return a list of results.
	 * @param callable the callable
	 * @return the future
	 */
	Future<Collection<T>> scheduleMulti(Callable<T> callable);
	
	/**
	 * Schedule the callable to a guess hosts based on the implementation.
	 * @param callable the callable
	 */
	void guessSchedule(Callable<T> callable);
	
}
