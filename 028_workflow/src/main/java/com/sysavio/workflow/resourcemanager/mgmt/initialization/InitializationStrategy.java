/*
 * Contract for starting and stopping initialization of a single resource, reporting the outcome to
 * registered listeners and reading its settings from a string key/value map.
 */
package com.sysavio.workflow.resourcemanager.mgmt.initialization;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.Map;

public interface InitializationStrategy {

    public void setResource(Resource resource);

    public Resource getResource();

	// listeners
	public void addInitializationListener(InitializationListener listener);
    public void removeInitializationListener(InitializationListener listener);

	// initialize the resource
	public void initializeResource();

	// stop the initialization of the resource
	public void stopInitializingResource();

    public boolean isInitializing();

	public void setConfiguration(Map<String,String> configuration);

	public Map<String,String> getConfiguration();
}
