/*
 * Runs the message thread pool under a fixed pool name and guards its resizing. Requests below 128
 * threads are dropped, as are shrinks below the current active thread count. Growth is capped at
 * 512 before the parent applies it.
 */
package com.sysavio.workflow.driver.internal;

import org.apache.log4j.Logger;

public class MessageScheduler extends DynamicThreadPoolSchedule<Void> {

	public static final String MESSAGE_THREAD_POOL = "message-thread";
	private static final Logger LOGGER = Logger.getLogger(MessageScheduler.class);

	private static final int MAX_THREADS = 512;
	private static final int MIN_THREADS = 128;

	public MessageScheduler(int core, int max){
		super(MESSAGE_THREAD_POOL, core, max);
	}

	@Override
	public void setPoolSize(int max, int coreSizeRatioToMax) {
		int currentMaxSize = this.getExecutor().getMaximumPoolSize();
		if( max < MIN_THREADS ){
			LOGGER.debug("The new thread pools size smaller than the minium value :"+ MIN_THREADS + "skip the shirnk");
			return;
		}
		// Only a shrink is checked against running threads. For example, going from 300 to 200
		// while 250 are active is refused, but going from 300 to 400 is not checked.
		if( currentMaxSize > max ){
			if( this.getExecutor().getActiveCount() > max ){
				LOGGER.warn("The current active thread number great than the new thread pool size, skip the shrink");
				return;
			}
		}

		int safeMax = max;
		if( max > MAX_THREADS ){
			safeMax = MAX_THREADS;
		}
		LOGGER.debug("Adjust the message thread pool size to :"+safeMax);
		super.setPoolSize(safeMax, coreSizeRatioToMax);
	}

}
