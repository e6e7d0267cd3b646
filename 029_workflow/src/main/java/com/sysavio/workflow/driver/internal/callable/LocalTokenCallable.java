/*
 * Base for callables that work on the one token stored at construction; subclasses supply call()
 * and reach the cumulative process statistics through counter().
 */
package com.sysavio.workflow.driver.internal.callable;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.monitor.IProcessCounter;
import com.sysavio.workflow.driver.monitor.IStatistics;
import com.sysavio.workflow.driver.service.IProcessManagerService;

import java.util.concurrent.Callable;

/**
 * Token callable that is to be executed in the same JVM as the token.
 */


public abstract class LocalTokenCallable implements Callable<CustomToken> {
	protected LocalTokenCallable(CustomToken token) {
		this.token = token;
	}

	/**
	 * Looks the service up on each call and casts its cumulative statistics to IProcessCounter; a
	 * ClassCastException follows if they don't implement it.
	 */
	protected IProcessCounter counter() {
		IProcessManagerService service = ServiceRegistry.getDefault().lookup(
				IProcessManagerService.class);
		IStatistics stats = service.getStatistics();
		return IProcessCounter.class.cast(stats.getCumulativeStatistics());
	}
	
	protected CustomToken token;
}
