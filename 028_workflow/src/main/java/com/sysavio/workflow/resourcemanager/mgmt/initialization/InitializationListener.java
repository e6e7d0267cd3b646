package com.sysavio.workflow.resourcemanager.mgmt.initialization;

/**
 * Callbacks run on the thread that fires the event, with no strategy lock held.
 */
public interface InitializationListener {

	// fired when initialization is successful
	public void initializationSuccess(ResourceInitializationEvent event);

	// fired when initialization fails
	public void initializationFailure(ResourceInitializationEvent event);
}
