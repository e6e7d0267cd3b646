package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.process.ratelimiter.NumberUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * DynamicThreadPoolSchedule, with this you can change the core size and
 * max size.
 *
 */
public class DynamicThreadPoolSchedule<T> extends Scheduler<T>{


	public DynamicThreadPoolSchedule(String name, int initialThreads, int maxThreads) {
		super(name, initialThreads, maxThreads);
	}

	public DynamicThreadPoolSchedule(String name, int maxThreads) {
		// Core size defaults to 50 percent of maxThreads.
		super(name, generateCoreSize(maxThreads, 50), maxThreads);
	}

	public void setMaximumPoolSize(int maxThreads){
		int corePoolSize =getExecutor().getCorePoolSize();
		// Core size is lowered first, because the executor rejects a maximum below the core size.
		if(corePoolSize>maxThreads){
			corePoolSize = maxThreads;
			getExecutor().setCorePoolSize(corePoolSize>0?corePoolSize : maxThreads);
		}
		getExecutor().setMaximumPoolSize(maxThreads);
	}

	public void setPoolSize(int max, int coreSizeRatioToMax){
		int coreSize = generateCoreSize(max, coreSizeRatioToMax);
		if(coreSize>getExecutor().getMaximumPoolSize()){
			//if want set the core size bigger than an pool size, have to first increase the maximumPoolSize
			getExecutor().setMaximumPoolSize(max);
			getExecutor().setCorePoolSize(coreSize);
		}else{
			//if want set the core size smaller than an pool size, have to first decrease the corePoolSize
			getExecutor().setCorePoolSize(coreSize);
			getExecutor().setMaximumPoolSize(max);
		}

	}

	protected ScheduledThreadPoolExecutor getExecutor() {
		return (ScheduledThreadPoolExecutor) super.getExecutor();
	}



	/**
	 * Ratios above 100 return max unchanged; lower ratios go to NumberUtils.getPercentage.
	 */
	static int generateCoreSize(int max, int ratioToMax) {
		return ratioToMax<=100?NumberUtils.getPercentage(max, ratioToMax):max;
	}
}
