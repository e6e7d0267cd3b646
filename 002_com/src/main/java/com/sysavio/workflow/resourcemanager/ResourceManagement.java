package com.sysavio.workflow.resourcemanager;

/**
 * Utility Interface to operations performed at client side for resource management. 
 */
public interface ResourceManagement {
	/**
	 * This is the System ID of the Human Resource System.
	 */
	public static final String HUMAN_RESOURCE_SYSTEM_ID = "04";
	
	/**
	 * Checks whether the distributed cache tracking the information related to resources has been 
	 * initialized or not.
	 * 
	 * @return true if the resource cache has been initialized.
	 */
	public boolean isDistributedCacheInitialized();

	/**
	 * Returns true if this instance has been started and is running properly.
	 * 
	 * @return true if this instance has been started and is running properly.
	 */
	public abstract boolean isStarted();
}
