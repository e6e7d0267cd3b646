package com.sysavio.workflow.core.service;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class ServiceLookup {
	private static final Logger LOGGER = Logger.getLogger(ServiceLookup.class);
	

	
	/**
	 * Find a corresponding service in the service registry, if that service exists.
	 * 
	 * Terminates the search when this service is found, or when the timeout expires.
	 * 
	 * @param clazz - the class to look for.
	 * @param timeOutInMS - number of milliseconds to search for the service
	 * @param retyInterval - number of milliseconds to wait between service invocations.
	 * @return the service
	 */
	public static <T> T findService(final Class<T> clazz, long timeOutInMS, long retyInterval) {
		return forceExecute(new Callable<T>() {

			@Override
			public T call() throws Exception  {
				return ServiceRegistry.getDefault().lookup(clazz);
			}
		}, "Find service " + clazz.getSimpleName(), timeOutInMS, retyInterval);
	}
	
	/**
	 * Calls fetcher until it returns non-null, and an exception counts as a miss. count grows by
	 * retyInterval per miss, not by real time. Example: timeout 1000 with interval 300 allows
	 * tries at 0, 300, 600 and 900. Returns null when no try succeeds.
	 */
	public static <T> T forceExecute(Callable<T> fetcher, String operationName, long timeOutInMS, long retyInterval) {
		Object result = null;
		long count = 0;
		Exception error = null;
		while (count <= timeOutInMS) {
			
			try {
				result = fetcher.call();
			} catch (Exception e) {
				error = e;
			}
			if (null != result) {
				break;
			}
			
			try {
				LOGGER.info("Failed to " + operationName + ", sleep and retry it late. total waiting time:"+ count + " ms.");
				Thread.sleep(retyInterval);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
				
			}
			count += retyInterval;
		}
		// Only the last exception is logged, and only when no try produced a result.
		if (null == result && null != error) {
			LOGGER.error("Failed to " + operationName, error);
		}
		@SuppressWarnings("unchecked")
		final T t = (T) result;
		return t;

	}

}
