package com.sysavio.workflow.core.service;

/**
 * Basic life cycle interface for workflow services
 * 
 *
 */
public interface ServiceLifecycle {
	/**
	 * Distributed caches obtain their Hazelcast structure here, so call this before using them.
	 */
	public void start();

	public void stop();
}
