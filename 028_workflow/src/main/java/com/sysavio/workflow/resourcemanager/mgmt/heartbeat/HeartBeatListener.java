package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

/**
 * Interface that clients should implement in order to be notified when a heartbeat has succeeded or failed.
 * 
 */
public interface HeartBeatListener {
	
	/**
	 * Method notified when a heartbeat for a resource has succeeded.
	 * 
	 * @param event the event for the successful heartbeat
	 */
	public void heartbeatSuccess(ResourceHeartBeatEvent event);
	
	/**
     * Method notified when a heartbeat for a resource has failed.
     * 
     * @param event the event for the failed heartbeat
     */
	public void heartbeatFailure(ResourceHeartBeatEvent event);
}
