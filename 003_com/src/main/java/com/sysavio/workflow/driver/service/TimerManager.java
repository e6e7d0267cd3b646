/*
 * Schedules each TokenTimer on a single-thread scheduler to run at its due date and keeps the
 * futures in a list for each token. This lets deleteTimer cancel all of a token's timers at once.
 * A static lock guards the map, so concurrent add and delete calls, even from different instances,
 * do not corrupt it.
 */
package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.driver.TokenTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

/**
 * 
 * This timer manager handles the timer lifecycle including timer registration
 * and cancellation.
 * 
 */
public class TimerManager implements ITimerService {
	private ISchedulerService<Void> scheduler = new Scheduler<Void>("Timer Pool", 1, 1);
	private Map<Token, List<Future<Void>>> futures = new HashMap<Token, List<Future<Void>>>();

	private static final String SERVICE_NAME = "Timer Manager";
	private static final Logger logger = Logger.getLogger(TimerManager.class);
	private static final Lock timerlock = new ReentrantLock();

	@Override
	public void addTimer(TokenTimer timer) {
		// Delay is the due date minus now in milliseconds; a due date in the past gives a negative
		// delay, so the timer runs at once.
		final long delay = timer.getTimer().getDueDate().getTime()
		- System.currentTimeMillis();

		timerlock.lock();
		
		try {
			final Future<Void> future = scheduler.schedule(timer, delay);

			// A token can have several timers; deleteTimer cancels all of them.
			List<Future<Void>> tokenFutures = futures.get(timer.getToken());
			if (tokenFutures == null) {
				tokenFutures = new ArrayList<Future<Void>>();
				futures.put(timer.getToken(), tokenFutures);
			}
			tokenFutures.add(future);
		} finally {
			timerlock.unlock();
		}
		
		// The total is the number of queued timers, read after the lock is released.
		logger.info(timer.getToken() + " added timer, total " + scheduler.count());
	}

	@Override
	public void deleteTimer(Token token) {
		timerlock.lock();
		
		try {
			// Removing the list first means a later deleteTimer for the same token finds nothing.
			// cancel(true) interrupts a timer that is already running, and purge drops the
			// cancelled ones from the queue.
			final List<Future<Void>> tokenFutures = futures.remove(token);

			if (tokenFutures != null){
				for (Future<Void> future : tokenFutures) {
					future.cancel(true);
				}
				scheduler.purge();
			}
		} finally {
			timerlock.unlock();
		}

		logger.info(token + " deleted timer, total " + scheduler.count());
	}

	@Override
	public void start() {
		scheduler.start();
	}

	@Override
	public void stop() {
		scheduler.stop();
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}
}
