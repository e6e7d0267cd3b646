package com.sysavio.workflow.resourcemanager.internal.license;

import com.sysavio.workflow.resourcemanager.internal.IResourceManagementService;

/**
 * Tracks two separate license counters, one for system resources and one for human resources, each
 * checked against a fixed maximum. A resource type is counted as human only when isHumanResource
 * returns true for its system id. Every other type counts against the system limit. Until a count
 * has been set, the initialized check returns false. LifeCycleManager sets both counts on the
 * master during startup.
 */
public interface ILicenseService extends IResourceManagementService {
	
	/**
	 * Gets the maximum number of allotted system-based resources that can be
	 * consumed by resource namespaces.
	 * 
	 * @return The maximum number of system resources available.
	 */
	public int getMaximumSystemResourceCount();
	
	/**
	 * Gets the number of system-based resources currently active in the
	 * resource management service.
	 * 
	 * @return The number of active system resources.
	 */
	public int getSystemResourceCount();
	
	/**
	 * Sets the number of active system-based resources.
	 * 
	 * @param value
	 *            The new number of active system resources.
	 */
	public void setSystemResourceCount(int value);
	
	/**
	 * Determines if the active system-based resources count has been
	 * initialized.
	 * 
	 * @return <code>True</code> if the count has been initialized, otherwise
	 *         <code>False</code>.
	 */
	public boolean isSystemResourceCountInitialized();
	
	/**
	 * Tries to increment the number of active system-based resources.
	 * 
	 * @return <code>True</code> if the count was incremented, otherwise
	 *         <code>False</code>.
	 */
	public boolean tryIncrementSystemResourceCount();
	
	/**
	 * Decrements the number of active system-based resources.
	 */
	public void decrementSystemResourceCount();
	
	/**
	 * Gets the maximum number of allotted human-based resources that can be
	 * consumed by resource namespaces.
	 * 
	 * @return The maximum number of human resources available.
	 */
	public int getMaximumHumanResourceCount();
	
	/**
	 * Gets the number of human-based resources currently active in the
	 * resource management service.
	 * 
	 * @return The number of active human resources.
	 */
	public int getHumanResourceCount();
	
	/**
	 * Sets the number of active human-based resources.
	 * 
	 * @param value
	 *            The new number of active human resources.
	 */
	public void setHumanResourceCount(int value);
	
	/**
	 * Determines if the active human-based resources count has been
	 * initialized.
	 * 
	 * @return <code>True</code> if the count has been initialized, otherwise
	 *         <code>False</code>.
	 */
	public boolean isHumanResourceCountInitialized();
	
	/**
	 * Tries to increment the number of active human-based resources.
	 * 
	 * @return <code>True</code> if the count was incremented, otherwise
	 *         <code>False</code>.
	 */
	public boolean tryIncrementHumanResourceCount();
	
	/**
	 * Decrements the number of active human-based resources.
	 */
	public void decrementHumanResourceCount();
	
	/**
	 * Determines if the resource type is a human-based resource.
	 * 
	 * @param resourceTypeSystemId
	 *            The resource type to evaluate.
	 * @return <code>True</code> if the resource type is a human-based resource,
	 *         otherwise <code>False</code>.
	 */
	public boolean isHumanResource(String resourceTypeSystemId);
	
}
