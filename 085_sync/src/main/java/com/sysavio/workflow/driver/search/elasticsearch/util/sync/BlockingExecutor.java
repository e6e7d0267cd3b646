package com.sysavio.workflow.driver.search.elasticsearch.util.sync;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This is a special executor which blocks on submit when it reaches its capacity
 *
 */
public class BlockingExecutor extends ThreadPoolExecutor {
	
	private Logger logger = Logger.getLogger(BlockingExecutor.class);
	
	private Semaphore semaphore;
	private Bookmark bookmark;
	
	public BlockingExecutor(int poolSize, int queueSize, Bookmark bookmark) {
		super(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		// The underlying queue is unbounded, so this semaphore is the only limit: running plus
		// waiting tasks. For example, poolSize 4 and queueSize 10 give 14 permits, and a 15th
		// execute blocks until a task finishes.
		semaphore = new Semaphore(poolSize + queueSize);
		this.bookmark = bookmark;
	}
	
	@Override
	public void execute(Runnable command) {
		boolean taskAdded = false;
		do {
			try {
				// An interrupt is logged and the acquire retried, so execute returns only once a
				// permit is held.
				semaphore.acquire();
				taskAdded = true;
			} catch (InterruptedException e) {
				logger.warn("InterruptedException whilst aquiring semaphore", e);
			}
		} while(!taskAdded);
		
		try {
			super.execute(command);
		} catch(RejectedExecutionException e) {
			//if the task gets rejected, clean-up the semaphore
			semaphore.release();
			throw e;
		}
	}
	
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// Only ESWriter tasks may be submitted; any other Runnable fails this cast.
		ESWriter wr = (ESWriter)r;
		if (t != null) {
			logger.error("ESWriter task ended with an exception; batch not counted as saved", t);
		} else {
			WoRdbmsToEsSynchronizer.savedCount.addAndGet(wr.getWoIds().size());
			// A task that finishes without an exception advances the bookmark to the lowest id it wrote.
			if (!wr.getWoIds().isEmpty()) {
				bookmark.update(Collections.min(wr.getWoIds()));
			}
		}
		// Every finished task frees its permit.
		semaphore.release();
	}
}
