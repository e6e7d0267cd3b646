package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.Map;

/**
 * Interface that should be implemented by a class that wants to use a particular technique for determining 
 * if a resource is alive or not, and should check it.
 *
 */
public interface HeartBeatStrategy {
	
	/**
	 * Returns the resource object this heartbeat strategy is using to ping for the heartbeats. The strategies
	 * can use the resource's heartbeat connection string to connect to the service and callback on the
	 * listeners with the success or failure of the heartbeat. 
	 * 
	 * @return the resource that is being monitored by this strategy
	 */
	public Resource getResource();
	/**
	 * Sets the resource for which we want to monitor the heartbeat of.
	 * 
	 * @param resource the resource to monitor the heartbeats for
	 */
	public void setResource(Resource resource);
	
	/**
	 * String settings that tune a strategy. Which keys matter depends on the implementation, for
	 * example the message UID, payload list, error key and failure threshold read by
	 * MessageSendingHBS.
	 */
	public Map<String, String> getConfiguration();
	/**
	 * In AbstractBaseHeartBeatStrategy the given entries replace the current ones and null clears
	 * them. The heartbeat commands read the configuration on each run, so changes apply from the
	 * next heartbeat.
	 */
	public void setConfiguration(Map<String, String> configuration);
	
	/**
	 * Register a listener with the strategy. The clients should add themselves as a listener so that they can
	 * be notified on whether the resource has passed or failed the heartbeat check.
	 * 
	 * @param listener the HeartBeatListener to add
	 */
	public void addHeartBeatListener(HeartBeatListener listener);
	/**
	 * Removes a listener from the strategy. The clients should remove themselves if they no longer want to
	 * be notified of the success or failure of the heartbeat checks.
	 * 
	 * @param listener the HeartBeatListener to remove
	 */
	public void removeHeartBeatListener(HeartBeatListener listener);
	
	/**
	 * Start pinging the device at the specified heartbeat frequency to check if the resource
	 * is active or not. 
	 */
	public void startHeartBeatMonitor();
	
	/**
	 * Stop pinging the device and stop any heartbeat checks that are currently in progress.
	 */
	public void stopHeartBeatMonitor();
	
	/**
	 * Indicates whether a heartbeat is currently being monitored by this strategy.
	 * 
	 * @return true if a heartbeat is currently being monitored, otherwise false
	 */
	public boolean isMonitoringHeartBeats();
}
